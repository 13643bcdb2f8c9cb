package com.renbevio.pocketmorph;

import java.lang.reflect.Array;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import net.minecraft.class_1297;

import org.jetbrains.annotations.Nullable;

public final class SurrogateDisguiseController {
    private int delegateIdleSettleUntilAge = Integer.MIN_VALUE;

    private int scorePoseCandidate(String poseName, @Nullable Object poseEntry, RenderState state, boolean distinctGroundRun,
        boolean hoverOnlyFlight, boolean groundedOnlyAirFlight) {
    int score = scorePoseNameForBucket(poseName, state, distinctGroundRun, hoverOnlyFlight, groundedOnlyAirFlight);
    if (poseEntry == null) {
        return score;
    }

    Set<String> poseTypes = readPoseTypes(poseEntry);
    boolean waterTagged = readBooleanMetadata(poseEntry, new String[]{
        "isTouchingWater",
        "touchingWater",
        "getIsTouchingWater",
        "getTouchingWater"});

    boolean sleepTagged = poseTypes.contains("SLEEP") || poseTypes.contains("REST");
    boolean swimTagged = poseTypes.contains("SWIM") || poseTypes.contains("FLOAT") || poseTypes.contains("WATER");
    boolean flyTagged = poseTypes.contains("FLY") || poseTypes.contains("HOVER") || poseTypes.contains("SOAR") || poseTypes.contains("GLIDE");
    boolean landMoveTagged = poseTypes.contains("WALK") || poseTypes.contains("MOVE")
        || poseTypes.contains("RUN") || poseTypes.contains("STAND") || poseTypes.contains("IDLE");

    if (state.sleeping) {
        if (sleepTagged) {
        score += 240;
        }
        if (poseTypes.contains("STAND") || poseTypes.contains("IDLE")) {
        score += 35;
        }
        if (poseTypes.contains("WALK") || poseTypes.contains("RUN") || poseTypes.contains("MOVE")) {
        score -= 140;
        }
        if (swimTagged || flyTagged || waterTagged) {
        score -= 90;
        }
        return score;
    }

    if (state.swimming) {
        if (waterTagged) {
        score += 140;
        }
        if (poseTypes.contains("SWIM")) {
        score += 180;
        }
        if (poseTypes.contains("FLOAT")) {
        score += 120;
        }
        if (poseTypes.contains("WATER")) {
        score += 110;
        }
        if (poseTypes.contains("WALK") || poseTypes.contains("RUN") || poseTypes.contains("MOVE")) {
        score -= 140;
        }
        if (poseTypes.contains("STAND") || poseTypes.contains("IDLE")) {
        score -= 90;
        }
        if (flyTagged) {
        score -= 120;
        }
        if (landMoveTagged && !swimTagged && !waterTagged) {
        score -= 100;
        }
        return score;
    }

    if (state.flying) {
        if (groundedOnlyAirFlight) {
        if (state.moving) {
            if (poseTypes.contains("WALK")) {
            score += 220;
            }
            if (poseTypes.contains("MOVE")) {
            score += 190;
            }
            if (poseTypes.contains("RUN")) {
            score += 135;
            }
            if (poseTypes.contains("STAND") || poseTypes.contains("IDLE")) {
            score -= 80;
            }
        } else {
            if (poseTypes.contains("IDLE")) {
            score += 185;
            }
            if (poseTypes.contains("STAND")) {
            score += 165;
            }
            if (poseTypes.contains("WALK") || poseTypes.contains("MOVE") || poseTypes.contains("RUN")) {
            score -= 80;
            }
        }
        } else if (state.moving) {
        if (poseTypes.contains("FLY")) {
            score += 190;
        }
        if (poseTypes.contains("SOAR") || poseTypes.contains("GLIDE")) {
            score += 170;
        }
        if (poseTypes.contains("WALK") || poseTypes.contains("MOVE")) {
            score += hoverOnlyFlight ? 215 : 35;
        }
        if (poseTypes.contains("HOVER")) {
            score += hoverOnlyFlight ? 170 : 30;
        }
        if (poseTypes.contains("FLOAT")) {
            score += hoverOnlyFlight ? 145 : 10;
        }
        } else {
        if (poseTypes.contains("HOVER")) {
            score += 190;
        }
        if (poseTypes.contains("FLOAT")) {
            score += 160;
        }
        if (poseTypes.contains("FLY")) {
            score += 50;
        }
        if (poseTypes.contains("SOAR") || poseTypes.contains("GLIDE")) {
            score += 25;
        }
        }

        if (swimTagged || waterTagged) {
        score -= 120;
        }
        if (landMoveTagged && !flyTagged) {
        score -= groundedOnlyAirFlight ? 0 : (hoverOnlyFlight ? 0 : 70);
        }
        return score;
    }

    if (state.moving) {
        if (distinctGroundRun && wantsEffectiveDistinctGroundRun(state, distinctGroundRun)) {
        if (poseTypes.contains("RUN")) {
            score += 180;
        }
        if (poseTypes.contains("WALK")) {
            score += 70;
        }
        if (poseTypes.contains("MOVE")) {
            score += 100;
        }
        } else if (distinctGroundRun) {
        if (poseTypes.contains("WALK")) {
            score += 185;
        }
        if (poseTypes.contains("MOVE")) {
            score += 115;
        }
        if (poseTypes.contains("RUN")) {
            score += 35;
        }
        } else {
        if (poseTypes.contains("RUN")) {
            score += 150;
        }
        if (poseTypes.contains("WALK")) {
            score += 130;
        }
        if (poseTypes.contains("MOVE")) {
            score += 100;
        }
        }

        if (swimTagged || waterTagged) {
        score -= 140;
        }
        if (flyTagged) {
        score -= 110;
        }
        return score;
    }

    if (poseTypes.contains("IDLE")) {
        score += 140;
    }
    if (poseTypes.contains("STAND")) {
        score += 120;
    }
    if (poseTypes.contains("WALK") || poseTypes.contains("RUN") || poseTypes.contains("MOVE")) {
        score -= 90;
    }
    if (swimTagged || waterTagged || flyTagged) {
        score -= 110;
    }
    return score;
    }

