/*
 * Decides, for each render call, whether a disguise surrogate's model should have its pose
 * animation inputs scaled and by how much, then applies that scale to limb angle, limb distance,
 * animation progress or animation seconds. Each public scale method calls resolve, which needs the
 * state's getEntity result to be the local surrogate or one that RemoteDisguiseRenderManager
 * manages. It then sorts movement into LAND, WATER or AIR and reads the current pose name by
 * reflection. A gmax-like appearance is checked first; otherwise the model must have a small pose
 * set whose walk pose reuses a biped or quadruped walk animation, and those results are cached per
 * model instance. Model and entity details are read by reflection with failures swallowed, so a
 * missing method yields no profile, and debug logging is deduplicated and capped at 48 messages.
 */
package com.renbevio.pocketmorph;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.class_1297;

import org.jetbrains.annotations.Nullable;

public final class SparseBipedAnimationTuning {

    /**
     * Keyed weakly by model instance, so an entry goes away once the model is collected. The
     * synchronized wrapper serializes each get and put, but a get followed by a put is not atomic,
     * so two callers may both compute and store the result for one model.
     */
    private static final Map<Object, Boolean> SPARSE_BIPED_MODEL_CACHE =
            Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Same caching rules as the biped cache. It is only filled for models that failed the biped
     * test, because resolve short-circuits the quadruped check.
     */
    private static final Map<Object, Boolean> SPARSE_QUADRUPED_MODEL_CACHE =
            Collections.synchronizedMap(new WeakHashMap<>());
    private static final Map<Object, Boolean> SPARSE_FLOATING_MODEL_CACHE =
            Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Holds "species|reason" keys from logProfile and "species|primary|reason" keys from
     * logPrimaryProfile, so each pairing is logged at most once. The shown code never clears it.
     */
    private static final java.util.Set<String> LOGGED_KEYS = ConcurrentHashMap.newKeySet();
    /**
     * One counter shared by both log methods, so together they stop once 48 messages have been
     * claimed.
     */
    private static final AtomicInteger LOG_COUNT = new AtomicInteger();

    private SparseBipedAnimationTuning() {
    }

    /**
     * Scaling factors applied to pose animation inputs of a matched disguise model,
     * plus a reason tag used for debug logging.
     */
    public record Profile(
            float limbAngleScale,
            float limbDistanceScale,
            float animationProgressScale,
            float proceduralPeriodScale,
            float proceduralAmplitudeScale,
            String reason) {
    }

    /**
     * Returns null for null inputs, for entities that are not managed surrogates, and for models
     * and poses that match no rule. The gmax check runs before the model-shape checks, so a
     * gmax-like variant gets its own profile even when its model is not sparse. For example, a
     * surrogate on the ground in pose "walk" with a sparse biped model gets the LAND biped
     * profile, whose limbAngleScale is 0.105.
     */
    public static @Nullable Profile resolve(@Nullable Object model, @Nullable Object state) {
        if (model == null || state == null) {
            return null;
        }
        class_1297 entity = readEntity(state);
        if (!isPocketMorphManagedSurrogate(entity)) {
            return null;
        }
        MovementMode mode = resolveMovementMode(entity);
        // Lower-cased and trimmed. This is "" when getCurrentPose is missing or returns null, and
        // every pose filter treats "" as allowed.
        String currentPose = safeLower(invokeZeroArg(state, "getCurrentPose"));

        Profile gmaxProfile = resolveGmaxVariantProfile(entity, state, model, mode, currentPose);
        if (gmaxProfile != null) {
            logProfile(entity, currentPose, gmaxProfile);
            return gmaxProfile;
        }

        boolean sparseBiped = isSparseBipedReusedWalkModel(model);
        // Short-circuit evaluation means the quadruped test is neither computed nor cached when
        // the biped test already matched, so a model never counts as both.
        boolean sparseQuadruped = !sparseBiped && isSparseQuadrupedReusedWalkModel(model);
        if (!sparseBiped && !sparseQuadruped) {
            return null;
        }
        // The same pose filter applies to both sparse shapes, after the shape is known.
        if (!poseAllowedForSparseBipedTuning(currentPose, mode)) {
            return null;
        }

        Profile profile = sparseQuadruped ? sparseQuadrupedProfile(mode) : sparseBipedProfile(mode);
        logProfile(entity, currentPose, profile);
        return profile;
    }

