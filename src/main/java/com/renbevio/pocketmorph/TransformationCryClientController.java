/*
 * Queues a cry request per player and retries it on each tick until that player's disguise
 * surrogate exists and matches the queued species; requests still unresolved after 60 ticks are
 * dropped. When a request resolves, the audio is played first: up to three candidate sound ids are
 * tried in order, and the first one the client's sound manager resolves is played at the owner's
 * coordinates. The visual is then chosen by whether the owner is moving. An idle owner gets the
 * surrogate's native cry animation plus a timed suppression entry, and
 * shouldSuppressManualCrySound consults that entry to mute repeated cry sounds from the surrogate.
 * A moving owner only gets a silent copy of the cry animation, built when every animated bone name
 * passes the head-area token filter. Every call into the animation objects goes through
 * reflection, and method lookups are cached per class in concurrent maps.
 */
package com.renbevio.pocketmorph;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import net.minecraft.class_1297;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3414;
import net.minecraft.class_742;

import org.jetbrains.annotations.Nullable;

/**
 * Plays a queued transformation cry on the client once the disguised player's surrogate is ready.
 *
 * <h3>Audio-visual split</h3>
 * <p>
 * The cry audio is played as a validated positional one-shot at the owner's position. Candidate sound
 * identifiers are checked against the client's loaded sounds before playback.</p>
 *
 * <h3>Visual behaviour</h3>
 * <ul>
 *   <li><b>Idle:</b> the native cry animation is played on the surrogate while duplicate cry sounds from
 *       it are suppressed for the animation's duration.</li>
 *   <li><b>Moving:</b> the cry is overlaid only if it can be isolated into a safe head/mouth/tongue-only
 *       visual overlay. Body, leg, wing, tail, or arm keyframes are never copied.</li>
 * </ul>
 */
public final class TransformationCryClientController {
    /**
     * Number of tick calls a queued cry survives while waiting for its surrogate. Each failed
     * tryPlay decrements it, so a cry queued with 60 gets exactly 60 failed attempts before it is
     * removed.
     */
    private static final int PENDING_TICKS = 60;
    /**
     * Threshold for squared horizontal speed, compared against x*x + z*z so no square root is
     * needed. It is 0.03 squared: a velocity of (0.02, 0.02) gives 0.0008 and counts as standing,
     * while (0.03, 0.01) gives 0.001 and counts as moving.
     */
    private static final double HORIZONTAL_MOVEMENT_EPSILON_SQUARED = 0.0009D;
    /**
     * Pending cries keyed by owner UUID. Queuing again for the same owner replaces the earlier
     * entry and restarts its countdown.
     */
    private static final Map<UUID, PendingCry> PENDING = new HashMap<>();

    /**
     * Reflective lookup caches keyed by class. A miss is stored as Optional.empty(), so a class
     * without the method is not searched again. NO_ARG_GET_DELEGATE is keyed only by class, so it
     * must be used with a single method name.
     */
    private static final Map<Class<?>, Optional<Method>> NO_ARG_GET_DELEGATE = new ConcurrentHashMap<>();
    private static final Map<Class<?>, Optional<Method>> PLAY_ANIMATION_METHODS = new ConcurrentHashMap<>();
    private static final Map<Class<?>, Optional<Method>> ADD_FIRST_ANIMATION_METHODS = new ConcurrentHashMap<>();

    /**
     * Suppression windows keyed by surrogate UUID. markNativeCrySoundSuppression writes them and
     * shouldSuppressManualCrySound reads them. Expired entries are removed lazily, only when a
     * lookup finds them past their deadline.
     */
    private static final Map<UUID, NativeCrySoundSuppression> NATIVE_CRY_SOUND_SUPPRESSIONS = new ConcurrentHashMap<>();
    /**
     * The default window is used when no positive, finite animation duration is known. Every
     * computed window, default or derived, is then clamped into the range from MIN to MAX.
     */
    private static final long DEFAULT_NATIVE_CRY_SUPPRESSION_MILLIS = 3_000L;
    private static final long MIN_NATIVE_CRY_SUPPRESSION_MILLIS = 1_000L;
    private static final long MAX_NATIVE_CRY_SUPPRESSION_MILLIS = 8_000L;

    /**
     * Substrings that mark a bone as head-area. They are matched against lowercased,
     * alphanumeric-only bone names, so "Left_Ear.01" becomes "leftear01" and matches "ear".
     */
    private static final Set<String> SAFE_BONE_TOKENS = Set.of(
            "head", "jaw", "mouth", "beak", "bill", "face", "eye", "eyelid", "brow", "ear", "antenna", "antennae",
            "feeler", "whisker", "snout", "muzzle", "nose", "tongue", "tooth", "teeth", "cheek", "crest", "wattle",
            "neck"
    );

