package com.renbevio.pocketmorph;

import java.lang.reflect.Field;
import java.util.Locale;
import net.minecraft.class_1297;

import org.jetbrains.annotations.Nullable;

public final class SurrogateDisguiseController {
    @Nullable
    private String delegateLastAppliedPoseName;
    private int delegateLastPoseApplyAge = Integer.MIN_VALUE;
    private int delegateLastStableBucketAge = Integer.MIN_VALUE;
    private int delegatePoseDriftTicks;
    private String delegateLastDecision = "init";

    private void applyRenderRuntimeOverride(@Nullable class_1297 entity, @Nullable RenderState state, float tickDelta) {
        if (entity == null || state == null) {
            return;
        }
        Object delegate = invokeZeroArg(entity, "getDelegate");
        if (delegate == null) {
            return;
        }
        Object currentModel = readDelegateCurrentModel(delegate);

        boolean hoverOnlyAirMove = state.flying
                && state.moving
                && !hasDualAirFlightPoseFamilyAny(entity, delegate, currentModel);
        String hoverOnlyAirMovePose = hoverOnlyAirMove
                ? resolveHoverOnlyAirMovePoseNameAny(entity, delegate, currentModel)
                : null;
        if (hoverOnlyAirMovePose != null && !hoverOnlyAirMovePose.isBlank()) {
            applyDelegatePoseDirectByName(delegate, hoverOnlyAirMovePose, state);
            Float runtimeSeconds = computeHoverOnlyAirMoveAnimTime(state, tickDelta);
            if (runtimeSeconds != null) {
                forceReusableAnimTime(delegate, runtimeSeconds);
                forceFloatRecursive(delegate, runtimeSeconds,
                        "animationSeconds",
                        "currentAnimationSeconds",
                        "walkAnimationSeconds",
                        "movementAnimationSeconds",
                        "seconds");
            }
            forceFloatRecursive(delegate, 1.0F, "poseIntensity");
            this.delegateLastDecision = "renderRuntime:hoverOnlyAirMove pose=" + hoverOnlyAirMovePose
                    + ", reusableAnimTime=" + String.format(Locale.ROOT, "%.3f", runtimeSeconds == null ? 0.0F : runtimeSeconds)
                    + ", limbPos=" + String.format(Locale.ROOT, "%.3f", Math.max(0.0F, state.limbPos))
                    + ", limbSpeed=" + String.format(Locale.ROOT, "%.3f", Math.max(0.0F, state.limbSpeed));
            return;
        }

        if (!isSimpleFlyerGroundState(state)) {
            return;
        }

        String sparsePose = resolveSparseGroundLocomotionPoseName(delegate, state);
        if (sparsePose != null && !sparsePose.isBlank()) {
            applyDelegatePoseByName(delegate, sparsePose, false, state);
        }

        Float runtimeSeconds = computeRenderReusableAnimTime(state, tickDelta);
        if (runtimeSeconds != null) {
            forceReusableAnimTime(delegate, runtimeSeconds);
            forceFloatRecursive(delegate, runtimeSeconds,
                    "animationSeconds",
                    "currentAnimationSeconds",
                    "walkAnimationSeconds",
                    "movementAnimationSeconds",
                    "seconds");
        }
        forceFloatRecursive(delegate, 1.0F, "poseIntensity");

        if (this.delegateLastDecision == null || this.delegateLastDecision.isBlank() || this.delegateLastDecision.startsWith("postTick:")) {
            this.delegateLastDecision = "renderRuntime:reusableAnimTime="
                    + String.format(Locale.ROOT, "%.3f", runtimeSeconds == null ? 0.0F : runtimeSeconds)
                    + ", limbPos=" + String.format(Locale.ROOT, "%.3f", Math.max(0.0F, state.limbPos))
                    + ", limbSpeed=" + String.format(Locale.ROOT, "%.3f", Math.max(0.0F, state.limbSpeed));
        }
    }

    @Nullable
    private static Float computeRenderReusableAnimTime(@Nullable RenderState state, float tickDelta) {
        if (state == null || !isSimpleFlyerGroundState(state)) {
            return null;
        }
        float limbPos = Math.max(0.0F, state.limbPos);
        if (limbPos > 0.0F) {
            return limbPos * 0.12F;
        }
        float fallback = (Math.max(0.0F, state.movement) * 0.55F) + (Math.max(0.0F, tickDelta) * 0.04F);
        return Math.max(0.0F, Math.min(1.25F, fallback));
    }

