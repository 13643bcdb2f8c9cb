/*
 * Swaps a disguised player's normal render for a render of a surrogate entity. The HEAD hook does
 * one of three things: it cancels outright (ride suppression, a battle-hidden model, the
 * first-person transformed view); it lets vanilla run; or it gets a surrogate and render state
 * from the local controller or the remote manager, draws them, adds any attached passenger and a
 * hand-drawn label, then cancels. The TAIL hook runs only when vanilla went ahead, and it labels
 * remote players there. Renderer lookups share one static per-class cache, and two arm hooks can
 * hide first-person hands.
 */
package com.renbevio.pocketmorph.mixin;

import com.renbevio.pocketmorph.ClientDisguiseSyncManager;
import com.renbevio.pocketmorph.CustomRenderBridge;
import com.renbevio.pocketmorph.DisguiseLabelText;
import com.renbevio.pocketmorph.PerfDebugProfiler;
import com.renbevio.pocketmorph.PocketMorph;
import com.renbevio.pocketmorph.PocketMorphConfig;
import com.renbevio.pocketmorph.RemoteDisguiseRenderManager;
import com.renbevio.pocketmorph.SurrogateDisguiseController;
import com.renbevio.pocketmorph.SyncedDisguiseData;
import com.renbevio.pocketmorph.TransformedPlayerRideRenderManager;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import net.minecraft.class_1007;
import net.minecraft.class_1297;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_742;
import net.minecraft.class_897;
import net.minecraft.class_898;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_1007.class)
public abstract class PlayerEntityRendererMixin {
    /**
     * Keyed by the surrogate's runtime class, so every entity of one class reuses the renderer the
     * dispatcher first returned; the map is private, entries are never removed, and null lookups
     * are never stored.
     */
    private static final ConcurrentMap<Class<?>, class_897<? super class_1297>> pocketmorph$rendererLookupCache = new ConcurrentHashMap<>();
    /**
     * Runs before the vanilla body: each early return without ci.cancel() lets the normal player
     * model draw, while each cancel skips vanilla and the TAIL hook below.
     */
    @Inject(
            method = "method_4215(Lnet/minecraft/class_742;FFLnet/minecraft/class_4587;Lnet/minecraft/class_4597;I)V",
            at = @At("HEAD"),
            cancellable = true
    )
    private void pocketmorph$renderDisguise(class_742 player, float entityYaw, float tickDelta, class_4587 matrices, class_4597 vertexConsumers, int light, CallbackInfo ci) {
        // When the ride manager asks to suppress this player's standalone render, nothing is drawn
        // here, neither vanilla nor disguise.
        if (TransformedPlayerRideRenderManager.shouldSuppressStandaloneRender(player)) {
            ci.cancel();
            return;
        }

        UUID pocketmorph$playerUuid = player.method_5667();
        // Fetched once and reused below as the remote state, so the battle check and the remote
        // path read the same snapshot.
        SyncedDisguiseData pocketmorph$syncedState = ClientDisguiseSyncManager.getRemoteState(pocketmorph$playerUuid);

        // The battle flag hides the real model for every viewer, local or remote, before any other
        // check.
        if (pocketmorph$syncedState != null && pocketmorph$syncedState.realPlayerModelHiddenForBattle()) {
            ci.cancel();
            return;
        }

        class_310 client = class_310.method_1551();
        // With client.field_1724 null there is nothing to compare against, so vanilla rendering
        // proceeds.
        if (client.field_1724 == null) {
            return;
        }

        // Local means this player's method_5628 equals that of client.field_1724.
        boolean pocketmorph$localRender = player.method_5628() == client.field_1724.method_5628();
        // For the local player with a ready disguise, when field_1690's
        // method_31044().method_31034() holds and the first-person transformed model is enabled,
        // nothing is drawn here at all, neither vanilla nor surrogate.
        if (pocketmorph$localRender
                && client.field_1690 != null
                && client.field_1690.method_31044().method_31034()
                && PocketMorph.DISGUISE_STATE.hasDisguise()
                && PocketMorph.VISUAL_PREVIEW_STATE.ready()) {
            PocketMorphConfig.VisualOptions pocketmorph$visuals = PocketMorphConfig.getClient().visuals;
            if (pocketmorph$visuals != null && pocketmorph$visuals.enableFirstPersonTransformedModel) {
                ci.cancel();
                return;
            }
        }

        class_2561 label = null;
        long pocketmorph$prepareStart = PerfDebugProfiler.begin();
        class_1297 entity;
        SurrogateDisguiseController.RenderState renderState;

        // Without an active and ready disguise the local player renders normally; otherwise the
        // surrogate comes from the controller and the label from local disguise state.
        if (pocketmorph$localRender) {
            if (!PocketMorph.DISGUISE_STATE.hasDisguise() || !PocketMorph.VISUAL_PREVIEW_STATE.ready()) {
                return;
            }

            entity = SurrogateDisguiseController.INSTANCE.getRenderableEntity(player, tickDelta);
            renderState = SurrogateDisguiseController.INSTANCE.getRenderState();
            long pocketmorph$labelStart = PerfDebugProfiler.begin();
            label = PocketMorph.buildDisplayText();
            PerfDebugProfiler.record(PerfDebugProfiler.LOCAL_PREP_LABEL_BUILD, pocketmorph$labelStart);
            PerfDebugProfiler.record(PerfDebugProfiler.LOCAL_PREPARE_RENDERABLE, pocketmorph$prepareStart);
        } else {
            // Players with no synced state render normally; the label is built from the synced
            // data.
            SyncedDisguiseData remoteState = pocketmorph$syncedState;
            if (remoteState == null) {
                return;
            }
            entity = RemoteDisguiseRenderManager.getRenderableEntity(player, tickDelta);
            renderState = RemoteDisguiseRenderManager.getRenderStateForPlayer(pocketmorph$playerUuid);
            label = DisguiseLabelText.buildRemoteText(remoteState);
            PerfDebugProfiler.record(PerfDebugProfiler.REMOTE_PREPARE_RENDERABLE, pocketmorph$prepareStart);
        }

        // A missing surrogate or render state, or a surrogate whose method_37908 differs from the
        // player's, falls back to the vanilla render.
        if (entity == null || renderState == null || player.method_37908() != entity.method_37908()) {
            return;
        }

        long pocketmorph$perfStart = PerfDebugProfiler.begin();
        // Paired with method_22909 in the finally block, so the pairing holds even when a step
        // below throws.
        matrices.method_22903();
        try {
            class_898 dispatcher = client.method_1561();
            long pocketmorph$lookupStart = PerfDebugProfiler.begin();
            class_897<? super class_1297> renderer = pocketmorph$getCachedRenderer(dispatcher, entity);
            PerfDebugProfiler.record(PerfDebugProfiler.PLAYER_RENDERER_LOOKUP, pocketmorph$lookupStart);
            long pocketmorph$bridgeStart = PerfDebugProfiler.begin();
            // The bridge reports whether it drew the entity; on false the dispatcher's method_3954
            // is called at offset 0,0,0 with the player's entityYaw.
            boolean rendered = CustomRenderBridge.render(renderer, entity, renderState, tickDelta, matrices, vertexConsumers, light);
            PerfDebugProfiler.record(PerfDebugProfiler.PLAYER_RENDER_BRIDGE, pocketmorph$bridgeStart);
            if (!rendered) {
                long pocketmorph$fallbackStart = PerfDebugProfiler.begin();
                dispatcher.method_3954(entity, 0.0, 0.0, 0.0, entityYaw, tickDelta, matrices, vertexConsumers, light);
                PerfDebugProfiler.record(PerfDebugProfiler.PLAYER_RENDER_FALLBACK, pocketmorph$fallbackStart);
            }
            long pocketmorph$passengerStart = PerfDebugProfiler.begin();
            // The passenger is placed using bodyYaw from the surrogate's render state, after the
            // body has been drawn.
            TransformedPlayerRideRenderManager.renderAttachedPassenger(
                    client,
                    player,
                    entity,
                    renderState.bodyYaw,
                    tickDelta,
                    matrices,
                    vertexConsumers,
                    light
            );
            PerfDebugProfiler.record(PerfDebugProfiler.PLAYER_RENDER_ATTACHED_PASSENGER, pocketmorph$passengerStart);
            if (label != null) {
                long pocketmorph$labelStart = PerfDebugProfiler.begin();
                pocketmorph$drawManualLabel(client, entity, label, matrices, vertexConsumers);
                PerfDebugProfiler.record(PerfDebugProfiler.PLAYER_RENDER_LABEL, pocketmorph$labelStart);
            }
            // Cancel comes last inside the try: if any earlier step throws, the catch swallows it
            // without cancelling, so the vanilla player model still renders.
            ci.cancel();
        } catch (Throwable ignored) {
        } finally {
            matrices.method_22909();
            // Time is recorded under the local or remote bucket whether the surrogate rendered,
            // fell back or threw.
            PerfDebugProfiler.record(
                    pocketmorph$localRender ? PerfDebugProfiler.PLAYER_RENDER_LOCAL : PerfDebugProfiler.PLAYER_RENDER_REMOTE,
                    pocketmorph$perfStart
            );
        }
    }

