package com.renbevio.pocketmorph;

import java.lang.reflect.Array;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

public final class SurrogateDisguiseController {

    private static boolean hasRunPoseName(Set<String> poseNames) {
        return poseNames != null && (poseNames.contains("run") || poseNames.contains("running"));
    }

    private static boolean hasHoverPoseName(Set<String> poseNames) {
        return poseNames != null && (poseNames.contains("hover")
                || poseNames.contains("hovering")
                || poseNames.contains("float")
                || poseNames.contains("floating"));
    }

    private static boolean hasMovingFlightPoseName(Set<String> poseNames) {
        return poseNames != null && (poseNames.contains("fly")
                || poseNames.contains("flying")
                || poseNames.contains("glide")
                || poseNames.contains("soar"));
    }

    private static boolean hasHoverOnlyFlightPoseFamily(@Nullable Object source) {
        Set<String> poseNames = collectPoseNamesForSource(source);
        return !poseNames.isEmpty()
                && hasHoverPoseName(poseNames)
                && !hasMovingFlightPoseName(poseNames);
    }

    private static boolean hasHoverOnlyFlightPoseFamilyAny(@Nullable Object... sources) {
        if (sources == null) {
            return false;
        }
        for (Object source : sources) {
            if (hasHoverOnlyFlightPoseFamily(source)) {
                return true;
            }
        }
        return false;
    }

    private static boolean resolveHoverOnlyFlightPoseFamilyAny(@Nullable Object... sources) {
        if (sources == null) {
            return false;
        }
        boolean hasHover = false;
        boolean hasMovingFlight = false;
        for (Object source : sources) {
            Set<String> poseNames = collectPoseNamesForSource(source);
            if (poseNames.isEmpty()) {
                continue;
            }
            if (hasHoverPoseName(poseNames)) {
                hasHover = true;
            }
            if (hasMovingFlightPoseName(poseNames)) {
                hasMovingFlight = true;
            }
        }
        return hasHover && !hasMovingFlight;
    }

    private static boolean hasGroundedOnlyAirPoseFamily(@Nullable Object source) {
        Set<String> poseNames = collectPoseNamesForSource(source);
        if (poseNames.isEmpty()) {
            return false;
        }
        boolean hasGroundIdle = poseNames.contains("standing")
                || poseNames.contains("stand")
                || poseNames.contains("battle-standing")
                || poseNames.contains("battle_standing");
        boolean hasGroundMovement = poseNames.contains("walking")
                || poseNames.contains("walk")
                || poseNames.contains("move")
                || poseNames.contains("running")
                || poseNames.contains("run");
        boolean hasAirPose = hasHoverPoseName(poseNames) || hasMovingFlightPoseName(poseNames);
        return hasGroundIdle && hasGroundMovement && !hasAirPose;
    }