    private void applyFinalRenderPosePin(@Nullable class_1297 entity,
                                         @Nullable Object delegate,
                                         @Nullable RenderState state,
                                         float tickDelta) {
        String poseName = applySharedFinalRenderPosePin(entity, delegate, state, tickDelta);
        if (poseName == null || poseName.isBlank()) {
            return;
        }
        this.delegateLastAppliedPoseName = poseName;
        this.delegateLastPoseApplyAge = entity == null ? Integer.MIN_VALUE : entity.field_6012;
        this.delegateLastStableBucketAge = entity == null ? Integer.MIN_VALUE : entity.field_6012;
        this.delegatePoseDriftTicks = 0;
        this.delegateLastDecision = "renderFinalPin:pose=" + poseName
                + ", moving=" + (state != null && state.moving)
                + ", movement=" + String.format(Locale.ROOT, "%.3f", state == null ? 0.0F : Math.max(0.0F, state.movement));
    }

    @Nullable
    private static String applySharedFinalRenderPosePin(@Nullable class_1297 entity,
                                                        @Nullable Object delegate,
                                                        @Nullable RenderState state,
                                                        float tickDelta) {
        if (entity == null || delegate == null || state == null) {
            return null;
        }
        Object currentModel = readDelegateCurrentModel(delegate);
        String poseName = resolveFinalRenderPosePinName(entity, delegate, currentModel, state);
        if (poseName == null || poseName.isBlank()) {
            return null;
        }
        if (state.sleeping) {
            state.forcedRenderPoseName = poseName;
            if (state.forcedRenderPoseReason == null || state.forcedRenderPoseReason.isBlank()) {
                state.forcedRenderPoseReason = "sleepFinalPin";
            }
            applyDelegateSleepPoseByName(delegate, poseName, false, state);
        } else {
            applyDelegatePoseDirectByName(delegate, poseName, state);
        }

        if (state.flying && state.moving) {
            Float runtimeSeconds = computeHoverOnlyAirMoveAnimTime(state, tickDelta);
            if (runtimeSeconds != null) {
                forceReusableAnimTime(delegate, runtimeSeconds);
                forceFloatRecursive(delegate, runtimeSeconds,
                        "animationSeconds",
                        "currentAnimationSeconds",
                        "walkAnimationSeconds",
                        "movementAnimationSeconds",
                        "seconds");
            }
        }
        if (state.moving || state.swimming || state.flying || !state.onGround || hasSandSpecialContext(state)) {
            forceFloatRecursive(delegate, 1.0F, "poseIntensity");
        }
        return poseName;
    }

