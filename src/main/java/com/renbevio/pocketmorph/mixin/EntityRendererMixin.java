/*
 * Changes three class_897 methods, each hooked at its head, for entities involved in a disguise.
 * When LocalDisguiseRenderHelper.shouldForceThirdPersonVisibility approves an entity, the
 * method_3933 hook forces it to report true. The method_3921 hook returns false, and the
 * method_3926 hook cancels, for any entity that is an active surrogate or another player with a
 * synced remote disguise. The surrogate test compares the entity with the local surrogate by
 * reference, by numeric id and by UUID. If none of these match, it falls back to
 * RemoteDisguiseRenderManager.
 */
package com.renbevio.pocketmorph.mixin;

import com.renbevio.pocketmorph.ClientDisguiseSyncManager;
import com.renbevio.pocketmorph.LocalDisguiseRenderHelper;
import com.renbevio.pocketmorph.PocketMorph;
import com.renbevio.pocketmorph.RemoteDisguiseRenderManager;
import com.renbevio.pocketmorph.SurrogateDisguiseController;

import java.util.UUID;

import net.minecraft.class_1297;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_4604;
import net.minecraft.class_742;
import net.minecraft.class_897;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_897.class)
public abstract class EntityRendererMixin {
    @Inject(method = "method_3933", at = @At("HEAD"), cancellable = true)
    private void pocketmorph$forceDisguisedLocalPlayerVisible(
        class_1297 entity,
        class_4604 frustum,
        double x,
        double y,
        double z,
        CallbackInfoReturnable<Boolean> cir
    ) {
        // Returning without setting cir lets the vanilla method_3933 body run, so every entity the
        // helper rejects keeps its normal frustum result.
        if (!pocketmorph$shouldForceLocalDisguiseRender(entity)) {
            return;
        }

        cir.setReturnValue(true);
    }

    /**
     * Forcing false here applies to surrogates and remotely disguised players alike, while every
     * other entity keeps the vanilla answer.
     */
    @Inject(method = "method_3921", at = @At("HEAD"), cancellable = true)
    private void pocketmorph$hideSurrogateLabel(class_1297 entity, CallbackInfoReturnable<Boolean> cir) {
        if (pocketmorph$isActiveSurrogate(entity) || pocketmorph$hasRemoteDisguise(entity)) {
            cir.setReturnValue(false);
        }
    }

    /**
     * Uses the same two tests as the method_3921 hook, but cancels at the head so the whole method
     * body is skipped for matching entities.
     */
    @Inject(method = "method_3926", at = @At("HEAD"), cancellable = true)
    private void pocketmorph$suppressSurrogateLabel(
        class_1297 entity,
        class_2561 text,
        class_4587 matrices,
        class_4597 vertexConsumers,
        int light,
        float tickDelta,
        CallbackInfo ci
    ) {
        if (pocketmorph$isActiveSurrogate(entity) || pocketmorph$hasRemoteDisguise(entity)) {
            ci.cancel();
        }
    }

    private static boolean pocketmorph$hasRemoteDisguise(class_1297 entity) {
        if (entity instanceof class_742 player) {
            class_310 client = class_310.method_1551();
            // The local player is excluded by comparing method_5628 ids, so only other players can
            // count as remotely disguised. A null client or a null field_1724 also yields false.
            if (client != null && client.field_1724 != null && client.field_1724.method_5628() != player.method_5628()) {
                return ClientDisguiseSyncManager.hasRemoteDisguise(player);
            }
        }
        return false;
    }

    private static boolean pocketmorph$shouldForceLocalDisguiseRender(class_1297 entity) {
        return LocalDisguiseRenderHelper.shouldForceThirdPersonVisibility(entity);
    }

    private static boolean pocketmorph$isActiveSurrogate(class_1297 entity) {
        if (entity == null) {
            return false;
        }

        // The local surrogate is consulted only while a disguise is held and the visual preview is
        // ready. Otherwise the answer comes from the remote manager alone.
        if (PocketMorph.DISGUISE_STATE.hasDisguise() && PocketMorph.VISUAL_PREVIEW_STATE.ready()) {
            class_1297 surrogate = SurrogateDisguiseController.INSTANCE.getSurrogate();
            if (surrogate != null) {
                // Any one match is enough: same reference, same method_5628 id, or, below, equal
                // non-null UUIDs. A separate instance that shares the surrogate's id or UUID is
                // therefore still treated as the surrogate.
                if (entity == surrogate || entity.method_5628() == surrogate.method_5628()) {
                    return true;
                }

                UUID entityUuid = entity.method_5667();
                UUID surrogateUuid = surrogate.method_5667();
                if (entityUuid != null && surrogateUuid != null && entityUuid.equals(surrogateUuid)) {
                    return true;
                }
            }
        }

        // Everything not matched above reaches this line, including every call made while no local
        // disguise is active or no surrogate exists.
        return RemoteDisguiseRenderManager.isManagedSurrogate(entity);
    }
}
