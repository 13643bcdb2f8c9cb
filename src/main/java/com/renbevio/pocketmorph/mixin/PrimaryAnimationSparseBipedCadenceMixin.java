/*
 * Scales three float arguments of an animation's run method as it starts, before its body reads
 * them. Each one goes through SparseBipedAnimationTuning together with the call's model and state
 * arguments. Each handler receives the full argument list, and its first parameter is the value
 * being replaced. The returned float becomes that argument for the rest of run. remap is false
 * because the target is given by its own class path, not by a mapped game name.
 */
package com.renbevio.pocketmorph.mixin;

import com.renbevio.pocketmorph.SparseBipedAnimationTuning;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(targets = "com/cobblemon/mod/common/client/render/models/blockbench/animation/PrimaryAnimation", remap = false)
public abstract class PrimaryAnimationSparseBipedCadenceMixin {

    /**
     * ordinal 0 selects the first float parameter of run, the limb angle; originalLimbAngle only
     * keeps the handler signature in line with the target.
     */
    @ModifyVariable(method = "run", at = @At("HEAD"), argsOnly = true, ordinal = 0, remap = false)
    private float pocketmorph$scaleSparseBipedPrimaryLimbAngle(
            float limbAngle,
            @Coerce Object context,
            @Coerce Object model,
            @Coerce Object state,
            float originalLimbAngle,
            float limbDistance,
            float animationProgress,
            float headYaw,
            float headPitch,
            float intensity
    ) {
        return SparseBipedAnimationTuning.scalePrimaryLimbAngle(limbAngle, model, state);
    }

    /**
     * ordinal 1 selects the second float, the limb distance.
     */
    @ModifyVariable(method = "run", at = @At("HEAD"), argsOnly = true, ordinal = 1, remap = false)
    private float pocketmorph$scaleSparseBipedPrimaryLimbDistance(
            float limbDistance,
            @Coerce Object context,
            @Coerce Object model,
            @Coerce Object state,
            float limbAngle,
            float originalLimbDistance,
            float animationProgress,
            float headYaw,
            float headPitch,
            float intensity
    ) {
        return SparseBipedAnimationTuning.scalePrimaryLimbDistance(limbDistance, model, state);
    }

    /**
     * ordinal 2 selects the third float, the animation progress; headYaw, headPitch and intensity
     * pass through unchanged.
     */
    @ModifyVariable(method = "run", at = @At("HEAD"), argsOnly = true, ordinal = 2, remap = false)
    private float pocketmorph$scaleSparseBipedPrimaryAnimationProgress(
            float animationProgress,
            @Coerce Object context,
            @Coerce Object model,
            @Coerce Object state,
            float limbAngle,
            float limbDistance,
            float originalAnimationProgress,
            float headYaw,
            float headPitch,
            float intensity
    ) {
        return SparseBipedAnimationTuning.scalePrimaryAnimationProgress(animationProgress, model, state);
    }
}