    @Nullable
    private static String resolveFinalRenderPosePinName(@Nullable class_1297 entity,
                                                        @Nullable Object delegate,
                                                        @Nullable Object currentModel,
                                                        @Nullable RenderState state) {
        if (state == null || entity == null || delegate == null) {
            return null;
        }
        if (state.sleeping) {
            return firstNonBlank(state.forcedRenderPoseName, resolveSleepPoseNameAny(currentModel, delegate, entity));
        }
        if (state.flying) {
            if (hasDualAirFlightPoseFamilyAny(entity, delegate, currentModel)) {
                return null;
            }
            if (state.moving) {
                String hoverOnlyAirMovePose = resolveHoverOnlyAirMovePoseNameAny(entity, delegate, currentModel);
                if (hoverOnlyAirMovePose != null && !hoverOnlyAirMovePose.isBlank()) {
                    return hoverOnlyAirMovePose;
                }
                if (shouldUseSparseFloatAirMoveFallback(state, entity, delegate, currentModel)) {
                    String fallback = firstNonBlank(
                            resolveSparseFloatAirFallbackPoseName(state, currentModel),
                            resolveSparseFloatAirFallbackPoseName(state, delegate),
                            resolveSparseFloatAirFallbackPoseName(state, entity));
                    if (fallback != null && !fallback.isBlank()) {
                        return fallback;
                    }
                }
                if (matchesSparseBipedReusedWalkCadence(entity, delegate, currentModel)) {
                    return firstNonBlank(
                            resolveDistinctGroundWalkPoseName(currentModel),
                            resolveDistinctGroundWalkPoseName(delegate),
                            resolveDistinctGroundWalkPoseName(entity));
                }
                return null;
            }
            if (resolveHoverOnlyFlightPoseFamilyAny(entity, delegate, currentModel)) {
                return firstNonBlank(
                        resolveDedicatedAirHoverPoseName(currentModel),
                        resolveDedicatedAirHoverPoseName(delegate),
                        resolveDedicatedAirHoverPoseName(entity));
            }
            return null;
        }
        if (!state.onGround && !state.swimming) {
            if (resolveHoverOnlyFlightPoseFamilyAny(entity, delegate, currentModel)) {
                return firstNonBlank(
                        resolveDedicatedAirHoverPoseName(currentModel),
                        resolveDedicatedAirHoverPoseName(delegate),
                        resolveDedicatedAirHoverPoseName(entity));
            }
            return null;
        }
        if (state.swimming) {
            return null;
        }
        if (hasSandSpecialContext(state)) {
            String sandPose = resolvePreferredSandLikeGroundPoseNameAny(state, currentModel, delegate, entity);
            if (sandPose != null && !sandPose.isBlank()) {
                return sandPose;
            }
        }
        if (state.moving) {
            boolean distinctGroundRun = hasDistinctGroundWalkRunPosesAny(state, entity, delegate, currentModel);
            if (distinctGroundRun && wantsDistinctGroundRun(state)) {
                String runPose = firstNonBlank(
                        resolveDistinctGroundRunPoseName(currentModel),
                        resolveDistinctGroundRunPoseName(delegate),
                        resolveDistinctGroundRunPoseName(entity));
                if (runPose != null && !runPose.isBlank()) {
                    return runPose;
                }
            }
            return firstNonBlank(
                    resolveSparseGroundLocomotionPoseName(currentModel, state),
                    resolveSparseGroundLocomotionPoseName(delegate, state),
                    resolveSparseGroundLocomotionPoseName(entity, state),
                    resolveDistinctGroundWalkPoseName(currentModel),
                    resolveDistinctGroundWalkPoseName(delegate),
                    resolveDistinctGroundWalkPoseName(entity));
        }
        if (hasSandSpecialContext(state)) {
            return resolvePreferredSandLikeGroundPoseNameAny(state, currentModel, delegate, entity);
        }
        return null;
    }

    @Nullable
    private static Float computeHoverOnlyAirMoveAnimTime(@Nullable RenderState state, float tickDelta) {
        if (state == null || !state.flying || !state.moving) {
            return null;
        }
        float limbPos = Math.max(0.0F, state.limbPos);
        if (limbPos > 0.0F) {
            return Math.max(0.0F, Math.min(2.0F, limbPos * 0.16F));
        }
        float fallback = (Math.max(0.0F, state.movement) * 0.72F) + (Math.max(0.0F, tickDelta) * 0.05F);
        return Math.max(0.0F, Math.min(2.0F, fallback));
    }

    // Writes the seconds into the delegate's reusableAnimTime holder through its "value" field.
    private static void forceReusableAnimTime(@Nullable Object delegate, float seconds) {
        if (delegate == null) {
            return;
        }
        Object reusable = readFieldRecursive(delegate, "reusableAnimTime");
        if (reusable == null) {
            return;
        }
        try {
            Field valueField = findFieldRecursive(reusable.getClass(), "value");
            if (valueField == null || (valueField.getType() != double.class && valueField.getType() != Double.class)) {
                return;
            }
            valueField.setAccessible(true);
            if (valueField.getType() == double.class) {
                valueField.setDouble(reusable, seconds);
            } else {
                valueField.set(reusable, (double) seconds);
            }
        } catch (Throwable ignored) {
        }
    }

    private void tickDelegateAnimationState(class_1297 entity, RenderState state, float tickDelta) {
        Object delegate = invokeZeroArg(entity, "getDelegate");
        if (delegate == null) {
            return;
        }
        prepareDelegateAnimationState(entity, state, tickDelta);
        stabilizeDelegatePoseAfterTickConservative(entity, delegate, state);
    }
}