    /**
     * Scales shrink further in water and air than on land. For example, a limb angle of 30 gives
     * 30 × 0.105 = 3.15 on LAND and 30 × 0.032 = 0.96 in AIR, while the LAND
     * animationProgressScale of 1.0 leaves progress unchanged.
     */
    private static Profile sparseBipedProfile(MovementMode mode) {
        return switch (mode) {
            case LAND -> new Profile(0.105f, 0.58f, 1.0f, 0.62f, 0.72f,
                    "sparse-biped-land-pose-stack");
            case WATER -> new Profile(0.052f, 0.38f, 0.30f, 0.34f, 0.48f,
                    "sparse-biped-water-time-stack");
            case AIR -> new Profile(0.032f, 0.28f, 0.18f, 0.22f, 0.34f,
                    "sparse-biped-air-time-stack");
        };
    }

    /**
     * Scales are somewhat larger than the biped ones in each mode. For example, a limb distance of
     * 1.0 becomes 0.62 on LAND and 0.46 in WATER.
     */
    private static Profile sparseQuadrupedProfile(MovementMode mode) {
        return switch (mode) {
            case LAND -> new Profile(0.140f, 0.62f, 1.0f, 0.55f, 0.78f,
                    "sparse-quadruped-land-reused-walk");
            case WATER -> new Profile(0.080f, 0.46f, 0.34f, 0.42f, 0.62f,
                    "sparse-quadruped-water-reused-walk");
            case AIR -> new Profile(0.070f, 0.42f, 0.28f, 0.36f, 0.56f,
                    "sparse-quadruped-air-reused-walk");
        };
    }

    private static @Nullable Profile resolveSparseFloatingReusedWalkProfile(
            @Nullable class_1297 entity,
            @Nullable Object state,
            @Nullable Object model,
            MovementMode mode,
            String currentPose) {
        if (mode == MovementMode.LAND || !isSparseFloatingReusedWalkModel(model)) {
            return null;
        }
        SurrogateDisguiseController.RenderState renderState = resolveRenderState(entity);
        if (renderState != null && !renderState.moving) {
            return null;
        }
        if (!poseAllowedForSparseFloatingTuning(currentPose, mode)) {
            return null;
        }
        if (mode == MovementMode.WATER) {
            return new Profile(0.040f, 0.32f, 0.22f, 0.28f, 0.42f,
                    "sparse-float-water-reused-walk-bedrock");
        }
        if (mode == MovementMode.AIR) {
            return new Profile(0.030f, 0.26f, 0.18f, 0.22f, 0.34f,
                    "sparse-float-air-reused-walk-bedrock");
        }
        return null;
    }

    private static boolean poseAllowedForSparseFloatingTuning(String currentPose, MovementMode mode) {
        if (currentPose == null || currentPose.isEmpty()) {
            return true;
        }
        if (currentPose.contains("walk") || currentPose.contains("move")) {
            return true;
        }
        return mode != MovementMode.LAND
                && (currentPose.contains("stand") || currentPose.contains("idle") || currentPose.contains("battle"));
    }

    /**
     * Applies only to gmax-like appearances that pass the moving, pose and pose-family checks in
     * that order. Unlike the sparse profiles, animationProgressScale is above 1 here, so animation
     * time runs faster. For example, 2.0 seconds in AIR becomes 2.0 × 1.24 = 2.48.
     */
    private static @Nullable Profile resolveGmaxVariantProfile(
            @Nullable class_1297 entity,
            @Nullable Object state,
            @Nullable Object model,
            MovementMode mode,
            String currentPose) {
        if (!isManagedGmaxLikeVariant(entity, state, model)) {
            return null;
        }
        SurrogateDisguiseController.RenderState renderState = resolveRenderState(entity);
        // A null render state does not block the profile; only a known render state that is not
        // moving does.
        if (renderState != null && !renderState.moving) {
            return null;
        }
        if (!poseAllowedForGmaxVariantTuning(currentPose, mode)) {
            return null;
        }
        if (!isSparseOrFallbackGmaxPoseFamily(model, mode, currentPose)) {
            return null;
        }
        return switch (mode) {
            case LAND -> new Profile(0.70f, 0.82f, 1.14f, 1.10f, 0.90f,
                    "gmax-sparse-land-bedrock-time");
            case WATER -> new Profile(0.68f, 0.78f, 1.18f, 1.10f, 0.86f,
                    "gmax-sparse-water-bedrock-time");
            case AIR -> new Profile(0.76f, 0.82f, 1.24f, 1.16f, 0.90f,
                    "gmax-sparse-air-bedrock-time");
        };
    }

