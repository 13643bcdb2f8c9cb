package com.renbevio.pocketmorph;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

public final class SurrogateDisguiseController {

    private static void applyDelegatePoseDirectByName(Object delegate, String poseName, @Nullable RenderState state) {
        if (delegate == null || poseName == null || poseName.isBlank()) {
            return;
        }
        try {
            invokeFirstCompatible(delegate, new String[]{"setCurrentPose"}, poseName);
        } catch (Throwable ignored) {
        }
        clearDelegateAnimationOverlays(delegate, poseName, state);
    }

    private static void applyDelegateSleepPoseByName(Object delegate, String poseName, boolean transition,
            @Nullable RenderState state) {
        if (delegate == null || poseName == null || poseName.isBlank()) {
            return;
        }

        try {
            invokeFirstCompatible(delegate, new String[]{"setCurrentPose", "setAnimationPose"}, poseName);
        } catch (Throwable ignored) {
        }

        try {
            invokeFirstCompatible(delegate, new String[]{"setPoseIntensity"}, 1.0F);
        } catch (Throwable ignored) {
        }

        forceObjectRecursive(delegate, null,
                "primaryAnimation",
                "currentAnimation",
                "secondaryAnimation",
                "blendAnimation",
                "animationState"
        );
        forceFloatRecursive(delegate, 1.0F,
                "poseIntensity"
        );

        try {
            invokeZeroArg(delegate, "preRender");
        } catch (Throwable ignored) {
        }

        // Re-apply the sleep pose and clear animations again after preRender.
        try {
            invokeFirstCompatible(delegate, new String[]{"setCurrentPose", "setAnimationPose"}, poseName);
        } catch (Throwable ignored) {
        }

        forceObjectRecursive(delegate, null,
                "primaryAnimation",
                "currentAnimation",
                "secondaryAnimation",
                "blendAnimation",
                "animationState"
        );
        forceFloatRecursive(delegate, 1.0F,
                "poseIntensity"
        );
    }

    private static void applyDelegatePoseByName(Object delegate, String poseName, boolean transition,
            @Nullable RenderState state) {
        if (delegate == null || poseName == null || poseName.isBlank()) {
            return;
        }
        boolean swim = state != null && state.swimming;
        boolean fly = state != null && state.flying;
        boolean airMove = fly && state != null && state.moving;
        boolean airIdle = fly && state != null && !state.moving;
        boolean landMove = state != null && !state.swimming && !state.flying && state.moving;
        boolean locomotion = state != null && (state.swimming || state.flying || state.moving);
        boolean simpleFlyerGround = isSimpleFlyerGroundState(state);
        Object currentModel = readDelegateCurrentModel(delegate);
        String hoverOnlyAirMovePose = airMove ? resolveHoverOnlyAirMovePoseNameAny(delegate, currentModel) : null;
        boolean hoverOnlyAirMove = airMove
                && hasHoverOnlyFlightPoseFamilyAny(delegate, currentModel)
                && isHoverStylePoseName(poseName);
        boolean hoverOnlySharedAirMove = airMove
                && hoverOnlyAirMovePose != null
                && hoverOnlyAirMovePose.equalsIgnoreCase(poseName);
        boolean groundedOnlyAirMove = airMove
                && resolveGroundedOnlyAirPoseFamilyAny(delegate, currentModel)
                && (poseName.toUpperCase(java.util.Locale.ROOT).contains("WALK")
                || poseName.toUpperCase(java.util.Locale.ROOT).contains("MOVE")
                || poseName.toUpperCase(java.util.Locale.ROOT).contains("RUN"));
        boolean groundedOnlyAirIdle = airIdle
                && resolveGroundedOnlyAirPoseFamilyAny(delegate, currentModel)
                && (poseName.toUpperCase(java.util.Locale.ROOT).contains("STAND")
                || poseName.toUpperCase(java.util.Locale.ROOT).contains("IDLE")
                || poseName.toUpperCase(java.util.Locale.ROOT).contains("NONE"));
        boolean shiftedGroundMove = landMove && hasShiftedPoseAliasesAny(delegate, currentModel);
        boolean directSwimFallback = swim && shouldDirectPinFallbackSwimPose(poseName);
        boolean jirachiAirWalkHold = airMove
                && poseName.toUpperCase(java.util.Locale.ROOT).contains("WALK")
                && shouldUseJirachiAirWalkHold(state, delegate, currentModel);
        if (simpleFlyerGround || hoverOnlyAirMove || hoverOnlySharedAirMove || groundedOnlyAirMove || groundedOnlyAirIdle || shiftedGroundMove
                || directSwimFallback || jirachiAirWalkHold) {
            invokeFirstCompatible(delegate, new String[]{"setCurrentPose"}, poseName);
            clearDelegateAnimationOverlays(delegate, poseName, state);
            return;
        }
        if (transition
                || swim
                || landMove
                || airMove
                || airIdle) {
            invokeFirstCompatible(delegate, new String[]{"setPose"}, poseName);
        } else {
            invokeFirstCompatible(delegate, new String[]{"setCurrentPose"}, poseName);
            try {
                invokeFirstCompatible(delegate, new String[]{"setPrimaryAnimation"}, new Object[]{null});
            } catch (Throwable ignored) {
            }
        }
        if (locomotion) {
            try {
                invokeFirstCompatible(delegate, new String[]{"setPoseIntensity"}, 1.0F);
            } catch (Throwable ignored) {
            }
        }
        try {
            invokeZeroArg(delegate, "preRender");
        } catch (Throwable ignored) {
        }
    }

