/*
 * Keeps the server's authoritative disguise for each player, keyed by UUID, and decides whether an
 * incoming disguise request is stored, corrected, silently ignored or rejected. upsertInternal is
 * the central path: it normalizes the species, validates the properties or rebuilds them through a
 * restricted fallback, applies the dex gate and scale limit, strips resolved cosmetic aspects,
 * consults echo and battle guards, recomputes capabilities on the server, then stores, persists
 * and layers self-battler overrides on top. A rejection clears the persisted state and removes the
 * player's entry. Side maps track administrative signatures, level-notice signatures, clear-echo
 * deadlines and a per-tick battle-render cadence. The refresh methods re-derive self-battler
 * fields on an already stored state and write the result back into PLAYER_STATES.
 */
package com.renbevio.pocketmorph;

import com.renbevio.pocketmorph.networking.ModPayloads;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_2561;
import net.minecraft.class_3222;

import org.jetbrains.annotations.Nullable;

public final class ServerDisguiseSyncManager {
    /**
     * Current disguise per player UUID. upsertInternal writes it twice per accepted call: once
     * with the base state and once with the self-battler overrides. The refresh methods write to
     * it, and get and snapshot read it.
     */
    private static final Map<UUID, SyncedDisguiseData> PLAYER_STATES = new ConcurrentHashMap<>();
    /**
     * The last "species|properties" signature for which the ignored-level chat notice was sent. It
     * keeps the message to one send per distinct signature until the entry is cleared.
     */
    private static final Map<UUID, String> LEVEL_PROPERTY_NOTICE_SIGNATURES = new ConcurrentHashMap<>();
    /**
     * Signature of a state applied through an administrative path. While it equals the stored
     * state's signature, matching syncs are treated as an admin heartbeat and do not drop it.
     */
    private static final Map<UUID, String> ADMINISTRATIVE_STATE_SIGNATURES = new ConcurrentHashMap<>();
    /**
     * Wall-clock deadline, per player, until which live (non-restore) syncs are dropped after
     * notePlayerClear.
     */
    private static final Map<UUID, RecentClearEchoGuard> RECENT_CLEAR_ECHO_GUARDS = new ConcurrentHashMap<>();
    /**
     * Next server tick at which a player who is not in the hot window gets a battle-render check.
     * This throttles idle checks to every few ticks.
     */
    private static final Map<UUID, Long> NEXT_SELF_BATTLER_IDLE_BATTLE_RENDER_CHECK_TICKS = new ConcurrentHashMap<>();
    /**
     * Server tick up to which a player counts as hot because a hidden model or faint suppression
     * was last seen. While hot, the player is checked on every tick.
     */
    private static final Map<UUID, Long> SELF_BATTLER_BATTLE_RENDER_HOT_UNTIL_TICKS = new ConcurrentHashMap<>();
    private static final int SELF_BATTLER_IDLE_BATTLE_RENDER_CHECK_INTERVAL_TICKS = 5;
    private static final int SELF_BATTLER_BATTLE_RENDER_HOT_COOLDOWN_TICKS = 100;
    /**
     * Length of the echo window. For example, a clear at 10,000 ms blocks live syncs until 13,000
     * ms inclusive.
     */
    private static final long RECENT_CLEAR_ECHO_GUARD_MS = 3000L;

    /**
     * Not instantiable; all state lives in static maps.
     */
    private ServerDisguiseSyncManager() {
    }

    /**
     * A live client sync: every echo and battle guard applies, and the dex gate is enforced.
     */
    public static void upsert(class_3222 player, SyncedDisguiseData incomingState) {
        upsert(player, incomingState, false);
    }

    /**
     * With persistentRestore true, the echo and battle guards and the self-battler change handling
     * are skipped, and the persistence reasons change. The dex gate still applies unless the
     * request equals the stored state.
     */
    public static void upsert(class_3222 player, SyncedDisguiseData incomingState, boolean persistentRestore) {
        upsertInternal(player, incomingState, persistentRestore, false, null);
    }

    /**
     * Applies a state with the dex gate bypassed and uses reason as the save reason. The prior
     * signature is read first because a rejection inside upsertInternal calls remove(player),
     * which wipes it.
     */
    public static void upsertAdministrative(class_3222 player, SyncedDisguiseData incomingState, @Nullable String reason) {
        if (player == null || incomingState == null) {
            return;
        }
        String previousAdministrativeSignature = ADMINISTRATIVE_STATE_SIGNATURES.get(player.method_5667());
        upsertInternal(player, incomingState, false, true, reason);
        SyncedDisguiseData applied = PLAYER_STATES.get(player.method_5667());
        // If the stored state now normalizes equal to the request, the signature is taken from it.
        // Otherwise (rejected or ignored by a guard) the earlier signature is put back, or dropped
        // if there was none.
        if (applied != null && incomingMatchesCurrent(applied, incomingState)) {
            markAdministrativeState(player);
        } else if (previousAdministrativeSignature != null && !previousAdministrativeSignature.isBlank()) {
            ADMINISTRATIVE_STATE_SIGNATURES.put(player.method_5667(), previousAdministrativeSignature);
        } else {
            ADMINISTRATIVE_STATE_SIGNATURES.remove(player.method_5667());
        }
    }

