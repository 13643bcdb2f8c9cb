/*
 * Adjusts the class_4048 returned by method_18377 for players, after vanilla has computed it. For
 * any pose except field_18078, MorphHitboxResolver.apply receives synced disguise data. That data
 * comes from ServerDisguiseSyncManager on the server side, or from
 * ClientDisguiseSyncManager.getHitboxState on the client side, reached by reflection and cached in
 * two static volatile fields.
 */
package com.renbevio.pocketmorph.mixin;

import com.renbevio.pocketmorph.MorphHitboxResolver;
import com.renbevio.pocketmorph.ServerDisguiseSyncManager;
import com.renbevio.pocketmorph.SyncedDisguiseData;

import java.lang.reflect.Method;
import java.util.UUID;

import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_4048;
import net.minecraft.class_4050;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_1309.class)
public abstract class PlayerEntityHitboxMixin {
    /**
     * The cached getHitboxState method and a flag saying the lookup has already been tried. Once
     * the flag is true, no further lookup happens.
     */
    private static volatile Method pocketmorph$getHitboxStateMethod;
    private static volatile boolean pocketmorph$getHitboxStateMethodResolved;

    @Inject(method = "method_18377", at = @At("RETURN"), cancellable = true)
    private void pocketmorph$applyPlayerHitboxOverride(class_4050 pose, CallbackInfoReturnable<class_4048> cir) {
        Object self = this;
        if (!(self instanceof class_1657 player)) {
            return;
        }
        // Pose field_18078 always keeps the vanilla result.
        if (pose == class_4050.field_18078) {
            return;
        }

        // The method_8608 check on the player's world picks which manager supplies the data.
        // Either source may return null, and that null is passed to the resolver as is.
        SyncedDisguiseData synced = player.method_37908().method_8608()
            ? pocketmorph$getClientSyncedHitboxState(player.method_5667())
            : ServerDisguiseSyncManager.get(player.method_5667());
        class_4048 adjusted = MorphHitboxResolver.apply(cir.getReturnValue(), synced);
        // The comparison is by reference, so only a different object returned by apply replaces
        // the vanilla value.
        if (adjusted != cir.getReturnValue()) {
            cir.setReturnValue(adjusted);
        }
    }

    private static SyncedDisguiseData pocketmorph$getClientSyncedHitboxState(UUID ownerUuid) {
        if (ownerUuid == null) {
            return null;
        }
        try {
            Method method = pocketmorph$getHitboxStateMethod;
            // The lookup runs until the flag is set. Afterward the cached method is reused, and if
            // the lookup failed it stays null, so later calls return null without retrying.
            if (!pocketmorph$getHitboxStateMethodResolved) {
                Class<?> managerClass = Class.forName("com.renbevio.pocketmorph.ClientDisguiseSyncManager");
                method = managerClass.getMethod("getHitboxState", UUID.class);
                method.setAccessible(true);
                pocketmorph$getHitboxStateMethod = method;
                pocketmorph$getHitboxStateMethodResolved = true;
            }
            if (method == null) {
                return null;
            }
            Object result = method.invoke(null, ownerUuid);
            return result instanceof SyncedDisguiseData synced ? synced : null;
        } catch (Throwable ignored) {
            // Any failure sets the flag, including an exception from invoke after a successful
            // lookup. The cached method is kept, so later calls still invoke it.
            pocketmorph$getHitboxStateMethodResolved = true;
            return null;
        }
    }
}