    /**
     * Only reached when the HEAD hook did not cancel, so a remote player drawn by vanilla can
     * still get the disguise label above the real model.
     */
    @Inject(
            method = "method_4215(Lnet/minecraft/class_742;FFLnet/minecraft/class_4587;Lnet/minecraft/class_4597;I)V",
            at = @At("TAIL")
    )
    private void pocketmorph$renderRemoteDisguiseLabel(class_742 player, float entityYaw, float tickDelta, class_4587 matrices, class_4597 vertexConsumers, int light, CallbackInfo ci) {
        class_310 client = class_310.method_1551();
        if (client.field_1724 == null || player.method_5628() == client.field_1724.method_5628()) {
            return;
        }

        SyncedDisguiseData remoteState = ClientDisguiseSyncManager.getRemoteState(player.method_5667());
        if (remoteState == null || remoteState.realPlayerModelHiddenForBattle()) {
            return;
        }

        class_2561 label = DisguiseLabelText.buildRemoteText(remoteState);
        if (label == null) {
            return;
        }

        pocketmorph$drawManualLabel(client, player, label, matrices, vertexConsumers);
    }

    /**
     * Returns the cached renderer for the entity's class, or asks method_3953 and stores a
     * non-null result with putIfAbsent; if two first lookups race, the map keeps the first entry
     * while each call returns its own result. A null result is returned uncached and counted as a
     * full lookup.
     */
    private static class_897<? super class_1297> pocketmorph$getCachedRenderer(class_898 dispatcher, class_1297 entity) {
        Class<?> entityClass = entity.getClass();
        class_897<? super class_1297> cached = pocketmorph$rendererLookupCache.get(entityClass);
        if (cached != null) {
            PerfDebugProfiler.count(PerfDebugProfiler.PLAYER_RENDERER_LOOKUP_CACHED);
            return cached;
        }

        class_897<? super class_1297> resolved = dispatcher.method_3953(entity);
        if (resolved != null) {
            pocketmorph$rendererLookupCache.putIfAbsent(entityClass, resolved);
        }
        PerfDebugProfiler.count(PerfDebugProfiler.PLAYER_RENDERER_LOOKUP_FULL);
        return resolved;
    }