    /**
     * The steps run in a fixed order: species, properties, dex gate, scale, cosmetic stripping,
     * guards, capabilities, store, persist, change handlers, overrides. A failed validation clears
     * persistence and removes the player. A guard hit only returns and leaves the existing state
     * untouched.
     */
    private static void upsertInternal(
            class_3222 player,
            SyncedDisguiseData incomingState,
            boolean persistentRestore,
            boolean bypassDexGate,
            @Nullable String saveReason
    ) {
        if (player == null || incomingState == null) {
            return;
        }

        // Evaluated before anything writes PLAYER_STATES, because it compares the request with the
        // state stored before this call.
        boolean matchingAdministrativeState = isMatchingAdministrativeState(player, incomingState);

        final String requestedSpecies = incomingState.species();
        final Optional<String> normalizedSpecies = CobblemonSpeciesResolver.normalizeSpecies(requestedSpecies);
        // An unknown species is rejected outright; no fallback exists for species.
        if (normalizedSpecies.isEmpty()) {
            PocketMorph.LOGGER.warn("[{}] rejected synced disguise from {}: unknown species '{}'",
                    "PocketMorph",
                    player.method_7334().getName(),
                    requestedSpecies
            );
            PersistentTransformStateManager.clear(
                    player,
                    persistentRestore ? "restore-rejected-unknown-species" : "sync-rejected-unknown-species"
            );
            remove(player);
            return;
        }

        final String species = normalizedSpecies.get();
        // Captured before any write. It feeds the unchanged-state check, the echo guards and both
        // change handlers as the old state.
        final SyncedDisguiseData previous = PLAYER_STATES.get(player.method_5667());
        final CobblemonPropertiesResolver.ValidationResult propertyCheck =
                CobblemonPropertiesResolver.validate(species, incomingState.properties());
        String normalizedProperties = propertyCheck.normalizedProperties();
        final String rawIncomingProperties = incomingState.properties();
        boolean usedPropertyFallback = false;
        // Invalid properties survive only if the raw string contains a fallback-eligible key and
        // the rebuilt string is non-empty; both failures log and reject the same way.
        if (!propertyCheck.valid()) {
            if (!supportsViewerPropertyFallback(rawIncomingProperties)) {
                PocketMorph.LOGGER.warn("[{}] rejected synced disguise from {}: invalid properties for species '{}': {}",
                        "PocketMorph",
                        player.method_7334().getName(),
                        species,
                        propertyCheck.detail()
                );
                PersistentTransformStateManager.clear(
                        player,
                        persistentRestore ? "restore-rejected-invalid-properties" : "sync-rejected-invalid-properties"
                );
                remove(player);
                return;
            }
            // From here on the rebuilt string replaces the validator's output, so later checks and
            // storage use the fallback form.
            normalizedProperties = buildViewerFallbackProperties(species, rawIncomingProperties);
            if (normalizedProperties == null || normalizedProperties.isBlank()) {
                PocketMorph.LOGGER.warn("[{}] rejected synced disguise from {}: invalid properties for species '{}': {}",
                        "PocketMorph",
                        player.method_7334().getName(),
                        species,
                        propertyCheck.detail()
                );
                PersistentTransformStateManager.clear(
                        player,
                        persistentRestore ? "restore-rejected-invalid-properties" : "sync-rejected-invalid-properties"
                );
                remove(player);
                return;
            }
            usedPropertyFallback = true;
        }

        final PocketMorphConfig.TransformationOptions serverTransformations = PocketMorphConfig.getServer().transformations;
        // True when the species matches ignoring case and the normalized properties are exactly
        // equal to those stored. It lets an already applied disguise pass a dex gate that now
        // denies it, and it suppresses repeat capability logs.
        final boolean sameAsExistingNormalized = previous != null
                && species.equalsIgnoreCase(previous.species())
                && Objects.equals(normalizedProperties, previous.properties());
        final CobblemonPokedexResolver.GateResult dexGate = CobblemonPokedexResolver.canUseSpecies(
                player,
                species,
                normalizedProperties,
                serverTransformations
        );
        // The gate blocks only when it denies, no administrative bypass is set and the request
        // differs from the stored state.
        if (!dexGate.allowed() && !bypassDexGate && !sameAsExistingNormalized) {
            PocketMorph.LOGGER.info("[{}] rejected synced disguise from {}: {}",
                    "PocketMorph",
                    player.method_7334().getName(),
                    dexGate.detail()
            );
            PersistentTransformStateManager.clear(
                    player,
                    persistentRestore ? "restore-rejected-dex-gate" : "sync-rejected-dex-gate"
            );
            remove(player);
            return;
        }

        // The scale is read from the normalized properties. A non-null return is the rejection
        // message; null means the scale is within limits.
        final String scaleValidationFailure = PocketMorphConfig.validateRequestedScale(
                ResolvedDisguiseProperties.from(normalizedProperties).scale(),
                serverTransformations
        );
        if (scaleValidationFailure != null) {
            PocketMorph.LOGGER.info("[{}] rejected synced disguise from {}: {}",
                    "PocketMorph",
                    player.method_7334().getName(),
                    scaleValidationFailure
            );
            PersistentTransformStateManager.clear(
                    player,
                    persistentRestore ? "restore-rejected-scale" : "sync-rejected-scale"
            );
            remove(player);
            return;
        }

        // A base Pokémon is built from the properties without cosmetics and used to strip cosmetic
        // aspects from the stored string. incomingMatchesCurrent repeats this step so that both
        // sides compare the same form.
        if (CosmeticDisguisePropertyResolver.hasCosmeticProperty(normalizedProperties)) {
            Object cosmeticBasePokemon = CobblemonVisualResolver.buildCanonicalPokemonForState(
                    species,
                    CosmeticDisguisePropertyResolver.withoutCosmeticProperties(normalizedProperties)
            );
            normalizedProperties = CosmeticDisguisePropertyResolver.withoutResolvedCosmeticAspects(
                    cosmeticBasePokemon,
                    normalizedProperties
            );
        }

        // Only live syncs are filtered, and the clear-echo guard is checked first. Each guard
        // returns without clearing or removing, so the previous state stays in place.
        if (!persistentRestore) {
            if (shouldIgnoreRecentClearEcho(player, species, normalizedProperties)) {
                return;
            }
            if (SelfBattlerManager.shouldIgnoreStaleAutoSwapEcho(player, previous, species, normalizedProperties)) {
                return;
            }
            if (SelfBattlerManager.shouldRejectDisguiseSyncDuringActiveSelfBattlerBattle(player, previous, species, normalizedProperties)) {
                return;
            }
            if (SelfBattlerManager.shouldRejectRecentlyRejectedBattleTransform(player, species, normalizedProperties)) {
                return;
            }
        }

        // Capabilities are resolved from properties with cosmetic entries removed, so cosmetics
        // cannot change gameplay flags.
        final String gameplayProperties = CosmeticDisguisePropertyResolver.withoutCosmeticProperties(normalizedProperties);
        final CobblemonCapabilityResolver.CapabilityResult capabilityResult = CobblemonCapabilityResolver.resolve(
                species,
                gameplayProperties,
                player.method_37908()
        );
        // When the server cannot resolve capabilities, the client's values are kept. Otherwise
        // every flag and both base stats come from the server.
        final boolean usedCapabilityFallback = !capabilityResult.resolved();
        final boolean mergedCanFly = usedCapabilityFallback
                ? incomingState.canFly()
                : capabilityResult.canFly();
        final boolean mergedCanBreatheUnderwater = usedCapabilityFallback
                ? incomingState.canBreatheUnderwater()
                : capabilityResult.canBreatheUnderwater();
        final boolean mergedCanResistFire = usedCapabilityFallback
                ? incomingState.canResistFire()
                : capabilityResult.canResistFire();
        final boolean mergedCanUseGroundedLandSpeedBoost = usedCapabilityFallback
                ? incomingState.canUseGroundedLandSpeedBoost()
                : capabilityResult.canUseGroundedLandSpeedBoost();
        final boolean mergedCanUseGroundTypeMiningHaste = usedCapabilityFallback
                ? incomingState.canUseGroundTypeMiningHaste()
                : capabilityResult.canUseGroundTypeMiningHaste();
        final Integer mergedBaseSpeed = usedCapabilityFallback
                ? incomingState.baseSpeedStat()
                : capabilityResult.baseSpeed();
        final Integer mergedBaseAttack = usedCapabilityFallback
                ? incomingState.baseAttackStat()
                : capabilityResult.baseAttack();

        // Logging happens only when the state changes. Fallback use is logged; otherwise a
        // correction is logged when any client value differs from the server's.
        if (usedCapabilityFallback && !sameAsExistingNormalized) {
            PocketMorph.LOGGER.info("[{}] capability fallback for {} -> species='{}', properties='{}', serverResolved={}, incoming=fly:{} underwater:{} fire:{} landSpeed:{} mining:{} baseSpeed:{} baseAttack:{}",
                    "PocketMorph",
                    player.method_7334().getName(),
                    species,
                    normalizedProperties,
                    capabilityResult.describe(),
                    mergedCanFly,
                    mergedCanBreatheUnderwater,
                    mergedCanResistFire,
                    mergedCanUseGroundedLandSpeedBoost,
                    mergedCanUseGroundTypeMiningHaste,
                    mergedBaseSpeed,
                    mergedBaseAttack
            );
        } else if (!sameAsExistingNormalized
                && (incomingState.canFly() != mergedCanFly
                || incomingState.canBreatheUnderwater() != mergedCanBreatheUnderwater
                || incomingState.canResistFire() != mergedCanResistFire
                || incomingState.canUseGroundedLandSpeedBoost() != mergedCanUseGroundedLandSpeedBoost
                || incomingState.canUseGroundTypeMiningHaste() != mergedCanUseGroundTypeMiningHaste
                || !Objects.equals(incomingState.baseSpeedStat(), mergedBaseSpeed)
                || !Objects.equals(incomingState.baseAttackStat(), mergedBaseAttack))) {
            PocketMorph.LOGGER.info("[{}] server-authoritative capability correction for {} -> species='{}', properties='{}', client=fly:{} underwater:{} fire:{} landSpeed:{} mining:{} baseSpeed:{} baseAttack:{}, server={}",
                    "PocketMorph",
                    player.method_7334().getName(),
                    species,
                    normalizedProperties,
                    incomingState.canFly(),
                    incomingState.canBreatheUnderwater(),
                    incomingState.canResistFire(),
                    incomingState.canUseGroundedLandSpeedBoost(),
                    incomingState.canUseGroundTypeMiningHaste(),
                    incomingState.baseSpeedStat(),
                    incomingState.baseAttackStat(),
                    capabilityResult.describe()
            );
        }

        // The hitbox and step-height fields come from the server-side profile, not from the
        // request.
        final MorphHitboxResolver.HitboxProfile hitboxProfile =
                MorphHitboxResolver.resolveForPlayer(player, species, normalizedProperties, incomingState);
        // Runs before storing, so a notice is decided on the normalized properties that will be
        // kept.
        maybeSendIgnoredLevelPropertyNotice(player, species, normalizedProperties);
        // The display name, label toggles and visual dimensions are taken from the request
        // unchanged. Capabilities and hitbox are the merged server values.
        SyncedDisguiseData stamped = new SyncedDisguiseData(
                player.method_5667(),
                species,
                normalizedProperties,
                mergedCanFly,
                mergedCanBreatheUnderwater,
                mergedCanResistFire,
                mergedCanUseGroundedLandSpeedBoost,
                mergedCanUseGroundTypeMiningHaste,
                mergedBaseSpeed,
                mergedBaseAttack,
                incomingState.customDisplayName(),
                incomingState.showLabelName(),
                incomingState.showLabelLevel(),
                hitboxProfile.active(),
                hitboxProfile.widthScale(),
                hitboxProfile.heightScale(),
                hitboxProfile.stepHeightAssistActive(),
                hitboxProfile.stepHeight(),
                incomingState.visualDimensionsActive(),
                incomingState.visualWidth(),
                incomingState.visualHeight(),
                incomingState.visualEyeHeight()
        );
        // The base state is stored and saved before any overrides, so the persisted copy never
        // carries label-level, visual or battle-hidden overrides.
        PLAYER_STATES.put(player.method_5667(), stamped);
        SelfBattlerManager.clearRecentlyRejectedBattleTransform(player);
        // Reason precedence: the explicit save reason, then admin heartbeat, then
        // restore-validated, then sync-upsert.
        final String persistenceReason = saveReason != null && !saveReason.isBlank()
                ? saveReason
                : (matchingAdministrativeState
                ? "admin-command-heartbeat"
                : (persistentRestore ? "restore-validated" : "sync-upsert"));
        PersistentTransformStateManager.save(player, stamped, persistenceReason);
        // An ordinary live sync that does not match the admin signature ends administrative
        // ownership of the state.
        if (!bypassDexGate && !persistentRestore && !matchingAdministrativeState) {
            ADMINISTRATIVE_STATE_SIGNATURES.remove(player.method_5667());
        }
        TransformedPlayerRidingManager.handleDisguiseStatePotentialChange(player, previous, stamped);
        // The self-battler change handler runs only for live syncs; restores log instead.
        if (!persistentRestore) {
            SelfBattlerManager.handleDisguiseStatePotentialChange(player, previous, stamped);
        } else {
            PocketMorph.LOGGER.info("[{}] persistent transform restore applied without battler transform-change handling: player={} species='{}' properties='{}'",
                    "PocketMorph",
                    player.method_7334().getName(),
                    stamped.species(),
                    stamped.properties() == null || stamped.properties().isBlank() ? "<none>" : stamped.properties()
            );
        }
        // Overrides are layered after the handlers have run. The second put replaces the base
        // entry with the decorated one that clients read through get.
        stamped = stamped.withLabelLevelOverride(resolveSelfBattlerLabelLevelOverride(player, stamped));
        stamped = stamped.withVisualPropertiesOverride(
                SelfBattlerManager.resolveActiveSelfBattlerVisualProperties(player, stamped)
        );
        final UUID activeSelfBattlerBattlePokemonUuid = SelfBattlerManager.resolveActiveSelfBattlerBattlePokemonUuid(player);
        stamped = stamped.withRealPlayerModelHiddenForBattle(activeSelfBattlerBattlePokemonUuid != null)
                .withActiveSelfBattlerBattlePokemonUuid(activeSelfBattlerBattlePokemonUuid);
        PLAYER_STATES.put(player.method_5667(), stamped);
        player.method_18382();
    }