    private static Set<String> resolveDelegateRenderableAspects(@Nullable class_1297 entity, @Nullable Object pokemon) {
        LinkedHashSet<String> aspects = new LinkedHashSet<>();
        collectAspectStrings(aspects, pokemon == null ? null : invokeChain(pokemon, "asRenderablePokemon", "getAspects"));
        if (aspects.isEmpty()) {
            collectAspectStrings(aspects, pokemon == null ? null : invokeZeroArg(pokemon, "getAspects"));
        }
        if (aspects.isEmpty()) {
            collectAspectStrings(aspects, entity == null ? null : invokeZeroArg(entity, "getAspects"));
        }
        return aspects;
    }

    private static void collectAspectStrings(Set<String> out, @Nullable Object raw) {
        if (out == null || raw == null) {
            return;
        }
        if (raw instanceof Iterable<?> iterable) {
            for (Object value : iterable) {
                if (value == null) {
                    continue;
                }
                String cleaned = String.valueOf(value).trim();
                if (!cleaned.isEmpty()) {
                    out.add(cleaned);
                }
            }
            return;
        }
        if (raw.getClass().isArray()) {
            int length = Array.getLength(raw);
            for (int i = 0; i < length; i++) {
                Object value = Array.get(raw, i);
                if (value == null) {
                    continue;
                }
                String cleaned = String.valueOf(value).trim();
                if (!cleaned.isEmpty()) {
                    out.add(cleaned);
                }
            }
        }
    }

    private static Set<String> readPoseTypes(@Nullable Object poseEntry) {
        Set<String> out = new LinkedHashSet<>();
        if (poseEntry == null) {
        return out;
        }
        Object raw = firstNonNull(
            invokeZeroArg(poseEntry, "getPoseTypes"),
            readFieldRecursive(poseEntry, "poseTypes"),
            readFieldRecursive(poseEntry, "types"));
        if (raw instanceof Iterable<?> iterable) {
        for (Object value : iterable) {
            if (value != null) {
            out.add(String.valueOf(value).trim().toUpperCase(Locale.ROOT));
            }
        }
        return out;
        }
        if (raw != null && raw.getClass().isArray()) {
        int length = Array.getLength(raw);
        for (int i = 0; i < length; i++) {
            Object value = Array.get(raw, i);
            if (value != null) {
            out.add(String.valueOf(value).trim().toUpperCase(Locale.ROOT));
            }
        }
        }
        return out;
    }

