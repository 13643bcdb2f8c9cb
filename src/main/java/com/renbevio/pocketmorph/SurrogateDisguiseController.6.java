package com.renbevio.pocketmorph;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import net.minecraft.class_1297;

import org.jetbrains.annotations.Nullable;

public final class SurrogateDisguiseController {
    @Nullable
    private String delegatePoseKey;
    @Nullable
    private String delegateLastAppliedPoseName;
    private int delegateLastPoseApplyAge = Integer.MIN_VALUE;
    private int delegateLastStableBucketAge = Integer.MIN_VALUE;
    private int delegatePoseDriftTicks;
    private String delegateLastDecision = "init";
    @Nullable
    private String delegateLastPoseKey;
    private int delegateLastTransitionAge = Integer.MIN_VALUE;
    private final Map<String, String> delegateResolvedPoses = new HashMap<>();

    private void stabilizeDelegatePoseAfterTickConservative(class_1297 entity, @Nullable Object delegate, RenderState state) {
                if (delegate == null || state == null) {
                    return;
                }
                boolean groundedOverride = state.onGround && !state.swimming && !state.flying;
                // Airborne states that are neither flying nor swimming are left alone.
                if (!state.swimming && !state.flying && !groundedOverride) {
                    delegateLastDecision = "postTick:skip non-air-water groundOverride=skipped";
                    return;
                }

                // Read the delegate's current resolved pose after the tick and only step in
                // where it no longer fits the movement bucket.
                Object currentModel = readDelegateCurrentModel(delegate);
                boolean distinctGroundRun = hasDistinctGroundWalkRunPosesAny(state, entity, delegate, currentModel);
                String poseKey = resolveMovementPoseBucket(state, distinctGroundRun, entity, delegate, currentModel);
                String latchedPose = delegateResolvedPoses.get(poseKey);
                Object currentPose = readDelegateCurrentPose(delegate);
                String currentPoseName = currentPose instanceof String s && !s.isBlank() ? s : null;
                boolean dualAirFlight = state.flying && hasDualAirFlightPoseFamilyAny(entity, delegate, currentModel);
                String dedicatedAirHoverPose = dualAirFlight
                        ? firstNonBlank(
                        resolveDedicatedAirHoverPoseName(currentModel),
                        resolveDedicatedAirHoverPoseName(delegate),
                        resolveDedicatedAirHoverPoseName(entity))
                        : null;
                String dedicatedAirMovePose = dualAirFlight
                        ? firstNonBlank(
                        resolveDedicatedAirMovePoseName(currentModel),
                        resolveDedicatedAirMovePoseName(delegate),
                        resolveDedicatedAirMovePoseName(entity))
                        : null;

                if (dualAirFlight && "FLY_HOVER".equals(poseKey) && dedicatedAirHoverPose != null) {
                    boolean primaryActive = firstNonNull(
                            invokeZeroArg(delegate, "getPrimaryAnimation"),
                            readFieldRecursive(delegate, "primaryAnimation"),
                            readFieldRecursive(delegate, "currentAnimation")) != null;
                    if (currentPoseName == null
                            || isMovingFlightPoseName(currentPoseName)
                            || primaryActive
                            || !poseStronglyMatchesBucket(currentPoseName, state, distinctGroundRun, entity, delegate, currentModel)) {
                        applyDelegatePoseDirectByName(delegate, dedicatedAirHoverPose, state);
                        delegateResolvedPoses.put("FLY_HOVER", dedicatedAirHoverPose);
                        delegateLastAppliedPoseName = dedicatedAirHoverPose;
                        delegateLastPoseApplyAge = entity.field_6012;
                        delegateLastStableBucketAge = entity.field_6012;
                        delegatePoseDriftTicks = 0;
                        delegateLastDecision = "postTick:dualAirHoverSettle current=" + currentPoseName
                                + ", target=" + dedicatedAirHoverPose
                                + ", groundOverride=" + (groundedOverride ? "applied" : "n/a");
                        return;
                    }
                }

                if (dualAirFlight && "FLY_MOVE".equals(poseKey) && dedicatedAirMovePose != null) {
                    boolean primaryActive = firstNonNull(
                            invokeZeroArg(delegate, "getPrimaryAnimation"),
                            readFieldRecursive(delegate, "primaryAnimation"),
                            readFieldRecursive(delegate, "currentAnimation")) != null;
                    if (currentPoseName == null
                            || isHoverStylePoseName(currentPoseName)
                            || primaryActive
                            || !poseStronglyMatchesBucket(currentPoseName, state, distinctGroundRun, entity, delegate, currentModel)) {
                        applyDelegatePoseDirectByName(delegate, dedicatedAirMovePose, state);
                        delegateResolvedPoses.put("FLY_MOVE", dedicatedAirMovePose);
                        delegateLastAppliedPoseName = dedicatedAirMovePose;
                        delegateLastPoseApplyAge = entity.field_6012;
                        delegateLastStableBucketAge = entity.field_6012;
                        delegatePoseDriftTicks = 0;
                        delegateLastDecision = "postTick:dualAirMoveSettle current=" + currentPoseName
                                + ", target=" + dedicatedAirMovePose
                                + ", groundOverride=" + (groundedOverride ? "applied" : "n/a");
                        return;
                    }
                }

                if ("FLY_MOVE".equals(poseKey) && shouldUseSparseFloatAirMoveFallback(state, entity, delegate, currentModel)) {
                    String sparseFloatAirMoveFallbackPose = firstNonBlank(
                            resolveSparseFloatAirFallbackPoseName(state, currentModel),
                            resolveSparseFloatAirFallbackPoseName(state, delegate),
                            resolveSparseFloatAirFallbackPoseName(state, entity));
                    if (sparseFloatAirMoveFallbackPose != null && !sparseFloatAirMoveFallbackPose.isBlank()) {
                        boolean currentIsWalk = currentPoseName != null && currentPoseName.toUpperCase(Locale.ROOT).contains("WALK");
                        boolean primaryActive = firstNonNull(
                                invokeZeroArg(delegate, "getPrimaryAnimation"),
                                readFieldRecursive(delegate, "primaryAnimation"),
                                readFieldRecursive(delegate, "currentAnimation")) != null;
                        if (currentPoseName == null
                                || currentIsWalk
                                || primaryActive
                                || !poseStronglyMatchesBucket(currentPoseName, state, distinctGroundRun, entity, delegate, currentModel)) {
                            applyDelegatePoseDirectByName(delegate, sparseFloatAirMoveFallbackPose, state);
                            delegateResolvedPoses.put("FLY_MOVE", sparseFloatAirMoveFallbackPose);
                            delegateLastAppliedPoseName = sparseFloatAirMoveFallbackPose;
                            delegateLastPoseApplyAge = entity.field_6012;
                            delegateLastStableBucketAge = entity.field_6012;
                            delegatePoseDriftTicks = 0;
                            delegateLastDecision = (shouldUseJirachiAirWalkHold(state, currentModel, delegate, entity)
                                    ? "postTick:jirachiAirWalkHold current="
                                    : "postTick:sparseFloatAirMoveFallback current=") + currentPoseName
                                    + ", target=" + sparseFloatAirMoveFallbackPose
                                    + ", groundOverride=" + (groundedOverride ? "applied" : "n/a");
                            return;
                        }
                    }
                }

                if (latchedPose == null || latchedPose.isBlank()) {
                    return;
                }

                // Only act while the latched pose still fits the current bucket.
                if (!poseMatchesBucket(latchedPose, state, distinctGroundRun, entity, delegate, currentModel)) {
                    return;
                }
                boolean inRecentTransitionWindow =
                        delegateLastTransitionAge != Integer.MIN_VALUE
                                && Math.max(0, entity.field_6012 - delegateLastTransitionAge) <= 8;
                boolean inRunHandoffWindow = distinctGroundRun && hasActiveRunHandoffWindow(entity.field_6012);
                boolean runLatched = hasActiveDistinctRunLatch(state, distinctGroundRun);
                boolean wantsRunNow = distinctGroundRun && "RUN".equals(poseKey);
                boolean wantsWalkNow = distinctGroundRun && "WALK".equals(poseKey);
                if (distinctGroundRun && state.moving && !state.swimming && !state.flying) {
                    boolean wantsRun = wantsEffectiveDistinctGroundRun(state, distinctGroundRun);
                    if (isShortWalk(currentPoseName) && isShortRun(latchedPose) && wantsRun) {
                        applyDelegatePoseDirectByName(delegate, "run", state);
                        delegateLastAppliedPoseName = "run";
                        delegateLastPoseApplyAge = entity.field_6012;
                        delegateLastStableBucketAge = entity.field_6012;
                        delegatePoseDriftTicks = 0;
                        delegateLastTransitionAge = entity.field_6012;
                        delegateLastDecision = "postTick:shortNameProtect->run current=" + currentPoseName
                                + ", latched=" + latchedPose
                                + ", groundOverride=" + (groundedOverride ? "applied" : "n/a");
                        return;
                    }
                    if (!wantsRun && isShortRun(currentPoseName) && isShortWalk(latchedPose)) {
                        applyDelegatePoseDirectByName(delegate, "walk", state);
                        delegateLastAppliedPoseName = "walk";
                        delegateLastPoseApplyAge = entity.field_6012;
                        delegateLastStableBucketAge = entity.field_6012;
                        delegatePoseDriftTicks = 0;
                        delegateLastTransitionAge = entity.field_6012;
                        delegateLastDecision = "postTick:shortNameProtect->walk current=" + currentPoseName
                                + ", latched=" + latchedPose
                                + ", groundOverride=" + (groundedOverride ? "applied" : "n/a");
                        return;
                    }
                }
                if (distinctGroundRun && state.moving && !state.swimming && !state.flying && currentPoseName != null) {
                    String normalizedCurrent = currentPoseName.trim().toUpperCase(Locale.ROOT);
                    String normalizedLatched = latchedPose == null ? "" : latchedPose.trim().toUpperCase(Locale.ROOT);
                    boolean currentIsWalk = normalizedCurrent.contains("WALK");
                    boolean currentIsRun = normalizedCurrent.contains("RUN");
                    boolean latchedIsWalk = normalizedLatched.contains("WALK");
                    boolean latchedIsRun = normalizedLatched.contains("RUN");

                    if ((wantsRunNow || runLatched) && currentIsWalk && latchedIsRun) {
                        applyDelegatePoseDirectByName(delegate, latchedPose, state);
                        delegateLastAppliedPoseName = latchedPose;
                        delegateLastPoseApplyAge = entity.field_6012;
                        delegateLastStableBucketAge = entity.field_6012;
                        delegatePoseDriftTicks = 0;
                        delegateLastTransitionAge = entity.field_6012;
                        delegateLastDecision = "postTick:finalRunOverride current=" + currentPoseName
                                + ", latched=" + latchedPose
                                + ", runLatched=" + runLatched
                                + ", groundOverride=" + (groundedOverride ? "applied" : "n/a");
                        return;
                    }

                    if (wantsWalkNow && currentIsRun && latchedIsWalk) {
                        applyDelegatePoseDirectByName(delegate, latchedPose, state);
                        delegateLastAppliedPoseName = latchedPose;
                        delegateLastPoseApplyAge = entity.field_6012;
                        delegateLastStableBucketAge = entity.field_6012;
                        delegatePoseDriftTicks = 0;
                        delegateLastTransitionAge = entity.field_6012;
                        delegateLastDecision = "postTick:finalWalkOverride current=" + currentPoseName
                                + ", latched=" + latchedPose
                                + ", groundOverride=" + (groundedOverride ? "applied" : "n/a");
                        return;
                    }
                }

                // The current pose already fits the bucket: keep it, only settling sparse
                // ground bindings and normalizing the animation blend.
                if (currentPoseName != null && poseStronglyMatchesBucket(currentPoseName, state, distinctGroundRun, entity, delegate, currentModel) && !isBadPoseName(currentPoseName)) {
                    String sparseGroundPose = firstNonBlank(
                            resolveSparseGroundLocomotionPoseName(currentModel, state),
                            resolveSparseGroundLocomotionPoseName(entity, state),
                            resolveSparseGroundLocomotionPoseName(delegate, state));
                    boolean sparseGroundBinding = sparseGroundPose != null;
                    boolean shiftedSparseGroundBinding = sparseGroundBinding
                            && hasShiftedPoseAliasesAny(entity, delegate, currentModel);
                    boolean primaryActive = firstNonNull(
                            invokeZeroArg(delegate, "getPrimaryAnimation"),
                            readFieldRecursive(delegate, "primaryAnimation"),
                            readFieldRecursive(delegate, "currentAnimation")) != null;
                    if (shiftedSparseGroundBinding
                            && state.onGround
                            && !state.swimming
                            && !state.flying
                            && state.moving
                            && (primaryActive || !sparseGroundPose.equalsIgnoreCase(currentPoseName))) {
                        applyDelegatePoseDirectByName(delegate, sparseGroundPose, state);
                        delegateResolvedPoses.put(poseKey, sparseGroundPose);
                        delegateLastAppliedPoseName = sparseGroundPose;
                        delegateLastPoseApplyAge = entity.field_6012;
                        delegateLastStableBucketAge = entity.field_6012;
                        delegatePoseDriftTicks = 0;
                        delegateLastDecision = "postTick:shiftedSparseGroundSettle current=" + currentPoseName
                                + ", target=" + sparseGroundPose
                                + ", groundOverride=" + (groundedOverride ? "applied" : "n/a");
                        return;
                    }
                    boolean normalized = normalizeStableLocomotionBlend(delegate, state, currentPoseName);
                    // Sparse ground bindings stay pinned to the resolved locomotion pose
                    // unless a run is being observed.
                    if (sparseGroundBinding) {
                        boolean protectObservedRun = distinctGroundRun
                                && state.moving
                                && !state.swimming
                                && !state.flying
                                && ((currentPoseName != null && currentPoseName.trim().toUpperCase(Locale.ROOT).contains("RUN"))
                                || (latchedPose != null && latchedPose.trim().toUpperCase(Locale.ROOT).contains("RUN"))
                                || (delegateLastAppliedPoseName != null && delegateLastAppliedPoseName.trim().toUpperCase(Locale.ROOT).contains("RUN"))
                                || "RUN".equals(delegatePoseKey)
                                || "RUN".equals(delegateLastPoseKey));
                        if (!protectObservedRun) {
                            String sparsePose = firstNonBlank(
                                    sparseGroundPose,
                                    resolveSparseGroundLocomotionPoseName(currentModel, state),
                                    resolveSparseGroundLocomotionPoseName(entity, state),
                                    resolveSparseGroundLocomotionPoseName(delegate, state));
                            if (sparsePose != null && !sparsePose.isBlank()) {
                                applyDelegatePoseByName(delegate, sparsePose, false, state);
                                delegateResolvedPoses.put(poseKey, sparsePose);
                                delegateLastAppliedPoseName = sparsePose;
                                delegateLastPoseApplyAge = entity.field_6012;
                                delegateLastDecision = "postTick:sparseGroundPinned current=" + currentPoseName
                                        + ", pinned=" + sparsePose
                                        + ", groundOverride=" + (groundedOverride ? "applied" : "n/a");
                                return;
                            }
                        }
                    }
                    delegateLastDecision = normalized
                            ? "postTick:blendNormalized current=" + currentPoseName + ", groundOverride=" + (groundedOverride ? "applied" : "n/a")
                            : "postTick:poseOk current=" + currentPoseName + ", groundOverride=" + (groundedOverride ? "applied" : "n/a");
                    return;
                }

                // Outside a distinct ground run hand-off, re-apply the latched pose when the
                // current one is empty, bad or off-bucket.
                if ((!inRecentTransitionWindow && !inRunHandoffWindow && !runLatched)
                        || !state.moving || state.swimming || state.flying || !distinctGroundRun) {
                    if (!inRecentTransitionWindow && (currentPoseName == null || isBadPoseName(currentPoseName)
                            || !poseStronglyMatchesBucket(currentPoseName, state, distinctGroundRun, entity, delegate, currentModel))) {
                        if (Objects.equals(latchedPose, delegateLastAppliedPoseName)
                                && delegateLastPoseApplyAge != Integer.MIN_VALUE
                                && Math.max(0, entity.field_6012 - delegateLastPoseApplyAge) <= 1) {
                            delegateLastDecision = "postTick:skip duplicate latched=" + latchedPose
                                    + ", current=" + currentPoseName
                                    + ", groundOverride=" + (groundedOverride ? "applied" : "n/a");
                            return;
                        }
                        applyDelegatePoseByName(delegate, latchedPose, false, state);
                        delegateLastDecision = "postTick:reapply latched=" + latchedPose
                                + ", current=" + currentPoseName
                                + ", groundOverride=" + (groundedOverride ? "applied" : "n/a");
                        delegateLastAppliedPoseName = latchedPose;
                        delegateLastPoseApplyAge = entity.field_6012;
                        delegateLastStableBucketAge = entity.field_6012;
                        delegatePoseDriftTicks = 0;
                    }
                    return;
                }
                String normalizedCurrent = currentPoseName == null ? "" : currentPoseName.trim().toUpperCase(Locale.ROOT);
                boolean currentIsRun = normalizedCurrent.contains("RUN");
                boolean currentIsWalkOrStand = normalizedCurrent.contains("WALK")
                        || normalizedCurrent.contains("STAND")
                        || normalizedCurrent.contains("IDLE")
                        || normalizedCurrent.contains("BATTLE")
                        || normalizedCurrent.isBlank();
                if ((!"RUN".equals(poseKey) && !runLatched) || !currentIsWalkOrStand || currentIsRun) {
                    delegateLastDecision = "postTick:transitionHold current=" + currentPoseName
                            + ", latched=" + latchedPose
                            + ", handoff=" + inRunHandoffWindow
                            + ", runLatched=" + runLatched
                            + ", groundOverride=" + (groundedOverride ? "applied" : "n/a");
                    return;
                }
                applyDelegatePoseDirectByName(delegate, latchedPose, state);
                delegateLastAppliedPoseName = latchedPose;
                delegateLastPoseApplyAge = entity.field_6012;
                delegateLastStableBucketAge = entity.field_6012;
                delegatePoseDriftTicks = 0;
                delegateLastTransitionAge = entity.field_6012;
                delegateLastDecision = "postTick:forceRunBootstrap current=" + currentPoseName
                        + ", latched=" + latchedPose
                        + ", handoff=" + inRunHandoffWindow
                        + ", runLatched=" + runLatched
                        + ", groundOverride=" + (groundedOverride ? "applied" : "n/a");
    }