    @Nullable
    private String resolveModelPoseForBucket(@Nullable Object model, RenderState state, @Nullable String currentPoseName) {
        if (model == null) {
            return null;
        }
        Object posesObj = invokeZeroArg(model, "getPoses");
        if (!(posesObj instanceof Map<?, ?> poses)) {
            return null;
        }
        if (state.sleeping) {
            String sleepPose = resolveSleepPoseOverride(poses);
            if (sleepPose != null && !sleepPose.isBlank()) {
                return sleepPose;
            }
        }
        String swimOverridePose = resolveSwimPoseOverride(poses, state);
        if (swimOverridePose != null && !swimOverridePose.isBlank()) {
            return swimOverridePose;
        }
        boolean distinctGroundRun = hasDistinctGroundWalkRunPoses(model, state);
        // Keep the current pose when it strongly matches the state and is not a bad pose.
        if (currentPoseName != null
                && poseStronglyMatchesBucket(currentPoseName, state, distinctGroundRun, model)
                && !isBadPoseName(currentPoseName)) {
            return currentPoseName;
        }
        boolean hoverOnlyFlight = resolveHoverOnlyFlightPoseFamilyAny(model);
        boolean groundedOnlyAirFlight = resolveGroundedOnlyAirPoseFamilyAny(model);
        if (state.flying
                && state.moving
                && shouldUseSparseFloatAirMoveFallback(state, model)) {
            String fallback = resolveSparseFloatAirFallbackPoseName(state, model);
            if (fallback != null && !fallback.isBlank()) {
                return fallback;
            }
        }
        if (state.flying && groundedOnlyAirFlight) {
            LinkedHashMap<String, String> canonicalNames = collectCanonicalPoseNames(poses);
            if (state.moving) {
                String groundedAirMovePose = firstCanonicalMatchingPose(canonicalNames,
                        "walking",
                        "walk",
                        "move",
                        "moving",
                        "running",
                        "run",
                        "standing",
                        "stand",
                        "idle",
                        "battle-standing",
                        "battle_standing",
                        "none"
                );
                if (groundedAirMovePose != null && !groundedAirMovePose.isBlank()) {
                    return groundedAirMovePose;
                }
            } else {
                String groundedAirPose = firstCanonicalMatchingPose(canonicalNames,
                        "standing",
                        "stand",
                        "idle",
                        "battle-standing",
                        "battle_standing",
                        "none",
                        "walking",
                        "walk",
                        "move",
                        "moving"
                );
                if (groundedAirPose != null && !groundedAirPose.isBlank()) {
                    return groundedAirPose;
                }
            }
        }
        if (state.flying && state.moving) {
            String hoverOnlyAirMovePose = resolveHoverOnlyAirMovePoseNameAny(model);
            if (hoverOnlyAirMovePose != null && !hoverOnlyAirMovePose.isBlank()) {
                return hoverOnlyAirMovePose;
            }
        }

        // Ground movement without distinct walk/run poses uses the model's shifted walk alias, if any.
        if (state.moving && !state.swimming && !state.flying && !distinctGroundRun) {
            String shiftedGroundWalk = resolveShiftedPoseRequestName(model, "walk");
            if (shiftedGroundWalk != null && !shiftedGroundWalk.isBlank()) {
                return shiftedGroundWalk;
            }
        }

        String best = null;
        int bestScore = Integer.MIN_VALUE;
        for (Map.Entry<?, ?> entry : poses.entrySet()) {
            Object key = entry.getKey();
            if (key == null) {
                continue;
            }
            String name = String.valueOf(key);
            int score = scorePoseCandidate(name, entry.getValue(), state, distinctGroundRun, hoverOnlyFlight, groundedOnlyAirFlight);
            if (score > bestScore) {
                bestScore = score;
                best = name;
            }
        }

        return bestScore > 0 ? best : null;
    }

