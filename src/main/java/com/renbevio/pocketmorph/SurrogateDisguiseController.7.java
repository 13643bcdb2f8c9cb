package com.renbevio.pocketmorph;
import java.util.Locale;
import java.util.Set;
import net.minecraft.class_310;
import net.minecraft.class_742;

import org.jetbrains.annotations.Nullable;

public final class SurrogateDisguiseController {
    private boolean delegatePrevLiveSprintIntent;
    private int delegateRunHandoffUntilAge = Integer.MIN_VALUE;
    private int delegateRunLatchPersistUntilAge = Integer.MIN_VALUE;
    private boolean delegateDistinctRunLatched;
    private int delegateIdleSettleUntilAge = Integer.MIN_VALUE;
    @Nullable
    private String delegateGroundLocomotionFamily;
    private int delegateGroundLocomotionPersistUntilAge = Integer.MIN_VALUE;

    private String resolveMovementPoseBucket(@Nullable RenderState state, boolean distinctGroundRun,
            @Nullable Object... sources) {
        if (state == null) {
            return "STAND";
        }
        if (state.sleeping) {
            return "SLEEP";
        }
        if (state.swimming) {
            return "SWIM";
        }
        if (state.flying) {
            boolean hoverOnlyFlight = resolveHoverOnlyFlightPoseFamilyAny(sources);
            String hoverOnlyAirMovePose = state.moving ? resolveHoverOnlyAirMovePoseNameAny(sources) : null;
            if (state.moving && hoverOnlyAirMovePose != null) {
                return "FLY_MOVE";
            }
            if (hoverOnlyFlight) {
                return "FLY_HOVER";
            }
            return state.moving ? "FLY_MOVE" : "FLY_HOVER";
        }
        if (isUnifiedSandSpecialGroundMoveState(state)) {
            return state.moving ? "SAND_MOVE" : "SAND_IDLE";
        }
        String rememberedGroundFamily = resolveRememberedGroundLocomotionFamily(state, distinctGroundRun);
        boolean liveRunIntent = wantsDistinctGroundRun(state);
        boolean runLatchActive = hasActiveDistinctRunLatch(state, distinctGroundRun);
        boolean runHandoffActive = state != null && hasActiveRunHandoffWindow(state.entityAge);
        if (distinctGroundRun && state.moving && rememberedGroundFamily != null) {
            if (!"RUN".equals(rememberedGroundFamily)) {
                return rememberedGroundFamily;
            }
            if (liveRunIntent || runLatchActive || runHandoffActive) {
                return "RUN";
            }
        }
        boolean wantsRun = wantsEffectiveDistinctGroundRun(state, distinctGroundRun);
        if (state.moving) {
            return distinctGroundRun && wantsRun ? "RUN" : "WALK";
        }
        return "STAND";
    }

    private static boolean hasDistinctGroundWalkRunPoses(@Nullable Object source, @Nullable RenderState state) {
        if (source == null || state == null || state.swimming || state.flying) {
            return false;
        }
        if (isUnifiedSandSpecialGroundMoveState(state)) {
            return false;
        }
        Set<String> names = collectPoseNamesForSource(source);
        if (names.isEmpty()) {
            return false;
        }
        boolean hasWalk = hasWalkPoseName(names);
        boolean hasRun = hasRunPoseName(names);
        return hasWalk && hasRun;
    }

    private static boolean hasDistinctGroundWalkRunPosesAny(@Nullable RenderState state, @Nullable Object... sources) {
        if (state == null || state.swimming || state.flying || sources == null) {
            return false;
        }
        for (Object source : sources) {
            if (hasDistinctGroundWalkRunPoses(source, state)) {
                return true;
            }
        }
        return false;
    }

