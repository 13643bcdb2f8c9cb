/*
 * Applies a save, scale, restore pattern to a biped walk animation. At the start of setupAnim, a
 * resolved SparseBipedAnimationTuning profile multiplies periodMultiplier and amplitudeMultiplier
 * by its procedural scales. At return, the saved originals are written back. The state lives in
 * instance fields of the animation object, so the two hooks must pair up within one call; a null
 * profile leaves the object untouched.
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

@Mixin(targets = "com/cobblemon/mod/common/client/render/models/blockbench/animation/BipedWalkAnimation", remap = false)
public abstract class BipedWalkAnimationMixin {

    /**
     * Mutable lets the hooks write to this otherwise final shadowed field.
     */
    @Mutable
    @Shadow @Final private float periodMultiplier;

    @Mutable
    @Shadow @Final private float amplitudeMultiplier;

    /**
     * Set by a scaling HEAD hook and cleared by its RETURN hook; while it is false the saved
     * values are meaningless.
     */
    @Unique
    private boolean pocketmorph$activeSparseTuning;

    @Unique
    private float pocketmorph$savedPeriodMultiplier;

    @Unique
    private float pocketmorph$savedAmplitudeMultiplier;

    @Inject(method = "setupAnim", at = @At("HEAD"))
    private void pocketmorph$applySparseBipedDirectWalkTuning(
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
        // Saving before multiplying lets RETURN put back the exact values; a period of 1.2 with a
        // scale of 0.5 runs as 0.6 and returns to 1.2.
        pocketmorph$savedPeriodMultiplier = periodMultiplier;
        pocketmorph$savedAmplitudeMultiplier = amplitudeMultiplier;
        periodMultiplier *= profile.proceduralPeriodScale();
        amplitudeMultiplier *= profile.proceduralAmplitudeScale();
    }

    @Inject(method = "setupAnim", at = @At("RETURN"))
    private void pocketmorph$restoreSparseBipedDirectWalkTuning(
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
        // Skips the restore when HEAD resolved no profile and changed nothing.
        if (!pocketmorph$activeSparseTuning) {
            return;
        }

        periodMultiplier = pocketmorph$savedPeriodMultiplier;
        amplitudeMultiplier = pocketmorph$savedAmplitudeMultiplier;
        pocketmorph$activeSparseTuning = false;
    }
}