    @Nullable
    private String resolveSleepPoseOverride(Map<?, ?> poses) {
        if (poses == null || poses.isEmpty()) {
            return null;
        }
        String explicitSleep = resolveBestSleepPoseName(poses);
        if (explicitSleep != null && !explicitSleep.isBlank()) {
            return explicitSleep;
        }
        LinkedHashMap<String, String> names = collectCanonicalPoseNames(poses);
        if (names.isEmpty()) {
            return null;
        }
        return firstCanonicalMatchingPose(names,
                "stand",
                "standing",
                "idle",
                "none"
        );
    }

    @Nullable
    private static String resolveContextualSleepPoseNameAny(@Nullable RenderState state, @Nullable Object... sources) {
        if (state == null || sources == null || sources.length == 0) {
            return null;
        }
        LinkedHashMap<String, String> merged = new LinkedHashMap<>();
        for (Object source : sources) {
            if (source == null) {
                continue;
            }
            Object posesObj = invokeZeroArg(source, "getPoses");
            if (posesObj instanceof Map<?, ?> poses) {
                merged.putAll(collectCanonicalPoseNames(poses));
            }
        }
        if (merged.isEmpty()) {
            return null;
        }
        if (state.swimming || state.submerged || state.touchingWater) {
            String water = firstCanonicalMatchingPose(merged,
                    "surfacewater-sleep",
                    "surfacewater_sleep",
                    "surfacewatersleep",
                    "underwater-sleep",
                    "underwater_sleep",
                    "underwatersleep",
                    "water-sleep",
                    "water_sleep",
                    "watersleep"
            );
            if (water != null && !water.isBlank()) {
                return water;
            }
        }
        if (state.flying) {
            String air = firstCanonicalMatchingPose(merged,
                    "air-sleep",
                    "air_sleep",
                    "airsleep",
                    "fly-sleep",
                    "fly_sleep",
                    "flysleep",
                    "hover-sleep",
                    "hover_sleep",
                    "hoversleep"
            );
            if (air != null && !air.isBlank()) {
                return air;
            }
        }
        if (hasSandSpecialContext(state)) {
            String sand = firstCanonicalMatchingPose(merged,
                    "sand-sleeping",
                    "sand_sleeping",
                    "sandsleeping",
                    "sand-sleep",
                    "sand_sleep",
                    "sandsleep"
            );
            if (sand != null && !sand.isBlank()) {
                return sand;
            }
        }
        return null;
    }

    @Nullable
    private static String resolveSleepPoseNameAny(@Nullable Object... sources) {
        if (sources == null || sources.length == 0) {
            return null;
        }
        for (Object source : sources) {
            if (source == null) {
                continue;
            }
            Object posesObj = invokeZeroArg(source, "getPoses");
            if (posesObj instanceof Map<?, ?> poses) {
                String sleepPose = resolveBestSleepPoseName(poses);
                if (sleepPose != null && !sleepPose.isBlank()) {
                    return sleepPose;
                }
            }
        }
        return null;
    }