    /**
     * Opens the echo window of RECENT_CLEAR_ECHO_GUARD_MS from now. A later call replaces the
     * deadline rather than extending it.
     */
    public static void notePlayerClear(class_3222 player) {
        if (player == null) {
            return;
        }
        RECENT_CLEAR_ECHO_GUARDS.put(
                player.method_5667(),
                new RecentClearEchoGuard(System.currentTimeMillis() + RECENT_CLEAR_ECHO_GUARD_MS)
        );
    }

    /**
     * The guard is not consumed: every live sync inside the window is ignored, not just the first.
     * The two-argument remove deletes an expired guard only if it is still the same object, so a
     * fresh guard stored meanwhile survives.
     */
    private static boolean shouldIgnoreRecentClearEcho(class_3222 player, String requestedSpecies, String requestedProperties) {
        if (player == null) {
            return false;
        }
        RecentClearEchoGuard guard = RECENT_CLEAR_ECHO_GUARDS.get(player.method_5667());
        if (guard == null) {
            return false;
        }
        long now = System.currentTimeMillis();
        if (now > guard.untilMs()) {
            RECENT_CLEAR_ECHO_GUARDS.remove(player.method_5667(), guard);
            return false;
        }
        PocketMorph.LOGGER.info("[{}] self battler transform-clear stale echo guard: ignored in-flight disguise sync after clear. player={} requestedSpecies='{}' requestedProperties='{}' remainingMs={}",
                "PocketMorph",
                player.method_7334().getName(),
                requestedSpecies == null || requestedSpecies.isBlank() ? "<none>" : requestedSpecies,
                requestedProperties == null || requestedProperties.isBlank() ? "<none>" : requestedProperties,
                Math.max(0L, guard.untilMs() - now)
        );
        return true;
    }