    /**
     * Empty poses and any pose containing a movement word pass in every mode. Stand, idle and
     * battle poses pass only off land, so "standing" is rejected on LAND but accepted in WATER.
     */
    private static boolean poseAllowedForGmaxVariantTuning(String currentPose, MovementMode mode) {
        if (currentPose == null || currentPose.isEmpty()) {
            return true;
        }
        if (currentPose.contains("walk") || currentPose.contains("run") || currentPose.contains("move")
                || currentPose.contains("fly") || currentPose.contains("glide") || currentPose.contains("soar")
                || currentPose.contains("swim") || currentPose.contains("water") || currentPose.contains("surface")
                || currentPose.contains("hover") || currentPose.contains("float")) {
            return true;
        }
        return mode != MovementMode.LAND
                && (currentPose.contains("stand") || currentPose.contains("idle") || currentPose.contains("battle"));
    }

    /**
     * Returns true when the model's pose names cannot be read, when the current pose mentions
     * portrait or profile, or when there are at most 5 poses and at least one family is missing.
     * Otherwise it is true only if the current mode's family is missing. For example, 8 poses with
     * walking and flying but no swim give true in WATER and false in AIR; a "float" pose counts
     * toward both the air and the swim family.
     */
    private static boolean isSparseOrFallbackGmaxPoseFamily(
            @Nullable Object model,
            MovementMode mode,
            String currentPose) {
        java.util.Set<String> names = collectPoseNames(model);
        if (names.isEmpty()) {
            return true;
        }
        if (currentPose != null && (currentPose.contains("portrait") || currentPose.contains("profile"))) {
            return true;
        }
        boolean hasWalk = containsAnyName(names, "walking", "walk", "running", "run", "moving", "move");
        boolean hasAir = containsAnyName(names, "flying", "fly", "battle-flying", "battle_flying",
                "hover", "hovering", "float", "floating", "glide", "soar");
        boolean hasSwim = containsAnyName(names, "swimming", "swim", "surfacewater-swim",
                "surfacewater_swim", "water", "surface", "float", "floating");

        if (names.size() <= 5 && (!hasWalk || !hasSwim || !hasAir)) {
            return true;
        }
        return switch (mode) {
            case LAND -> !hasWalk;
            case WATER -> !hasSwim;
            case AIR -> !hasAir;
        };
    }

    /**
     * Returns an empty set when getPoses does not yield a non-empty Map. Keys that differ only in
     * case or surrounding whitespace collapse into one entry, and keys that lower to "" are
     * dropped.
     */
    private static java.util.Set<String> collectPoseNames(@Nullable Object model) {
        Object posesObj = invokeZeroArg(model, "getPoses");
        if (!(posesObj instanceof Map<?, ?> poses) || poses.isEmpty()) {
            return java.util.Collections.emptySet();
        }
        java.util.Set<String> out = ConcurrentHashMap.newKeySet();
        for (Object key : poses.keySet()) {
            String name = safeLower(key);
            if (!name.isEmpty()) {
                out.add(name);
            }
        }
        return out;
    }

    /**
     * Matches the four substrings anywhere in the combined text, so a token that merely contains
     * one of them also counts. The state and model parameters do not affect the result.
     */
    private static boolean isManagedGmaxLikeVariant(
            @Nullable class_1297 entity,
            @Nullable Object state,
            @Nullable Object model) {
        if (entity == null) {
            return false;
        }
        // The space keeps the last word of the properties from running into the first appearance
        // word and forming a false match.
        String appearance = (resolveDisguiseProperties(entity) + " " + describePokemonAppearance(entity))
                .toLowerCase(Locale.ROOT);
        return appearance.contains("gmax")
                || appearance.contains("gigantamax")
                || appearance.contains("dmax")
                || appearance.contains("dynamax");
    }

    /**
     * Remote synced properties are tried first. Local disguise properties are used only when this
     * entity is the local surrogate. Each source's exceptions are swallowed so that a failure
     * falls through to the next source and finally to "".
     */
    private static String resolveDisguiseProperties(@Nullable class_1297 entity) {
        if (entity == null) {
            return "";
        }
        try {
            SyncedDisguiseData synced = RemoteDisguiseRenderManager.getSyncedDataForSurrogate(entity);
            if (synced != null && synced.renderProperties() != null) {
                return synced.renderProperties();
            }
        } catch (Throwable ignored) {
        }
        try {
            class_1297 local = SurrogateDisguiseController.INSTANCE.getSurrogate();
            if (sameEntity(entity, local)
                    && PocketMorph.DISGUISE_STATE != null
                    && PocketMorph.DISGUISE_STATE.getProperties() != null) {
                return PocketMorph.DISGUISE_STATE.getProperties();
            }
        } catch (Throwable ignored) {
        }
        return "";
    }

