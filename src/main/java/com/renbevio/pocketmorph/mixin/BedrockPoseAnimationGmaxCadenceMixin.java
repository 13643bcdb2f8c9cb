/*
 * Rescales the time passed to each Bedrock animation run inside setupAnim by a factor that
 * SparseBipedAnimationTuning derives from the model and state. A HEAD hook computes the factor and
 * stores it in a thread-local. A ModifyArg multiplies the seconds argument of the run call by it,
 * and a RETURN hook removes the value. The three must run in that order within one setupAnim call
 * on one thread.
 */
package com.renbevio.pocketmorph.mixin;

import com.renbevio.pocketmorph.SparseBipedAnimationTuning;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "com/cobblemon/mod/common/client/render/models/blockbench/bedrock/animation/BedrockPoseAnimation", remap = false)
public abstract class BedrockPoseAnimationGmaxCadenceMixin {

    @Unique
    private static final ThreadLocal<Float> pocketmorph$gmaxSecondsScale = ThreadLocal.withInitial(() -> 1.0F);

    @Inject(
            method = "setupAnim",
            at = @At("HEAD"),
            remap = false
    )
    private void pocketmorph$captureGmaxBedrockCadenceContext(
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
        // The result for an input of 1.0 is stored and later used as a plain multiplier on the
        // real seconds, so a stored 0.8 turns 2.5 seconds into 2.0.
        float scaled = SparseBipedAnimationTuning.scaleBedrockAnimationSeconds(1.0F, model, state);
        pocketmorph$gmaxSecondsScale.set(scaled);
    }

    /**
     * Index 2 is the third argument of run, the first float after the PosableModel and
     * PosableState.
     */
    @ModifyArg(
            method = "setupAnim",
            at = @At(
                    value = "INVOKE",
                    target = "Lcom/cobblemon/mod/common/client/render/models/blockbench/bedrock/animation/BedrockAnimation;run(Lcom/cobblemon/mod/common/client/render/models/blockbench/PosableModel;Lcom/cobblemon/mod/common/client/render/models/blockbench/PosableState;FFFFF)Z"
            ),
            index = 2,
            remap = false
    )
    private float pocketmorph$scaleGmaxBedrockAnimationSeconds(float animationSeconds) {
        Float scale = pocketmorph$gmaxSecondsScale.get();
        // Factors within 0.001 of 1.0 pass the seconds through untouched, so 1.0005 leaves 2.5
        // seconds at 2.5 and skips a needless multiply.
        if (scale == null || Math.abs(scale - 1.0F) < 0.001F) {
            return animationSeconds;
        }
        return animationSeconds * scale;
    }

    @Inject(
            method = "setupAnim",
            at = @At("RETURN"),
            remap = false
    )
    private void pocketmorph$clearGmaxBedrockCadenceContext(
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
        // remove clears this thread's value, so a read outside setupAnim falls back to the initial
        // 1.0; the next HEAD sets a fresh factor anyway.
        pocketmorph$gmaxSecondsScale.remove();
    }
}
