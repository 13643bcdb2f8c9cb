/*
 * Lets SparseBipedAnimationTuning rescale three float arguments of Cobblemon's Pose.apply before
 * its body runs: limb angle, limb distance and animation progress. Each hook receives the argument
 * to change, then the method's full argument list, with the context, model and state parameters
 * accepted untyped through @Coerce. Each passes the value with model and state to the tuning
 * method, and the value it returns replaces that argument.
 */
package com.renbevio.pocketmorph.mixin;

import com.renbevio.pocketmorph.SparseBipedAnimationTuning;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(targets = "com/cobblemon/mod/common/client/render/models/blockbench/pose/Pose", remap = false)
public abstract class PoseSparseBipedCadenceMixin {
    /**
     * The ordinal counts float parameters only, so 0 picks the first float rather than an Object
     * parameter; originalLimbAngle is that same argument captured again.
     */
    @ModifyVariable(
            method = "apply",
            at = @At("HEAD"),
            argsOnly = true,
            ordinal = 0,
            remap = false
    )
    private float pocketmorph$scaleSparseBipedPoseLimbAngle(
            float limbAngle,
            @Coerce Object context,
            @Coerce Object model,
            @Coerce Object state,
            float originalLimbAngle,
            float limbDistance,
            float animationProgress,
            float headYaw,
            float headPitch
    ) {
        return SparseBipedAnimationTuning.scalePoseLimbAngle(limbAngle, model, state);
    }

    /**
     * Ordinal 1 is the second float, so the returned value replaces limbDistance; the tuning call
     * gets the same model and state as the angle hook.
     */
    @ModifyVariable(
            method = "apply",
            at = @At("HEAD"),
            argsOnly = true,
            ordinal = 1,
            remap = false
    )
    private float pocketmorph$scaleSparseBipedPoseLimbDistance(
            float limbDistance,
            @Coerce Object context,
            @Coerce Object model,
            @Coerce Object state,
            float limbAngle,
            float originalLimbDistance,
            float animationProgress,
            float headYaw,
            float headPitch
    ) {
        return SparseBipedAnimationTuning.scalePoseLimbDistance(limbDistance, model, state);
    }

    /**
     * Ordinal 2 selects animationProgress; headYaw and headPitch are captured but none of the
     * three hooks change them.
     */
    @ModifyVariable(
            method = "apply",
            at = @At("HEAD"),
            argsOnly = true,
            ordinal = 2,
            remap = false
    )
    private float pocketmorph$scaleSparseBipedPoseAnimationProgress(
            float animationProgress,
            @Coerce Object context,
            @Coerce Object model,
            @Coerce Object state,
            float limbAngle,
            float limbDistance,
            float originalAnimationProgress,
            float headYaw,
            float headPitch
    ) {
        return SparseBipedAnimationTuning.scalePoseAnimationProgress(animationProgress, model, state);
    }
}