    private static boolean isDistinctGroundLocomotionBucket(@Nullable String bucket, boolean distinctGroundRun) {
        return distinctGroundRun && bucket != null && ("WALK".equals(bucket) || "RUN".equals(bucket));
    }

    private static boolean normalizeStableLocomotionBlend(@Nullable Object delegate, RenderState state, String currentPoseName) {
        if (delegate == null || state == null || currentPoseName == null || currentPoseName.isBlank()) {
            return false;
        }
        boolean groundedOverride = state.onGround && !state.swimming && !state.flying;
        if (!state.swimming && !state.flying && !groundedOverride) {
            return false;
        }
        if (!poseStronglyMatchesBucket(
                currentPoseName,
                state,
                hasDistinctGroundWalkRunPoses(delegate, state),
                delegate,
                readDelegateCurrentModel(delegate)) || isBadPoseName(currentPoseName)) {
            return false;
        }

        // Read the delegate's animation state via reflection.
        Object primary = firstNonNull(
                invokeZeroArg(delegate, "getPrimaryAnimation"),
                readFieldRecursive(delegate, "primaryAnimation"),
                readFieldRecursive(delegate, "currentAnimation"));
        Float intensity = readFloatish(firstNonNull(
                invokeZeroArg(delegate, "getPoseIntensity"),
                readFieldRecursive(delegate, "poseIntensity")));

        boolean locomotion = state.flying || state.swimming || state.moving || groundedOverride;
        boolean simpleFlyerGround = isSimpleFlyerGroundState(state);
        boolean shiftedGroundMove = state.onGround
                && !state.swimming
                && !state.flying
                && state.moving
                && hasShiftedPoseAliasesAny(delegate, readDelegateCurrentModel(delegate));
        String normalized = currentPoseName == null ? null : currentPoseName.trim().toUpperCase(Locale.ROOT);
        boolean preferredSandLikePose = isPreferredSandLikeGroundPose(normalized, state);

        // Normalize when a primary animation lingers over a collapsed blend or locomotion,
        // or when a preferred sand-like ground pose is showing.
        boolean shouldNormalize = (primary != null && (intensity != null && intensity <= 0.05f || locomotion || simpleFlyerGround || shiftedGroundMove))
                || (preferredSandLikePose && (intensity == null || intensity <= 0.05f || primary != null));
        if (!shouldNormalize && !simpleFlyerGround && !shiftedGroundMove && !preferredSandLikePose) {
            return false;
        }

        if (simpleFlyerGround || shiftedGroundMove || preferredSandLikePose) {
            clearDelegateAnimationOverlays(delegate, currentPoseName, state);
            return true;
        }

        try { invokeFirstCompatible(delegate, new String[]{"setPrimaryAnimation"}, new Object[]{null}); } catch (Throwable ignored) {}

        try { invokeFirstCompatible(delegate, new String[]{"setPoseIntensity"}, 1.0f); } catch (Throwable ignored) {}

        try { invokeFirstCompatible(delegate, new String[]{"setCurrentPose"}, currentPoseName); } catch (Throwable ignored) {}

        try { invokeZeroArg(delegate, "preRender"); } catch (Throwable ignored) {}
        return locomotion;
    }

    @Nullable
    private static Float readFloatish(@Nullable Object value) {
        if (value instanceof Number number) {
            return number.floatValue();
        }
        if (value == null) {
            return null;
        }
        try {
            return Float.parseFloat(String.valueOf(value));
        } catch (Throwable ignored) {
            return null;
        }
    }
}