    private static boolean readBooleanMetadata(@Nullable Object target, String[] names) {
        if (target == null || names == null) {
        return false;
        }
        for (String name : names) {
        if (name == null || name.isBlank()) {
            continue;
        }
        try {
            Object value = invokeZeroArg(target, name);
            if (value instanceof Boolean b) {
            return b;
            }
        } catch (Throwable ignored) {
            // Try field fallback.
        }
        try {
            Object value = readFieldRecursive(target, name);
            if (value instanceof Boolean b) {
            return b;
            }
        } catch (Throwable ignored) {
            // Try next name.
        }
        }
        return false;
    }

    private int scorePoseNameForBucket(String poseName, RenderState state, boolean distinctGroundRun,
        boolean hoverOnlyFlight, boolean groundedOnlyAirFlight) {
    if (poseName == null || poseName.isBlank()) {
        return Integer.MIN_VALUE;
    }
    String normalized = poseName.trim().toUpperCase(Locale.ROOT);
    int score = 0;

    if (isBadPoseName(normalized)) {
        score -= 100;
    }

    if (isGroundJumpPoseMismatch(normalized, state)) {
        score -= 220;
    }

    if (isDisallowedContextualSandPose(normalized, state)) {
        score -= 320;
    } else if (isPreferredContextualSandPose(normalized, state)) {
        score += 120;
    }

    if (isDisallowedNonSandGroundPoseOnSandLikeBlock(normalized, state)) {
        score -= 320;
    } else if (isPreferredSandLikeGroundPose(normalized, state)) {
        score += state.moving ? 220 : 180;
    }

    if (normalized.contains("BATTLE") || normalized.contains("ATTACK") || normalized.contains("FIGHT") || normalized.contains("EMOTE")) {
        score -= state.moving ? 30 : 140;
    }

    if (state.sleeping) {
        if (normalized.contains("SLEEP") || normalized.contains("REST")) {
        score += 260;
        }
        if (normalized.contains("STAND") || normalized.contains("IDLE") || normalized.contains("NONE")) {
        score += 20;
        }
        if (normalized.contains("WALK") || normalized.contains("RUN") || normalized.contains("MOVE")) {
        score -= 130;
        }
        if (normalized.contains("SWIM") || normalized.contains("FLY") || normalized.contains("HOVER") || normalized.contains("FLOAT")) {
        score -= 90;
        }
        return score;
    }

    if (normalized.contains("SLEEP") || normalized.contains("FAINT")) {
        score -= 40;
    }

    if (state.swimming) {
        if (normalized.contains("SWIM")) {
        score += 120;
        }
        if (normalized.contains("FLOAT")) {
        score += 70;
        }
        if (normalized.contains("WATER")) {
        score += 60;
        }
        if (normalized.contains("SURFACE")) {
        score += 25;
        }
        if (normalized.contains("FLY") || normalized.contains("HOVER")) {
        score -= 30;
        }
        if (normalized.contains("WALK") || normalized.contains("RUN")) {
        score -= 35;
        }
        return score;
    }

    if (state.flying) {
        if (groundedOnlyAirFlight) {
        if (state.moving) {
            if (normalized.contains("WALK")) {
            score += 205;
            }
            if (normalized.contains("MOVE")) {
            score += 170;
            }
            if (normalized.contains("RUN")) {
            score += 120;
            }
            if (normalized.contains("STAND")) {
            score -= 95;
            }
            if (normalized.contains("IDLE")) {
            score -= 75;
            }
            if (normalized.contains("NONE")) {
            score -= 20;
            }
        } else {
            if (normalized.contains("STAND")) {
            score += 165;
            }
            if (normalized.contains("IDLE")) {
            score += 110;
            }
            if (normalized.contains("NONE")) {
            score += 25;
            }
            if (normalized.contains("WALK") || normalized.contains("MOVE") || normalized.contains("RUN")) {
            score -= 95;
            }
        }
        if (normalized.contains("SWIM") || normalized.contains("WATER")) {
            score -= 35;
        }
        if (normalized.contains("FLY") || normalized.contains("HOVER") || normalized.contains("GLIDE") || normalized.contains("SOAR")) {
            score -= 25;
        }
        return score;
        }

        if (state.moving) {
        if (normalized.contains("FLY")) {
            score += 130;
        }
        if (normalized.contains("GLIDE") || normalized.contains("SOAR")) {
            score += 110;
        }
        if (normalized.contains("WALK") || normalized.contains("MOVE")) {
            score += hoverOnlyFlight ? 155 : 10;
        }
        if (normalized.contains("HOVER")) {
            score += hoverOnlyFlight ? 120 : 20;
        }
        if (normalized.contains("FLOAT")) {
            score += hoverOnlyFlight ? 95 : 5;
        }
        } else {
        if (normalized.contains("HOVER")) {
            score += 130;
        }
        if (normalized.contains("FLOAT")) {
            score += 105;
        }
        if (normalized.contains("FLY")) {
            score += 45;
        }
        if (normalized.contains("GLIDE") || normalized.contains("SOAR")) {
            score += 15;
        }
        }

        if (normalized.contains("SWIM") || normalized.contains("WATER")) {
        score -= 35;
        }
        if (normalized.contains("WALK") || normalized.contains("RUN")) {
        score -= hoverOnlyFlight ? 0 : 25;
        }
        return score;
    }

    if (state.moving) {
        if (distinctGroundRun && wantsEffectiveDistinctGroundRun(state, distinctGroundRun)) {
        if (normalized.contains("RUN")) {
            score += 145;
        }
        if (normalized.contains("WALK")) {
            score += 80;
        }
        if (normalized.contains("MOVE")) {
            score += 95;
        }
        } else if (distinctGroundRun) {
        if (normalized.contains("WALK")) {
            score += 150;
        }
        if (normalized.contains("MOVE")) {
            score += 100;
        }
        if (normalized.contains("RUN")) {
            score += 25;
        }
        } else {
        if (normalized.contains("RUN")) {
            score += 110;
        }
        if (normalized.contains("WALK")) {
            score += 100;
        }
        if (normalized.contains("MOVE")) {
            score += 85;
        }
        }
        if (normalized.contains("GROUND")) {
        score += 20;
        }

        if (normalized.contains("SWIM") || normalized.contains("WATER")) {
        score -= 40;
        }
        if (normalized.contains("FLY") || normalized.contains("HOVER")) {
        score -= 35;
        }
        if (normalized.contains("IDLE") || normalized.contains("STAND")) {
        score -= 20;
        }
        return score;
    }

    if (delegateIdleSettleUntilAge != Integer.MIN_VALUE && state.entityAge <= delegateIdleSettleUntilAge) {
        if (normalized.contains("BATTLE")) {
        score -= 180;
        }
    }

    if (normalized.contains("IDLE")) {
        score += 120;
    }
    if (normalized.contains("STAND")) {
        score += 100;
    }
    if (normalized.contains("NONE")) {
        score += 30;
    }
    if (normalized.contains("WALK") || normalized.contains("RUN") || normalized.contains("MOVE")) {
        score -= 25;
    }
    if (normalized.contains("SWIM") || normalized.contains("FLY") || normalized.contains("HOVER")) {
        score -= 35;
    }
    return score;
    }