    @Nullable
    public static SyncedDisguiseData refreshSelfBattlerEvolution(class_3222 player) {
        return refreshSelfBattlerEvolution(player, false);
    }

    @Nullable
    public static SyncedDisguiseData refreshSelfBattlerEvolution(class_3222 player, boolean force) {
        if (player == null) {
            return null;
        }
        SyncedDisguiseData current = PLAYER_STATES.get(player.method_5667());
        if (current == null) {
            return null;
        }

        SelfBattlerManager.EvolutionSyncRequest evolution =
                SelfBattlerManager.reconcileActiveSelfBattlerEvolution(player, current, force);
        if (evolution == null) {
            return null;
        }

        SyncedDisguiseData evolvedIncoming = copyForSpeciesAndProperties(current, evolution.species(), evolution.properties());
        // Going through the restore path skips the echo and battle guards. The save reason is
        // restore-validated.
        upsert(player, evolvedIncoming, true);

        SyncedDisguiseData refreshed = PLAYER_STATES.get(player.method_5667());
        if (refreshed != null) {
            ModPayloads.broadcastAuthoritativeSyncedState(player.method_5682(), refreshed, "self-battler-evolution");
            PocketMorph.LOGGER.info("[{}] self battler evolution sync: refreshed authoritative disguise for player={} oldKey={} newKey={} species='{}' properties='{}' pokemonUuid={}",
                    "PocketMorph",
                    player.method_7334().getName(),
                    evolution.oldKey(),
                    evolution.newKey(),
                    evolution.species(),
                    evolution.properties() == null || evolution.properties().isBlank() ? "<none>" : evolution.properties(),
                    evolution.pokemonUuid()
            );
        }
        return refreshed;
    }