    /**
     * Each step tolerates a null from the step before, because invokeZeroArg returns null for a
     * null target. A missing getPokemon therefore produces "" rather than an exception.
     */
    private static String describePokemonAppearance(@Nullable class_1297 entity) {
        if (entity == null) {
            return "";
        }
        StringBuilder out = new StringBuilder();
        Object pokemon = invokeZeroArg(entity, "getPokemon");
        appendAppearanceValue(out, invokeZeroArg(pokemon, "getAspects"));
        appendAppearanceValue(out, invokeZeroArg(pokemon, "getForcedAspects"));
        Object renderable = invokeZeroArg(pokemon, "asRenderablePokemon");
        appendAppearanceValue(out, invokeZeroArg(renderable, "getAspects"));
        Object form = invokeZeroArg(pokemon, "getForm");
        // The form object itself is appended through its string form, in addition to the named
        // fields read from it below.
        appendAppearanceValue(out, form);
        appendAppearanceValue(out, invokeZeroArg(form, "getName"));
        appendAppearanceValue(out, invokeZeroArg(form, "getShowdownId"));
        appendAppearanceValue(out, invokeZeroArg(form, "getFormOnlyShowdownId"));
        appendAppearanceValue(out, invokeZeroArg(form, "getAspects"));
        return out.toString().toLowerCase(Locale.ROOT);
    }

    /**
     * Recursively flattens iterables and arrays, including nested ones, and appends each leaf as a
     * space followed by its trimmed, lower-cased text. Null leaves add nothing.
     */
    private static void appendAppearanceValue(StringBuilder out, @Nullable Object value) {
        if (out == null || value == null) {
            return;
        }
        if (value instanceof Iterable<?> iterable) {
            for (Object entry : iterable) {
                appendAppearanceValue(out, entry);
            }
            return;
        }
        if (value.getClass().isArray()) {
            int length = Array.getLength(value);
            for (int i = 0; i < length; i++) {
                appendAppearanceValue(out, Array.get(value, i));
            }
            return;
        }
        try {
            // Guards against a toString that throws, so one bad value does not abort the whole
            // description.
            out.append(' ').append(safeLower(value));
        } catch (Throwable ignored) {
        }
    }

    /** Scales Bedrock animation time, but only for GMax-like profiles. */
    public static float scaleBedrockAnimationSeconds(
            float seconds,
            @Nullable Object model,
            @Nullable Object state) {
        // resolve runs in full here, so time is scaled only when the chosen profile is a gmax one,
        // which is recognized by "gmax" in its reason. For example, 1.5 seconds on LAND becomes
        // 1.5 × 1.14 = 1.71, while sparse biped and quadruped profiles leave the seconds
        // unchanged.
        Profile profile = resolve(model, state);
        if (profile == null || !profile.reason().contains("gmax")) {
            return seconds;
        }
        // Uses the "primary" log key, which differs from the key resolve already logged under, so
        // the same profile can produce two debug lines.
        logPrimaryProfile(readEntity(state), safeLower(invokeZeroArg(state, "getCurrentPose")), profile);
        return seconds * profile.animationProgressScale();
    }

    /** Scales the limb angle by the resolved profile, if any. */
    public static float scalePoseLimbAngle(
            float limbAngle,
            @Nullable Object model,
            @Nullable Object state) {
        // Each call re-runs resolve, including its reflection and surrogate lookups; only the
        // model-shape results are cached. For example, 0.8 with a biped WATER profile becomes 0.8
        // × 0.052 = 0.0416.
        Profile profile = resolve(model, state);
        return profile == null ? limbAngle : limbAngle * profile.limbAngleScale();
    }

    /** Scales the limb distance by the resolved profile, if any. */
    public static float scalePoseLimbDistance(
            float limbDistance,
            @Nullable Object model,
            @Nullable Object state) {
        // Unlike the seconds scaling, this applies any resolved profile, sparse or gmax.
        Profile profile = resolve(model, state);
        return profile == null ? limbDistance : limbDistance * profile.limbDistanceScale();
    }

