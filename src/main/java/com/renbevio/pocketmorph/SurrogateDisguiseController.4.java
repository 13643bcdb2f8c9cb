package com.renbevio.pocketmorph;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import net.minecraft.class_1297;

import org.jetbrains.annotations.Nullable;

public final class SurrogateDisguiseController {

    @Nullable
    private String activeKey;
    @Nullable
    private String delegateInitKey;
    @Nullable
    private String delegatePoseKey;
    @Nullable
    private String delegateLastAppliedPoseName;
    private int delegateLastPoseApplyAge = Integer.MIN_VALUE;
    private int delegateBucketAge = Integer.MIN_VALUE;
    private int delegateLastStableBucketAge = Integer.MIN_VALUE;
    private int delegatePoseDriftTicks;
    private boolean delegateSwimPrimed;
    private String delegateLastDecision = "init";
    @Nullable
    private String delegateLastPoseKey;
    private int delegateLastTransitionAge = Integer.MIN_VALUE;
    private final Map<String, String> delegateResolvedPoses = new HashMap<>();

    /**
     * Prepares the delegate's animation state for one render: (re)initializes the delegate when needed,
     * picks a pose bucket, and applies or corrects the delegate's pose.
     */
    private void prepareDelegateAnimationState(class_1297 self, RenderState renderState, float tickDelta) {
        Object delegateObj = invokeZeroArg(self, "getDelegate");
        if (delegateObj == null) {
            return;
        }

        Object pokemon = invokeZeroArg(self, "getPokemon");
        invokeFirstCompatible(delegateObj, new String[] { "setCurrentEntity" }, self);
        Object currentModel = readDelegateCurrentModel(delegateObj);
        Object currentPose = readDelegateCurrentPose(delegateObj);
        String currentPoseName = currentPose instanceof String poseStr && !poseStr.isBlank() ? poseStr : null;
        boolean brokenInit = currentModel == null || currentPoseName == null;
        boolean needsInit = !java.util.Objects.equals(delegateInitKey, activeKey) || brokenInit;
        if (needsInit) {
            long _mark = PerfDebugProfiler.begin();
            try {
                if (pokemon != null) {
                    invokeFirstCompatible(delegateObj, new String[] { "changePokemon" }, pokemon);
                }
                invokeFirstCompatible(delegateObj, new String[] { "initialize" }, self);
                Set<String> renderAspects = resolveDelegateRenderableAspects(self, pokemon);
                if (renderAspects != null) {
                    invokeFirstCompatible(delegateObj, new String[] { "setCurrentAspects" }, renderAspects);
                }
                tryPopulateDelegateModel(self, delegateObj);
                try {
                    invokeZeroArg(delegateObj, "preRender");
                } catch (Throwable ignored) {
                }
                currentModel = readDelegateCurrentModel(delegateObj);
                currentPose = readDelegateCurrentPose(delegateObj);
                currentPoseName = currentPose instanceof String poseStr && !poseStr.isBlank() ? poseStr : null;
                delegateInitKey = activeKey;
                delegatePoseKey = null;
                delegateLastAppliedPoseName = null;
                delegateLastPoseApplyAge = Integer.MIN_VALUE;
                delegateBucketAge = Integer.MIN_VALUE;
                delegateLastStableBucketAge = Integer.MIN_VALUE;
                delegatePoseDriftTicks = 0;
                this.delegateSwimPrimed = false;
                delegateLastPoseKey = null;
                delegateLastTransitionAge = Integer.MIN_VALUE;
                if (currentModel == null || currentPoseName == null) {
                    delegateResolvedPoses.clear();
                }
            } finally {
                PerfDebugProfiler.record(PerfDebugProfiler.LOCAL_PREP_DELEGATE_INIT, _mark);
            }
        }

        invokeFirstCompatible(delegateObj, new String[] { "updateAge" }, self.field_6012);
        invokeFirstCompatible(delegateObj, new String[] { "updatePartialTicks" }, tickDelta);

        boolean distinctGroundRun = hasDistinctGroundWalkRunPosesAny(renderState, self, delegateObj, currentModel);
        boolean hoverOnlyFlight = resolveHoverOnlyFlightPoseFamilyAny(self, delegateObj, currentModel);
        boolean dualAirFlight = renderState.flying && hasDualAirFlightPoseFamilyAny(self, delegateObj, currentModel);
        String dedicatedAirHoverPose = dualAirFlight
                ? firstNonBlank(resolveDedicatedAirHoverPoseName(currentModel),
                        resolveDedicatedAirHoverPoseName(delegateObj),
                        resolveDedicatedAirHoverPoseName(self))
                : null;
        String dedicatedAirMovePose = dualAirFlight
                ? firstNonBlank(resolveDedicatedAirMovePoseName(currentModel),
                        resolveDedicatedAirMovePoseName(delegateObj),
                        resolveDedicatedAirMovePoseName(self))
                : null;
        Object poseType = resolvePoseTypeEnum(renderState, distinctGroundRun, hoverOnlyFlight);
        boolean enteringSwim = renderState.swimming && !java.util.Objects.equals(delegatePoseKey, "SWIM");
        if (!renderState.swimming) {
            this.delegateSwimPrimed = false;
        }

        if (currentPoseName == null) {
            currentPose = readDelegateCurrentPose(delegateObj);
            currentPoseName = currentPose instanceof String poseStr && !poseStr.isBlank() ? poseStr : null;
        }

        if (renderState.sleeping) {
            String sleepPoseName = firstNonBlank(
                    resolveContextualSleepPoseNameAny(renderState, currentModel, delegateObj, self),
                    resolveSleepPoseNameAny(currentModel, delegateObj, self),
                    resolveModelPoseForBucket(currentModel, renderState, currentPoseName));
            if (sleepPoseName != null && !sleepPoseName.isBlank()) {
                renderState.forcedRenderPoseName = sleepPoseName;
                renderState.forcedRenderPoseReason = "sleepOverride";
                boolean enteringSleep = !java.util.Objects.equals(delegatePoseKey, "SLEEP");
                boolean currentIsSleep = currentPoseName != null
                        && poseStronglyMatchesBucket(currentPoseName, renderState, distinctGroundRun, self, delegateObj,
                                currentModel);
                if (enteringSleep) {
                    delegateBucketAge = self.field_6012;
                    applyDelegateSleepPoseByName(delegateObj, sleepPoseName, true, renderState);
                    delegateLastTransitionAge = self.field_6012;
                } else if (!currentIsSleep) {
                    applyDelegateSleepPoseByName(delegateObj, sleepPoseName, false, renderState);
                }
                delegateResolvedPoses.put("SLEEP", sleepPoseName);
                delegateLastPoseKey = delegatePoseKey;
                delegatePoseKey = "SLEEP";
                delegateLastAppliedPoseName = sleepPoseName;
                delegateLastPoseApplyAge = self.field_6012;
                delegateLastStableBucketAge = self.field_6012;
                delegatePoseDriftTicks = 0;
                delegateLastDecision = "prepare:sleepOverride target=" + sleepPoseName + ", source="
                        + renderState.sleepingSource + ", transition=" + enteringSleep
                        + ", current=" + currentPoseName;
                return;
            }
        }

        updateDistinctRunHandoff(renderState, distinctGroundRun, currentPoseName);
        String poseKey = resolveMovementPoseBucket(renderState, distinctGroundRun, self, delegateObj, currentModel);
        delegateLastDecision = "prepare:bucket=" + poseKey + ", distinctGroundRun=" + distinctGroundRun;

        if (distinctGroundRun) {
            String seededWalkPose = firstNonBlank(resolveDistinctGroundWalkPoseName(currentModel),
                    resolveDistinctGroundWalkPoseName(delegateObj),
                    resolveDistinctGroundWalkPoseName(self));
            String seededRunPose = firstNonBlank(resolveDistinctGroundRunPoseName(currentModel),
                    resolveDistinctGroundRunPoseName(delegateObj),
                    resolveDistinctGroundRunPoseName(self));
            if (seededWalkPose != null) {
                delegateResolvedPoses.putIfAbsent("WALK", seededWalkPose);
            }
            if (seededRunPose != null) {
                delegateResolvedPoses.putIfAbsent("RUN", seededRunPose);
            }
        }

        int entityAge = self.field_6012;
        poseKey = resolveMovementPoseBucket(renderState, distinctGroundRun, self, delegateObj, currentModel);
        String rememberedGroundFamily = resolveRememberedGroundLocomotionFamily(renderState, distinctGroundRun);
        delegateLastDecision = "prepare:bucket=" + poseKey + ", distinctGroundRun=" + distinctGroundRun
                + ", rememberedFamily=" + rememberedGroundFamily;
        boolean forceDistinctRun = distinctGroundRun
                && renderState.moving
                && !renderState.swimming
                && !renderState.flying
                && ("RUN".equals(rememberedGroundFamily)
                        || wantsDistinctGroundRun(renderState)
                        || hasActiveRunHandoffWindow(entityAge)
                        || hasActiveDistinctRunLatch(renderState, distinctGroundRun));
        if (forceDistinctRun) {
            poseKey = "RUN";
            renderState.sprinting = true;
        }
        String cachedPoseName = delegateResolvedPoses.get(poseKey);
        if (cachedPoseName != null
                && !poseStronglyMatchesBucket(cachedPoseName, renderState, distinctGroundRun, self, delegateObj,
                        currentModel)) {
            delegateResolvedPoses.remove(poseKey);
            cachedPoseName = null;
        }
        boolean poseBucketChanged = !java.util.Objects.equals(delegatePoseKey, poseKey);
        String modelSuggestedPose = forceDistinctRun
                ? firstNonBlank(resolveDistinctGroundRunPoseName(currentModel),
                        resolveDistinctGroundRunPoseName(delegateObj),
                        resolveDistinctGroundRunPoseName(self),
                        resolveModelPoseForBucket(currentModel, renderState, currentPoseName))
                : resolveModelPoseForBucket(currentModel, renderState, currentPoseName);
        if (dualAirFlight) {
            if ("FLY_HOVER".equals(poseKey) && dedicatedAirHoverPose != null) {
                modelSuggestedPose = dedicatedAirHoverPose;
            } else if ("FLY_MOVE".equals(poseKey) && dedicatedAirMovePose != null) {
                modelSuggestedPose = dedicatedAirMovePose;
            }
        }
        String sparseFloatAirMoveFallbackPose = null;
        if ("FLY_MOVE".equals(poseKey)
                && shouldUseSparseFloatAirMoveFallback(renderState, self, delegateObj, currentModel)) {
            sparseFloatAirMoveFallbackPose = firstNonBlank(
                    resolveSparseFloatAirFallbackPoseName(renderState, currentModel),
                    resolveSparseFloatAirFallbackPoseName(renderState, delegateObj),
                    resolveSparseFloatAirFallbackPoseName(renderState, self));
            if (sparseFloatAirMoveFallbackPose != null && !sparseFloatAirMoveFallbackPose.isBlank()) {
                modelSuggestedPose = sparseFloatAirMoveFallbackPose;
                delegateResolvedPoses.put("FLY_MOVE", sparseFloatAirMoveFallbackPose);
            }
        }
        int ticksInBucket = poseBucketChanged ? 0 : Math.max(0, entityAge - delegateBucketAge);
        boolean stickyWindow = !poseBucketChanged && ticksInBucket <= 6;
        String normalizedCurrentPoseName = currentPoseName == null ? null
                : currentPoseName.trim().toUpperCase(Locale.ROOT);
        boolean contextualSandLikeMismatch = isDisallowedNonSandGroundPoseOnSandLikeBlock(
                normalizedCurrentPoseName, renderState);
        boolean poseDrifted = contextualSandLikeMismatch
                || currentPoseName == null
                || !poseMatchesBucket(currentPoseName, renderState, distinctGroundRun, self, delegateObj, currentModel);
        boolean severePoseDrift = contextualSandLikeMismatch
                || (poseDrifted && (currentPoseName == null || isBadPoseName(currentPoseName)));
        boolean canReapplyThisTick = delegateLastPoseApplyAge != entityAge;
        boolean poseLooksStable = currentPoseName != null
                && poseMatchesBucket(currentPoseName, renderState, distinctGroundRun, self, delegateObj, currentModel)
                && !isBadPoseName(currentPoseName);
        if (poseBucketChanged) {
            delegatePoseDriftTicks = 0;
            delegateLastStableBucketAge = Integer.MIN_VALUE;
        } else if (poseLooksStable) {
            delegatePoseDriftTicks = 0;
            delegateLastStableBucketAge = entityAge;
        } else {
            delegatePoseDriftTicks = Math.min(delegatePoseDriftTicks + 1, 1000);
        }
        int ticksSinceStable = delegateLastStableBucketAge == Integer.MIN_VALUE
                ? Integer.MAX_VALUE
                : Math.max(0, entityAge - delegateLastStableBucketAge);
        boolean hardHoldWindow = !poseBucketChanged
                && (ticksInBucket <= 14
                        || ticksSinceStable <= 10);
        boolean allowDriftCorrection = contextualSandLikeMismatch
                || (severePoseDrift
                        ? delegatePoseDriftTicks >= 2
                        : delegatePoseDriftTicks >= 8);

        if (poseBucketChanged) {
            delegateBucketAge = entityAge;
            boolean transitionIntoHover = java.util.Objects.equals(delegatePoseKey, "FLY_MOVE")
                    && java.util.Objects.equals(poseKey, "FLY_HOVER");
            boolean transitionIntoSwim = java.util.Objects.equals(delegatePoseKey, "FLY_MOVE")
                    && java.util.Objects.equals(poseKey, "SWIM");
            boolean locomotionTransition = isDistinctGroundLocomotionBucket(delegatePoseKey, distinctGroundRun)
                    && isDistinctGroundLocomotionBucket(poseKey, distinctGroundRun)
                    && !java.util.Objects.equals(delegatePoseKey, poseKey);
            if (modelSuggestedPose != null) {
                boolean dualAirHoverSettle = dualAirFlight
                        && !renderState.moving
                        && dedicatedAirHoverPose != null
                        && dedicatedAirHoverPose.equalsIgnoreCase(modelSuggestedPose);
                boolean dualAirMoveSettle = dualAirFlight
                        && renderState.moving
                        && dedicatedAirMovePose != null
                        && dedicatedAirMovePose.equalsIgnoreCase(modelSuggestedPose)
                        && (currentPoseName == null
                                || isHoverStylePoseName(currentPoseName)
                                || !poseStronglyMatchesBucket(currentPoseName, renderState, distinctGroundRun, self,
                                        delegateObj, currentModel));
                boolean useTransition = !dualAirHoverSettle
                        && !dualAirMoveSettle
                        && (transitionIntoHover || transitionIntoSwim || locomotionTransition);
                boolean sparseFloatAirMoveFallbackSettle = sparseFloatAirMoveFallbackPose != null
                        && sparseFloatAirMoveFallbackPose.equalsIgnoreCase(modelSuggestedPose);
                if (dualAirHoverSettle || dualAirMoveSettle || sparseFloatAirMoveFallbackSettle) {
                    applyDelegatePoseDirectByName(delegateObj, modelSuggestedPose, renderState);
                } else {
                    applyDelegatePoseByName(delegateObj, modelSuggestedPose, useTransition, renderState);
                }
                delegateLastDecision = "bucketChange:modelSuggested=" + modelSuggestedPose + ", current="
                        + currentPoseName + ", transition=" + useTransition + ", dualAir="
                        + (dualAirHoverSettle || dualAirMoveSettle)
                        + ", sparseFloatMove=" + sparseFloatAirMoveFallbackSettle;
                delegateLastAppliedPoseName = modelSuggestedPose;
                delegateLastPoseApplyAge = entityAge;
                if (useTransition) {
                    delegateLastTransitionAge = entityAge;
                }
            } else if (poseType != null) {
                invokeFirstCompatible(delegateObj, new String[] { "setPoseToFirstSuitable" }, poseType);
                delegateLastDecision = "bucketChange:firstSuitable poseType=" + poseType;
                delegateLastAppliedPoseName = null;
                delegateLastPoseApplyAge = entityAge;
            }
            delegateLastPoseKey = delegatePoseKey;
            delegatePoseKey = poseKey;
            currentPose = readDelegateCurrentPose(delegateObj);
            currentPoseName = currentPose instanceof String poseStr && !poseStr.isBlank() ? poseStr : null;
            String dedicatedSandPose = hasSandSpecialContext(renderState)
                    ? resolvePreferredSandLikeGroundPoseNameAny(renderState, currentModel, delegateObj, self)
                    : null;
            if (dedicatedSandPose != null && !dedicatedSandPose.isBlank()) {
                String normalizedCurrent = currentPoseName == null
                        ? ""
                        : currentPoseName.trim().toUpperCase(Locale.ROOT);
                if (!normalizedCurrent.contains("SAND")
                        || !poseStronglyMatchesBucket(currentPoseName, renderState, distinctGroundRun, self, delegateObj,
                                currentModel)) {
                    applyDelegatePoseDirectByName(delegateObj, dedicatedSandPose, renderState);
                    delegateResolvedPoses.put(poseKey, dedicatedSandPose);
                    delegateLastAppliedPoseName = dedicatedSandPose;
                    delegateLastPoseApplyAge = self.field_6012;
                    delegateLastStableBucketAge = self.field_6012;
                    delegatePoseDriftTicks = 0;
                    delegateLastDecision = "prepare:forceSandPose current=" + currentPoseName + ", target="
                            + dedicatedSandPose;
                    return;
                }
            }

            if (dualAirFlight
                    && "FLY_HOVER".equals(poseKey)
                    && dedicatedAirHoverPose != null) {
                boolean primaryActive = firstNonNull(
                        invokeZeroArg(delegateObj, "getPrimaryAnimation"),
                        readFieldRecursive(delegateObj, "primaryAnimation"),
                        readFieldRecursive(delegateObj, "currentAnimation")) != null;
                if (currentPoseName == null
                        || isMovingFlightPoseName(currentPoseName)
                        || primaryActive
                        || !poseStronglyMatchesBucket(currentPoseName, renderState, distinctGroundRun, self, delegateObj,
                                currentModel)) {
                    applyDelegatePoseDirectByName(delegateObj, dedicatedAirHoverPose, renderState);
                    currentPoseName = dedicatedAirHoverPose;
                    delegateLastAppliedPoseName = dedicatedAirHoverPose;
                    delegateLastPoseApplyAge = entityAge;
                    delegateResolvedPoses.put("FLY_HOVER", dedicatedAirHoverPose);
                }
            } else if (dualAirFlight
                    && "FLY_MOVE".equals(poseKey)
                    && dedicatedAirMovePose != null) {
                if (currentPoseName == null
                        || isHoverStylePoseName(currentPoseName)
                        || !poseStronglyMatchesBucket(currentPoseName, renderState, distinctGroundRun, self, delegateObj,
                                currentModel)) {
                    applyDelegatePoseDirectByName(delegateObj, dedicatedAirMovePose, renderState);
                    currentPoseName = dedicatedAirMovePose;
                    delegateLastAppliedPoseName = dedicatedAirMovePose;
                    delegateLastPoseApplyAge = entityAge;
                    delegateResolvedPoses.put("FLY_MOVE", dedicatedAirMovePose);
                }
            } else if ("FLY_MOVE".equals(poseKey)
                    && sparseFloatAirMoveFallbackPose != null
                    && !sparseFloatAirMoveFallbackPose.isBlank()
                    && (currentPoseName == null
                            || currentPoseName.toUpperCase(Locale.ROOT).contains("WALK")
                            || !poseStronglyMatchesBucket(currentPoseName, renderState, distinctGroundRun, self,
                                    delegateObj, currentModel))) {
                applyDelegatePoseDirectByName(delegateObj, sparseFloatAirMoveFallbackPose, renderState);
                currentPoseName = sparseFloatAirMoveFallbackPose;
                delegateLastAppliedPoseName = sparseFloatAirMoveFallbackPose;
                delegateLastPoseApplyAge = entityAge;
                delegateResolvedPoses.put("FLY_MOVE", sparseFloatAirMoveFallbackPose);
                delegateLastDecision = (shouldUseJirachiAirWalkHold(renderState, currentModel, delegateObj, self)
                        ? "prepare:jirachiAirWalkHold target="
                        : "prepare:sparseFloatAirMoveFallback target=") + sparseFloatAirMoveFallbackPose;
            }

            if (currentPoseName != null
                    && poseStronglyMatchesBucket(currentPoseName, renderState, distinctGroundRun, self, delegateObj,
                            currentModel)) {
                applyDelegatePoseByName(delegateObj, currentPoseName, false, renderState);
                delegateResolvedPoses.put(poseKey, currentPoseName);
                cachedPoseName = currentPoseName;
                delegateLastAppliedPoseName = currentPoseName;
                delegateLastPoseApplyAge = entityAge;
                delegateLastStableBucketAge = entityAge;
                delegatePoseDriftTicks = 0;
            }
        }

        if (poseDrifted
                && canReapplyThisTick
                && allowDriftCorrection
                && (!hardHoldWindow || severePoseDrift)) {
            if (cachedPoseName != null) {
                applyDelegatePoseByName(delegateObj, cachedPoseName, false, renderState);
                delegateLastDecision = "driftCorrection:cached=" + cachedPoseName + ", driftTicks="
                        + delegatePoseDriftTicks + ", hardHold=" + hardHoldWindow;
                delegateLastAppliedPoseName = cachedPoseName;
                delegateLastPoseApplyAge = entityAge;
                delegateLastStableBucketAge = entityAge;
                delegatePoseDriftTicks = 0;
                currentPoseName = cachedPoseName;
            } else if (modelSuggestedPose != null
                    && !java.util.Objects.equals(modelSuggestedPose, delegateLastAppliedPoseName)) {
                applyDelegatePoseByName(delegateObj, modelSuggestedPose, false, renderState);
                delegateLastDecision = "driftCorrection:modelSuggested=" + modelSuggestedPose + ", current="
                        + currentPoseName;
                delegateLastAppliedPoseName = modelSuggestedPose;
                delegateLastPoseApplyAge = entityAge;
                delegateLastStableBucketAge = entityAge;
                delegatePoseDriftTicks = 0;
                currentPose = readDelegateCurrentPose(delegateObj);
                currentPoseName = currentPose instanceof String poseStr && !poseStr.isBlank() ? poseStr : null;
                if (currentPoseName != null
                        && poseStronglyMatchesBucket(currentPoseName, renderState, distinctGroundRun, self, delegateObj,
                                currentModel)) {
                    delegateResolvedPoses.put(poseKey, currentPoseName);
                }
            } else if (poseType != null && !stickyWindow) {
                invokeFirstCompatible(delegateObj, new String[] { "setPoseToFirstSuitable" }, poseType);
                delegateLastDecision = "driftCorrection:firstSuitable poseType=" + poseType + ", sticky="
                        + stickyWindow;
                delegateLastAppliedPoseName = null;
                delegateLastPoseApplyAge = entityAge;
                delegateLastStableBucketAge = entityAge;
                delegatePoseDriftTicks = 0;
                try {
                    invokeZeroArg(delegateObj, "preRender");
                } catch (Throwable ignored) {
                }
                currentPose = readDelegateCurrentPose(delegateObj);
                currentPoseName = currentPose instanceof String poseStr && !poseStr.isBlank() ? poseStr : null;
                if (currentPoseName != null
                        && poseStronglyMatchesBucket(currentPoseName, renderState, distinctGroundRun, self, delegateObj,
                                currentModel)) {
                    delegateResolvedPoses.put(poseKey, currentPoseName);
                }
            }
        }

        if (enteringSwim && !this.delegateSwimPrimed && canReapplyThisTick && !hardHoldWindow) {
            if (modelSuggestedPose != null
                    && !java.util.Objects.equals(modelSuggestedPose, delegateLastAppliedPoseName)) {
                applyDelegatePoseByName(delegateObj, modelSuggestedPose, false, renderState);
                delegateLastDecision = "swimPrime:modelSuggested=" + modelSuggestedPose;
                delegateLastAppliedPoseName = modelSuggestedPose;
                delegateLastPoseApplyAge = entityAge;
            } else if (poseType != null && !stickyWindow) {
                invokeFirstCompatible(delegateObj, new String[] { "setPoseToFirstSuitable" }, poseType);
                delegateLastDecision = "swimPrime:firstSuitable poseType=" + poseType;
                delegateLastAppliedPoseName = null;
                delegateLastPoseApplyAge = entityAge;
                delegateLastStableBucketAge = entityAge;
                delegatePoseDriftTicks = 0;
                try {
                    invokeZeroArg(delegateObj, "preRender");
                } catch (Throwable ignored) {
                }
            }
            currentPose = readDelegateCurrentPose(delegateObj);
            currentPoseName = currentPose instanceof String poseStr && !poseStr.isBlank() ? poseStr : null;
            if (currentPoseName != null && poseStronglyMatchesBucket(currentPoseName, renderState, distinctGroundRun,
                    self, delegateObj, currentModel)) {
                delegateResolvedPoses.put(poseKey, currentPoseName);
                delegateLastStableBucketAge = entityAge;
                delegatePoseDriftTicks = 0;
            }
            this.delegateSwimPrimed = true;
        }
    }

}