    @Nullable
    public static SyncedDisguiseData refreshSelfBattlerLabelLevel(class_3222 player) {
        if (player == null) {
            return null;
        }
        SyncedDisguiseData current = PLAYER_STATES.get(player.method_5667());
        if (current == null) {
            return null;
        }

        SyncedDisguiseData evolved = refreshSelfBattlerEvolution(player, true);
        if (evolved != null) {
            current = evolved;
        }
        SyncedDisguiseData refreshed = current.withLabelLevelOverride(resolveSelfBattlerLabelLevelOverride(player, current));
        refreshed = refreshed.withVisualPropertiesOverride(
                SelfBattlerManager.resolveActiveSelfBattlerVisualProperties(player, refreshed)
        );
        // Written back unconditionally, unlike the battle-render refresh, which skips unchanged
        // states.
        PLAYER_STATES.put(player.method_5667(), refreshed);
        return refreshed;
    }

    @Nullable
    public static SyncedDisguiseData refreshSelfBattlerBattleRenderSuppression(class_3222 player) {
        if (player == null) {
            return null;
        }
        SyncedDisguiseData current = PLAYER_STATES.get(player.method_5667());
        if (current == null) {
            forgetSelfBattlerBattleRenderCadence(player.method_5667());
            return null;
        }
        return refreshSelfBattlerBattleRenderSuppressionInternal(player, current, -1L);
    }

    @Nullable
    public static SyncedDisguiseData refreshSelfBattlerBattleRenderSuppressionOnTick(class_3222 player, long serverTick) {
        if (player == null) {
            return null;
        }
        UUID ownerUuid = player.method_5667();
        SyncedDisguiseData current = PLAYER_STATES.get(ownerUuid);
        if (current == null) {
            forgetSelfBattlerBattleRenderCadence(ownerUuid);
            return null;
        }

        boolean hotBattleRenderState = current.realPlayerModelHiddenForBattle()
                || current.activeSelfBattlerBattlePokemonUuid() != null
                || current.selfBattlerFaintAnimationSuppressionPending()
                || isSelfBattlerBattleRenderHot(ownerUuid, serverTick);
        if (!hotBattleRenderState) {
            if (!SelfBattlerManager.hasActiveSelfBattlerMarker(player)) {
                NEXT_SELF_BATTLER_IDLE_BATTLE_RENDER_CHECK_TICKS.remove(ownerUuid);
                SELF_BATTLER_BATTLE_RENDER_HOT_UNTIL_TICKS.remove(ownerUuid);
                return null;
            }

            // Defaults to Long.MIN_VALUE so a player's first idle check always runs. For example,
            // a check at tick 100 stores 105, and ticks 101 to 104 return null.
            long nextTick = NEXT_SELF_BATTLER_IDLE_BATTLE_RENDER_CHECK_TICKS.getOrDefault(ownerUuid, Long.MIN_VALUE);
            if (serverTick >= 0L && serverTick < nextTick) {
                return null;
            }
            // A negative tick is never throttled: it stores Long.MIN_VALUE, so the next call runs
            // as well.
            long followingTick = serverTick < 0L ? Long.MIN_VALUE : serverTick + SELF_BATTLER_IDLE_BATTLE_RENDER_CHECK_INTERVAL_TICKS;
            NEXT_SELF_BATTLER_IDLE_BATTLE_RENDER_CHECK_TICKS.put(ownerUuid, followingTick);
        }

        return refreshSelfBattlerBattleRenderSuppressionInternal(player, current, serverTick);
    }