    /** Scales the animation progress by the resolved profile, if any. */
    public static float scalePoseAnimationProgress(
            float animationProgress,
            @Nullable Object model,
            @Nullable Object state) {
        // With a gmax profile this speeds progress up, since that scale is above 1; with the
        // sparse profiles on LAND the scale is 1.0 and progress is unchanged.
        Profile profile = resolve(model, state);
        return profile == null ? animationProgress : animationProgress * profile.animationProgressScale();
    }

    /** Scales the limb angle by the resolved profile and logs it as a primary hit. */
    public static float scalePrimaryLimbAngle(
            float limbAngle,
            @Nullable Object model,
            @Nullable Object state) {
        // Same scaling as scalePoseLimbAngle, plus a one-time primary log entry for the species
        // and reason.
        Profile profile = resolve(model, state);
        if (profile == null) {
            return limbAngle;
        }
        logPrimaryProfile(readEntity(state), safeLower(invokeZeroArg(state, "getCurrentPose")), profile);
        return limbAngle * profile.limbAngleScale();
    }

    /** Scales the limb distance by the resolved profile and logs it as a primary hit. */
    public static float scalePrimaryLimbDistance(
            float limbDistance,
            @Nullable Object model,
            @Nullable Object state) {
        // Same scaling as scalePoseLimbDistance, plus the primary log entry.
        Profile profile = resolve(model, state);
        if (profile == null) {
            return limbDistance;
        }
        logPrimaryProfile(readEntity(state), safeLower(invokeZeroArg(state, "getCurrentPose")), profile);
        return limbDistance * profile.limbDistanceScale();
    }

    /** Scales the animation progress by the resolved profile and logs it as a primary hit. */
    public static float scalePrimaryAnimationProgress(
            float animationProgress,
            @Nullable Object model,
            @Nullable Object state) {
        // Same scaling as scalePoseAnimationProgress, plus the primary log entry.
        Profile profile = resolve(model, state);
        if (profile == null) {
            return animationProgress;
        }
        logPrimaryProfile(readEntity(state), safeLower(invokeZeroArg(state, "getCurrentPose")), profile);
        return animationProgress * profile.animationProgressScale();
    }

    /**
     * Matching uses substrings, so "walking" and "battle-walk" both pass in any mode. Off land,
     * stand, idle, battle and "none" poses also pass; on LAND every other pose is rejected.
     */
    private static boolean poseAllowedForSparseBipedTuning(String currentPose, MovementMode mode) {
        if (currentPose == null || currentPose.isEmpty()) {
            return true;
        }
        if (currentPose.contains("walk") || currentPose.contains("move")) {
            return true;
        }
        if (mode == MovementMode.LAND) {
            return false;
        }
        return currentPose.contains("stand") || currentPose.contains("idle")
                || currentPose.contains("battle") || currentPose.contains("none");
    }

    private static void logProfile(@Nullable class_1297 entity, String pose, Profile profile) {
        if (entity == null || profile == null) {
            return;
        }
        // This early check skips species lookup and key building once the cap has been reached.
        if (LOG_COUNT.get() >= 48) {
            return;
        }
        String species = resolveSpeciesName(entity);
        String key = species + "|" + profile.reason();
        // The key is recorded before the counter is bumped, so a key that arrives just past the
        // cap is marked as seen and is never logged later.
        if (!LOGGED_KEYS.add(key)) {
            return;
        }
        // Rechecked after incrementing, so callers that all passed the first check together still
        // cannot push the count of messages beyond 48.
        if (LOG_COUNT.incrementAndGet() > 48) {
            return;
        }
        // Any logging failure is swallowed so that it never reaches the render-time caller.
        try {
            PocketMorph.LOGGER.debug(
                    "[{}] sparseWalk active species={} pose={} reason={} limbAngleScale={} "
                            + "limbDistanceScale={} animationProgressScale={} proceduralPeriodScale={} "
                            + "proceduralAmplitudeScale={}",
                    "PocketMorph",
                    species,
                    pose,
                    profile.reason(),
                    profile.limbAngleScale(),
                    profile.limbDistanceScale(),
                    profile.animationProgressScale(),
                    profile.proceduralPeriodScale(),
                    profile.proceduralAmplitudeScale());
        } catch (Throwable ignored) {
        }
    }