    // ── Sand-special pose selection ──────────────────────────────────────────

    private static boolean isDisallowedContextualSandPose(@Nullable String normalizedPoseName, @Nullable RenderState state) {
        if (normalizedPoseName == null || state == null) {
            return false;
        }
        if (!isCurrentSpeciesSandSpecial(state)) {
            return false;
        }
        if (!normalizedPoseName.contains("SAND")) {
            return false;
        }

        return !isPlayerOnSandLikeBlock(state);
    }

    private static boolean isPreferredContextualSandPose(@Nullable String normalizedPoseName, @Nullable RenderState state) {
        if (normalizedPoseName == null || state == null) {
            return false;
        }
        if (!hasSandSpecialContext(state)) {
            return false;
        }

        return normalizedPoseName.contains("SAND");
    }

    /**
     * On sand/sand-like blocks for sand specials, avoid non-sand pose names in ground
     * buckets. Let sand pose names win deterministically.
     */
    private static boolean isDisallowedNonSandGroundPoseOnSandLikeBlock(@Nullable String normalizedPoseName, @Nullable RenderState state) {
        if (normalizedPoseName == null || state == null) {
            return false;
        }
        if (!hasSandSpecialContext(state)) {
            return false;
        }
        if (state.swimming || state.flying) {
            return false;
        }

        if (normalizedPoseName.contains("SAND")) {
            return false;
        }

        if (state.moving) {
            return normalizedPoseName.contains("WALK")
                || normalizedPoseName.contains("RUN")
                || normalizedPoseName.contains("MOVE")
                || normalizedPoseName.contains("GROUND");
        }

        return normalizedPoseName.contains("IDLE")
            || normalizedPoseName.contains("STAND")
            || normalizedPoseName.contains("NONE");
    }

