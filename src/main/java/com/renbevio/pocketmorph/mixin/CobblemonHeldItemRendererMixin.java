/*
 * Adjusts how held items are drawn on posable models. Around renderOnModel, a HEAD hook prepares
 * native-species and addon-variant locator fallbacks for the render state, and a RETURN hook
 * clears them in reverse order, so the fallbacks exist only while that render runs. In
 * renderAtLocator, a HEAD hook can cancel drawing at a locator, and a hook placed just before the
 * item renderer call adds orientation corrections to the matrix stack. Every hook sets require =
 * 0, so a missing target leaves the mixin applied without that hook.
 */
package com.renbevio.pocketmorph.mixin;

import com.renbevio.pocketmorph.PocketMorphHeldItemVisualTransform;

import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_4587;
import net.minecraft.class_4597;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "com/cobblemon/mod/common/client/render/item/HeldItemRenderer", remap = false)
public abstract class CobblemonHeldItemRendererMixin {

    /**
     * The full descriptor pins one overload; the state is coerced to Object so PosableState need
     * not be referenced at compile time.
     */
    @Inject(
            method = "renderOnModel(Lnet/minecraft/class_1799;Lcom/cobblemon/mod/common/client/render/models/blockbench/PosableState;Lnet/minecraft/class_4587;Lnet/minecraft/class_4597;IZLnet/minecraft/class_1309;)V",
            at = @At("HEAD"),
            remap = false,
            require = 0
    )
    private void pocketmorph$prepareAddonVariantHeldItemFallback(
            class_1799 stack,
            @Coerce Object state,
            class_4587 matrices,
            class_4597 vertexConsumers,
            int light,
            boolean invert,
            class_1309 holder,
            CallbackInfo ci
    ) {
        // Preparation runs native first and addon second; clearing at return undoes them in the
        // opposite order.
        PocketMorphHeldItemVisualTransform.prepareNativeSpeciesHeldItemLocatorFallback(holder, state, stack);
        PocketMorphHeldItemVisualTransform.prepareAddonVariantHeldItemLocatorFallback(holder, state, stack);
    }

    @Inject(
            method = "renderOnModel(Lnet/minecraft/class_1799;Lcom/cobblemon/mod/common/client/render/models/blockbench/PosableState;Lnet/minecraft/class_4587;Lnet/minecraft/class_4597;IZLnet/minecraft/class_1309;)V",
            at = @At("RETURN"),
            remap = false,
            require = 0
    )
    private void pocketmorph$clearAddonVariantHeldItemFallback(
            class_1799 stack,
            @Coerce Object state,
            class_4587 matrices,
            class_4597 vertexConsumers,
            int light,
            boolean invert,
            class_1309 holder,
            CallbackInfo ci
    ) {
        // Clearing needs only the state, which indicates the fallbacks are keyed by it rather than
        // by the holder or stack.
        PocketMorphHeldItemVisualTransform.clearAddonVariantHeldItemLocatorFallback(state);
        PocketMorphHeldItemVisualTransform.clearNativeSpeciesHeldItemLocatorFallback(state);
    }

    /**
     * cancellable lets this hook skip drawing the item at the given locator altogether.
     */
    @Inject(
            method = "renderAtLocator(Lnet/minecraft/class_1799;Lcom/cobblemon/mod/common/client/render/models/blockbench/PosableState;Lnet/minecraft/class_1309;Lnet/minecraft/class_4587;Lnet/minecraft/class_4597;IIZLjava/lang/String;)V",
            at = @At("HEAD"),
            remap = false,
            cancellable = true,
            require = 0
    )
    private void pocketmorph$suppressFirstPersonMouthHeldItem(
            class_1799 stack,
            @Coerce Object state,
            class_1309 holder,
            class_4587 matrices,
            class_4597 vertexConsumers,
            int light,
            int seed,
            boolean invert,
            String locatorName,
            CallbackInfo ci
    ) {
        // Null or empty stacks are left to the original method and are never cancelled here.
        if (stack == null || stack.method_7960()) {
            return;
        }
        // The decision sees only the holder and the locator name; the render state and the stack
        // are not consulted.
        if (PocketMorphHeldItemVisualTransform.shouldSuppressFirstPersonMouthItem(holder, locatorName)) {
            ci.cancel();
        }
    }