    @Nullable
    private static SyncedDisguiseData refreshSelfBattlerBattleRenderSuppressionInternal(class_3222 player, SyncedDisguiseData current, long serverTick) {
        UUID ownerUuid = player.method_5667();
        UUID activeSelfBattlerBattlePokemonUuid = SelfBattlerManager.resolveActiveSelfBattlerBattlePokemonUuid(player);
        // The real model counts as hidden exactly when an active battle Pokémon UUID resolves.
        boolean hidden = activeSelfBattlerBattlePokemonUuid != null;
        boolean faintAnimationSuppressionPending = false;
        UUID faintAnimationSuppressionPokemonUuid = null;
        // Faint suppression is looked up only on the step where the stored state was still hidden
        // and the battle Pokémon no longer resolves. The recall call runs on every non-hidden
        // refresh.
        if (!hidden) {
            if (current.realPlayerModelHiddenForBattle()) {
                faintAnimationSuppressionPokemonUuid = SelfBattlerManager.resolveSelfBattlerFaintAnimationSuppressionPokemonUuid(player);
                faintAnimationSuppressionPending = faintAnimationSuppressionPokemonUuid != null;
            }
            SelfBattlerManager.maybeInstantRecallActiveSelfBattlerAfterBattle(player);
        }

        // For example, a hidden state seen at tick 200 makes the player hot until tick 300 and
        // cancels the idle schedule. A non-hot pass after the window drops the entry.
        if (serverTick >= 0L) {
            if (hidden || current.realPlayerModelHiddenForBattle() || faintAnimationSuppressionPending || current.selfBattlerFaintAnimationSuppressionPending()) {
                SELF_BATTLER_BATTLE_RENDER_HOT_UNTIL_TICKS.put(ownerUuid, serverTick + SELF_BATTLER_BATTLE_RENDER_HOT_COOLDOWN_TICKS);
                NEXT_SELF_BATTLER_IDLE_BATTLE_RENDER_CHECK_TICKS.remove(ownerUuid);
            } else if (!isSelfBattlerBattleRenderHot(ownerUuid, serverTick)) {
                SELF_BATTLER_BATTLE_RENDER_HOT_UNTIL_TICKS.remove(ownerUuid);
            }
        }

        // Compares all four battle fields; a change in any one of them produces a new stored
        // state.
        if (current.realPlayerModelHiddenForBattle() == hidden
                && Objects.equals(current.activeSelfBattlerBattlePokemonUuid(), activeSelfBattlerBattlePokemonUuid)
                && current.selfBattlerFaintAnimationSuppressionPending() == faintAnimationSuppressionPending
                && Objects.equals(current.selfBattlerFaintAnimationSuppressionPokemonUuid(), faintAnimationSuppressionPokemonUuid)) {
            return null;
        }
        SyncedDisguiseData refreshed = current.withRealPlayerModelHiddenForBattle(hidden)
                .withActiveSelfBattlerBattlePokemonUuid(activeSelfBattlerBattlePokemonUuid)
                .withSelfBattlerFaintAnimationSuppressionPending(
                        faintAnimationSuppressionPending,
                        faintAnimationSuppressionPokemonUuid
                );
        PLAYER_STATES.put(ownerUuid, refreshed);
        return refreshed;
    }

    /**
     * The bound is inclusive: with a hot-until of 300, tick 300 is hot and tick 301 is not. An
     * expired entry is removed only if it still holds the value read.
     */
    private static boolean isSelfBattlerBattleRenderHot(UUID ownerUuid, long serverTick) {
        if (ownerUuid == null || serverTick < 0L) {
            return false;
        }
        Long hotUntilTick = SELF_BATTLER_BATTLE_RENDER_HOT_UNTIL_TICKS.get(ownerUuid);
        if (hotUntilTick == null) {
            return false;
        }
        if (serverTick <= hotUntilTick) {
            return true;
        }
        SELF_BATTLER_BATTLE_RENDER_HOT_UNTIL_TICKS.remove(ownerUuid, hotUntilTick);
        return false;
    }

    /**
     * Drops both cadence entries for one player, so their next tick call starts fresh.
     */
    public static void forgetSelfBattlerBattleRenderCadence(UUID ownerUuid) {
        if (ownerUuid == null) {
            return;
        }
        NEXT_SELF_BATTLER_IDLE_BATTLE_RENDER_CHECK_TICKS.remove(ownerUuid);
        SELF_BATTLER_BATTLE_RENDER_HOT_UNTIL_TICKS.remove(ownerUuid);
    }

    /**
     * Wipes the cadence maps for every player.
     */
    public static void clearSelfBattlerBattleRenderCadence() {
        NEXT_SELF_BATTLER_IDLE_BATTLE_RENDER_CHECK_TICKS.clear();
        SELF_BATTLER_BATTLE_RENDER_HOT_UNTIL_TICKS.clear();
    }

    @Nullable
    private static Integer resolveSelfBattlerLabelLevelOverride(class_3222 player, SyncedDisguiseData state) {
        if (player == null || state == null) {
            return null;
        }

        PocketMorphConfig.ServerConfigData config = PocketMorphConfig.getServer();
        PocketMorphConfig.SelfBattlerOptions options = config == null ? null : config.selfBattlers;
        if (options == null || !options.enableSelfBattlers || !options.ignoreDisguiseLevelPropertiesWhenEnabled) {
            return null;
        }

        Integer activeLevel = SelfBattlerManager.resolveActiveSelfBattlerLevelForLabel(player, state);
        if (activeLevel != null && activeLevel > 0) {
            return activeLevel;
        }

        return null;
    }