    private static boolean isPreferredSandLikeGroundPose(@Nullable String normalizedPoseName, @Nullable RenderState state) {
        if (normalizedPoseName == null || state == null) {
            return false;
        }
        if (!hasSandSpecialContext(state)) {
            return false;
        }
        if (!normalizedPoseName.contains("SAND")) {
            return false;
        }
        if (state.swimming || state.flying) {
            return false;
        }

        if (state.moving) {
            return normalizedPoseName.contains("SWIM")
                || normalizedPoseName.contains("WALK")
                || normalizedPoseName.contains("RUN")
                || normalizedPoseName.contains("MOVE");
        }
        return normalizedPoseName.contains("IDLE")
            || normalizedPoseName.contains("STAND")
            || normalizedPoseName.contains("NONE");
    }

    @Nullable
    private static String resolvePreferredSandLikeGroundPoseNameAny(@Nullable RenderState state, @Nullable Object... sources) {
        if (state == null || sources == null || !hasSandSpecialContext(state)) {
            return null;
        }
        for (Object source : sources) {
            String resolved = resolvePreferredSandLikeGroundPoseName(source, state);
            if (resolved != null && !resolved.isBlank()) {
                return resolved;
            }
        }
        return null;
    }

    @Nullable
    private static String resolvePreferredSandLikeGroundPoseName(@Nullable Object source, @Nullable RenderState state) {
        if (source == null || state == null || !hasSandSpecialContext(state)) {
            return null;
        }

        LinkedHashSet<String> names = new LinkedHashSet<>(collectPoseNamesForSource(source));
        if (names.isEmpty()) {
            return null;
        }

        LinkedHashMap<String, String> canonical = new LinkedHashMap<>();
        for (String raw : names) {
            if (raw == null) {
                continue;
            }
            String trimmed = raw.trim();
            if (trimmed.isEmpty()) {
                continue;
            }
            canonical.putIfAbsent(trimmed.toLowerCase(Locale.ROOT), trimmed);
        }
        if (canonical.isEmpty()) {
            return null;
        }

        if (state.moving) {
            return firstCanonicalMatchingPose(canonical,
                "sand-swim", "sand_swim", "sandswim",
                "sand-walking", "sand_walking", "sandwalking",
                "sand-walk", "sand_walk", "sandwalk",
                "sand-running", "sand_running", "sandrunning",
                "sand-run", "sand_run", "sandrun",
                "sand-moving", "sand_moving", "sandmoving",
                "sand-move", "sand_move", "sandmove");
        }

        return firstCanonicalMatchingPose(canonical,
            "sand-idle", "sand_idle", "sandidle",
            "sand-standing", "sand_standing", "sandstanding",
            "sand-stand", "sand_stand", "sandstand",
            "sand-none", "sand_none", "sandnone");
    }

    private static boolean isCurrentSpeciesSandSpecial(@Nullable RenderState state) {
        String species = state == null ? null : state.disguiseSpecies;
        if (species == null || species.isBlank()) {
            try {
                species = PocketMorph.DISGUISE_STATE == null ? null : PocketMorph.DISGUISE_STATE.getSpecies();
            } catch (Throwable ignored) {
                species = null;
            }
        }
        return RemoteSandSpecialAnimationRegistry.isSandSpecialSpecies(species);
    }

    private static boolean hasSandSpecialContext(@Nullable RenderState state) {
        return isCurrentSpeciesSandSpecial(state) && isPlayerOnSandLikeBlock(state);
    }

    private static boolean isUnifiedSandSpecialGroundMoveState(@Nullable RenderState state) {
        return state != null
            && state.onGround
            && !state.swimming
            && !state.flying
            && hasSandSpecialContext(state);
    }

    private static boolean isPlayerOnSandLikeBlock(@Nullable RenderState state) {
        return sampleSupportingBlocks(state, SurrogateDisguiseController::isSandLike);
    }
}