    /**
     * Runs immediately before the item renderer call, so any transform pushed onto matrices here
     * acts on the item drawn next; this hook cannot cancel.
     */
    @Inject(
            method = "renderAtLocator(Lnet/minecraft/class_1799;Lcom/cobblemon/mod/common/client/render/models/blockbench/PosableState;Lnet/minecraft/class_1309;Lnet/minecraft/class_4587;Lnet/minecraft/class_4597;IIZLjava/lang/String;)V",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/class_918;method_23177(Lnet/minecraft/class_1309;Lnet/minecraft/class_1799;Lnet/minecraft/class_811;ZLnet/minecraft/class_4587;Lnet/minecraft/class_4597;Lnet/minecraft/class_1937;III)V",
                    shift = At.Shift.BEFORE,
                    remap = false
            ),
            remap = false,
            require = 0
    )
    private void pocketmorph$uprightTransformedPlayerShownItem(
            class_1799 stack,
            @Coerce Object state,
            class_1309 holder,
            class_4587 matrices,
            class_4597 vertexConsumers,
            int light,
            int seed,
            boolean invert,
            String locatorName,
            CallbackInfo ci
    ) {
        if (stack == null || stack.method_7960()) {
            return;
        }
        // When the orientation probe applies, it takes over completely, and none of the
        // corrections or the offset probe below run.
        if (PocketMorphHeldItemVisualTransform.applyCharizardHeldItemOrientationProbeIfNeeded(holder, state, locatorName, matrices)) {
            return;
        }
        // While an addon fallback is active, all four native corrections are switched off.
        boolean activeAddonFallback = PocketMorphHeldItemVisualTransform.hasActiveAddonHeldItemFallback(state);
        boolean applyAddonX180 = PocketMorphHeldItemVisualTransform.shouldApplyAddonHeldItemX180Correction(holder, state, locatorName);
        // The upright and addon X180 corrections exclude each other: upright is checked only when
        // X180 is not needed. The native corrections do not exclude each other, so several may be
        // applied in turn.
        boolean applyUpright = !applyAddonX180 && PocketMorphHeldItemVisualTransform.shouldApplyUprightCorrection(holder, locatorName);
        boolean applyNativeHorizontalFlip = !activeAddonFallback
                && PocketMorphHeldItemVisualTransform.shouldApplyNativeHeldItemHorizontalFlipCorrection(holder, locatorName);
        boolean applyNativeQuarterTurnOnly = !activeAddonFallback
                && PocketMorphHeldItemVisualTransform.shouldApplyNativeHeldItemQuarterTurnOnlyCorrection(holder, locatorName);
        boolean applyNativeQuarterTurnFlip = !activeAddonFallback
                && PocketMorphHeldItemVisualTransform.shouldApplyNativeHeldItemQuarterTurnFlipCorrection(holder, locatorName);
        boolean applyNativeReverseQuarterTurnFlip = !activeAddonFallback
                && PocketMorphHeldItemVisualTransform.shouldApplyNativeHeldItemReverseQuarterTurnFlipCorrection(holder, locatorName);
        // When no correction is needed the method returns before the offset probe, so that probe
        // runs only after at least one correction was applied.
        if (!applyUpright
                && !applyAddonX180
                && !applyNativeHorizontalFlip
                && !applyNativeQuarterTurnOnly
                && !applyNativeQuarterTurnFlip
                && !applyNativeReverseQuarterTurnFlip) {
            return;
        }
        // The corrections are applied in a fixed order; matrix transforms compose, so reordering
        // them would change the final pose of the item.
        if (applyUpright) {
            PocketMorphHeldItemVisualTransform.applyUprightCorrection(matrices);
        }
        if (applyAddonX180) {
            PocketMorphHeldItemVisualTransform.applyAddonHeldItemX180Correction(matrices);
        }
        if (applyNativeHorizontalFlip) {
            PocketMorphHeldItemVisualTransform.applyNativeHeldItemHorizontalFlipCorrection(matrices);
        }
        if (applyNativeQuarterTurnOnly) {
            PocketMorphHeldItemVisualTransform.applyNativeHeldItemQuarterTurnOnlyCorrection(matrices);
        }
        if (applyNativeQuarterTurnFlip) {
            PocketMorphHeldItemVisualTransform.applyNativeHeldItemQuarterTurnFlipCorrection(matrices);
        }
        if (applyNativeReverseQuarterTurnFlip) {
            PocketMorphHeldItemVisualTransform.applyNativeHeldItemReverseQuarterTurnFlipCorrection(matrices);
        }
        // The offset probe runs last, on top of whatever corrections were already applied to the
        // matrices.
        PocketMorphHeldItemVisualTransform.applyRayquazaHeldItemOffsetProbeIfNeeded(holder, state, locatorName, matrices);
    }
}