    private static boolean resolveGroundedOnlyAirPoseFamilyAny(@Nullable Object... sources) {
        if (sources == null) {
            return false;
        }
        for (Object source : sources) {
            if (hasGroundedOnlyAirPoseFamily(source)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isHoverStylePoseName(@Nullable String poseName) {
        if (poseName == null || poseName.isBlank()) {
            return false;
        }
        String normalized = poseName.trim().toLowerCase(java.util.Locale.ROOT);
        return normalized.contains("hover") || normalized.contains("float");
    }

    private static boolean isMovingFlightPoseName(@Nullable String poseName) {
        if (poseName == null || poseName.isBlank()) {
            return false;
        }
        String normalized = poseName.trim().toLowerCase(java.util.Locale.ROOT);
        return normalized.contains("fly")
                || normalized.contains("glide")
                || normalized.contains("soar");
    }

    private static boolean hasDualAirFlightPoseFamily(@Nullable Object source) {
        Set<String> poseNames = collectPoseNamesForSource(source);
        return !poseNames.isEmpty()
                && hasHoverPoseName(poseNames)
                && hasMovingFlightPoseName(poseNames);
    }

    private static boolean hasDualAirFlightPoseFamilyAny(@Nullable Object... sources) {
        if (sources == null) {
            return false;
        }
        for (Object source : sources) {
            if (hasDualAirFlightPoseFamily(source)) {
                return true;
            }
        }
        return false;
    }

    private static boolean shouldUseSparseFloatAirMoveFallback(
            @Nullable RenderState state,
            @Nullable Object... sources
    ) {
        if (state == null || !state.flying || !state.moving || sources == null) {
            return false;
        }
        for (Object source : sources) {
            if (matchesSparseFloatAirMoveWalkLoopFamily(source)) {
                return true;
            }
        }
        return false;
    }

    private static boolean matchesSparseFloatAirMoveWalkLoopFamily(@Nullable Object source) {
        Map<String, Object> poses = collectPoseEntriesForSource(source);
        if (poses.isEmpty() || poses.size() > 7) {
            return false;
        }

        boolean hasStandingPose = poses.containsKey("standing")
                || poses.containsKey("stand")
                || poses.containsKey("idle")
                || poses.containsKey("battle-standing")
                || poses.containsKey("battle_standing");
        boolean hasWalking = poses.containsKey("walking")
                || poses.containsKey("walk")
                || poses.containsKey("move")
                || poses.containsKey("moving");
        boolean hasRunning = poses.containsKey("running") || poses.containsKey("run");
        boolean hasAirPose = poses.containsKey("fly")
                || poses.containsKey("flying")
                || poses.containsKey("hover")
                || poses.containsKey("hovering")
                || poses.containsKey("float")
                || poses.containsKey("floating")
                || poses.containsKey("glide")
                || poses.containsKey("soar");
        if (!hasStandingPose || !hasWalking || hasRunning || hasAirPose) {
            return false;
        }

        Object walkPose = firstNonNull(
                poses.get("walking"),
                poses.get("walk"),
                poses.get("move"),
                poses.get("moving")
        );
        if (walkPose == null) {
            return false;
        }
        Set<String> walkTypes = readPoseTypesLower(walkPose);
        if (containsAny(walkTypes, "fly", "flying", "hover", "float")) {
            return false;
        }

        String animations = summarizePoseAnimationsLower(walkPose);
        if (!animations.contains("bedrockposeanimation")) {
            return false;
        }
        return !animations.contains("bipedwalk") && !animations.contains("quadrupedwalk");
    }

    @Nullable
    private static String resolveSparseFloatAirFallbackPoseName(
            @Nullable RenderState state,
            @Nullable Object source
    ) {
        if (shouldUseJirachiAirWalkHold(state, source)) {
            Map<String, Object> poses = collectPoseEntriesForSource(source);
            for (String poseName : new String[]{"walking", "walk", "move", "moving"}) {
                if (poses.containsKey(poseName)) {
                    return poseName;
                }
            }
        }
        return resolveSparseFloatAirMoveFallbackPoseName(source);
    }

    private static boolean shouldUseJirachiAirWalkHold(
            @Nullable RenderState state,
            @Nullable Object... sources
    ) {
        if (state == null || !state.flying || !state.moving || sources == null) {
            return false;
        }
        String species = state.disguiseSpecies == null
                ? ""
                : state.disguiseSpecies.trim().toLowerCase(java.util.Locale.ROOT);
        if (!species.contains("jirachi")) {
            return false;
        }
        for (Object source : sources) {
            if (matchesJirachiSparseFloatWalkOnlyFamily(source)) {
                return true;
            }
        }
        return false;
    }

    private static boolean matchesJirachiSparseFloatWalkOnlyFamily(@Nullable Object source) {
        Map<String, Object> poses = collectPoseEntriesForSource(source);
        if (poses.isEmpty() || poses.size() > 7) {
            return false;
        }

        boolean hasStandingPose = poses.containsKey("standing")
                || poses.containsKey("stand")
                || poses.containsKey("idle")
                || poses.containsKey("battle-standing")
                || poses.containsKey("battle_standing");
        boolean hasWalking = poses.containsKey("walking")
                || poses.containsKey("walk")
                || poses.containsKey("move")
                || poses.containsKey("moving");
        boolean hasSwim = poses.containsKey("swimming")
                || poses.containsKey("swim")
                || poses.containsKey("surfacewater-swim")
                || poses.containsKey("surfacewater_swim")
                || poses.containsKey("water-swim")
                || poses.containsKey("water_swim")
                || poses.containsKey("water");
        boolean hasAirPose = poses.containsKey("fly")
                || poses.containsKey("flying")
                || poses.containsKey("hover")
                || poses.containsKey("hovering")
                || poses.containsKey("float")
                || poses.containsKey("floating")
                || poses.containsKey("glide")
                || poses.containsKey("soar");
        boolean hasRunning = poses.containsKey("running") || poses.containsKey("run");
        if (!hasStandingPose || !hasWalking || hasSwim || hasAirPose || hasRunning) {
            return false;
        }

        Object walkPose = firstNonNull(
                poses.get("walking"),
                poses.get("walk"),
                poses.get("move"),
                poses.get("moving")
        );
        String animations = summarizePoseAnimationsLower(walkPose);
        if (!animations.contains("bedrockposeanimation")) {
            return false;
        }
        return !animations.contains("bipedwalk") && !animations.contains("quadrupedwalk");
    }

    @Nullable
    private static String resolveSparseFloatAirMoveFallbackPoseName(@Nullable Object source) {
        Map<String, Object> poses = collectPoseEntriesForSource(source);
        if (poses.isEmpty()) {
            return null;
        }

        // Reuse swim/float-style locomotion cadence for moving flight instead of guessing a ground walk.
        String[] priority = new String[]{
                "swimming",
                "swim",
                "surfacewater-swim",
                "surfacewater_swim",
                "water-swim",
                "water_swim",
                "water",
                "battle-standing",
                "battle_standing",
                "standing",
                "stand",
                "idle",
                "none"
        };
        for (String poseName : priority) {
            if (poses.containsKey(poseName)) {
                return poseName;
            }
        }
        return null;
    }

    @Nullable
    private static String resolveDedicatedAirHoverPoseName(@Nullable Object source) {
        Set<String> poseNames = collectPoseNamesForSource(source);
        if (poseNames.isEmpty()) {
            return null;
        }
        String shifted = resolveShiftedPoseRequestName(source, "hover");
        if (shifted != null) {
            return shifted;
        }
        if (poseNames.contains("hover")) {
            return "hover";
        }
        if (poseNames.contains("hovering")) {
            return "hovering";
        }
        if (poseNames.contains("float")) {
            return "float";
        }
        if (poseNames.contains("floating")) {
            return "floating";
        }
        return null;
    }

    @Nullable
    private static String resolveDedicatedAirMovePoseName(@Nullable Object source) {
        Set<String> poseNames = collectPoseNamesForSource(source);
        if (poseNames.isEmpty()) {
            return null;
        }
        String shifted = resolveShiftedPoseRequestName(source, "fly");
        if (shifted != null) {
            return shifted;
        }
        if (poseNames.contains("fly")) {
            return "fly";
        }
        if (poseNames.contains("flying")) {
            return "flying";
        }
        if (poseNames.contains("glide")) {
            return "glide";
        }
        if (poseNames.contains("soar")) {
            return "soar";
        }
        if (resolveHoverOnlyFlightPoseFamilyAny(source)) {
            // Hover-only families fall back to the walking/walk cadence for airborne movement
            // instead of a hover idle pose.
            if (poseNames.contains("walking")) {
                return "walking";
            }
            if (poseNames.contains("walk")) {
                return "walk";
            }
        }
        return null;
    }

    private static boolean shouldPreferHoverPoseForSparseAirMove(@Nullable Object source) {
        Map<String, Object> poses = collectPoseEntriesForSource(source);
        if (poses.isEmpty()) {
            return false;
        }

        Object hoverPose = firstNonNull(
                poses.get("hover"),
                poses.get("hovering"),
                poses.get("float"),
                poses.get("floating")
        );
        Object walkPose = firstNonNull(poses.get("walking"), poses.get("walk"));
        if (hoverPose == null || walkPose == null) {
            return false;
        }

        Set<String> hoverTypes = readPoseTypesLower(hoverPose);
        Set<String> walkTypes = readPoseTypesLower(walkPose);
        boolean hoverLooksAirborne = containsAny(hoverTypes, "hover", "fly", "flying", "float", "swim");
        boolean walkLooksAirborne = containsAny(walkTypes, "fly", "flying", "hover", "float");
        boolean walkLooksGroundOnly = containsAny(walkTypes, "walk") && !walkLooksAirborne;

        if (isFloatingWalkerAirMoveFamily(poses, hoverTypes, walkTypes)) {
            return false;
        }

        return hoverLooksAirborne && walkLooksGroundOnly;
    }

    private static boolean matchesSparseBipedReusedWalkCadence(@Nullable Object... sources) {
        if (sources == null) {
            return false;
        }
        for (Object source : sources) {
            if (matchesSparseBipedReusedWalkCadence(source)) {
                return true;
            }
        }
        return false;
    }

    private static boolean matchesSparseBipedReusedWalkCadence(@Nullable Object source) {
        Map<String, Object> poses = collectPoseEntriesForSource(source);
        if (poses.isEmpty() || poses.size() > 5) {
            return false;
        }

        boolean hasStandingPose = poses.containsKey("standing")
                || poses.containsKey("stand")
                || poses.containsKey("idle")
                || poses.containsKey("battle-standing")
                || poses.containsKey("battle_standing");
        boolean hasWalkPose = poses.containsKey("walking") || poses.containsKey("walk");
        boolean hasRunPose = poses.containsKey("running") || poses.containsKey("run");
        if (!hasStandingPose || !hasWalkPose || hasRunPose) {
            return false;
        }

        Object walkPose = firstNonNull(poses.get("walking"), poses.get("walk"));
        if (walkPose == null) {
            return false;
        }

        String walkAnimationBlob = summarizePoseAnimationsLower(walkPose);
        return walkAnimationBlob.contains("bipedwalk")
                && !walkAnimationBlob.contains("quadrupedwalk");
    }

    private static boolean isSparseBipedCadenceMovementState(@Nullable RenderState state) {
        if (state == null || !state.moving) {
            return false;
        }
        return state.flying
                || state.swimming
                || state.submerged
                || state.touchingWater
                || state.onGround;
    }

    private static float sparseBipedCadenceSpeed(@Nullable RenderState state) {
        if (state == null) {
            return 0.0F;
        }
        float base = Math.max(0.0F, state.movement);
        if (state.limbSpeed > 0.01F) {
            base = Math.max(base, state.limbSpeed);
        }
        float scale;
        if (state.flying) {
            scale = 0.18F;
        } else if (state.swimming || state.submerged || state.touchingWater) {
            scale = 0.21F;
        } else {
            scale = 0.26F;
        }
        return Math.max(0.045F, Math.min(0.30F, base * scale));
    }

    private static float sparseBipedCadenceSeconds(@Nullable RenderState state) {
        if (state == null) {
            return 0.0F;
        }
        float cycle;
        if (state.flying) {
            cycle = 0.038F;
        } else if (state.swimming || state.submerged || state.touchingWater) {
            cycle = 0.048F;
        } else {
            cycle = 0.050F;
        }

        float ageScale;
        if (state.flying) {
            ageScale = 0.012F;
        } else if (state.swimming || state.submerged || state.touchingWater) {
            ageScale = 0.015F;
        } else {
            ageScale = 0.016F;
        }

        float maxSeconds = state.flying ? 1.25F : 1.45F;
        if (state.limbPos > 0.0F) {
            return Math.max(0.0F, Math.min(maxSeconds, state.limbPos * cycle));
        }
        return Math.max(0.0F, Math.min(maxSeconds, state.entityAge * ageScale));
    }

    private static void applySparseBipedCadenceOverride(
            @Nullable Object bedrockEntity,
            @Nullable RenderState state
    ) {
        if (bedrockEntity == null || !isSparseBipedCadenceMovementState(state)) {
            return;
        }

        float speed = sparseBipedCadenceSpeed(state);
        float seconds = sparseBipedCadenceSeconds(state);
        invokeFirstCompatible(
                bedrockEntity,
                new String[]{"setAnimationSpeed", "setMoveSpeed", "setWalkSpeed", "setLimbSpeed"},
                speed
        );
        invokeFirstCompatible(
                bedrockEntity,
                new String[]{
                        "setAnimationSeconds",
                        "setCurrentAnimationSeconds",
                        "setWalkAnimationSeconds",
                        "setMovementAnimationSeconds"
                },
                seconds
        );
        forceFloatRecursive(bedrockEntity, speed, "animationSpeed", "moveSpeed", "walkSpeed", "limbSpeed", "speed");
        forceFloatRecursive(
                bedrockEntity,
                seconds,
                "animationSeconds",
                "currentAnimationSeconds",
                "walkAnimationSeconds",
                "movementAnimationSeconds",
                "seconds"
        );
    }

    private static Set<String> readPoseTypesLower(@Nullable Object pose) {
        Set<String> out = new LinkedHashSet<>();
        Object values = invokeZeroArg(pose, "getPoseTypes");
        if (values instanceof Iterable<?> iterable) {
            for (Object value : iterable) {
                if (value != null) {
                    out.add(String.valueOf(value).trim().toLowerCase(java.util.Locale.ROOT));
                }
            }
        }
        return out;
    }

    private static String summarizePoseAnimationsLower(@Nullable Object pose) {
        Object animations = invokeZeroArg(pose, "getAnimations");
        if (animations == null || !animations.getClass().isArray()) {
            return "";
        }
        StringBuilder out = new StringBuilder();
        int length = Array.getLength(animations);
        for (int i = 0; i < length; i++) {
            Object animation = Array.get(animations, i);
            if (animation == null) {
                continue;
            }
            out.append(animation.getClass().getSimpleName())
                    .append(' ')
                    .append(String.valueOf(animation))
                    .append(' ');
        }
        return out.toString().toLowerCase(java.util.Locale.ROOT);
    }

    private static boolean containsAny(Set<String> values, String... needles) {
        if (values == null || values.isEmpty() || needles == null) {
            return false;
        }
        for (String needle : needles) {
            if (needle != null && values.contains(needle)) {
                return true;
            }
        }
        return false;
    }

    @Nullable
    private static String resolveHoverOnlyAirMovePoseNameAny(@Nullable Object... sources) {
        if (sources == null) {
            return null;
        }
        for (Object source : sources) {
            if (source == null || !resolveHoverOnlyFlightPoseFamilyAny(source)) {
                continue;
            }
            if (shouldPreferHoverPoseForSparseAirMove(source)) {
                String hover = resolveDedicatedAirHoverPoseName(source);
                if (hover != null && !hover.isBlank()) {
                    return hover;
                }
            }
            String candidate = resolveDedicatedAirMovePoseName(source);
            if (candidate != null && (candidate.equalsIgnoreCase("walk") || candidate.equalsIgnoreCase("walking"))) {
                return candidate;
            }
        }
        return null;
    }

    private static boolean isFloatingWalkerAirMoveFamily(
            Map<String, Object> poses,
            Set<String> hoverOrFlightTypes,
            Set<String> walkTypes
    ) {
        if (poses == null || poses.isEmpty()) {
            return false;
        }
        boolean hasWalk = poses.containsKey("walking") || poses.containsKey("walk") || poses.containsKey("move") || poses.containsKey("moving");
        boolean hasHover = poses.containsKey("hover") || poses.containsKey("hovering");
        boolean hasFloat = poses.containsKey("float") || poses.containsKey("floating");
        boolean hasSwim = poses.containsKey("swim") || poses.containsKey("swimming") || poses.containsKey("surfacewater-swim") || poses.containsKey("surfacewater_swim");
        boolean hasExplicitFlight = poses.containsKey("fly") || poses.containsKey("flying") || poses.containsKey("glide") || poses.containsKey("soar");
        boolean walkLooksGroundOnly = containsAny(walkTypes, "walk") && !containsAny(walkTypes, "fly", "flying", "hover", "float", "swim");
        boolean hoverLooksFloating = containsAny(hoverOrFlightTypes, "hover", "fly", "flying", "float");
        return hasWalk && hasHover && hasFloat && hasSwim && !hasExplicitFlight && walkLooksGroundOnly && hoverLooksFloating;
    }

    @Nullable
    private static String resolveDistinctGroundWalkPoseName(@Nullable Object source) {
        Set<String> poseNames = collectPoseNamesForSource(source);
        if (poseNames.isEmpty()) {
            return null;
        }
        if (poseNames.contains("walking")) {
            return "walking";
        }
        if (poseNames.contains("walk")) {
            return "walk";
        }
        return null;
    }

    @Nullable
    private static String resolveDistinctGroundRunPoseName(@Nullable Object source) {
        Set<String> poseNames = collectPoseNamesForSource(source);
        if (poseNames.isEmpty()) {
            return null;
        }
        if (poseNames.contains("running")) {
            return "running";
        }
        if (poseNames.contains("run")) {
            return "run";
        }
        return null;
    }

    @Nullable
    private static String firstNonBlank(@Nullable String... values) {
        if (values == null) {
            return null;
        }
        for (String value : values) {
            if (value != null && !value.isBlank()) {
                return value;
            }
        }
        return null;
    }

    @Nullable
    private static String resolveSparseGroundLocomotionPoseName(
            @Nullable Object source,
            @Nullable RenderState state
    ) {
        if (source == null || state == null || !state.onGround || state.swimming || state.flying || !state.moving) {
            return null;
        }
        Set<String> poseNames = collectPoseNamesForSource(source);
        if (poseNames.isEmpty()) {
            return null;
        }
        boolean hasWalk = poseNames.contains("walk");
        boolean hasWalking = poseNames.contains("walking");
        boolean hasStand = poseNames.contains("standing") || poseNames.contains("stand") || poseNames.contains("idle");
        boolean hasFly = poseNames.contains("fly");
        boolean hasHover = poseNames.contains("hover");
        boolean hasRun = hasRunPoseName(poseNames);
        boolean sparseFamily = hasStand
                && hasFly
                && hasHover
                && !hasRun
                && (hasWalk || hasWalking);
        if (!sparseFamily) {
            return null;
        }
        String canonical = hasWalking ? "walking" : (hasWalk ? "walk" : null);
        String scoped = resolveShiftedPoseRequestName(source, "walk");
        return scoped != null ? scoped : canonical;
    }

    private static boolean hasShiftedPoseAliasesAny(@Nullable Object... sources) {
        if (sources == null) {
            return false;
        }
        for (Object source : sources) {
            if (hasShiftedPoseAliases(source)) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasShiftedPoseAliases(@Nullable Object source) {
        return resolveShiftedPoseRequestName(source, "walk") != null
                || resolveShiftedPoseRequestName(source, "hover") != null
                || resolveShiftedPoseRequestName(source, "fly") != null;
    }

}