    /**
     * Draws the label centred above the entity, with its own transforms held between method_22903
     * and method_22909, the same pairing the render hook uses.
     */
    private static void pocketmorph$drawManualLabel(
            class_310 client,
            class_1297 entity,
            class_2561 label,
            class_4587 matrices,
            class_4597 vertexConsumers
    ) {
        class_327 textRenderer = client.field_1772;
        if (textRenderer == null) {
            return;
        }

        // The label sits 0.22 above method_17682 of the entity: a value of 1.8 gives an offset of
        // 2.02.
        float yOffset = entity.method_17682() + 0.22F;
        matrices.method_22903();
        matrices.method_22904(0.0, yOffset, 0.0);
        matrices.method_22907(client.method_1561().method_24197());
        // The negated y scale flips the vertical axis; a label 100 units wide spans 1.6 after
        // scaling.
        matrices.method_22905(0.016f, -0.016f, 0.016f);

        Matrix4f positionMatrix = matrices.method_23760().method_23761();
        // Negated half-width centres the text on the origin: width 60 gives x = -30.
        float x = -textRenderer.method_27525(label) / 2.0f;
        // The opacity value times 255 is shifted into the top byte, leaving the colour bits zero:
        // a return of 0.25 gives 63 after truncation, so 0x3F000000.
        int background = (int) (client.field_1690.method_19343(0.25f) * 255.0f) << 24;
        // The label is drawn twice at the same spot, first with the background and mode
        // field_33994, then with a zero background and mode field_33993; only colour, mode and
        // background differ.
        textRenderer.method_30882(
                label,
                x,
                0.0f,
                0x20FFFFFF,
                false,
                positionMatrix,
                vertexConsumers,
                class_327.class_6415.field_33994,
                background,
                15728880
        );
        textRenderer.method_30882(
                label,
                x,
                0.0f,
                0xFFFFFFFF,
                false,
                positionMatrix,
                vertexConsumers,
                class_327.class_6415.field_33993,
                0,
                15728880
        );
        matrices.method_22909();
    }

    /**
     * Each arm hook cancels its vanilla first-person arm draw when the shared check below passes.
     */
    @Inject(method = "method_4220", at = @At("HEAD"), cancellable = true)
    private void pocketmorph$hideFirstPersonRightArm(class_4587 matrices, class_4597 vertexConsumers, int light, class_742 player, CallbackInfo ci) {
        if (pocketmorph$shouldHideFirstPersonHand(player)) {
            ci.cancel();
        }
    }

    @Inject(method = "method_4221", at = @At("HEAD"), cancellable = true)
    private void pocketmorph$hideFirstPersonLeftArm(class_4587 matrices, class_4597 vertexConsumers, int light, class_742 player, CallbackInfo ci) {
        if (pocketmorph$shouldHideFirstPersonHand(player)) {
            ci.cancel();
        }
    }

    /**
     * True only for the local player when field_1690's method_31044().method_31034() holds,
     * hideVanillaFirstPersonHandWhenTransformed is on and a disguise is active; unlike the render
     * hook, it does not wait for the visual preview to be ready.
     */
    private static boolean pocketmorph$shouldHideFirstPersonHand(class_742 player) {
        class_310 client = class_310.method_1551();
        if (client == null || client.field_1724 == null || player == null) {
            return false;
        }
        if (player.method_5628() != client.field_1724.method_5628()) {
            return false;
        }
        if (!client.field_1690.method_31044().method_31034()) {
            return false;
        }
        PocketMorphConfig.VisualOptions visuals = PocketMorphConfig.getClient().visuals;
        if (visuals == null || !visuals.hideVanillaFirstPersonHandWhenTransformed) {
            return false;
        }
        return PocketMorph.DISGUISE_STATE.hasDisguise();
    }
}