    private static void logPrimaryProfile(@Nullable class_1297 entity, String pose, Profile profile) {
        if (entity == null || profile == null) {
            return;
        }
        if (LOG_COUNT.get() >= 48) {
            return;
        }
        String species = resolveSpeciesName(entity);
        // The "|primary|" segment keeps these keys apart from logProfile's keys, while both
        // methods still share the same 48-message counter.
        String key = species + "|primary|" + profile.reason();
        if (!LOGGED_KEYS.add(key)) {
            return;
        }
        if (LOG_COUNT.incrementAndGet() > 48) {
            return;
        }
        try {
            PocketMorph.LOGGER.debug(
                    "[{}] sparseWalk primary species={} pose={} reason={} limbAngleScale={} "
                            + "limbDistanceScale={} animationProgressScale={} proceduralPeriodScale={} "
                            + "proceduralAmplitudeScale={}",
                    "PocketMorph",
                    species,
                    pose,
                    profile.reason(),
                    profile.limbAngleScale(),
                    profile.limbDistanceScale(),
                    profile.animationProgressScale(),
                    profile.proceduralPeriodScale(),
                    profile.proceduralAmplitudeScale());
        } catch (Throwable ignored) {
        }
    }

    private enum MovementMode {
        LAND,
        WATER,
        AIR
    }

    /**
     * A null entity yields LAND, because onGround starts out true. Each entity call has its own
     * try, so one failing call leaves the other flags at their defaults. Water outranks air: a
     * render state marked flying on an entity that is in water still yields WATER.
     */
    private static MovementMode resolveMovementMode(@Nullable class_1297 entity) {
        boolean water = false;
        boolean swimming = false;
        boolean onGround = true;
        if (entity != null) {
            try {
                water = entity.method_5799() || entity.method_5869();
            } catch (Throwable ignored) {
            }
            try {
                swimming = entity.method_5681();
            } catch (Throwable ignored) {
            }
            try {
                onGround = entity.method_24828();
            } catch (Throwable ignored) {
            }
        }

        // When a render state exists, its flags are OR-ed with the entity flags, so either source
        // can switch the mode to WATER or AIR.
        SurrogateDisguiseController.RenderState renderState = resolveRenderState(entity);
        if (renderState != null) {
            if (renderState.swimming
                    || renderState.touchingWater
                    || renderState.submerged
                    || water
                    || swimming) {
                return MovementMode.WATER;
            }
            if (renderState.flying || !renderState.onGround || !onGround) {
                return MovementMode.AIR;
            }
            return MovementMode.LAND;
        }

        // Used only when no render state is available, in which case the entity flags decide
        // alone.
        if (water || swimming) {
            return MovementMode.WATER;
        }
        if (!onGround) {
            return MovementMode.AIR;
        }
        return MovementMode.LAND;
    }