    private static boolean wantsDistinctGroundRun(@Nullable RenderState state) {
        if (state == null || !state.moving || state.swimming || state.flying) {
            return false;
        }
        if (isUnifiedSandSpecialGroundMoveState(state)) {
            return false;
        }
        if (state.sprinting) {
            return true;
        }
        class_742 player = state.playerRef;
        if (player == null) {
            return false;
        }
        try {
            class_310 client = class_310.method_1551();
            if (client == null || client.field_1690 == null || client.field_1690.field_1867 == null) {
                return false;
            }
            return client.field_1690.field_1867.method_1434();
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static boolean isSprintLikeGroundMotion(@Nullable RenderState state) {
        if (state == null || !state.onGround || state.swimming || state.flying || !state.moving || state.sneaking) {
            return false;
        }
        double horizontalSpeed = state.velocity == null ? 0.0 : state.velocity.method_37267();
        float limbSignal = Math.max(state.limbSpeed, state.limbPrevSpeed);
        return state.movement >= 0.1125F || horizontalSpeed >= 0.115 || limbSignal >= 0.92F;
    }

    private boolean wantsEffectiveDistinctGroundRun(@Nullable RenderState state, boolean distinctGroundRun) {
        if (state == null || !distinctGroundRun || !state.moving || state.swimming || state.flying) {
            return false;
        }
        if (wantsDistinctGroundRun(state)) {
            return true;
        }
        if (delegateDistinctRunLatched
                && (delegateRunLatchPersistUntilAge == Integer.MIN_VALUE
                || state.entityAge <= delegateRunLatchPersistUntilAge)) {
            return true;
        }
        return delegateRunHandoffUntilAge != Integer.MIN_VALUE && state.entityAge <= delegateRunHandoffUntilAge;
    }

    @Nullable
    private String resolveRememberedGroundLocomotionFamily(@Nullable RenderState state, boolean distinctGroundRun) {
        if (state == null || !distinctGroundRun || state.swimming || state.flying) {
            return null;
        }
        if (delegateGroundLocomotionFamily == null || delegateGroundLocomotionFamily.isBlank()) {
            return null;
        }
        if (delegateGroundLocomotionPersistUntilAge != Integer.MIN_VALUE
                && state.entityAge > delegateGroundLocomotionPersistUntilAge) {
            delegateGroundLocomotionFamily = null;
            delegateGroundLocomotionPersistUntilAge = Integer.MIN_VALUE;
            return null;
        }
        return delegateGroundLocomotionFamily;
    }

    private void rememberGroundLocomotionFamily(@Nullable String family, int entityAge, int holdTicks) {
        if (family == null || family.isBlank()) {
            delegateGroundLocomotionFamily = null;
            delegateGroundLocomotionPersistUntilAge = Integer.MIN_VALUE;
            return;
        }
        delegateGroundLocomotionFamily = family;
        if (holdTicks <= 0) {
            delegateGroundLocomotionPersistUntilAge = Integer.MIN_VALUE;
        } else {
            delegateGroundLocomotionPersistUntilAge =
                    Math.max(delegateGroundLocomotionPersistUntilAge, entityAge + holdTicks);
        }
    }

    private boolean hasActiveRunHandoffWindow(int entityAge) {
        return delegateRunHandoffUntilAge != Integer.MIN_VALUE && entityAge <= delegateRunHandoffUntilAge;
    }

    private boolean hasActiveDistinctRunLatch(@Nullable RenderState state, boolean distinctGroundRun) {
        return state != null
                && distinctGroundRun
                && state.moving
                && !state.swimming
                && !state.flying
                && delegateDistinctRunLatched
                && (delegateRunLatchPersistUntilAge == Integer.MIN_VALUE
                || state.entityAge <= delegateRunLatchPersistUntilAge);
    }

    private void updateDistinctRunHandoff(@Nullable RenderState state, boolean distinctGroundRun,
            @Nullable String currentPoseName) {
        if (state == null) {
            delegatePrevLiveSprintIntent = false;
            delegateRunHandoffUntilAge = Integer.MIN_VALUE;
            delegateRunLatchPersistUntilAge = Integer.MIN_VALUE;
            delegateDistinctRunLatched = false;
            delegateIdleSettleUntilAge = Integer.MIN_VALUE;
            delegateGroundLocomotionFamily = null;
            delegateGroundLocomotionPersistUntilAge = Integer.MIN_VALUE;
            return;
        }

        boolean liveSprintIntent = wantsDistinctGroundRun(state);
        String normalizedCurrent = currentPoseName == null ? "" : currentPoseName.trim().toUpperCase(Locale.ROOT);
        boolean currentLooksWalk = normalizedCurrent.contains("WALK");
        boolean currentLooksRun = normalizedCurrent.contains("RUN");
        boolean currentLooksStandOrIdle = normalizedCurrent.contains("STAND")
                || normalizedCurrent.contains("IDLE")
                || normalizedCurrent.contains("BATTLE");

        if (!distinctGroundRun || state.swimming || state.flying) {
            delegateRunHandoffUntilAge = Integer.MIN_VALUE;
            delegateRunLatchPersistUntilAge = Integer.MIN_VALUE;
            delegateDistinctRunLatched = false;
            delegateIdleSettleUntilAge = Integer.MIN_VALUE;
            delegateGroundLocomotionFamily = null;
            delegateGroundLocomotionPersistUntilAge = Integer.MIN_VALUE;
            delegatePrevLiveSprintIntent = liveSprintIntent;
            return;
        }

        if (!state.moving) {
            if (delegateDistinctRunLatched
                    || delegateRunHandoffUntilAge != Integer.MIN_VALUE
                    || delegateRunLatchPersistUntilAge != Integer.MIN_VALUE) {
                delegateIdleSettleUntilAge = Math.max(delegateIdleSettleUntilAge, state.entityAge + 4);
            }
            delegateRunHandoffUntilAge = Integer.MIN_VALUE;
            delegateRunLatchPersistUntilAge = Integer.MIN_VALUE;
            delegateDistinctRunLatched = false;
            if (liveSprintIntent) {
                rememberGroundLocomotionFamily("RUN", state.entityAge, 18);
            } else if (currentLooksWalk
                    || currentLooksStandOrIdle) {
                rememberGroundLocomotionFamily("WALK", state.entityAge, currentLooksWalk ? 6 : 6);
            }
            delegatePrevLiveSprintIntent = liveSprintIntent;
            return;
        }

        if (liveSprintIntent && !delegatePrevLiveSprintIntent) {
            if (currentLooksWalk) {
                delegateRunHandoffUntilAge = state.entityAge + 6;
                delegateRunLatchPersistUntilAge = state.entityAge + 12;
                delegateDistinctRunLatched = true;
                rememberGroundLocomotionFamily("RUN", state.entityAge, 18);
            }
        }

        if (liveSprintIntent) {
            rememberGroundLocomotionFamily("RUN", state.entityAge, 18);
        }

        if (liveSprintIntent
                && !currentLooksRun
                && (currentLooksStandOrIdle
                || currentLooksWalk
                || delegateRunHandoffUntilAge == Integer.MIN_VALUE)
                && !delegateDistinctRunLatched) {
            delegateRunHandoffUntilAge = Math.max(delegateRunHandoffUntilAge, state.entityAge + 8);
            delegateRunLatchPersistUntilAge = Math.max(delegateRunLatchPersistUntilAge, state.entityAge + 14);
            delegateDistinctRunLatched = true;
            rememberGroundLocomotionFamily("RUN", state.entityAge, 20);
        }

        if (currentLooksRun) {
            if (liveSprintIntent || hasActiveRunHandoffWindow(state.entityAge)) {
                delegateDistinctRunLatched = true;
                delegateRunLatchPersistUntilAge = Math.max(delegateRunLatchPersistUntilAge, state.entityAge + 12);
                rememberGroundLocomotionFamily("RUN", state.entityAge, 20);
                if (liveSprintIntent) {
                    delegateRunHandoffUntilAge = Math.max(delegateRunHandoffUntilAge, state.entityAge + 4);
                }
            } else {
                rememberGroundLocomotionFamily("WALK", state.entityAge, 10);
                delegateRunHandoffUntilAge = Integer.MIN_VALUE;
                delegateRunLatchPersistUntilAge = Integer.MIN_VALUE;
                delegateDistinctRunLatched = false;
            }
        } else if (liveSprintIntent) {
            delegateDistinctRunLatched = true;
            delegateRunLatchPersistUntilAge = Math.max(delegateRunLatchPersistUntilAge, state.entityAge + 6);
            rememberGroundLocomotionFamily("RUN", state.entityAge, 12);
        }

        if (!liveSprintIntent && state.moving) {
            delegateRunHandoffUntilAge = Integer.MIN_VALUE;
            if (currentLooksWalk || currentLooksStandOrIdle) {
                rememberGroundLocomotionFamily("WALK", state.entityAge, currentLooksWalk ? 12 : 6);
                delegateRunLatchPersistUntilAge = Integer.MIN_VALUE;
                delegateDistinctRunLatched = false;
            }
        }

        if (delegateRunHandoffUntilAge != Integer.MIN_VALUE && state.entityAge > delegateRunHandoffUntilAge) {
            delegateRunHandoffUntilAge = Integer.MIN_VALUE;
        }

        String rememberedFamily = resolveRememberedGroundLocomotionFamily(state, distinctGroundRun);
        boolean holdingRememberedRun = "RUN".equals(rememberedFamily)
                && (liveSprintIntent || hasActiveRunHandoffWindow(state.entityAge) || delegateDistinctRunLatched);
        if (!liveSprintIntent
                && (currentLooksWalk || currentLooksStandOrIdle || currentLooksRun)
                && !holdingRememberedRun) {
            rememberGroundLocomotionFamily("WALK", state.entityAge, currentLooksWalk ? 12 : 8);
        }

        if (!liveSprintIntent && delegateDistinctRunLatched) {
            delegateRunLatchPersistUntilAge = Integer.MIN_VALUE;
            delegateDistinctRunLatched = false;
        }

        delegatePrevLiveSprintIntent = liveSprintIntent;
    }

    private static boolean poseMatchesBucket(String poseName, RenderState state, boolean distinctGroundRun) {
        return poseMatchesBucket(poseName, state, distinctGroundRun, (Object[]) null);
    }

    private static boolean poseMatchesBucket(String poseName, RenderState state, boolean distinctGroundRun,
            @Nullable Object... sources) {
        String normalized = poseName.trim().toUpperCase(Locale.ROOT);
        if (normalized.isEmpty()) {
            return false;
        }
        if (isGroundJumpPoseMismatch(normalized, state)) {
            return false;
        }
        if (isDisallowedContextualSandPose(normalized, state)) {
            return false;
        }
        if (isDisallowedNonSandGroundPoseOnSandLikeBlock(normalized, state)) {
            return false;
        }
        if (isPreferredSandLikeGroundPose(normalized, state)) {
            return true;
        }
        if (state.sleeping) {
            return normalized.contains("SLEEP") || normalized.contains("REST") || normalized.contains("IDLE")
                    || normalized.contains("STAND") || normalized.contains("NONE");
        }
        if (state.swimming) {
            return normalized.contains("SWIM") || normalized.contains("FLOAT") || normalized.contains("WATER")
                    || isFallbackSwimCompatiblePoseName(normalized, state, sources);
        }
        if (state.flying) {
            boolean groundedOnlyAirFlight = resolveGroundedOnlyAirPoseFamilyAny(sources);
            if (hasShiftedPoseAliasesAny(sources)) {
                if (state.moving) {
                    return normalized.contains("WALK");
                }
                return normalized.contains("FLY") || normalized.contains("GLIDE") || normalized.contains("SOAR");
            }
            if (state.moving && shouldUseJirachiAirWalkHold(state, sources)) {
                return normalized.contains("WALK") || normalized.contains("MOVE");
            }
            if (state.moving && shouldUseSparseFloatAirMoveFallback(state, sources)) {
                return normalized.contains("STAND") || normalized.contains("IDLE") || normalized.contains("NONE")
                        || normalized.contains("BATTLE") || normalized.contains("SWIM") || normalized.contains("WATER");
            }
            if (groundedOnlyAirFlight) {
                if (state.moving) {
                    return normalized.contains("WALK") || normalized.contains("MOVE") || normalized.contains("RUN");
                }
                return normalized.contains("STAND") || normalized.contains("IDLE") || normalized.contains("NONE");
            }
            if (state.moving) {
                String hoverOnlyAirMovePose = resolveHoverOnlyAirMovePoseNameAny(sources);
                if (hoverOnlyAirMovePose != null) {
                    String expected = hoverOnlyAirMovePose.trim().toUpperCase(Locale.ROOT);
                    return normalized.contains(expected);
                }
                return normalized.contains("FLY") || normalized.contains("GLIDE") || normalized.contains("SOAR")
                        || normalized.contains("HOVER") || normalized.contains("FLOAT");
            }
            return normalized.contains("HOVER") || normalized.contains("FLOAT") || normalized.contains("FLY");
        }
        if (state.moving) {
            if (hasShiftedPoseAliasesAny(sources) && !distinctGroundRun) {
                return normalized.contains("HOVER") || normalized.contains("FLOAT");
            }
            if (distinctGroundRun) {
                if (wantsDistinctGroundRun(state)) {
                    return normalized.contains("RUN") || normalized.contains("MOVE")
                            || normalized.contains("GROUND_RUN");
                }
                return normalized.contains("WALK") || normalized.contains("MOVE") || normalized.contains("GROUND_WALK");
            }
            return normalized.contains("WALK") || normalized.contains("RUN") || normalized.contains("MOVE")
                    || normalized.contains("GROUND_WALK") || normalized.contains("GROUND_RUN");
        }
        return normalized.contains("IDLE") || normalized.contains("STAND") || normalized.contains("SLEEP")
                || normalized.contains("NONE");
    }

    private static boolean poseMatchesBucket(String poseName, RenderState state) {
        return poseMatchesBucket(poseName, state, false, (Object[]) null);
    }

    private static boolean poseStronglyMatchesBucket(String poseName, RenderState state, boolean distinctGroundRun,
            @Nullable Object... sources) {
        String normalized = poseName == null ? "" : poseName.trim().toUpperCase(Locale.ROOT);
        if (normalized.isEmpty()) {
            return false;
        }
        if (isGroundJumpPoseMismatch(normalized, state)) {
            return false;
        }
        if (isDisallowedContextualSandPose(normalized, state)) {
            return false;
        }
        if (isDisallowedNonSandGroundPoseOnSandLikeBlock(normalized, state)) {
            return false;
        }
        if (isPreferredSandLikeGroundPose(normalized, state)) {
            return true;
        }

        if (state.sleeping) {
            return normalized.contains("SLEEP")
                    || normalized.contains("REST")
                    || normalized.contains("IDLE")
                    || normalized.contains("STAND")
                    || normalized.contains("NONE");
        }

        if (state.swimming) {
            return normalized.contains("SWIM")
                    || normalized.contains("FLOAT")
                    || normalized.contains("WATER")
                    || isFallbackSwimCompatiblePoseName(normalized, state, sources);
        }

        if (state.flying) {
            boolean hoverOnlyFlight = resolveHoverOnlyFlightPoseFamilyAny(sources);
            boolean groundedOnlyAirFlight = resolveGroundedOnlyAirPoseFamilyAny(sources);
            String hoverOnlyAirMovePose = resolveHoverOnlyAirMovePoseNameAny(sources);
            boolean shiftedAliases = hasShiftedPoseAliasesAny(sources);
            if (shiftedAliases) {
                if (state.moving) {
                    return normalized.contains("WALK");
                }
                return normalized.contains("FLY") || normalized.contains("GLIDE") || normalized.contains("SOAR");
            }
            if (state.moving && shouldUseJirachiAirWalkHold(state, sources)) {
                return normalized.contains("WALK") || normalized.contains("MOVE");
            }
            if (state.moving && shouldUseSparseFloatAirMoveFallback(state, sources)) {
                return normalized.contains("STAND")
                        || normalized.contains("IDLE")
                        || normalized.contains("NONE")
                        || normalized.contains("BATTLE")
                        || normalized.contains("SWIM")
                        || normalized.contains("WATER");
            }
            if (groundedOnlyAirFlight) {
                if (state.moving) {
                    return normalized.contains("WALK") || normalized.contains("MOVE") || normalized.contains("RUN");
                }
                return normalized.contains("STAND") || normalized.contains("IDLE") || normalized.contains("NONE");
            }
            if (state.moving) {
                if (hoverOnlyAirMovePose != null) {
                    String expected = hoverOnlyAirMovePose.trim().toUpperCase(Locale.ROOT);
                    return normalized.contains(expected);
                }
                return normalized.contains("FLY")
                        || normalized.contains("GLIDE")
                        || normalized.contains("SOAR")
                        // Hover-only actors also accept hover/float poses while moving.
                        || (hoverOnlyFlight
                        && (normalized.contains("HOVER") || normalized.contains("FLOAT")));
            }
            return normalized.contains("HOVER")
                    || normalized.contains("FLOAT")
                    || (hoverOnlyFlight
                    && (normalized.contains("FLY") || normalized.contains("GLIDE") || normalized.contains("SOAR")));
        }

        if (state.moving && !state.swimming && !state.flying && hasShiftedPoseAliasesAny(sources)) {
            if (distinctGroundRun && wantsDistinctGroundRun(state)) {
                return normalized.contains("RUN") || normalized.contains("MOVE") || normalized.contains("GROUND_RUN");
            }
            return normalized.contains("HOVER") || normalized.contains("FLOAT");
        }

        return poseMatchesBucket(poseName, state, distinctGroundRun);
    }

    private static boolean poseStronglyMatchesBucket(String poseName, RenderState state, boolean distinctGroundRun) {
        return poseStronglyMatchesBucket(poseName, state, distinctGroundRun, state);
    }

    private static boolean poseStronglyMatchesBucket(String poseName, RenderState state) {
        return poseStronglyMatchesBucket(poseName, state, false, state);
    }
}
