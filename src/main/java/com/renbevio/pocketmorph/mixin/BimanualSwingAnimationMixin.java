/*
 * Temporarily scales a bimanual swing animation's period and amplitude multipliers for one
 * setupAnim call, but only when SparseBipedAnimationTuning resolves a profile for the model and
 * state. The HEAD hook saves the original values in instance fields and multiplies the live ones
 * by the profile's procedural scales. The RETURN hook writes the saved values back and clears the
 * active flag, so the fields hold their originals again once setupAnim returns.
 */
package com.renbevio.pocketmorph.mixin;

import com.renbevio.pocketmorph.SparseBipedAnimationTuning;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "com/cobblemon/mod/common/client/render/models/blockbench/animation/BimanualSwingAnimation", remap = false)
public abstract class BimanualSwingAnimationMixin {

    /**
     * Mutable removes final from the shadowed fields so the hooks can reassign them.
     */
    @Mutable
    @Shadow @Final private float swingPeriodMultiplier;

    @Mutable
    @Shadow @Final private float amplitudeMultiplier;

    /**
     * True only between a HEAD hook that scaled the fields and the matching RETURN hook; it tells
     * RETURN whether there is anything to restore.
     */
    @Unique
    private boolean pocketmorph$activeSparseTuning;

    @Unique
    private float pocketmorph$savedSwingPeriodMultiplier;

    @Unique
    private float pocketmorph$savedAmplitudeMultiplier;

    @Inject(method = "setupAnim", at = @At("HEAD"))
    private void pocketmorph$applySparseBipedDirectSwingTuning(
            @Coerce Object context,
            @Coerce Object model,
            @Coerce Object state,
            float limbAngle,
            float limbDistance,
            float animationProgress,
            float headYaw,
            float headPitch,
            float intensity,
            CallbackInfo ci
    ) {
        SparseBipedAnimationTuning.Profile profile = SparseBipedAnimationTuning.resolve(model, state);
        if (profile == null) {
            return;
        }
        pocketmorph$activeSparseTuning = true;
        // The originals are saved before multiplying because restoring copies them back rather
        // than dividing; 1.0 scaled by 0.75 runs as 0.75 and returns to exactly 1.0.
        pocketmorph$savedSwingPeriodMultiplier = swingPeriodMultiplier;
        pocketmorph$savedAmplitudeMultiplier = amplitudeMultiplier;
        swingPeriodMultiplier *= profile.proceduralPeriodScale();
        amplitudeMultiplier *= profile.proceduralAmplitudeScale();
    }

    @Inject(method = "setupAnim", at = @At("RETURN"))
    private void pocketmorph$restoreSparseBipedDirectSwingTuning(
            @Coerce Object context,
            @Coerce Object model,
            @Coerce Object state,
            float limbAngle,
            float limbDistance,
            float animationProgress,
            float headYaw,
            float headPitch,
            float intensity,
            CallbackInfo ci
    ) {
        // When HEAD found no profile the fields were never touched, so there is nothing to
        // restore.
        if (!pocketmorph$activeSparseTuning) {
            return;
        }
        swingPeriodMultiplier = pocketmorph$savedSwingPeriodMultiplier;
        amplitudeMultiplier = pocketmorph$savedAmplitudeMultiplier;
        pocketmorph$activeSparseTuning = false;
    }
}