    /**
     * Prefers the local controller's render state when this entity is the local surrogate and that
     * state is non-null. Otherwise it asks the remote manager, but only for entities that manager
     * manages. Any exception yields null.
     */
    private static @Nullable SurrogateDisguiseController.RenderState resolveRenderState(
            @Nullable class_1297 entity) {
        if (entity == null) {
            return null;
        }
        try {
            class_1297 local = SurrogateDisguiseController.INSTANCE.getSurrogate();
            if (sameEntity(entity, local)) {
                SurrogateDisguiseController.RenderState state =
                        SurrogateDisguiseController.INSTANCE.getRenderState();
                if (state != null) {
                    return state;
                }
            }
        } catch (Throwable ignored) {
        }
        try {
            if (!RemoteDisguiseRenderManager.isManagedSurrogate(entity)) {
                return null;
            }
            return RemoteDisguiseRenderManager.getRenderStateForSurrogate(entity);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Null when getEntity is missing, throws, returns null or returns something other than
     * class_1297.
     */
    private static @Nullable class_1297 readEntity(Object state) {
        Object raw = invokeZeroArg(state, "getEntity");
        return raw instanceof class_1297 entity ? entity : null;
    }

    /**
     * The local surrogate is checked first, then the remote manager. Exceptions from either source
     * count as not managed.
     */
    private static boolean isPocketMorphManagedSurrogate(@Nullable class_1297 entity) {
        if (entity == null) {
            return false;
        }
        try {
            if (sameEntity(entity, SurrogateDisguiseController.INSTANCE.getSurrogate())) {
                return true;
            }
        } catch (Throwable ignored) {
        }
        try {
            return RemoteDisguiseRenderManager.isManagedSurrogate(entity);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Two entities count as the same when they are the same instance, when their method_5628
     * values are equal, or when both have non-null, equal method_5667 values.
     */
    private static boolean sameEntity(@Nullable class_1297 first, @Nullable class_1297 second) {
        if (first == null || second == null) {
            return false;
        }
        if (first == second || first.method_5628() == second.method_5628()) {
            return true;
        }
        try {
            java.util.UUID firstUuid = first.method_5667();
            java.util.UUID secondUuid = second.method_5667();
            return firstUuid != null && secondUuid != null && firstUuid.equals(secondUuid);
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static boolean isSparseFloatingReusedWalkModel(Object model) {
        Boolean cached = SPARSE_FLOATING_MODEL_CACHE.get(model);
        if (cached != null) {
            return cached;
        }
        boolean result = computeSparseFloatingReusedWalkModel(model);
        SPARSE_FLOATING_MODEL_CACHE.put(model, result);
        return result;
    }

    private static boolean computeSparseFloatingReusedWalkModel(Object model) {
        Object posesObj = invokeZeroArg(model, "getPoses");
        if (!(posesObj instanceof Map<?, ?> poses) || poses.isEmpty() || poses.size() > 7) {
            return false;
        }

        java.util.Set<?> names = poses.keySet();
        boolean hasStanding = containsAnyName(names, "standing", "stand", "idle", "battle-standing",
                "battle_standing");
        boolean hasWalk = containsAnyName(names, "walking", "walk", "move", "moving");
        boolean hasRun = containsAnyName(names, "running", "run");
        boolean hasDedicatedAir = containsAnyName(names, "fly", "flying", "hover", "hovering",
                "float", "floating", "glide", "soar");
        boolean hasDedicatedSwim = containsAnyName(names, "swim", "swimming",
                "surfacewater-swim", "surfacewater_swim", "water", "surface");

        if (!hasStanding || !hasWalk || hasRun || hasDedicatedAir || hasDedicatedSwim) {
            return false;
        }

        Object walk = poses.get("walking");
        if (walk == null) {
            walk = poses.get("walk");
        }
        if (walk == null) {
            walk = poses.get("move");
        }
        if (walk == null) {
            walk = poses.get("moving");
        }
        if (walk == null) {
            return false;
        }

        String animations = summarizeAnimationsLower(walk);
        return animations.contains("bedrockposeanimation");
    }

    /**
     * Computes once per model instance and caches the result, including false, so later calls for
     * that model skip the reflection.
     */
    private static boolean isSparseBipedReusedWalkModel(Object model) {
        Boolean cached = SPARSE_BIPED_MODEL_CACHE.get(model);
        if (cached != null) {
            return cached;
        }
        boolean result = computeSparseBipedReusedWalkModel(model);
        SPARSE_BIPED_MODEL_CACHE.put(model, result);
        return result;
    }

    private static boolean isSparseQuadrupedReusedWalkModel(Object model) {
        Boolean cached = SPARSE_QUADRUPED_MODEL_CACHE.get(model);
        if (cached != null) {
            return cached;
        }
        boolean result = computeSparseQuadrupedReusedWalkModel(model);
        SPARSE_QUADRUPED_MODEL_CACHE.put(model, result);
        return result;
    }

    /**
     * Needs 1 to 5 poses, a standing-type pose and a walking/walk pose, and no run or air poses.
     * Name checks ignore case, but the walk pose lookup below uses exact keys, so a model whose
     * only walk key is "Walking" returns false.
     */
    private static boolean computeSparseBipedReusedWalkModel(Object model) {
        Object posesObj = invokeZeroArg(model, "getPoses");
        if (!(posesObj instanceof Map<?, ?> poses) || poses.isEmpty() || poses.size() > 5) {
            return false;
        }

        java.util.Set<?> names = poses.keySet();
        boolean hasStanding = containsAnyName(names, "standing", "stand", "idle", "battle-standing",
                "battle_standing");
        boolean hasWalk = containsAnyName(names, "walking", "walk");
        boolean hasRun = containsAnyName(names, "running", "run");
        boolean hasAir = containsAnyName(names, "fly", "flying", "hover", "hovering",
                "float", "floating", "glide", "soar");

        if (!hasStanding || !hasWalk || hasRun || hasAir) {
            return false;
        }

        Object walk = poses.get("walking");
        if (walk == null) {
            walk = poses.get("walk");
        }
        if (walk == null) {
            return false;
        }
        String animations = summarizeAnimationsLower(walk);
        // A walk pose whose animations mention both bipedwalk and quadrupedwalk is rejected, so it
        // cannot be treated as both shapes.
        return animations.contains("bipedwalk") && !animations.contains("quadrupedwalk");
    }

    /**
     * Same size and name rules as the biped test, except that swim-type names, including
     * "submerged", also disqualify the model. The walk pose must use a quadrupedwalk animation,
     * and its pose types must mention swim, fly, float or hover, which shows the walk pose is
     * reused for those movement types.
     */
    private static boolean computeSparseQuadrupedReusedWalkModel(Object model) {
        Object posesObj = invokeZeroArg(model, "getPoses");
        if (!(posesObj instanceof Map<?, ?> poses) || poses.isEmpty() || poses.size() > 5) {
            return false;
        }

        java.util.Set<?> names = poses.keySet();
        boolean hasStanding = containsAnyName(names, "standing", "stand", "idle", "battle-standing",
                "battle_standing");
        boolean hasWalk = containsAnyName(names, "walking", "walk");
        boolean hasRun = containsAnyName(names, "running", "run");
        boolean hasDedicatedSwim = containsAnyName(names, "swim", "swimming",
                "submerged");
        boolean hasDedicatedAir = containsAnyName(names, "fly", "flying", "hover",
                "hovering", "float", "floating", "glide", "soar");

        if (!hasStanding || !hasWalk || hasRun || hasDedicatedSwim || hasDedicatedAir) {
            return false;
        }

        Object walk = poses.get("walking");
        if (walk == null) {
            walk = poses.get("walk");
        }
        if (walk == null) {
            return false;
        }

        String animations = summarizeAnimationsLower(walk);
        if (!animations.contains("quadrupedwalk")) {
            return false;
        }
        String poseTypes = summarizePoseTypesLower(walk);
        return poseTypes.contains("swim")
                || poseTypes.contains("fly")
                || poseTypes.contains("float")
                || poseTypes.contains("hover");
    }

    /**
     * Compares each name exactly after trimming and lower-casing, so "walk" does not match
     * "walking-fast". Null arguments give false.
     */
    private static boolean containsAnyName(java.util.Set<?> names, String... checks) {
        if (names == null || checks == null) {
            return false;
        }
        for (Object rawName : names) {
            String name = safeLower(rawName);
            for (String check : checks) {
                if (name.equals(check)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Relies on the pose types' string form, so the matching done by callers is substring-based on
     * that text.
     */
    private static String summarizePoseTypesLower(@Nullable Object pose) {
        Object poseTypes = invokeZeroArg(pose, "getPoseTypes");
        if (poseTypes == null) {
            return "";
        }
        return String.valueOf(poseTypes).toLowerCase(Locale.ROOT);
    }

    /**
     * Only an array of animations is read; any other type gives "". Each non-null element
     * contributes both its simple class name and its string form, so a marker such as "bipedwalk"
     * can match in either one.
     */
    private static String summarizeAnimationsLower(@Nullable Object pose) {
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
        return out.toString().toLowerCase(Locale.ROOT);
    }

    /**
     * Tries a public method first, which includes inherited ones. It then tries a method declared
     * directly on the runtime class, made accessible. Any failure, including an exception thrown
     * by the invoked method, returns null, so null here can mean the method is missing or that it
     * returned null.
     */
    private static @Nullable Object invokeZeroArg(@Nullable Object target, String methodName) {
        if (target == null || methodName == null || methodName.isBlank()) {
            return null;
        }
        try {
            Method method;
            try {
                method = target.getClass().getMethod(methodName);
            } catch (NoSuchMethodException ignored) {
                method = target.getClass().getDeclaredMethod(methodName);
                method.setAccessible(true);
            }
            return method.invoke(target);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Trims as well as lower-cases, so padded names still match exact checks in containsAnyName.
     */
    private static String safeLower(@Nullable Object value) {
        return value == null ? "" : String.valueOf(value).trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Uses the species' getName value, then its getResourceIdentifier value. It falls back to the
     * string form of method_5864 when the reflection chain yields neither value.
     */
    private static String resolveSpeciesName(@Nullable class_1297 entity) {
        if (entity == null) {
            return "unknown";
        }
        try {
            Object pokemon = invokeZeroArg(entity, "getPokemon");
            Object species = invokeZeroArg(pokemon, "getSpecies");
            Object name = invokeZeroArg(species, "getName");
            if (name != null) {
                return String.valueOf(name);
            }
            Object id = invokeZeroArg(species, "getResourceIdentifier");
            if (id != null) {
                return String.valueOf(id);
            }
        } catch (Throwable ignored) {
        }
        return entity.method_5864().toString();
    }
}