    @Nullable
    private static String resolveBestSleepPoseName(Map<?, ?> poses) {
        if (poses == null || poses.isEmpty()) {
            return null;
        }

        LinkedHashMap<String, String> canonicalNames = collectCanonicalPoseNames(poses);
        String exact = firstCanonicalMatchingPose(canonicalNames,
                "sleep",
                "sleeping",
                "rest",
                "resting",
                "asleep"
        );
        if (exact != null && !exact.isBlank()) {
            return exact;
        }

        String best = null;
        int bestScore = Integer.MIN_VALUE;
        for (Map.Entry<?, ?> entry : poses.entrySet()) {
            if (entry == null || entry.getKey() == null) {
                continue;
            }
            String name = String.valueOf(entry.getKey()).trim();
            if (name.isEmpty()) {
                continue;
            }

            Object poseEntry = entry.getValue();
            Set<String> poseTypes = readPoseTypes(poseEntry);
            String normalized = name.toUpperCase(java.util.Locale.ROOT);
            boolean sleepTagged = poseTypes.contains("SLEEP") || poseTypes.contains("REST");
            boolean battlePose = readBooleanMetadata(poseEntry, new String[]{"isBattle", "battle", "getIsBattle", "getBattle"})
                    || normalized.contains("BATTLE");

            int score = 0;
            if (sleepTagged) {
                score += 500;
            }
            if (normalized.contains("SLEEP")) {
                score += 280;
            }
            if (normalized.contains("REST")) {
                score += 220;
            }
            if (normalized.contains("ASLEEP")) {
                score += 220;
            }
            if (battlePose) {
                score -= 45;
            }
            if (poseTypes.contains("WALK") || poseTypes.contains("RUN") || poseTypes.contains("SWIM") || poseTypes.contains("FLY")) {
                score -= 180;
            }

            if (score > bestScore) {
                bestScore = score;
                best = name;
            }
        }
        return bestScore > 0 ? best : null;
    }

    @Nullable
    private String resolveSwimPoseOverride(Map<?, ?> poses, @Nullable RenderState state) {
        if (poses == null || poses.isEmpty() || state == null || !state.swimming) {
            return null;
        }
        LinkedHashMap<String, String> names = collectCanonicalPoseNames(poses);
        if (names.isEmpty()) {
            return null;
        }

        return resolveFallbackSwimPoseName(names, state);
    }

    private static LinkedHashMap<String, String> collectCanonicalPoseNames(Map<?, ?> poses) {
        LinkedHashMap<String, String> out = new LinkedHashMap<>();
        if (poses == null) {
            return out;
        }
        for (Map.Entry<?, ?> entry : poses.entrySet()) {
            if (entry == null || entry.getKey() == null) {
                continue;
            }
            String raw = String.valueOf(entry.getKey()).trim();
            if (raw.isEmpty()) {
                continue;
            }
            out.putIfAbsent(raw.toLowerCase(java.util.Locale.ROOT), raw);
        }
        return out;
    }