    /**
     * Sends a chat line when the properties carry a level token while configured levels are
     * ignored. The signature is put before sending and a failed send is swallowed, so the same
     * signature is not retried. Clearing the entry lets the notice fire again later.
     */
    private static void maybeSendIgnoredLevelPropertyNotice(class_3222 player, String species, @Nullable String properties) {
        if (player == null) {
            return;
        }
        if (!containsLevelToken(properties)) {
            LEVEL_PROPERTY_NOTICE_SIGNATURES.remove(player.method_5667());
            return;
        }

        PocketMorphConfig.ServerConfigData config = PocketMorphConfig.getServer();
        PocketMorphConfig.SelfBattlerOptions options = config == null ? null : config.selfBattlers;
        if (options == null || !options.enableSelfBattlers || !options.ignoreDisguiseLevelPropertiesWhenEnabled) {
            LEVEL_PROPERTY_NOTICE_SIGNATURES.remove(player.method_5667());
            return;
        }

        String signature = clean(species, "") + "|" + clean(properties, "");
        String previous = LEVEL_PROPERTY_NOTICE_SIGNATURES.put(player.method_5667(), signature);
        if (signature.equals(previous)) {
            return;
        }

        try {
            player.method_7353(class_2561.method_43470("[PocketMorph] Displayed level does not affect an active self-Pokémon."), false);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Whitespace tokens are compared case-insensitively. For example, "shiny Level=50" matches,
     * while "levels=5" and "lvl=5" do not.
     */
    private static boolean containsLevelToken(@Nullable String properties) {
        if (properties == null || properties.isBlank()) {
            return false;
        }
        for (String token : properties.trim().split("\\s+")) {
            String lower = token.toLowerCase(Locale.ROOT);
            if (lower.equals("level") || lower.startsWith("level=")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Treats null and whitespace-only values alike, returning fallback for both.
     */
    private static String clean(@Nullable String value, String fallback) {
        if (value == null) {
            return fallback;
        }
        String trimmed = value.trim();
        return trimmed.isEmpty() ? fallback : trimmed;
    }

    @Nullable
    public static SyncedDisguiseData restorePersistentForLogin(class_3222 player) {
        if (player == null) {
            return null;
        }
        Optional<SyncedDisguiseData> stored = PersistentTransformStateManager.load(player);
        if (stored.isEmpty()) {
            return null;
        }
        boolean administrativeRestore = PersistentTransformStateManager.consumeLoadedAdministrativeOverride(player);
        if (administrativeRestore) {
            upsertInternal(player, stored.get(), true, true, "admin-command-restore");
            markAdministrativeState(player);
        } else {
            upsert(player, stored.get(), true);
        }
        return get(player.method_5667());
    }

    /**
     * A plain substring test on the lowercased raw string, not token parsing. A key fragment
     * anywhere in the text qualifies.
     */
    private static boolean supportsViewerPropertyFallback(@Nullable String rawProperties) {
        if (rawProperties == null || rawProperties.isBlank()) {
            return false;
        }
        String normalized = rawProperties.toLowerCase(Locale.ROOT);
        return normalized.contains("form=")
                || normalized.contains("aspect=")
                || normalized.contains("aspects=")
                || normalized.contains("cosmetic=")
                || normalized.contains("cosmetic_item=")
                || normalized.contains("cosmeticitem=")
                || normalized.contains("cosmetic_slot=")
                || normalized.contains("cosmeticslot=");
    }

    @Nullable
    private static String buildViewerFallbackProperties(String species, @Nullable String rawProperties) {
        if (rawProperties == null || rawProperties.isBlank()) {
            return null;
        }

        LinkedHashSet<String> rebuilt = new LinkedHashSet<>();
        String requestedForm = null;
        for (String token : rawProperties.trim().split("\\s+")) {
            String trimmed = token.trim();
            if (trimmed.isEmpty()) {
                continue;
            }
            if (trimmed.equalsIgnoreCase("shiny") || trimmed.equalsIgnoreCase("male") || trimmed.equalsIgnoreCase("female")) {
                rebuilt.add(trimmed.toLowerCase(Locale.ROOT));
                continue;
            }
            int eq = trimmed.indexOf('=');
            // Skips tokens without '=', with '=' first, or with '=' last, such as "x", "=5" or
            // "level=".
            if (eq <= 0 || eq >= trimmed.length() - 1) {
                continue;
            }
            String key = trimmed.substring(0, eq).trim();
            String value = trimmed.substring(eq + 1).trim();
            if (value.isBlank()) {
                continue;
            }
            if (key.equalsIgnoreCase("form")) {
                requestedForm = value;
                continue;
            }
            if (isViewerSafeFallbackKey(key) || CosmeticDisguisePropertyResolver.isCosmeticPropertyKey(key)) {
                // The LinkedHashSet keeps the first-seen order and drops only exact duplicate
                // entries.
                rebuilt.add(key.toLowerCase(Locale.ROOT) + "=" + value);
            }
        }

        if (requestedForm != null && !requestedForm.isBlank()) {
            String canonicalForm = CobblemonFormResolver.resolveFormMatch(species, requestedForm)
                    .map(CobblemonFormResolver.FormMatch::canonicalName)
                    .orElse(requestedForm);
            rebuilt.add("form=" + canonicalForm);
        }

        if (rebuilt.isEmpty()) {
            return null;
        }
        return String.join(" ", rebuilt);
    }

    /**
     * Exact, case-insensitive match against a fixed allowlist of keys.
     */
    private static boolean isViewerSafeFallbackKey(String key) {
        String normalized = key.toLowerCase(Locale.ROOT);
        return normalized.equals("level")
                || normalized.equals("scale")
                || normalized.equals("gender")
                || normalized.equals("ability")
                || normalized.equals("nature")
                || normalized.equals("aspect")
                || normalized.equals("aspects")
                || normalized.equals("ball")
                || normalized.equals("pokeball")
                || normalized.equals("palette")
                || normalized.equals("texture");
    }

    /**
     * Only these constructor values are carried over. The with-method overrides are re-applied by
     * upsertInternal after the copy is stored.
     */
    private static SyncedDisguiseData copyForSpeciesAndProperties(SyncedDisguiseData source, String species, @Nullable String properties) {
        return new SyncedDisguiseData(
                source.ownerUuid(),
                species,
                properties,
                source.canFly(),
                source.canBreatheUnderwater(),
                source.canResistFire(),
                source.canUseGroundedLandSpeedBoost(),
                source.canUseGroundTypeMiningHaste(),
                source.baseSpeedStat(),
                source.baseAttackStat(),
                source.customDisplayName(),
                source.showLabelName(),
                source.showLabelLevel(),
                source.hitboxOverrideActive(),
                source.hitboxWidthScale(),
                source.hitboxHeightScale(),
                source.stepHeightOverrideActive(),
                source.stepHeightOverride(),
                source.visualDimensionsActive(),
                source.visualWidth(),
                source.visualHeight(),
                source.visualEyeHeight()
        );
    }

    /**
     * Requires a non-blank admin signature equal to the stored state's signature, and a request
     * that normalizes to the stored state.
     */
    public static boolean isMatchingAdministrativeState(class_3222 player, SyncedDisguiseData incomingState) {
        if (player == null || incomingState == null) {
            return false;
        }
        String administrativeSignature = ADMINISTRATIVE_STATE_SIGNATURES.get(player.method_5667());
        if (administrativeSignature == null || administrativeSignature.isBlank()) {
            return false;
        }
        SyncedDisguiseData current = PLAYER_STATES.get(player.method_5667());
        return current != null
                && administrativeSignature.equals(stateSignature(current))
                && incomingMatchesCurrent(current, incomingState);
    }

    /**
     * Applies the same species, property-fallback and cosmetic normalization as upsertInternal,
     * without the dex or scale checks. The species is compared ignoring case; the properties must
     * be exactly equal.
     */
    private static boolean incomingMatchesCurrent(SyncedDisguiseData current, SyncedDisguiseData incomingState) {
        if (current == null || incomingState == null) {
            return false;
        }
        Optional<String> normalizedSpecies = CobblemonSpeciesResolver.normalizeSpecies(incomingState.species());
        if (normalizedSpecies.isEmpty() || !normalizedSpecies.get().equalsIgnoreCase(current.species())) {
            return false;
        }

        CobblemonPropertiesResolver.ValidationResult propertyCheck =
                CobblemonPropertiesResolver.validate(normalizedSpecies.get(), incomingState.properties());
        String normalizedProperties = propertyCheck.normalizedProperties();
        if (!propertyCheck.valid()) {
            if (!supportsViewerPropertyFallback(incomingState.properties())) {
                return false;
            }
            normalizedProperties = buildViewerFallbackProperties(normalizedSpecies.get(), incomingState.properties());
            if (normalizedProperties == null) {
                return false;
            }
        }
        if (CosmeticDisguisePropertyResolver.hasCosmeticProperty(normalizedProperties)) {
            Object cosmeticBasePokemon = CobblemonVisualResolver.buildCanonicalPokemonForState(
                    normalizedSpecies.get(),
                    CosmeticDisguisePropertyResolver.withoutCosmeticProperties(normalizedProperties)
            );
            normalizedProperties = CosmeticDisguisePropertyResolver.withoutResolvedCosmeticAspects(
                    cosmeticBasePokemon,
                    normalizedProperties
            );
        }
        return Objects.equals(normalizedProperties, current.properties());
    }

    /**
     * Records the current stored state as administratively owned, or clears the mark when nothing
     * is stored.
     */
    private static void markAdministrativeState(class_3222 player) {
        if (player == null) {
            return;
        }
        SyncedDisguiseData current = PLAYER_STATES.get(player.method_5667());
        if (current == null) {
            ADMINISTRATIVE_STATE_SIGNATURES.remove(player.method_5667());
            return;
        }
        ADMINISTRATIVE_STATE_SIGNATURES.put(player.method_5667(), stateSignature(current));
    }

    /**
     * Example: species "Pikachu" with properties "  shiny   form=alola" gives "pikachu|shiny
     * form=alola".
     */
    private static String stateSignature(SyncedDisguiseData state) {
        if (state == null) {
            return "";
        }
        return normalizeSignaturePart(state.species()) + "|" + normalizeSignaturePart(state.properties());
    }

    private static String normalizeSignaturePart(@Nullable String value) {
        if (value == null || value.isBlank()) {
            return "";
        }
        return value.trim().replaceAll("\\s+", " ").toLowerCase(Locale.ROOT);
    }

    /**
     * Clears the stored state, notice and admin signatures, and the cadence entries. The riding
     * handler is not notified here, and the echo guard is kept.
     */
    public static void remove(UUID ownerUuid) {
        if (ownerUuid == null) {
            return;
        }
        PLAYER_STATES.remove(ownerUuid);
        LEVEL_PROPERTY_NOTICE_SIGNATURES.remove(ownerUuid);
        ADMINISTRATIVE_STATE_SIGNATURES.remove(ownerUuid);
        forgetSelfBattlerBattleRenderCadence(ownerUuid);
    }

    /**
     * Same clean-up as the UUID overload, plus notifying the riding manager with a null new state.
     * Any echo guard is left, so a clear followed by removal still blocks stale syncs.
     */
    public static void remove(class_3222 player) {
        if (player == null) {
            return;
        }
        LEVEL_PROPERTY_NOTICE_SIGNATURES.remove(player.method_5667());
        ADMINISTRATIVE_STATE_SIGNATURES.remove(player.method_5667());
        forgetSelfBattlerBattleRenderCadence(player.method_5667());
        final SyncedDisguiseData previous = PLAYER_STATES.remove(player.method_5667());
        TransformedPlayerRidingManager.handleDisguiseStatePotentialChange(player, previous, null);
        player.method_18382();
    }

    @Nullable
    public static SyncedDisguiseData get(UUID ownerUuid) {
        return ownerUuid == null ? null : PLAYER_STATES.get(ownerUuid);
    }

    /**
     * The list is copied when called, so later puts or removals do not change it.
     */
    public static Collection<SyncedDisguiseData> snapshot() {
        return new ArrayList<>(PLAYER_STATES.values());
    }

    /**
     * Holds only the expiry time in milliseconds; a fresh instance is stored on each clear.
     */
    private record RecentClearEchoGuard(long untilMs) {
    }
}