    /**
     * Substrings that disqualify a bone. They are checked before the safe tokens, so a name
     * containing both is rejected: "head_base" is rejected by "base", and "forehead" is rejected
     * by "fore".
     */
    private static final Set<String> UNSAFE_BONE_TOKENS = Set.of(
            "root", "body", "torso", "chest", "spine", "pelvis", "hip", "waist", "leg", "foot", "feet", "wing",
            "tail", "arm", "hand", "shoulder", "fore", "hind", "base", "main", "whole", "saddle"
    );

    private TransformationCryClientController() {
    }

    /**
     * Records a cry for later tick calls to resolve. A null owner or a blank species is ignored.
     * The species is trimmed, and null properties become an empty string; properties is only ever
     * written into log output.
     */
    public static void queue(UUID ownerUuid, String species, @Nullable String properties) {
        if (ownerUuid == null || species == null || species.isBlank()) {
            return;
        }
        PENDING.put(ownerUuid, new PendingCry(ownerUuid, species.trim(), normalize(properties), PENDING_TICKS));
    }

    public static void tick(@Nullable class_310 client) {
        // Without the client, its field_1687 or its field_1724 there is nothing to resolve
        // against, so every pending cry is discarded rather than kept for later.
        if (client == null || client.field_1687 == null || client.field_1724 == null) {
            PENDING.clear();
            return;
        }
        if (PENDING.isEmpty()) {
            return;
        }

        // An explicit iterator lets entries be removed during the loop without a
        // ConcurrentModificationException.
        Iterator<Map.Entry<UUID, PendingCry>> iterator = PENDING.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, PendingCry> entry = iterator.next();
            PendingCry pending = entry.getValue();
            if (pending == null) {
                iterator.remove();
                continue;
            }

            // A successful attempt removes the entry at once; only failed attempts use up the
            // countdown.
            if (tryPlay(client, pending)) {
                iterator.remove();
                continue;
            }

            pending.ticksRemaining--;
            if (pending.ticksRemaining <= 0) {
                PocketMorph.LOGGER.debug("[{}] transformation cry expired before surrogate became ready: owner={} species={} properties={}",
                        "PocketMorph", pending.ownerUuid, pending.species, pending.properties);
                iterator.remove();
            }
        }
    }

    /**
     * Returns false, meaning retry later, until three conditions hold: the owner is found, the
     * disguise species matches, and a surrogate exists. After that it plays audio and a visual and
     * returns true, so each queued cry is attempted at most once after its surrogate appears.
     */
    private static boolean tryPlay(class_310 client, PendingCry pending) {
        class_742 owner = findPlayer(client, pending.ownerUuid);
        if (owner == null) {
            return false;
        }

        class_1297 surrogate;
        // The local player is checked against its own disguise state and surrogate; every other
        // player uses the synced remote state and the remote surrogate registry. A disguise of a
        // different species keeps the cry waiting until it expires.
        if (client.field_1724 != null && pending.ownerUuid.equals(client.field_1724.method_5667())) {
            String localSpecies = PocketMorph.DISGUISE_STATE.getSpecies();
            if (!sameSpecies(localSpecies, pending.species)) {
                return false;
            }
            surrogate = SurrogateDisguiseController.INSTANCE.getSurrogate();
        } else {
            SyncedDisguiseData synced = ClientDisguiseSyncManager.getRemoteState(pending.ownerUuid);
            if (synced == null || !sameSpecies(synced.species(), pending.species)) {
                return false;
            }
            surrogate = RemoteDisguiseRenderManager.getSurrogateForPlayer(pending.ownerUuid);
        }
        if (surrogate == null) {
            return false;
        }

        // Copies the owner's three coordinates into the surrogate before anything plays, so the
        // visual lines up with where the positional audio is emitted.
        surrogate.method_5814(owner.method_23317(), owner.method_23318(), owner.method_23321());

        // The delegate may be null. In that case inspectCryAnimation returns a plan that carries
        // only the species fallback sound, and the moving-overlay branch cannot run.
        Object delegate = invokeNoArgCached(NO_ARG_GET_DELEGATE, surrogate, "getDelegate");
        CryVisualPlan plan = inspectCryAnimation(delegate, pending.species);
        boolean moving = isLocomoting(owner);
        boolean visualPlayed = false;
        boolean nativeIdleRequested = false;
        String visualResult = "AUDIO_ONLY";

        // A sound keyframe found in the animation effects wins over the derived id. For example,
        // species "foo" with no keyframe gives cobblemon:pokemon.foo.cry.
        class_2960 preferredSoundId = plan != null && plan.soundId != null ? plan.soundId : fallbackCrySoundId(pending.species);
        // Audio plays before, and independently of, any visual, so the cry is still heard when no
        // animation can run.
        AudioPlaybackResult audioResult = playValidatedPositionalCry(client, owner, preferredSoundId, pending.species);

        // The suppression entry is written before the animation is requested, so a cry sound
        // emitted when the animation starts already falls inside the window. If no animation call
        // succeeded, the entry is removed again so that later cries are not muted.
        if (!moving) {
            markNativeCrySoundSuppression(surrogate, plan, pending.species);
            nativeIdleRequested = playNativeCryAnimation(surrogate, delegate);
            if (!nativeIdleRequested) {
                clearNativeCrySoundSuppression(surrogate);
            }
            visualPlayed = nativeIdleRequested;
            visualResult = nativeIdleRequested ? "IDLE_NATIVE_SILENT" : "IDLE_NATIVE_FAILED";
        } else if (delegate != null && plan != null && plan.movingSafeAnimation != null) {
            // Moving transformations never retrigger the native cry animation. They may showcase a
            // cry only when it is isolated to head/mouth/ear/tongue bones.
            visualPlayed = addVisualAnimation(delegate, plan.movingSafeAnimation);
            visualResult = visualPlayed ? "MOVING_SAFE_SILENT" : "MOVING_SAFE_FAILED";
        } else if (moving && plan != null && plan.hasCryAnimation) {
            visualResult = "MOVING_AUDIO_ONLY_UNSAFE_OR_CUSTOM";
        }

        // Bone names are gathered here only for the debug log.
        Set<String> bones = plan == null ? Set.of() : plan.boneNames;
        PocketMorph.LOGGER.debug("[{}] synchronized transformation cry: owner={} species={} moving={} visual={} visualPlayed={} audio={} audioRoute={} sound={} nativeSoundSuppressed={} hasAnimation={} hasSoundKeyframe={} bones={}",
                "PocketMorph",
                pending.ownerUuid,
                pending.species,
                moving,
                visualResult,
                visualPlayed,
                audioResult.played,
                audioResult.route,
                audioResult.soundId,
                isNativeCrySoundSuppressionActive(surrogate),
                plan != null && plan.hasCryAnimation,
                plan != null && plan.hasSoundKeyframe,
                bones);
        // Also reached when both audio and visual failed; the entry is then removed by tick and is
        // not retried.
        return true;
    }

    /**
     * Returns whether a cry sound from the given entity should be suppressed because a native cry animation
     * was recently started on it and the positional cry audio has already been played.
     */
    public static boolean shouldSuppressManualCrySound(@Nullable class_1297 entity, @Nullable class_2960 soundId) {
        if (entity == null || soundId == null) {
            return false;
        }
        UUID uuid = entity.method_5667();
        NativeCrySoundSuppression suppression = NATIVE_CRY_SOUND_SUPPRESSIONS.get(uuid);
        if (suppression == null) {
            return false;
        }

        // System.nanoTime is monotonic, so wall-clock changes cannot stretch or cut the window.
        // The two-argument remove deletes only this exact entry, leaving alone a newer window
        // stored for the same UUID in the meantime.
        long now = System.nanoTime();
        if (now > suppression.expiresAtNanos) {
            NATIVE_CRY_SOUND_SUPPRESSIONS.remove(uuid, suppression);
            return false;
        }

        // Exact match against the ids that were recorded when the window was opened.
        if (suppression.soundIds.contains(soundId)) {
            return true;
        }

        // While a window is open, any cry-like path is also muted, whatever its namespace. For
        // example, "pokemon.foo.cry" ends with ".cry" and "foo/cry" ends with "/cry".
        String path = soundId.method_12832().toLowerCase(Locale.ROOT);
        return path.endsWith(".cry") || path.endsWith("/cry") || (path.contains("pokemon.") && path.contains(".cry"));
    }

    /**
     * Builds up to three ids in insertion order, with duplicates collapsed by the set. For a
     * species with no namespace, the species fallback and the fixed-namespace id are equal, so
     * only two distinct ids are stored.
     */
    private static void markNativeCrySoundSuppression(class_1297 surrogate, @Nullable CryVisualPlan plan, String species) {
        if (surrogate == null) {
            return;
        }
        LinkedHashSet<class_2960> ids = new LinkedHashSet<>();
        if (plan != null && plan.soundId != null) {
            ids.add(plan.soundId);
        }
        class_2960 speciesFallback = fallbackCrySoundId(species);
        if (speciesFallback != null) {
            ids.add(speciesFallback);
        }
        class_2960 cobblemonFallback = cobblemonCrySoundId(species);
        if (cobblemonFallback != null) {
            ids.add(cobblemonFallback);
        }

        // Worked examples: a duration of 1.2 s gives ceil(1200) + 500 = 1700 ms. A duration of 0.3
        // s gives 800 ms, which the clamp below raises to 1000. A duration of 10 s gives 10500 ms,
        // which is lowered to 8000. A zero, NaN or infinite duration uses 3000 ms.
        double durationSeconds = plan == null ? 0.0D : plan.durationSeconds;
        long durationMillis = durationSeconds > 0.0D && Double.isFinite(durationSeconds)
                ? (long) Math.ceil(durationSeconds * 1_000.0D) + 500L
                : DEFAULT_NATIVE_CRY_SUPPRESSION_MILLIS;
        durationMillis = Math.max(MIN_NATIVE_CRY_SUPPRESSION_MILLIS,
                Math.min(MAX_NATIVE_CRY_SUPPRESSION_MILLIS, durationMillis));

        long expiresAtNanos = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(durationMillis);
        // Set.copyOf stores an immutable snapshot of the ids. Putting a new entry replaces any
        // earlier window for the same surrogate and restarts its timer.
        NATIVE_CRY_SOUND_SUPPRESSIONS.put(surrogate.method_5667(), new NativeCrySoundSuppression(expiresAtNanos, Set.copyOf(ids)));
    }

    private static void clearNativeCrySoundSuppression(@Nullable class_1297 surrogate) {
        if (surrogate != null) {
            NATIVE_CRY_SOUND_SUPPRESSIONS.remove(surrogate.method_5667());
        }
    }

    /**
     * Uses the same expiry rule as shouldSuppressManualCrySound, but without matching any sound
     * id; its result is only written to the debug log.
     */
    private static boolean isNativeCrySoundSuppressionActive(@Nullable class_1297 surrogate) {
        if (surrogate == null) {
            return false;
        }
        NativeCrySoundSuppression suppression = NATIVE_CRY_SOUND_SUPPRESSIONS.get(surrogate.method_5667());
        if (suppression == null) {
            return false;
        }
        if (System.nanoTime() > suppression.expiresAtNanos) {
            NATIVE_CRY_SOUND_SUPPRESSIONS.remove(surrogate.method_5667(), suppression);
            return false;
        }
        return true;
    }


    @Nullable
    private static class_742 findPlayer(class_310 client, UUID ownerUuid) {
        if (client.field_1724 != null && ownerUuid.equals(client.field_1724.method_5667())) {
            return client.field_1724;
        }
        if (client.field_1687 == null) {
            return null;
        }
        for (class_742 player : client.field_1687.method_18456()) {
            if (player != null && ownerUuid.equals(player.method_5667())) {
                return player;
            }
        }
        return null;
    }

    /**
     * Any of the listed state checks counts as moving regardless of speed; note that the first
     * check is negated, so method_24828 returning false is enough. Otherwise only horizontal
     * velocity is compared, and vertical velocity is ignored.
     */
    private static boolean isLocomoting(class_742 owner) {
        if (owner == null) {
            return false;
        }
        if (!owner.method_24828() || owner.method_5681() || owner.method_5799() || owner.method_5869()
                || owner.method_6101() || owner.method_6128() || owner.method_7325()
                || owner.method_31549().field_7479) {
            return true;
        }

        double x = owner.method_18798().field_1352;
        double z = owner.method_18798().field_1350;
        return (x * x) + (z * z) > HORIZONTAL_MOVEMENT_EPSILON_SQUARED;
    }

    /**
     * Verifies that {@code soundId} resolves to a registered sound on this client.
     */
    private static boolean isSoundLoaded(class_310 client, @Nullable class_2960 soundId) {
        // Any exception from the lookup is reported as not loaded.
        if (client == null || soundId == null) {
            return false;
        }
        try {
            return client.method_1483().method_4869(soundId) != null;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Plays the cry as a validated positional one-shot. The candidate identifier must resolve to a
     * registered sound on the client; otherwise it is skipped. The candidates are tried in order and
     * the first loaded one wins.
     */
    private static AudioPlaybackResult playValidatedPositionalCry(
            class_310 client,
            class_742 owner,
            @Nullable class_2960 preferredSoundId,
            String species
    ) {
        // Returns a result object instead of throwing. The route string records why nothing
        // played.
        if (client == null || client.field_1687 == null || owner == null) {
            return new AudioPlaybackResult(false, preferredSoundId, "NO_CLIENT_WORLD");
        }
        // Try order is preferred id, species fallback, then fixed-namespace id. Duplicates are
        // dropped, so when the preferred id equals the species fallback it is tried only once.
        LinkedHashSet<class_2960> candidates = new LinkedHashSet<>();
        if (preferredSoundId != null) {
            candidates.add(preferredSoundId);
        }
        class_2960 speciesFallback = fallbackCrySoundId(species);
        if (speciesFallback != null) {
            candidates.add(speciesFallback);
        }
        class_2960 cobblemonFallback = cobblemonCrySoundId(species);
        if (cobblemonFallback != null) {
            candidates.add(cobblemonFallback);
        }

        // A candidate that is not loaded, or one that throws, moves on to the next. The first
        // successful play returns at once, so at most one sound plays per cry.
        for (class_2960 candidate : candidates) {
            try {
                if (client.method_1483().method_4869(candidate) == null) {
                    PocketMorph.LOGGER.debug("[{}] transformation cry sound is not loaded: owner={} sound={}",
                            "PocketMorph",
                            owner.method_5667(),
                            candidate);
                    continue;
                }
                // Wraps the candidate id via method_47908 and plays it through
                // field_1687.method_8486 at the owner's coordinates, passing owner.method_5634()
                // and two 1.0F factors.
                class_3414 event = class_3414.method_47908(candidate);
                client.field_1687.method_8486(
                        owner.method_23317(), owner.method_23318(), owner.method_23321(),
                        event,
                        owner.method_5634(),
                        1.0F,
                        1.0F,
                        false
                );
                return new AudioPlaybackResult(true, candidate, "VALIDATED_POSITIONAL");
            } catch (Throwable t) {
                PocketMorph.LOGGER.debug("[{}] validated positional transformation cry failed: owner={} sound={}",
                        "PocketMorph",
                        owner.method_5667(),
                        candidate,
                        t);
            }
        }

        // Reports the preferred id even though nothing played, so the log shows which sound was
        // wanted.
        return new AudioPlaybackResult(false, preferredSoundId, "NO_LOADED_SOUND");
    }

    /**
     * Tries two routes. First, playAnimation(String, List) on the surrogate class, called with
     * "cry" and an empty list. If that method is absent or throws, it falls back to
     * addFirstAnimation(Set) on the delegate with {"cry"}. True only means a call returned without
     * an exception.
     */
    private static boolean playNativeCryAnimation(class_1297 surrogate, @Nullable Object delegate) {
        if (surrogate == null) {
            return false;
        }

        Method playAnimation = findExactMethod(PLAY_ANIMATION_METHODS, surrogate.getClass(), "playAnimation", String.class, List.class);
        if (playAnimation != null) {
            try {
                playAnimation.invoke(surrogate, "cry", List.of());
                return true;
            } catch (Throwable t) {
                PocketMorph.LOGGER.debug("[{}] native surrogate cry animation call failed on {}", "PocketMorph", surrogate.getClass().getName(), t);
            }
        }

        // Looked up here only when the caller passed no delegate.
        if (delegate == null) {
            delegate = invokeNoArgCached(NO_ARG_GET_DELEGATE, surrogate, "getDelegate");
        }
        if (delegate == null) {
            return false;
        }

        Method addFirstAnimation = findExactMethod(ADD_FIRST_ANIMATION_METHODS, delegate.getClass(), "addFirstAnimation", Set.class);
        if (addFirstAnimation == null) {
            return false;
        }

        try {
            addFirstAnimation.invoke(delegate, Set.of("cry"));
            return true;
        } catch (Throwable t) {
            PocketMorph.LOGGER.debug("[{}] fallback native cry animation call failed on {}", "PocketMorph", surrogate.getClass().getName(), t);
            return false;
        }
    }

    @Nullable
    private static CryVisualPlan inspectCryAnimation(@Nullable Object delegate, String species) {
        if (delegate == null) {
            return new CryVisualPlan(false, null, fallbackCrySoundId(species), false, Set.of(), 0.0D);
        }

        try {
            Object model = invokeNoArg(delegate, "getCurrentModel");
            if (model == null) {
                return new CryVisualPlan(false, null, fallbackCrySoundId(species), false, Set.of(), 0.0D);
            }

            Object provider = invokeNoArg(model, "getCryAnimation");
            if (provider == null) {
                return new CryVisualPlan(false, null, fallbackCrySoundId(species), false, Set.of(), 0.0D);
            }

            Object active = invokeCompatible(provider, "invoke", delegate);
            if (active == null) {
                return new CryVisualPlan(false, null, fallbackCrySoundId(species), false, Set.of(), 0.0D);
            }

            Object bedrock = invokeNoArg(active, "getAnimation");
            if (bedrock == null) {
                // No Bedrock source object to inspect; keep the species fallback so audio is still playable.
                return new CryVisualPlan(true, null, fallbackCrySoundId(species), false, Set.of(), resolveAnimationDurationSeconds(active, null));
            }

            // Timeline keys become the bone names. A result that is not a Map gives an empty map,
            // which makes isMovingSafeBoneSet return false, so no overlay is built.
            Map<String, Object> timelines = stringObjectMap(invokeNoArg(bedrock, "getBoneTimelines"));
            Set<String> boneNames = new LinkedHashSet<>(timelines.keySet());

            Object effects = invokeNoArg(bedrock, "getEffects");
            class_2960 keyframeSoundId = firstSoundIdentifier(effects);
            boolean hasSoundKeyframe = keyframeSoundId != null;
            class_2960 soundId = hasSoundKeyframe ? keyframeSoundId : fallbackCrySoundId(species);

            Object movingVisual = null;
            // The overlay receives the full timeline map, because every bone in it has already
            // passed the filter.
            if (isMovingSafeBoneSet(boneNames)) {
                movingVisual = createVisualOnlyAnimation(active, bedrock, timelines, true);
            }

            return new CryVisualPlan(true, movingVisual, soundId, hasSoundKeyframe, Set.copyOf(boneNames), resolveAnimationDurationSeconds(active, bedrock));
        } catch (Throwable t) {
            PocketMorph.LOGGER.debug("[{}] transformation cry animation inspection failed for species={}", "PocketMorph", species, t);
            return new CryVisualPlan(false, null, fallbackCrySoundId(species), false, Set.of(), 0.0D);
        }
    }

    /**
     * Prefers the active animation's getDuration, then the bedrock source's getAnimationLength. A
     * non-number, NaN, infinite or non-positive value falls through to the next. A null target
     * gives null from invokeNoArg. The result 0.0 means unknown, so the suppression window uses
     * its default.
     */
    private static double resolveAnimationDurationSeconds(@Nullable Object active, @Nullable Object bedrock) {
        Double activeDuration = asDouble(invokeNoArg(active, "getDuration"));
        if (activeDuration != null && Double.isFinite(activeDuration) && activeDuration > 0.0D) {
            return activeDuration;
        }

        Double bedrockDuration = asDouble(invokeNoArg(bedrock, "getAnimationLength"));
        if (bedrockDuration != null && Double.isFinite(bedrockDuration) && bedrockDuration > 0.0D) {
            return bedrockDuration;
        }

        return 0.0D;
    }

    /**
     * Every bone must normalize to a non-blank name, contain no unsafe token, and contain at least
     * one safe token; a single failing bone rejects the whole set. For example, {"head", "jaw"}
     * passes, while {"head", "tail_tip"} fails on "tail". An empty or null set fails.
     */
    private static boolean isMovingSafeBoneSet(Set<String> boneNames) {
        if (boneNames == null || boneNames.isEmpty()) {
            return false;
        }

        boolean sawSafe = false;
        for (String rawName : boneNames) {
            String normalized = normalizeBoneName(rawName);
            if (normalized.isBlank()) {
                return false;
            }

            for (String token : UNSAFE_BONE_TOKENS) {
                if (normalized.contains(token)) {
                    return false;
                }
            }

            boolean safe = false;
            for (String token : SAFE_BONE_TOKENS) {
                if (normalized.contains(token)) {
                    safe = true;
                    sawSafe = true;
                    break;
                }
            }

            if (!safe) {
                return false;
            }
        }

        return sawSafe;
    }

    private static String normalizeBoneName(@Nullable String value) {
        if (value == null) {
            return "";
        }
        // Lowercases, then strips everything that is not a letter or digit: "Upper-Jaw_2" becomes
        // "upperjaw2".
        return value.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "");
    }

    @Nullable
    private static Object createVisualOnlyAnimation(
            Object activeTemplate,
            Object bedrockTemplate,
            Map<String, Object> selectedTimelines,
            boolean endurePrimaryAnimations
    ) {
        // Rebuilds the bedrock template with the same loop flag and length, an empty effects list
        // and a copied timeline map, then wraps it in a new instance of the active template's
        // class. Any null or failed step returns null, which leaves a moving owner with audio
        // only.
        if (activeTemplate == null || bedrockTemplate == null || selectedTimelines == null || selectedTimelines.isEmpty()) {
            return null;
        }

        try {
            // Both values must come back as a Boolean and a Number; anything else returns null
            // before any construction is attempted.
            Boolean loop = asBoolean(invokeNoArg(bedrockTemplate, "getShouldLoop"));
            Double length = asDouble(invokeNoArg(bedrockTemplate, "getAnimationLength"));
            if (loop == null || length == null) {
                return null;
            }

            Map<String, Object> timelineCopy = new LinkedHashMap<>(selectedTimelines);
            // Copy of the template animation with no effects, so the overlay stays silent.
            Object visualBedrock = constructCompatible(
                    bedrockTemplate.getClass(),
                    loop,
                    length,
                    List.of(),
                    timelineCopy
            );
            if (visualBedrock == null) {
                return null;
            }

            // Named and flagged only when the setters exist; invokeCompatible quietly returns null
            // when they are absent or throw.
            invokeSetterIfPresent(visualBedrock, "setName", "pocketmorph_manual_cry_visual");

            Object visualActive = constructCompatible(activeTemplate.getClass(), visualBedrock);
            if (visualActive == null) {
                return null;
            }
            invokeSetterIfPresent(visualActive, "setEnduresPrimaryAnimations", endurePrimaryAnimations);
            return visualActive;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Adds the overlay to the live collection returned by getActiveAnimations, then calls start
     * with the delegate. If the collection rejects the add, the exception is caught and false is
     * returned. A missing start method still returns true.
     */
    private static boolean addVisualAnimation(Object delegate, Object animation) {
        if (delegate == null || animation == null) {
            return false;
        }

        try {
            Object activeAnimations = invokeNoArg(delegate, "getActiveAnimations");
            if (!(activeAnimations instanceof Collection<?> collection)) {
                return false;
            }
            @SuppressWarnings("unchecked")
            Collection<Object> writable = (Collection<Object>) collection;
            writable.add(animation);
            invokeCompatible(animation, "start", delegate);
            return true;
        } catch (Throwable t) {
            PocketMorph.LOGGER.debug("[{}] visual transformation cry overlay failed on {}", "PocketMorph", delegate.getClass().getName(), t);
            return false;
        }
    }

    @Nullable
    private static class_2960 firstSoundIdentifier(@Nullable Object effects) {
        if (!(effects instanceof Iterable<?> iterable)) {
            return null;
        }

        for (Object effect : iterable) {
            if (effect == null || !effect.getClass().getSimpleName().toLowerCase(Locale.ROOT).contains("sound")) {
                continue;
            }
            Object sound = invokeNoArg(effect, "getSound");
            if (sound instanceof class_2960 identifier) {
                return identifier;
            }
            if (sound != null) {
                class_2960 parsed = class_2960.method_12829(String.valueOf(sound));
                if (parsed != null) {
                    return parsed;
                }
            }
        }
        return null;
    }

    @Nullable
    private static class_2960 fallbackCrySoundId(String species) {
        if (species == null || species.isBlank()) {
            return null;
        }
        String raw = species.trim().toLowerCase(Locale.ROOT);
        class_2960 speciesId = class_2960.method_12829(raw.contains(":") ? raw : "cobblemon:" + raw);
        if (speciesId == null) {
            return null;
        }
        String path = speciesId.method_12832().replace('/', '.');
        return class_2960.method_60655(speciesId.method_12836(), "pokemon." + path + ".cry");
    }

    @Nullable
    private static class_2960 cobblemonCrySoundId(String species) {
        if (species == null || species.isBlank()) {
            return null;
        }
        String raw = species.trim().toLowerCase(Locale.ROOT);
        class_2960 speciesId = class_2960.method_12829(raw.contains(":") ? raw : "cobblemon:" + raw);
        if (speciesId == null) {
            return null;
        }
        String path = speciesId.method_12832().replace('/', '.');
        return class_2960.method_60655("cobblemon", "pokemon." + path + ".cry");
    }

    /**
     * Keys are converted with String.valueOf, and entries with a null key or value are dropped.
     * The source's iteration order is kept. A non-map input gives an empty immutable map.
     */
    private static Map<String, Object> stringObjectMap(@Nullable Object value) {
        if (!(value instanceof Map<?, ?> map)) {
            return Map.of();
        }
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            if (entry.getKey() == null || entry.getValue() == null) {
                continue;
            }
            out.put(String.valueOf(entry.getKey()), entry.getValue());
        }
        return out;
    }

    @Nullable
    private static Object constructCompatible(Class<?> type, Object... args) {
        if (type == null) {
            return null;
        }
        for (Constructor<?> constructor : type.getDeclaredConstructors()) {
            Class<?>[] params = constructor.getParameterTypes();
            if (params.length != args.length) {
                continue;
            }
            if (!parametersCompatible(params, args)) {
                continue;
            }
            try {
                constructor.setAccessible(true);
                return constructor.newInstance(args);
            } catch (Throwable ignored) {
                // Try the next constructor.
            }
        }
        return null;
    }

    /**
     * A null argument matches any reference parameter but no primitive one. Other arguments are
     * compared after boxing, so a Double fits a double parameter. Callers check that both arrays
     * have the same length before calling.
     */
    private static boolean parametersCompatible(Class<?>[] params, Object[] args) {
        for (int i = 0; i < params.length; i++) {
            Object arg = args[i];
            if (arg == null) {
                if (params[i].isPrimitive()) {
                    return false;
                }
                continue;
            }
            Class<?> expected = boxed(params[i]);
            if (!expected.isAssignableFrom(arg.getClass())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Maps each primitive type to its wrapper class; void and reference types come back unchanged.
     */
    private static Class<?> boxed(Class<?> type) {
        if (!type.isPrimitive()) {
            return type;
        }
        if (type == boolean.class) return Boolean.class;
        if (type == byte.class) return Byte.class;
        if (type == short.class) return Short.class;
        if (type == int.class) return Integer.class;
        if (type == long.class) return Long.class;
        if (type == float.class) return Float.class;
        if (type == double.class) return Double.class;
        if (type == char.class) return Character.class;
        return type;
    }

    @Nullable
    private static Object invokeNoArg(Object target, String name) {
        if (target == null || name == null) {
            return null;
        }
        Method method = findCompatibleMethod(target.getClass(), name);
        if (method == null) {
            return null;
        }
        try {
            return method.invoke(target);
        } catch (Throwable ignored) {
            return null;
        }
    }

    @Nullable
    private static Object invokeNoArgCached(Map<Class<?>, Optional<Method>> cache, Object target, String name) {
        if (target == null) {
            return null;
        }
        Optional<Method> cached = cache.computeIfAbsent(target.getClass(), type -> Optional.ofNullable(findCompatibleMethod(type, name)));
        if (cached.isEmpty()) {
            return null;
        }
        try {
            return cached.get().invoke(target);
        } catch (Throwable ignored) {
            return null;
        }
    }

    @Nullable
    private static Object invokeCompatible(Object target, String name, Object... args) {
        if (target == null || name == null) {
            return null;
        }
        Method method = findCompatibleMethod(target.getClass(), name, args);
        if (method == null) {
            return null;
        }
        try {
            return method.invoke(target, args);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Any return value is discarded, and a missing setter is silently ignored.
     */
    private static void invokeSetterIfPresent(Object target, String name, Object value) {
        invokeCompatible(target, name, value);
    }

    @Nullable
    private static Method findCompatibleMethod(Class<?> type, String name, Object... args) {
        for (Class<?> current = type; current != null; current = current.getSuperclass()) {
            for (Method method : current.getDeclaredMethods()) {
                if (!method.getName().equals(name)) {
                    continue;
                }
                Class<?>[] params = method.getParameterTypes();
                if (params.length != args.length || !parametersCompatible(params, args)) {
                    continue;
                }
                try {
                    method.setAccessible(true);
                } catch (Throwable ignored) {
                }
                return method;
            }
        }

        for (Method method : type.getMethods()) {
            if (!method.getName().equals(name) || method.getParameterCount() != args.length) {
                continue;
            }
            if (!parametersCompatible(method.getParameterTypes(), args)) {
                continue;
            }
            try {
                method.setAccessible(true);
            } catch (Throwable ignored) {
            }
            return method;
        }
        return null;
    }

    @Nullable
    private static Method findExactMethod(Map<Class<?>, Optional<Method>> cache, Class<?> type, String name, Class<?>... parameterTypes) {
        if (type == null) {
            return null;
        }
        Optional<Method> cached = cache.get(type);
        if (cached != null) {
            return cached.orElse(null);
        }

        Method found = null;
        try {
            found = type.getMethod(name, parameterTypes);
            found.setAccessible(true);
        } catch (Throwable ignored) {
            Class<?> current = type;
            while (current != null && found == null) {
                try {
                    found = current.getDeclaredMethod(name, parameterTypes);
                    found.setAccessible(true);
                } catch (Throwable ignoredDeclared) {
                    current = current.getSuperclass();
                }
            }
        }

        cache.put(type, Optional.ofNullable(found));
        return found;
    }

    @Nullable
    private static Boolean asBoolean(@Nullable Object value) {
        return value instanceof Boolean bool ? bool : null;
    }

    @Nullable
    private static Double asDouble(@Nullable Object value) {
        return value instanceof Number number ? number.doubleValue() : null;
    }

    /**
     * Null-safe, trimmed and case-insensitive: " Foo " matches "foo".
     */
    private static boolean sameSpecies(@Nullable String left, @Nullable String right) {
        return left != null && right != null && left.trim().equalsIgnoreCase(right.trim());
    }

    private static String normalize(@Nullable String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * Only ticksRemaining changes after construction; tick decrements it once per failed attempt.
     */
    private static final class PendingCry {
        private final UUID ownerUuid;
        private final String species;
        private final String properties;
        private int ticksRemaining;

        private PendingCry(UUID ownerUuid, String species, String properties, int ticksRemaining) {
            this.ownerUuid = ownerUuid;
            this.species = species;
            this.properties = properties;
            this.ticksRemaining = ticksRemaining;
        }
    }

    /**
     * movingSafeAnimation is non-null only when every animated bone is head-area and the silent
     * copy was built. A durationSeconds of 0.0 means the duration is unknown.
     */
    private static final class CryVisualPlan {
        private final boolean hasCryAnimation;
        @Nullable
        private final Object movingSafeAnimation;
        @Nullable
        private final class_2960 soundId;
        private final boolean hasSoundKeyframe;
        private final Set<String> boneNames;
        private final double durationSeconds;

        private CryVisualPlan(
                boolean hasCryAnimation,
                @Nullable Object movingSafeAnimation,
                @Nullable class_2960 soundId,
                boolean hasSoundKeyframe,
                Set<String> boneNames,
                double durationSeconds
        ) {
            this.hasCryAnimation = hasCryAnimation;
            this.movingSafeAnimation = movingSafeAnimation;
            this.soundId = soundId;
            this.hasSoundKeyframe = hasSoundKeyframe;
            this.boneNames = boneNames == null ? Set.of() : boneNames;
            this.durationSeconds = durationSeconds;
        }
    }

    /**
     * expiresAtNanos is an absolute System.nanoTime deadline, not a length of time.
     */
    private static final class NativeCrySoundSuppression {
        private final long expiresAtNanos;
        private final Set<class_2960> soundIds;

        private NativeCrySoundSuppression(long expiresAtNanos, Set<class_2960> soundIds) {
            this.expiresAtNanos = expiresAtNanos;
            this.soundIds = soundIds == null ? Set.of() : soundIds;
        }
    }

    /**
     * route is a fixed label written into the debug log, such as "VALIDATED_POSITIONAL" or
     * "NO_LOADED_SOUND".
     */
    private static final class AudioPlaybackResult {
        private final boolean played;
        @Nullable
        private final class_2960 soundId;
        private final String route;

        private AudioPlaybackResult(boolean played, @Nullable class_2960 soundId, String route) {
            this.played = played;
            this.soundId = soundId;
            this.route = route == null ? "UNKNOWN" : route;
        }
    }
}