    @Nullable
    private static String firstCanonicalMatchingPose(Map<String, String> canonicalNames, String... candidates) {
        if (canonicalNames == null || canonicalNames.isEmpty() || candidates == null) {
            return null;
        }
        for (String candidate : candidates) {
            if (candidate == null || candidate.isBlank()) {
                continue;
            }
            String matched = canonicalNames.get(candidate.trim().toLowerCase(java.util.Locale.ROOT));
            if (matched != null && !matched.isBlank()) {
                return matched;
            }
        }
        return null;
    }
    @Nullable
    private static String resolveFallbackSwimPoseName(Map<String, String> canonicalNames, @Nullable RenderState state) {
        if (canonicalNames == null || canonicalNames.isEmpty() || state == null || !state.swimming) {
            return null;
        }
        boolean hasExplicitSwim = canonicalNames.keySet().stream()
                .anyMatch(name -> name.contains("swim")
                        || name.contains("water")
                        || name.contains("surface"));
        boolean hasFlyPose = canonicalNames.keySet().stream()
                .anyMatch(name -> name.equals("fly")
                        || name.equals("flying")
                        || name.contains("glide")
                        || name.contains("soar"));
        boolean hasHoverPose = canonicalNames.keySet().stream()
                .anyMatch(name -> name.equals("hover")
                        || name.equals("hovering")
                        || name.equals("float")
                        || name.equals("floating"));
        boolean hasStandingPose = canonicalNames.containsKey("standing")
                || canonicalNames.containsKey("stand")
                || canonicalNames.containsKey("idle");
        boolean hasWalkingPose = canonicalNames.containsKey("walking")
                || canonicalNames.containsKey("walk")
                || canonicalNames.containsKey("move")
                || canonicalNames.containsKey("moving");
        boolean sparseBirdSwimFallback = !hasExplicitSwim
                && hasFlyPose
                && hasHoverPose
                && hasStandingPose
                && hasWalkingPose;
        boolean hoverWalkerSwimFallback = !hasExplicitSwim
                && !hasFlyPose
                && hasHoverPose
                && hasStandingPose
                && hasWalkingPose;

        if (state.moving) {
            if (hasExplicitSwim) {
                return firstCanonicalMatchingPose(canonicalNames,
                        "surface_swim",
                        "swimming",
                        "swim",
                        "water_swim",
                        "water",
                        "surface_idle",
                        "float",
                        "floating"
                );
            }
            if (sparseBirdSwimFallback) {
                return firstCanonicalMatchingPose(canonicalNames,
                        "walking",
                        "walk",
                        "move",
                        "moving",
                        "standing",
                        "stand",
                        "idle"
                );
            }
            if (hoverWalkerSwimFallback) {
                return firstCanonicalMatchingPose(canonicalNames,
                        "walking",
                        "walk",
                        "move",
                        "moving",
                        "standing",
                        "stand"
                );
            }
            if (hasStandingPose && (hasFlyPose || hasHoverPose)) {
                return firstCanonicalMatchingPose(canonicalNames,
                        "standing",
                        "stand",
                        "idle",
                        "walking",
                        "walk"
                );
            }
            return firstCanonicalMatchingPose(canonicalNames,
                    "walking",
                    "walk",
                    "move",
                    "moving",
                    "standing",
                    "stand",
                    "float",
                    "floating",
                    "hover",
                    "hovering"
            );
        }
        if (hasExplicitSwim) {
            return firstCanonicalMatchingPose(canonicalNames,
                    "surface_idle",
                    "surface_swim",
                    "swimming",
                    "swim",
                    "water",
                    "float",
                    "floating"
            );
        }
        if (sparseBirdSwimFallback
                || hoverWalkerSwimFallback
                || (hasStandingPose && (hasFlyPose || hasHoverPose))) {
            return firstCanonicalMatchingPose(canonicalNames,
                    "standing",
                    "stand",
                    "idle",
                    "walking",
                    "walk"
            );
        }
        return firstCanonicalMatchingPose(canonicalNames,
                "standing",
                "stand",
                "idle",
                "float",
                "floating",
                "hover",
                "hovering",
                "walking",
                "walk"
        );
    }

    private static boolean isFallbackSwimCompatiblePoseName(@Nullable String normalizedPoseName, @Nullable RenderState state, @Nullable Object... sources) {
        if (normalizedPoseName == null || normalizedPoseName.isBlank() || state == null || !state.swimming) {
            return false;
        }
        LinkedHashMap<String, String> names = new LinkedHashMap<>();
        if (sources != null) {
            for (Object source : sources) {
                Set<String> poseNames = collectPoseNamesForSource(source);
                for (String poseName : poseNames) {
                    if (poseName == null || poseName.isBlank()) {
                        continue;
                    }
                    names.putIfAbsent(poseName.trim().toLowerCase(java.util.Locale.ROOT), poseName);
                }
            }
        }
        if (names.isEmpty()) {
            return false;
        }
        String fallback = resolveFallbackSwimPoseName(names, state);
        if (fallback == null || fallback.isBlank()) {
            return false;
        }
        String expected = fallback.trim().toUpperCase(java.util.Locale.ROOT);
        return normalizedPoseName.contains(expected);
    }

    private static boolean shouldDirectPinFallbackSwimPose(@Nullable String poseName) {
        if (poseName == null || poseName.isBlank()) {
            return false;
        }
        String normalized = poseName.trim().toUpperCase(java.util.Locale.ROOT);
        return !normalized.contains("SWIM")
                && !normalized.contains("WATER")
                && !normalized.contains("SURFACE");
    }
}
