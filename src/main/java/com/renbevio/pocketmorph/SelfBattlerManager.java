package com.renbevio.pocketmorph;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.renbevio.pocketmorph.networking.ModPayloads;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_1799;
import org.jetbrains.annotations.Nullable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import net.minecraft.class_1268;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.Objects;
import net.minecraft.class_2487;
import java.util.concurrent.CompletableFuture;
import java.util.Collection;
import java.util.Collections;
import com.google.gson.JsonParser;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Properties;
import java.util.stream.Stream;
import net.minecraft.server.MinecraftServer;
import java.util.Base64;
import java.util.HashSet;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_5218;
import java.lang.reflect.Proxy;
import java.util.LinkedHashSet;
import net.minecraft.class_7923;

/**
 * Creates and removes PocketMorph's self-battler Pokemon in the owner's Cobblemon party.
 *
 * Battle forms and aspects taken from the morph properties skip battle-only
 * visual tokens and cosmetic aspects.
 */
public final class SelfBattlerManager {
    private SelfBattlerManager() {
    }

    /**
     * signature is transformStateSignature of the refused request. untilMs is an absolute
     * wall-clock deadline.
     */
    private record RecentRejectedTransform(String signature, long untilMs, String reason) {}

    /**
     * revertSignature is the state before an auto-swap and acceptedSignature the state after. Only
     * a packet matching the former is ignored, and only while the server still holds the latter.
     */
    private record RecentAutoSwapEchoGuard(String revertSignature, String acceptedSignature, long untilMs) {}

    /**
     * key is speciesId plus the sorted functional tokens. The two ignored lists are kept for
     * diagnostics only.
     */
    public record BattleIdentity(String displaySpecies, String speciesId, String key, List<String> functionalTokens, List<String> ignoredVisualTokens, List<String> ignoredOtherTokens) {}

    /**
     * The last level seen for a key, capped at 999. It is used when the party Pokemon cannot be
     * read.
     */
    private record ActiveLabelLevelHint(String key, int level) {}
    /**
     * pokemonUuid is null when the record holds "<unknown>" or unparsable text.
     */
    private record SavedRecordInfo(String key, String species, String creationInput, UUID pokemonUuid) {}
    /**
     * newPokemonUuid is the evolved active battler and existingPokemonUuid the Pokemon that owns
     * the record under newKey. lastPromptMs is 0 until the first prompt. The with* methods return
     * copies that callers must store back.
     */
    private record PendingEvolutionConflict(String oldKey, String newKey, String oldSpecies, String newSpecies, String newProperties, String creationInput, UUID newPokemonUuid, UUID existingPokemonUuid, long createdAtMs, long lastPromptMs, boolean keepChosen) {
        PendingEvolutionConflict withLastPromptMs(long value) {
            return new PendingEvolutionConflict(oldKey, newKey, oldSpecies, newSpecies, newProperties, creationInput, newPokemonUuid, existingPokemonUuid, createdAtMs, value, keepChosen);
        }
        PendingEvolutionConflict withKeepChosen(boolean value) {
            return new PendingEvolutionConflict(oldKey, newKey, oldSpecies, newSpecies, newProperties, creationInput, newPokemonUuid, existingPokemonUuid, createdAtMs, lastPromptMs, value);
        }
    }
    /**
     * updatedAtMs is refreshed by each client report. State older than 3.5 s is dropped.
     */
    private record BattleCameraClientState(boolean active, UUID pokemonUuid, long updatedAtMs, String source) {}

    /**
     * slot is 0-based; describe() shows it 1-based.
     */
    private record ActivePartyEntry(String key, UUID pokemonUuid, int slot, String species, String creationInput) {
        private String describe() {
            return "key=" + key + ", slot=" + (slot + 1) + ", pokemonUuid=" + printableUuid(pokemonUuid)
                    + ", species=" + species + ", creationInput='" + creationInput + "'";
        }
    }

    private static final String BUILD = PocketMorphBuildInfo.DISPLAY_NAME;
    /**
     * Written only when a store has no schemaVersion. Existing files keep theirs.
     */
    private static final int STORE_SCHEMA_VERSION = 1;
    private static final String WORLD_RECORD_DIR = "pocketmorph/self_battlers";
    /**
     * Under the Fabric config directory. It is read only for migration and never cleaned up.
     */
    private static final String LEGACY_RECORD_ROOT_DIR = "pocketmorph-self-battlers";
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * One tracked battler per player UUID, which is what keeps a single active self-Pokemon per
     * owner.
     */
    private static final Map<UUID, ActivePartyEntry> ACTIVE_PARTY_ENTRIES = new ConcurrentHashMap<>();
    /**
     * Negative cache: players whose store had no active marker. Every active-entry lookup returns
     * early for them, so the store file is not reread on each call. writeActiveEntry removes the
     * player from it and clearActiveEntry adds them back, keeping it consistent with disk.
     */
    private static final Set<UUID> ACTIVE_ENTRY_ABSENT_CACHE = ConcurrentHashMap.newKeySet();
    private static final Map<UUID, ActiveLabelLevelHint> ACTIVE_LABEL_LEVEL_HINTS = new ConcurrentHashMap<>();
    private static final Map<UUID, String> COSMETIC_VISUAL_NOTICE_SIGNATURES = new ConcurrentHashMap<>();
    private static final Map<UUID, BattleCameraClientState> BATTLE_CAMERA_CLIENT_STATES = new ConcurrentHashMap<>();
    /**
     * Anchor position captured when the battle camera turns on. The player is held there each
     * tick.
     */
    private static final Map<UUID, class_243> BATTLE_CAMERA_PLAYER_LOCK_POSITIONS = new ConcurrentHashMap<>();
    private static final Map<UUID, RecentRejectedTransform> RECENT_REJECTED_BATTLE_TRANSFORMS = new ConcurrentHashMap<>();
    /**
     * 15 s.
     */
    private static final long RECENT_REJECTED_BATTLE_TRANSFORM_WINDOW_MS = 15000L;
    private static final Map<UUID, RecentAutoSwapEchoGuard> RECENT_AUTO_SWAP_ECHO_GUARDS = new ConcurrentHashMap<>();
    /**
     * 3.5 s.
     */
    private static final long RECENT_AUTO_SWAP_ECHO_GUARD_MS = 3500L;
    private static final Map<UUID, Long> NEXT_EVOLUTION_RECONCILE_CHECK_MS = new ConcurrentHashMap<>();
    private static final Map<UUID, PendingEvolutionConflict> EVOLUTION_CONFLICTS = new ConcurrentHashMap<>();
    /**
     * 1.5 s.
     */
    private static final long EVOLUTION_RECONCILE_CHECK_INTERVAL_MS = 1500L;
    /**
     * 30 s. It applies only to prompts sent with force=false.
     */
    private static final long EVOLUTION_CONFLICT_AUTO_PROMPT_COOLDOWN_MS = 30000L;
    private static final long BATTLE_CAMERA_STATE_MAX_AGE_MS = 3500L;
    /**
     * Box expansion in each direction around the player's bounding box.
     */
    private static final double BATTLE_CAMERA_ENTITY_SEARCH_RADIUS = 128.0;
    /**
     * Reflective lookups cached after first use. A racing second lookup only repeats the same
     * work.
     */
    private static volatile Method BATTLE_BY_PARTICIPATING_PLAYER_METHOD;
    private static volatile Method POKEMON_SEND_OUT_DEFAULT_METHOD;
    private static volatile Method POKEMON_SEND_OUT_WITH_ANIMATION_DEFAULT_METHOD;
    /**
     * A shared budget for all server probe log lines. Nothing in this class resets the counter, so
     * probes go quiet after 120 lines.
     */
    private static final int FAINT_SERVER_PROBE_LOG_LIMIT = 120;
    private static volatile int faintServerProbeLogCount = 0;

    /**
     * Returns panel data from one of three sources. First the tracked party battler when its key
     * matches the disguise (active=true). Then a saved record rebuilt in memory only
     * (hasRecord=true). Finally a bare record flag with its UUID when rebuilding fails. Level 1
     * and health -1 stand for unknown. Errors are swallowed so the panel always gets a payload.
     */
    public static ModPayloads.SelfBattlerPanelInfoPayload buildPanelInfoPayload(class_3222 player, String clientSpecies, String clientProperties) {
        String effectiveSpecies = clean(clientSpecies, "");
        String effectiveProperties = clean(clientProperties, "");
        if (player != null) {
            // The server-synced disguise overrides whatever species and properties the client
            // sent.
            SyncedDisguiseData synced = ServerDisguiseSyncManager.get(player.method_5667());
            if (synced != null) {
                effectiveSpecies = clean(synced.species(), effectiveSpecies);
                effectiveProperties = clean(synced.properties(), effectiveProperties);
            }
        }
        BattleIdentity identity = buildBattleIdentity(effectiveSpecies, effectiveProperties);
        if (player == null || identity == null || clean(identity.key(), "").isBlank()) {
            return new ModPayloads.SelfBattlerPanelInfoPayload(effectiveSpecies, effectiveProperties, false, false,
                    prettifySpeciesName(effectiveSpecies), 1, -1, -1, false, "", null);
        }

        try {
            ensureActiveEntryLoadedFromDisk(player, null);
            ActivePartyEntry active = ACTIVE_PARTY_ENTRIES.get(player.method_5667());
            if (active != null && identity.key().equals(active.key())) {
                Object activePokemon = getActivePokemon(player, active);
                if (activePokemon != null) {
                    return panelInfoPayloadFromPokemon(effectiveSpecies, effectiveProperties, activePokemon, true, true, identity);
                }
            }
        } catch (Throwable ignored) {
        }

        try {
            SavedRecordInfo saved = findSavedRecordByKey(player, identity.key());
            if (saved != null) {
                // The rebuilt Pokemon is only displayed, never inserted. Reading the store here
                // may still run legacy migration and write the file.
                Object savedPokemon = loadSavedPokemonRecord(player, identity, saved.creationInput(), null);
                if (savedPokemon != null) {
                    return panelInfoPayloadFromPokemon(effectiveSpecies, effectiveProperties, savedPokemon, false, true, identity);
                }
                return new ModPayloads.SelfBattlerPanelInfoPayload(effectiveSpecies, effectiveProperties, false, true,
                        prettifySpeciesName(identity.displaySpecies()), 1, -1, -1, false, "", saved.pokemonUuid());
            }
        } catch (Throwable ignored) {
        }

        return new ModPayloads.SelfBattlerPanelInfoPayload(effectiveSpecies, effectiveProperties, false, false,
                prettifySpeciesName(identity.displaySpecies()), 1, -1, -1, false, "", null);
    }

    private static ModPayloads.SelfBattlerPanelInfoPayload panelInfoPayloadFromPokemon(String species, String properties, Object pokemon, boolean active, boolean hasRecord, BattleIdentity identity) {
        String displayName = panelPokemonDisplayName(pokemon, identity == null ? species : identity.displaySpecies());
        int level = panelPokemonInt(pokemon, "getLevel", 1);
        int hp = panelPokemonInt(pokemon, "getCurrentHealth", -1);
        int maxHp = panelPokemonInt(pokemon, "getMaxHealth", -1);
        // When isFainted cannot be read, 0 health with a known positive maximum counts as fainted.
        boolean fainted = panelPokemonBoolean(pokemon, "isFainted", hp == 0 && maxHp > 0);
        String status = panelPokemonStatusLabel(pokemon, fainted);
        UUID pokemonUuid = extractPokemonUuid(pokemon);
        return new ModPayloads.SelfBattlerPanelInfoPayload(species, properties, active, hasRecord, displayName,
                Math.max(1, level), hp, maxHp, fainted, status, pokemonUuid);
    }

    private static String panelPokemonDisplayName(Object pokemon, String fallbackSpecies) {
        if (pokemon != null) {
            try {
                Object name = pokemon.getClass().getMethod("getDisplayName", boolean.class).invoke(pokemon, false);
                if (name instanceof class_2561 text && !text.getString().isBlank()) {
                    return text.getString();
                }
                if (name != null && !String.valueOf(name).isBlank()) {
                    return String.valueOf(name);
                }
            } catch (Throwable ignored) {
            }
        }
        return prettifySpeciesName(fallbackSpecies);
    }

    private static int panelPokemonInt(Object target, String method, int fallback) {
        Object value = target == null ? null : invokeNoArg(target, method);
        return value instanceof Number number ? number.intValue() : fallback;
    }

    private static boolean panelPokemonBoolean(Object target, String method, boolean fallback) {
        Object value = target == null ? null : invokeNoArg(target, method);
        return value instanceof Boolean bool ? bool : fallback;
    }

    /**
     * Fainted takes precedence. Otherwise the status showdown name is upper-cased (for example
     * "par" becomes "PAR"), then the prettified name is tried, and no status gives "OK".
     */
    private static String panelPokemonStatusLabel(Object pokemon, boolean fainted) {
        if (fainted) {
            return "Fainted";
        }
        try {
            Object container = invokeNoArg(pokemon, "getStatus");
            if (container == null) {
                return "OK";
            }
            Object status = invokeNoArg(container, "getStatus");
            if (status == null) {
                return "OK";
            }
            Object showdown = invokeNoArg(status, "getShowdownName");
            if (showdown != null && !String.valueOf(showdown).isBlank()) {
                return String.valueOf(showdown).toUpperCase(Locale.ROOT);
            }
            Object name = invokeNoArg(status, "getName");
            if (name == null || String.valueOf(name).isBlank()) {
                return "OK";
            }
            return prettifySpeciesName(String.valueOf(name));
        } catch (Throwable ignored) {
            return "OK";
        }
    }

    /**
     * Battle diagnostics, rescue, force-remove and remove run before the enableSelfBattlers check,
     * so they work with the feature turned off. Only the status refresh and add actions are gated.
     */
    public static String buildServerReport(class_3222 player, String action, String clientSpecies, String clientProperties) {
        List<String> lines = new ArrayList<>();
        String safeAction = clean(action, "status").toLowerCase(Locale.ROOT);
        PocketMorphConfig.ServerConfigData config = PocketMorphConfig.getServer();
        PocketMorphConfig.SelfBattlerOptions options = config == null ? new PocketMorphConfig.SelfBattlerOptions() : config.selfBattlers;
        if (options == null) {
            options = new PocketMorphConfig.SelfBattlerOptions();
        }

        lines.add("[PocketMorph] self battler debug: action=" + safeAction);
        if (player == null) {
            lines.add("[PocketMorph] self battler debug: no server player context");
            return String.join("\n", lines);
        }

        SyncedDisguiseData synced = ServerDisguiseSyncManager.get(player.method_5667());
        String serverSpecies = synced == null ? null : synced.species();
        String serverProperties = synced == null ? null : synced.properties();
        String effectiveSpecies = clean(serverSpecies, clean(clientSpecies, ""));
        String effectiveProperties = clean(serverProperties, clean(clientProperties, ""));
        BattleIdentity identity = buildBattleIdentity(effectiveSpecies, effectiveProperties);

        lines.add("[PocketMorph] self battler config: enabled=" + options.enableSelfBattlers
                + " multiFormStorage=" + options.enableMultiFormStorage
                + " ignoreLevelProperties=" + options.ignoreDisguiseLevelPropertiesWhenEnabled
                + " autoSwapOnTransform=" + options.autoSwapSelfBattlerOnTransform
                + " heldItemAccess=" + options.enableSelfBattlerHeldItemAccess
                + " cosmeticItemAccess=" + options.enableSelfBattlerCosmeticItemAccess
                + " storageTransfer=always-blocked"
                + " initialIvsMode=" + printable(options.initialIvsMode)
                + " hideRealPlayerModelInBattle=" + options.hideRealPlayerModelWhenSelfBattlerActive);
        lines.add("[PocketMorph] self battler player: name=" + player.method_7334().getName() + " uuid=" + String.valueOf(player.method_5667()) + " serverSyncedDisguise=" + (synced != null));
        lines.add("[PocketMorph] self battler disguise: clientSpecies=" + printable(clientSpecies)
                + " clientProperties=" + printable(clientProperties)
                + " serverSpecies=" + printable(serverSpecies)
                + " serverProperties=" + printable(serverProperties));
        if (synced != null) {
            lines.add("[PocketMorph] self battler label: labelLevelOverride=" + printableObject(synced.labelLevelOverride())
                    + " resolvedShownLevel=" + synced.resolvedShownLevel()
                    + " visualPropertiesOverride=" + printable(synced.visualPropertiesOverride()));
        }

        ensureActiveEntryLoadedFromDisk(player, lines);
        appendActiveEntryLine(lines, player);
        appendSavedRecordSummary(lines, player, identity == null ? "" : identity.key());

        if (isBattleAction(safeAction)) {
            lines.addAll(buildBattleParticipationReport(player, identity, options));
            return String.join("\n", lines);
        }

        if (safeAction.equals("status") && options.enableSelfBattlers) {
            Object party = resolveParty(player, lines);
            if (party != null) {
                sendOwnerPartySnapshot(party, player, lines, "status-refresh");
            }
        }

        if (isRescueAction(safeAction)) {
            if (promptBlockingEvolutionConflict(player, identity == null ? "" : identity.key(), safeAction, lines)) {
                return String.join("\n", lines);
            }
            lines.addAll(rescueProtectedSelfBattlerTracking(player, identity));
            return String.join("\n", lines);
        }

        if (isForceRemoveAction(safeAction)) {
            lines.addAll(forceRemoveProtectedSelfBattlers(player, null, "force-remove-command"));
            return String.join("\n", lines);
        }

        if (isRemoveAction(safeAction)) {
            lines.addAll(removeActiveSelfBattler(player));
            return String.join("\n", lines);
        }

        // This check sits after the remove branches, so remove works even without a current
        // transform.
        if (effectiveSpecies == null || effectiveSpecies.isBlank()) {
            lines.add("[PocketMorph] self battler result: no active transformed species found. Transform first, then run /disguise battler debug again.");
            return String.join("\n", lines);
        }

        lines.add("[PocketMorph] self battler identity: species=" + identity.displaySpecies()
                + " speciesId=" + identity.speciesId()
                + " key=" + identity.key());
        lines.add("[PocketMorph] self battler identity detail: functionalTokens=" + identity.functionalTokens()
                + " ignoredVisualTokens=" + identity.ignoredVisualTokens()
                + " ignoredOtherTokens=" + identity.ignoredOtherTokens());

        if (containsLevelToken(effectiveProperties) && options.ignoreDisguiseLevelPropertiesWhenEnabled) {
            lines.add("[PocketMorph] self battler note: level=... is ignored while a self-Pok\u00e9mon is active; its saved Cobblemon level is used instead.");
        }
        if (containsScaleToken(effectiveProperties)) {
            lines.add("[PocketMorph] self battler note: scale=... is preserved on the created self-Pokemon, but remains ignored for identity-key matching.");
        }

        if (!isAddAction(safeAction)) {
            if (!options.enableSelfBattlers) {
                lines.add("[PocketMorph] self battler note: selfBattlers.enableSelfBattlers is false, so add/sync/remove actions are blocked.");
            }
            lines.add("[PocketMorph] self battler result: debug complete. Enable selfBattlers.enableSelfBattlers to allow add/sync/remove actions.");
            return String.join("\n", lines);
        }

        if (!options.enableSelfBattlers) {
            lines.add("[PocketMorph] self battler add blocked: selfBattlers.enableSelfBattlers is false. Set it to true in pocketmorph-server.json and restart/reload before testing party insertion.");
            return String.join("\n", lines);
        }

        // A pending evolution conflict blocks add and sync until the owner chooses.
        if (promptBlockingEvolutionConflict(player, identity.key(), safeAction, lines)) {
            return String.join("\n", lines);
        }

        lines.addAll(addOrReplaceSelfBattler(player, identity, effectiveProperties, options));
        return String.join("\n", lines);
    }

    public record EvolutionSyncRequest(String species, String properties, String newKey, String oldKey,
            UUID pokemonUuid, boolean conflict, UUID existingConflictPokemonUuid) {
        public EvolutionSyncRequest(String species, String properties, String newKey, String oldKey, UUID pokemonUuid) {
            this(species, properties, newKey, oldKey, pokemonUuid, false, null);
        }

        public static EvolutionSyncRequest conflict(String species, String properties, String newKey, String oldKey,
                UUID pokemonUuid, UUID existingConflictPokemonUuid) {
            return new EvolutionSyncRequest(species, properties, newKey, oldKey, pokemonUuid, true,
                    existingConflictPokemonUuid);
        }
    }

    /**
     * Detects that the tracked party Pokemon evolved and moves its identity to the new key.
     * Non-forced calls run at most once per 1500 ms per player; the next allowed time is stored
     * before any work, so a failing check is throttled too. Returns a request when the caller
     * should republish the disguise, or null.
     */
    @Nullable
    public static EvolutionSyncRequest reconcileActiveSelfBattlerEvolution(class_3222 player, @Nullable SyncedDisguiseData currentState, boolean force) {
        if (player == null || currentState == null) {
            return null;
        }

        PocketMorphConfig.ServerConfigData config = PocketMorphConfig.getServer();
        PocketMorphConfig.SelfBattlerOptions options = config == null ? new PocketMorphConfig.SelfBattlerOptions() : config.selfBattlers;
        if (options == null || !options.enableSelfBattlers) {
            return null;
        }

        long now = System.currentTimeMillis();
        if (!force) {
            Long next = NEXT_EVOLUTION_RECONCILE_CHECK_MS.get(player.method_5667());
            if (next != null && now < next) {
                return null;
            }

            NEXT_EVOLUTION_RECONCILE_CHECK_MS.put(player.method_5667(), now + EVOLUTION_RECONCILE_CHECK_INTERVAL_MS);
        }

        List<String> lines = new ArrayList<>();
        ensureActiveEntryLoadedFromDisk(player, force ? lines : null);
        ActivePartyEntry active = ACTIVE_PARTY_ENTRIES.get(player.method_5667());
        if (active == null) {
            return null;
        }

        Object pokemon = getActivePokemon(player, active);
        if (pokemon == null) {
            return null;
        }

        UUID pokemonUuid = extractPokemonUuid(pokemon);
        String actualSpecies = normalizePokemonSpeciesForIdentity(inferPokemonSpeciesId(pokemon));
        // "pokemon" is the value inferPokemonSpeciesId returns when it cannot read a species, so
        // it means nothing is known here.
        if (actualSpecies.isBlank() || actualSpecies.equals("pokemon")) {
            return null;
        }

        String currentSpecies = normalizePokemonSpeciesForIdentity(currentState.species());
        String activeBaseSpecies = normalizePokemonSpeciesForIdentity(activeKeySpecies(active.key()));
        // Runs when the party species differs from the species part of the active key or from the
        // published disguise species.
        if (!actualSpecies.equals(activeBaseSpecies) || !actualSpecies.equals(currentSpecies)) {
            String currentProperties = clean(currentState.properties(), "");
            String evolvedProperties = normalizeEvolutionTransformProperties(actualSpecies, currentProperties, pokemon, lines);
            BattleIdentity evolvedIdentity = buildBattleIdentity(actualSpecies, evolvedProperties);
            if (evolvedIdentity != null && !clean(evolvedIdentity.key(), "").isBlank()) {
                if (active.key().equals(evolvedIdentity.key())) {
                    return null;
                }

                // Nothing to migrate when the current transform identity already has the evolved key.
                BattleIdentity currentIdentity = buildBattleIdentity(currentSpecies, currentProperties);
                String currentKey = currentIdentity == null ? "" : clean(currentIdentity.key(), "");
                if (!evolvedIdentity.key().equals(currentKey) || currentKey.isBlank()) {
                    String creationInput = buildCreationInput(evolvedIdentity, evolvedProperties, options);

                    SavedRecordInfo conflict = findSavedRecordByKey(player, evolvedIdentity.key());
                    // The saved record under the evolved key belongs to a different Pokemon. A
                    // record with a missing or unreadable UUID does not count and is overwritten
                    // by the normal migration below.
                    if (conflict != null && pokemonUuid != null && conflict.pokemonUuid() != null && !pokemonUuid.equals(conflict.pokemonUuid())) {
                        // Mark the Pokemon as PocketMorph-owned under the evolved key.
                        markPocketMorphSelfBattler(pokemon, evolvedIdentity.key());
                        safeSetTradeableFalse(pokemon);
                        rememberLabelLevelHint(player, evolvedIdentity.key(), pokemon);

                        // Free up the old key immediately when it still belongs to this Pokemon.
                        if (!active.key().equals(evolvedIdentity.key())) {
                            removeSavedRecordIfSamePokemonUuid(player, active.key(), pokemonUuid, lines, "evolution-conflict-free-old-key");
                        }

                        // The marker moves to the evolved key before anything is saved. While the
                        // conflict is pending, saves under that key are refused by
                        // shouldBlockEvolutionConflictRecordWrite.
                        ActivePartyEntry conflictedActive = new ActivePartyEntry(evolvedIdentity.key(), pokemonUuid, active.slot(), evolvedIdentity.displaySpecies(), creationInput);
                        ACTIVE_PARTY_ENTRIES.put(player.method_5667(), conflictedActive);
                        // The hint is cleared and then rebuilt so it carries the new key.
                        // Otherwise a lookup for the new key would find the old one.
                        ACTIVE_LABEL_LEVEL_HINTS.remove(player.method_5667());
                        rememberLabelLevelHint(player, evolvedIdentity.key(), pokemon);
                        COSMETIC_VISUAL_NOTICE_SIGNATURES.remove(player.method_5667());
                        writeActiveEntry(player, conflictedActive, lines);

                        // Do not overwrite the saved duplicate yet. Ask the owner how to resolve the real key collision.
                        PendingEvolutionConflict pending = new PendingEvolutionConflict(
                            active.key(),
                            evolvedIdentity.key(),
                            active.species(),
                            evolvedIdentity.displaySpecies(),
                            evolvedProperties,
                            creationInput,
                            pokemonUuid,
                            conflict.pokemonUuid(),
                            System.currentTimeMillis(),
                            0L,
                            false
                        );
                        // One pending conflict per player. A newer evolution replaces any earlier
                        // one.
                        EVOLUTION_CONFLICTS.put(player.method_5667(), pending);

                        String message = "[PocketMorph] A saved " + prettifySpeciesName(evolvedIdentity.displaySpecies()) + " already exists. Choose Overwrite or Keep.";
                        try {
                            player.method_7353(class_2561.method_43470(message), false);
                        } catch (Throwable ignored) {}
                        lines.add(message
                            + " activeUuid=" + printableUuid(pokemonUuid)
                            + " existingUuid=" + printableUuid(conflict.pokemonUuid())
                            + " oldKeyFreed=" + (!active.key().equals(evolvedIdentity.key())));
                        maybeSendEvolutionConflictPrompt(player, pending, true, lines, "evolution-detected");
                        logLifecycleLines(lines);
                        return EvolutionSyncRequest.conflict(evolvedIdentity.displaySpecies(), evolvedProperties, evolvedIdentity.key(), active.key(), pokemonUuid, conflict.pokemonUuid());
                    }

                    clearEvolutionConflict(player, "evolution-migrated-no-conflict", lines);

                    markPocketMorphSelfBattler(pokemon, evolvedIdentity.key());
                    safeSetTradeableFalse(pokemon);
                    rememberLabelLevelHint(player, evolvedIdentity.key(), pokemon);
                    // The record under the new key is written before the old one is deleted. A
                    // failure in between leaves two records rather than none.
                    savePokemonRecord(player, evolvedIdentity.key(), evolvedIdentity.displaySpecies(), creationInput, pokemon, lines, "evolution-migrate-new-key");
                    if (!active.key().equals(evolvedIdentity.key())) {
                        removeSavedRecordIfSamePokemonUuid(player, active.key(), pokemonUuid, lines, "evolution-migrate-old-key");
                    }

                    ActivePartyEntry migrated = new ActivePartyEntry(evolvedIdentity.key(), pokemonUuid, active.slot(), evolvedIdentity.displaySpecies(), creationInput);
                    ACTIVE_PARTY_ENTRIES.put(player.method_5667(), migrated);
                    ACTIVE_LABEL_LEVEL_HINTS.remove(player.method_5667());
                    rememberLabelLevelHint(player, evolvedIdentity.key(), pokemon);
                    COSMETIC_VISUAL_NOTICE_SIGNATURES.remove(player.method_5667());
                    writeActiveEntry(player, migrated, lines);

                    lines.add("[PocketMorph] self battler evolution sync: migrated active self-Pokemon from key="
                        + active.key() + " to key=" + evolvedIdentity.key()
                        + " species=" + evolvedIdentity.displaySpecies()
                        + " pokemonUuid=" + printableUuid(pokemonUuid)
                        + " oldCurrentKey=" + printable(currentKey)
                        + " evolvedProperties='" + evolvedProperties + "'");
                    try {
                        player.method_7353(class_2561.method_43470("[PocketMorph] Self-battler evolved into " + prettifySpeciesName(evolvedIdentity.displaySpecies()) + "."), false);
                    } catch (Throwable ignored) {}
                    logLifecycleLines(lines);
                    return new EvolutionSyncRequest(evolvedIdentity.displaySpecies(), evolvedProperties, evolvedIdentity.key(), active.key(), pokemonUuid);
                }
            }
        }

        return null;
    }

    public static String buildItemAccessReport(class_3222 player, String mode, String clientSpecies, String clientProperties) {
        List<String> lines = new ArrayList<>();
        String action = normalizeItemAccessAction(mode);
        lines.add("[PocketMorph] self battler item: action=" + action);

        if (player == null) {
            lines.add("[PocketMorph] self battler item failed: no server player context");
            return String.join("\n", lines);
        }

        PocketMorphConfig.ServerConfigData config = PocketMorphConfig.getServer();
        PocketMorphConfig.SelfBattlerOptions options = config == null ? new PocketMorphConfig.SelfBattlerOptions() : config.selfBattlers;
        if (options == null) {
            options = new PocketMorphConfig.SelfBattlerOptions();
        }
        lines.add("[PocketMorph] self battler item config: enabled=" + options.enableSelfBattlers
            + " heldItemAccess=" + options.enableSelfBattlerHeldItemAccess
            + " cosmeticItemAccess=" + options.enableSelfBattlerCosmeticItemAccess);

        class_1799 mainHand = player.method_6047();
        lines.add("[PocketMorph] self battler item player: mainHand=" + describeItemStack(mainHand));

        if (!options.enableSelfBattlers) {
            lines.add("[PocketMorph] self battler item blocked: selfBattlers.enableSelfBattlers is false.");
            return String.join("\n", lines);
        }

        ensureActiveEntryLoadedFromDisk(player, lines);
        ActivePartyEntry active = ACTIVE_PARTY_ENTRIES.get(player.method_5667());
        if (active == null) {
            lines.add("[PocketMorph] self battler item blocked: no active self-Pokemon is currently tracked in the party. Run /disguise battler add or /disguise battler sync first.");
            return String.join("\n", lines);
        }

        Object pokemon = getActivePokemon(player, active);
        if (pokemon == null) {
            lines.add("[PocketMorph] self battler item blocked: active self-Pokemon could not be found in the party. active=" + active.describe());
            return String.join("\n", lines);
        }

        SyncedDisguiseData synced = ServerDisguiseSyncManager.get(player.method_5667());
        String serverSpecies = synced == null ? null : synced.species();
        String serverProperties = synced == null ? null : synced.properties();
        String effectiveSpecies = clean(serverSpecies, clean(clientSpecies, ""));
        String effectiveProperties = clean(serverProperties, clean(clientProperties, ""));
        BattleIdentity currentIdentity = buildBattleIdentity(effectiveSpecies, effectiveProperties);

        lines.add("[PocketMorph] self battler item active: key=" + active.key()
            + " pokemon=" + describePokemonForItemAccess(pokemon)
            + " currentIdentity=" + (currentIdentity == null ? "<none>" : currentIdentity.key()));
        lines.add("[PocketMorph] self battler item slots: held=" + describeItemStack(getPokemonItemStack(pokemon, true))
            + " cosmetic=" + describeItemStack(getPokemonItemStack(pokemon, false)));

        if (action.equals("status")) {
            if (mainHand != null && !mainHand.method_7960()) {
                lines.add("[PocketMorph] self battler item cosmeticDetectionForMainHand="
                    + CosmeticDisguisePropertyResolver.customCosmeticDebugSummary(pokemon, mainHand));
                lines.add("[PocketMorph] self battler item cosmeticValidForMainHand=" + isCosmeticItemValidForPokemon(player, pokemon, mainHand, lines, false));
            }
            return String.join("\n", lines);
        }

        if (action.equals("use")) {
            return buildUseItemOnSelfBattlerReport(player, active, pokemon, currentIdentity, mainHand, options, lines);
        }

        boolean cosmetic = action.equals("cosmetic") || action.equals("clear-cosmetic");
        boolean held = action.equals("held") || action.equals("clear-held");
        if (!held && !cosmetic) {
            lines.add("[PocketMorph] self battler item blocked: unknown action '" + printable(mode) + "'. Use status, held, cosmetic, clear-held, clear-cosmetic, or use.");
            return String.join("\n", lines);
        }

        if (held && !options.enableSelfBattlerHeldItemAccess) {
            lines.add("[PocketMorph] self battler item blocked: selfBattlers.enableSelfBattlerHeldItemAccess is false.");
            return String.join("\n", lines);
        }
        if (cosmetic && !options.enableSelfBattlerCosmeticItemAccess) {
            lines.add("[PocketMorph] self battler item blocked: selfBattlers.enableSelfBattlerCosmeticItemAccess is false.");
            return String.join("\n", lines);
        }

        if (currentIdentity == null || clean(currentIdentity.key(), "").isBlank() || !active.key().equals(currentIdentity.key())) {
            lines.add("[PocketMorph] self battler item blocked: active party self-Pokemon does not match the current transformation identity. active="
                + active.key() + " current=" + (currentIdentity == null ? "<none>" : currentIdentity.key())
                + ". Run /disguise battler sync after changing forms before using item hotkeys.");
            return String.join("\n", lines);
        }

        boolean forcedClear = action.equals("clear-held") || action.equals("clear-cosmetic");
        class_1799 stackForSwap = forcedClear ? class_1799.field_8037 : mainHand;
        // An empty main hand with a plain held or cosmetic action is also treated as a clear.
        boolean clearing = stackForSwap == null || stackForSwap.method_7960();

        if (cosmetic && !clearing && !isCosmeticItemValidForPokemon(player, pokemon, stackForSwap, lines, true)) {
            lines.add("[PocketMorph] self battler item blocked: main-hand item is not a valid Cobblemon cosmetic item for this Pokemon/form. No item was consumed or changed.");
            return String.join("\n", lines);
        }

        if (held && !clearing) {
            // Any non-empty main-hand stack is eligible for the held-item slot; an empty stack clears it.
            lines.add("[PocketMorph] self battler item note: held-item route allows any non-empty item stack; battle effects still depend on Cobblemon/item support.");
        }

        boolean customCosmeticAlias = cosmetic && !clearing && CosmeticDisguisePropertyResolver.isCustomCosmeticAliasValidForPokemon(pokemon, stackForSwap);
        if (customCosmeticAlias) {
            lines.add("[PocketMorph] self battler item cosmetic alias: accepted custom/component cosmetic stack "
                + CosmeticDisguisePropertyResolver.customCosmeticDebugSummary(pokemon, stackForSwap)
                + ". componentSummary=" + summarizeItemComponents(stackForSwap));
        }

        // Decided before the swap, so either branch below removes at most one item from the main
        // hand. A clear never consumes anything.
        boolean decrement = !clearing && !player.method_31549().field_7477;
        // Taken before the swap so a cancelled clear can be told apart from a slot that was
        // already empty.
        class_1799 beforeSlot = getPokemonItemStack(pokemon, !cosmetic);

        class_1799 returned;
        // The alias branch bypasses Cobblemon's swap. The old slot contents are copied out as the
        // item to return, one item is stored, and the main hand is reduced only after the store
        // succeeded.
        if (customCosmeticAlias) {
            returned = beforeSlot == null ? class_1799.field_8037 : beforeSlot.method_7972();

            class_1799 stored = stackForSwap.method_7972();
            // Only one item goes into the slot, whatever the main-hand stack count.
            stored.method_7939(1);
            boolean set = CosmeticDisguisePropertyResolver.setPokemonCosmeticItemDirect(pokemon, stored);
            if (!set) {
                lines.add("[PocketMorph] self battler item failed: custom cosmetic alias could not be stored in the Pokemon cosmetic slot.");
                return String.join("\n", lines);
            }

            if (decrement) {
                stackForSwap.method_7934(1);
            }
        } else {
            Object returnedObj = invokePokemonItemSwap(pokemon, cosmetic, stackForSwap, decrement);
            if (!(returnedObj instanceof class_1799 returnedStack)) {
                lines.add("[PocketMorph] self battler item failed: Cobblemon " + (cosmetic ? "cosmetic" : "held") + " swap method did not return an ItemStack.");
                return String.join("\n", lines);
            }
            returned = returnedStack;
        }

        class_1799 afterSlot = getPokemonItemStack(pokemon, !cosmetic);
        if (customCosmeticAlias && afterSlot.method_7960()) {
            lines.add("[PocketMorph] self battler item failed: custom cosmetic alias was accepted, but the Pokemon cosmetic slot still appears empty after direct storage.");
            return String.join("\n", lines);
        }
        // Getting back the very stack that was requested means the swap was cancelled and nothing moved,
        // so inserting/dropping it would duplicate the item. The custom-cosmetic alias path stores the item
        // directly and is excluded from this check.
        if (!customCosmeticAlias && !clearing && returned == stackForSwap) {
            lines.add("[PocketMorph] self battler item failed: Cobblemon " + (cosmetic ? "cosmetic" : "held") + " swap appears to have been cancelled by an event. No returned item was inserted to avoid duplication.");
            return String.join("\n", lines);
        }
        // The slot was occupied before and still is after the clear, so the clear did not take
        // effect and nothing is returned.
        if (clearing && !beforeSlot.method_7960() && !afterSlot.method_7960()) {
            lines.add("[PocketMorph] self battler item failed: Cobblemon " + (cosmetic ? "cosmetic" : "held") + " clear appears to have been cancelled by an event.");
            return String.join("\n", lines);
        }

        // Runs only after every failure check, so a failed or cancelled swap never hands an item
        // back.
        String returnHandling = returnItemToPlayerOrDrop(player, returned);

        safeSetTradeableFalse(pokemon);
        markPocketMorphSelfBattler(pokemon, active.key());
        rememberLabelLevelHint(player, active.key(), pokemon);
        // The item change must be written to the saved record and marker, or a later restore would
        // bring back the old slot contents.
        savePokemonRecord(player, active.key(), active.species(), active.creationInput(), pokemon, lines, "item-" + action);
        writeActiveEntry(player, active, lines);

        Object party = resolveParty(player, lines);
        if (party != null) {
            sendOwnerPartySnapshot(party, player, lines, "item-" + action);
        }

        if (cosmetic) {
            SyncedDisguiseData refreshed = ServerDisguiseSyncManager.refreshSelfBattlerLabelLevel(player);
            if (refreshed != null) {
                lines.add("[PocketMorph] self battler item cosmetic visual refresh: updated transformed-player appearance from active self-battler cosmetic slot. visualPropertiesOverride="
                    + printable(refreshed.visualPropertiesOverride()));
            }
        }

        lines.add("[PocketMorph] self battler item result: " + (clearing ? "cleared" : "assigned") + " " + (cosmetic ? "cosmetic" : "held") + " slot for active self-Pokemon key=" + active.key()
            + " nowHeld=" + describeItemStack(getPokemonItemStack(pokemon, true))
            + " nowCosmetic=" + describeItemStack(getPokemonItemStack(pokemon, false))
            + " returnedPrevious=" + describeItemStack(returned)
            + " returnHandling=" + returnHandling
            + " decrementedMainHand=" + decrement);
        return String.join("\n", lines);
    }

    private record UseItemShimResult(boolean accepted, String path, String resultName) {
    }

    private record UseItemVisibleFeedback(String message, String source, boolean actionbar) {
    }

    /**
     * Uses the held-item permission, not the cosmetic one. It also requires the active key to
     * match the disguise, a non-empty main hand, and no battle that has not ended.
     */
    private static String buildUseItemOnSelfBattlerReport(class_3222 player, ActivePartyEntry active, Object pokemon,
                                                          BattleIdentity currentIdentity,
                                                          class_1799 mainHand, PocketMorphConfig.SelfBattlerOptions options,
                                                          List<String> lines) {
        if (options == null || !options.enableSelfBattlerHeldItemAccess) {
            lines.add("[PocketMorph] self battler use-item blocked: selfBattlers.enableSelfBattlerHeldItemAccess is false.");
            return String.join("\n", lines);
        }
        if (currentIdentity == null || clean(currentIdentity.key(), "").isBlank() || !active.key().equals(currentIdentity.key())) {
            lines.add("[PocketMorph] self battler use-item blocked: active party self-Pokemon does not match the current transformation identity."
                    + " active=" + active.key()
                    + " current=" + (currentIdentity == null ? "<none>" : currentIdentity.key())
                    + ". Run /disguise battler sync after changing forms before using battler item actions.");
            return String.join("\n", lines);
        }
        if (mainHand == null || mainHand.method_7960()) {
            lines.add("[PocketMorph] self battler use-item blocked: hold the item you want to use in your main hand first.");
            return String.join("\n", lines);
        }
        Object currentBattle = resolveCobblemonBattleForPlayer(player, null);
        if (currentBattle != null && !isTruthyBoolean(invokeNoArg(currentBattle, "getEnded"))) {
            lines.add("[PocketMorph] self battler use-item blocked: outside-battle only for this MVP. Finish the battle first.");
            return String.join("\n", lines);
        }

        // Copies taken before the interaction. Success is judged by comparing item descriptions
        // before and after, so a count change alone also counts.
        class_1799 beforeMain = mainHand.method_7972();
        class_1799 beforeHeld = getPokemonItemStack(pokemon, true).method_7972();
        class_1799 beforeCosmetic = getPokemonItemStack(pokemon, false).method_7972();
        String beforePokemon = describePokemonForItemAccess(pokemon);
        lines.add("[PocketMorph] self battler use-item attempt: mode=detached-item-method-no-spawn"
                + " item=" + describeItemStack(mainHand)
                + " activeKey=" + active.key()
                + " pokemonBefore=" + beforePokemon);

        UseItemShimResult result = tryUseMainHandItemOnSelfBattlerInteractionShims(player, pokemon, mainHand, lines);
        safeSetTradeableFalse(pokemon);
        markPocketMorphSelfBattler(pokemon, active.key());
        rememberLabelLevelHint(player, active.key(), pokemon);

        class_1799 afterMain = player.method_6047();
        class_1799 afterHeld = getPokemonItemStack(pokemon, true).method_7972();
        class_1799 afterCosmetic = getPokemonItemStack(pokemon, false).method_7972();
        boolean changedMain = !describeItemStack(beforeMain).equals(describeItemStack(afterMain));
        boolean changedHeld = !describeItemStack(beforeHeld).equals(describeItemStack(afterHeld));
        boolean changedCosmetic = !describeItemStack(beforeCosmetic).equals(describeItemStack(afterCosmetic));
        // A change to the main hand, held or cosmetic slot counts as accepted even when the
        // interaction itself reported rejection.
        boolean accepted = result.accepted() || changedMain || changedHeld || changedCosmetic;
        UseItemVisibleFeedback visibleFeedback = buildUseItemVisibleFeedback(beforeMain, pokemon, accepted, result,
                changedMain, changedHeld, changedCosmetic);
        sendUseItemVisibleFeedback(player, visibleFeedback);

        // The record and marker are saved only when something changed, so rejected uses never
        // rewrite the store.
        if (accepted) {
            savePokemonRecord(player, active.key(), active.species(), active.creationInput(), pokemon, lines, "item-use");
            writeActiveEntry(player, active, lines);
            Object party = resolveParty(player, lines);
            if (party != null) {
                sendOwnerPartySnapshot(party, player, lines, "item-use");
            }
        }

        lines.add("[PocketMorph] self battler use-item result: " + (accepted ? "accepted" : "unsupported-or-rejected")
                + " interactionResult=" + result.resultName()
                + " path=" + result.path()
                + " changedMainHand=" + changedMain
                + " changedHeld=" + changedHeld
                + " changedCosmetic=" + changedCosmetic
                + " mainHandBefore=" + describeItemStack(beforeMain)
                + " mainHandAfter=" + describeItemStack(afterMain)
                + " heldBefore=" + describeItemStack(beforeHeld)
                + " heldAfter=" + describeItemStack(afterHeld)
                + " cosmeticBefore=" + describeItemStack(beforeCosmetic)
                + " cosmeticAfter=" + describeItemStack(afterCosmetic)
                + " pokemonAfter=" + describePokemonForItemAccess(pokemon));
        lines.add("[PocketMorph] self battler use-item visible feedback: " + visibleFeedback.message()
                + " source=" + visibleFeedback.source()
                + " actionbar=" + visibleFeedback.actionbar());
        if (!accepted) {
            lines.add("[PocketMorph] self battler use-item note: detached item/entity interaction paths were rejected or produced no detectable changes."
                    + " Spawned fallback remains disabled because it can leave duplicate client-side transformed models despite server cleanup."
                    + " This item may require a mod-specific API path.");
        }
        return String.join("\n", lines);
    }

    /**
     * Move-teaching items get their own messages: already known, cannot learn, or no effect. Any
     * other item gets a generic success or no-effect line.
     */
    private static UseItemVisibleFeedback buildUseItemVisibleFeedback(class_1799 itemBefore, Object pokemon, boolean accepted,
                                                                     UseItemShimResult result, boolean changedMain,
                                                                     boolean changedHeld, boolean changedCosmetic) {
        final String pokemonName = panelPokemonDisplayName(pokemon, "self-battler");
        final String itemName = describeItemDisplayName(itemBefore);
        final String moveName = tryResolveMoveTeachingItemMoveName(itemBefore);
        final Boolean alreadyLearned = tryInvokeMoveTeachingItemPokemonBoolean(itemBefore, pokemon, "isPokemonAlreadyLearnedMove");
        final Boolean ableToLearn = tryInvokeMoveTeachingItemPokemonBoolean(itemBefore, pokemon, "isPokemonAbleToLearnMove");

        final boolean handledByMoveTeachingItem = moveName != null || isKnownMoveTeachingItem(itemBefore);
        if (handledByMoveTeachingItem) {
            // An unknown (null) answer from the item's learn checks falls through to the plain
            // no-effect message.
            if (!accepted && !changedMain) {
                if (Boolean.TRUE.equals(alreadyLearned)) {
                    return new UseItemVisibleFeedback(pokemonName + " already knows " + clean(moveName, itemName) + ".",
                            "tmcraft-already-learned", true);
                }
                if (Boolean.FALSE.equals(ableToLearn)) {
                    return new UseItemVisibleFeedback(pokemonName + " can't learn " + clean(moveName, itemName) + ".",
                            "tmcraft-cannot-learn", true);
                }
                return new UseItemVisibleFeedback(clean(moveName, itemName) + " had no effect on " + pokemonName + ".",
                        "tmcraft-no-effect", true);
            }
            return new UseItemVisibleFeedback(pokemonName + " learned " + clean(moveName, itemName) + ".",
                    "tmcraft-success", true);
        }

        if (!accepted && !changedMain && !changedHeld && !changedCosmetic) {
            final String resultName = clean(result == null ? null : result.resultName(), "rejected");
            final String detail = isDetailedLifecycleLoggingEnabled() ? " (" + resultName + ")" : "";
            return new UseItemVisibleFeedback(itemName + " had no effect on " + pokemonName + detail + ".",
                    "generic-no-effect", true);
        }
        return new UseItemVisibleFeedback("Used " + itemName + " on " + pokemonName + ".",
                "generic-success", true);
    }

    private static void sendUseItemVisibleFeedback(class_3222 player, UseItemVisibleFeedback feedback) {
        if (player == null || feedback == null || feedback.message().isBlank()) {
            return;
        }
        try {
            player.method_7353(class_2561.method_43470(feedback.message()), feedback.actionbar());
        } catch (Throwable ignored) {
            // Feedback failures are ignored.
        }
    }

    private static String describeItemDisplayName(@Nullable class_1799 stack) {
        if (stack == null || stack.method_7960()) {
            return "item";
        }
        try {
            final class_2561 name = stack.method_7964();
            if (name != null && !name.getString().isBlank()) {
                return name.getString();
            }
        } catch (Throwable ignored) {
            // fall through to class-name description
        }
        return describeItemStack(stack);
    }

    private static boolean isKnownMoveTeachingItem(@Nullable class_1799 stack) {
        if (stack == null || stack.method_7960()) {
            return false;
        }
        try {
            final String className = stack.method_7909().getClass().getName().toLowerCase(Locale.ROOT);
            return className.contains("tmcraft") && className.contains("moveteachingitem");
        } catch (Throwable ignored) {
            try {
                final String className = stack.method_7909().getClass().getName().toLowerCase(Locale.ROOT);
                return className.startsWith("kiwiapollo.tmcraft.item") && className.contains("move");
            } catch (Throwable ignored2) {
                return false;
            }
        }
    }

    @Nullable
    private static String tryResolveMoveTeachingItemMoveName(@Nullable class_1799 stack) {
        if (stack == null || stack.method_7960()) {
            return null;
        }
        final Object item;
        try {
            item = stack.method_7909();
        } catch (Throwable ignored) {
            return null;
        }
        if (item == null) {
            return null;
        }
        try {
            final Method getTemplate = findDeclaredNoArgMethod(item.getClass(), "getMoveTemplate");
            if (getTemplate != null) {
                getTemplate.setAccessible(true);
                final Object template = getTemplate.invoke(item);
                final Object display = template == null ? null : invokeNoArg(template, "getDisplayName");
                if (display instanceof class_2561 text && !text.getString().isBlank()) {
                    return text.getString();
                }
                if (display != null && !String.valueOf(display).isBlank()) {
                    return String.valueOf(display);
                }
            }
        } catch (Throwable ignored) {
            // Fall through to field-based name lookup below.
        }
        try {
            final Field moveField = findDeclaredField(item.getClass(), "move");
            if (moveField == null) {
                return null;
            }
            moveField.setAccessible(true);
            final Object move = moveField.get(item);
            if (move == null || String.valueOf(move).isBlank()) {
                return null;
            }
            return prettifySpeciesName(String.valueOf(move));
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Returns null when the method is missing, throws or returns a non-Boolean, so callers can
     * tell "unknown" from false.
     */
    @Nullable
    private static Boolean tryInvokeMoveTeachingItemPokemonBoolean(@Nullable class_1799 stack, @Nullable Object pokemon,
                                                                  String methodName) {
        if (stack == null || stack.method_7960() || pokemon == null || methodName == null || methodName.isBlank()) {
            return null;
        }
        final Object item;
        try {
            item = stack.method_7909();
        } catch (Throwable ignored) {
            return null;
        }
        if (item == null) {
            return null;
        }
        try {
            final Method method = findDeclaredPokemonMethod(item.getClass(), methodName, pokemon);
            if (method == null) {
                return null;
            }
            method.setAccessible(true);
            final Object out = method.invoke(item, pokemon);
            return out instanceof Boolean value ? value : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Walks superclasses with getDeclaredMethod, so private methods are found too. The search
     * stops before Object.
     */
    @Nullable
    private static Method findDeclaredNoArgMethod(Class<?> type, String methodName) {
        for (Class<?> current = type; current != null && current != Object.class; current = current.getSuperclass()) {
            try {
                final Method method = current.getDeclaredMethod(methodName);
                if (method.getParameterCount() == 0) {
                    return method;
                }
            } catch (Throwable ignored) {
                // keep walking class hierarchy
            }
        }
        return null;
    }

    @Nullable
    private static Method findDeclaredPokemonMethod(Class<?> type, String methodName, Object pokemon) {
        for (Class<?> current = type; current != null && current != Object.class; current = current.getSuperclass()) {
            for (Method method : current.getDeclaredMethods()) {
                if (!method.getName().equals(methodName) || method.getParameterCount() != 1) {
                    continue;
                }
                final Class<?> param = method.getParameterTypes()[0];
                // The name comparison also accepts a parameter type with the same name but a
                // different Class object.
                if (pokemon == null || param.isInstance(pokemon) || param.getName().equals(pokemon.getClass().getName())) {
                    return method;
                }
            }
        }
        return null;
    }

    @Nullable
    private static Field findDeclaredField(Class<?> type, String fieldName) {
        Class<?> current = type;
        while (current != null && current != Object.class) {
            try {
                return current.getDeclaredField(fieldName);
            } catch (Throwable ignored) {
                current = current.getSuperclass();
            }
        }
        return null;
    }

    /**
     * Tries the item's own use-on-entity, then the stack's, then the entity's interactMob, against
     * an entity that is never added to the world. The first accepted result wins. The finally
     * block restores the Pokemon state captured before the entity was built and discards the
     * entity on every path, including exceptions.
     */
    private static UseItemShimResult tryUseMainHandItemOnSelfBattlerInteractionShims(class_3222 player, Object pokemon, class_1799 mainHand, List<String> lines) {
        Object originalState = invokeNoArg(pokemon, "getState");
        Object detachedEntity = null;
        try {
            detachedEntity = createDetachedPokemonEntityForUseItem(player, pokemon, lines);
            if (detachedEntity == null) {
                return new UseItemShimResult(false, "create-detached-entity", "no-entity");
            }

            // The real main-hand stack is passed in, so any consumption by the item lands on the
            // player's inventory.
            UseItemShimResult itemDirect = invokeItemUseOnEntity(mainHand, player, detachedEntity, class_1268.field_5808, lines, "detached-item-useOnEntity");
            if (itemDirect.accepted()) {
                return itemDirect;
            }

            UseItemShimResult stackDirect = invokeItemStackUseOnEntity(mainHand, player, detachedEntity, class_1268.field_5808, lines, "detached-stack-useOnEntity");
            if (stackDirect.accepted()) {
                return stackDirect;
            }

            Object detachedInteract = invokePokemonEntityInteractMob(detachedEntity, player, class_1268.field_5808, lines, "detached-entity-interactMob");
            boolean detachedAccepted = isAcceptedActionResult(detachedInteract);
            if (detachedAccepted) {
                return new UseItemShimResult(true, "detached-entity-interactMob", resultName(detachedInteract));
            }

            // The spawned-entity fallback is intentionally not used here.
            lines.add("[PocketMorph] self battler use-item spawned fallback skipped: disabled because it can leave duplicate client-side transformed models despite server cleanup.");

            return new UseItemShimResult(false, "detached-no-spawn", "detachedItem=" + itemDirect.resultName()
                    + ", detachedStack=" + stackDirect.resultName()
                    + ", detachedEntity=" + resultName(detachedInteract));
        } catch (Throwable t) {
            lines.add("[PocketMorph] self battler use-item interaction shim failed: " + shortError(t));
            return new UseItemShimResult(false, "interaction-shim-exception", t.getClass().getSimpleName());
        } finally {
            if (originalState != null) {
                invokeOneArgSideEffect(pokemon, "setState", originalState);
            }
            discardDetachedPokemonEntity(detachedEntity, lines);
        }
    }

    private static UseItemShimResult tryUseMainHandItemOnImmediateSpawnedSelfBattler(class_3222 player, Object pokemon, class_1799 mainHand, List<String> lines) {
        Object originalState = invokeNoArg(pokemon, "getState");
        Object entity = null;
        boolean spawned = false;
        try {
            entity = createDetachedPokemonEntityForUseItem(player, pokemon, lines);
            if (!(entity instanceof class_1297 minecraftEntity)) {
                return new UseItemShimResult(false, "spawned-entity-create", "no-entity");
            }
            prepareTemporaryUseItemEntity(player, minecraftEntity, lines);
            spawned = spawnTemporaryUseItemEntity(player, minecraftEntity, lines);
            if (!spawned) {
                return new UseItemShimResult(false, "spawned-entity-spawn", "spawn-failed");
            }

            Object managerResult = invokePlayerInteractionManagerInteractEntity(player, minecraftEntity, class_1268.field_5808, lines);
            if (isAcceptedActionResult(managerResult)) {
                return new UseItemShimResult(true, "spawned-player-interaction-manager", resultName(managerResult));
            }

            UseItemShimResult stackResult = invokeItemStackUseOnEntity(mainHand, player, minecraftEntity, class_1268.field_5808, lines, "spawned-stack-useOnEntity");
            if (stackResult.accepted()) {
                return stackResult;
            }

            Object entityResult = invokePokemonEntityInteractMob(minecraftEntity, player, class_1268.field_5808, lines, "spawned-entity-interactMob");
            if (isAcceptedActionResult(entityResult)) {
                return new UseItemShimResult(true, "spawned-entity-interactMob", resultName(entityResult));
            }

            return new UseItemShimResult(false, "spawned-fallback", "manager=" + resultName(managerResult)
                    + ", stack=" + stackResult.resultName()
                    + ", entity=" + resultName(entityResult));
        } catch (Throwable t) {
            lines.add("[PocketMorph] self battler use-item spawned fallback failed: " + shortError(t));
            return new UseItemShimResult(false, "spawned-fallback-exception", t.getClass().getSimpleName());
        } finally {
            if (originalState != null) {
                invokeOneArgSideEffect(pokemon, "setState", originalState);
            }
            discardDetachedPokemonEntity(entity, lines);
            if (spawned) {
                lines.add("[PocketMorph] self battler use-item spawned fallback cleanup: removed immediate temporary entity");
            }
        }
    }

    /**
     * The constructor is found by shape (world, pokemon, entity type) rather than by exact
     * signature. The entity is positioned at the player and returned without being added to the
     * world.
     */
    @Nullable
    private static Object createDetachedPokemonEntityForUseItem(class_3222 player, Object pokemon, List<String> lines) {
        if (player == null || pokemon == null) {
            return null;
        }
        try {
            Class<?> pokemonEntityClass = Class.forName("com.cobblemon.mod.common.entity.pokemon.PokemonEntity");
            Class<?> entitiesClass = Class.forName("com.cobblemon.mod.common.CobblemonEntities");
            Field pokemonTypeField = entitiesClass.getField("POKEMON");
            Object pokemonType = pokemonTypeField.get(null);
            Object world = player.method_37908();
            Constructor<?>[] constructors = pokemonEntityClass.getConstructors();
            for (Constructor<?> ctor : constructors) {
                Class<?>[] params = ctor.getParameterTypes();
                if (params.length == 3 && params[0].isInstance(world) && params[1].isInstance(pokemon) && params[2].isInstance(pokemonType)) {
                    Object entity = ctor.newInstance(world, pokemon, pokemonType);
                    if (entity instanceof class_1297 minecraftEntity) {
                        minecraftEntity.method_5808(player.method_23317(), player.method_23318(), player.method_23321(),
                                player.method_36454(), player.method_36455());
                        try {
                            minecraftEntity.method_5803(true);
                        } catch (Throwable ignored) {
                            // best effort
                        }
                    }
                    lines.add("[PocketMorph] self battler use-item detached entity: class=" + entity.getClass().getName()
                            + " spawned=false ticking=false world=" + world.getClass().getName());
                    return entity;
                }
            }
            lines.add("[PocketMorph] self battler use-item detached entity failed: compatible PokemonEntity constructor not found.");
        } catch (Throwable t) {
            lines.add("[PocketMorph] self battler use-item detached entity failed: " + shortError(t));
        }
        return null;
    }

    @Nullable
    private static Object invokePokemonEntityInteractMob(Object entity, class_3222 player, class_1268 hand, List<String> lines, String path) throws Exception {
        if (entity == null || player == null || hand == null) {
            return null;
        }
        for (String methodName : List.of("interactMob", "method_5992")) {
            for (Method method : entity.getClass().getMethods()) {
                if (!method.getName().equals(methodName) || method.getParameterCount() != 2) {
                    continue;
                }
                Class<?>[] params = method.getParameterTypes();
                if (params[0].isAssignableFrom(class_1657.class) || params[0].isInstance(player)) {
                    if (params[1].isAssignableFrom(class_1268.class) || params[1].isInstance(hand)) {
                        Object result = method.invoke(entity, player, hand);
                        lines.add("[PocketMorph] self battler use-item interaction call: path=" + path + " method=" + method.getName() + " result=" + result);
                        return result;
                    }
                }
            }
        }
        lines.add("[PocketMorph] self battler use-item interaction failed: path=" + path + " no interactMob/method_5992 method found.");
        return null;
    }

    private static UseItemShimResult invokeItemStackUseOnEntity(class_1799 stack, class_3222 player, Object entity, class_1268 hand, List<String> lines, String path) {
        if (stack == null || stack.method_7960() || player == null || entity == null || hand == null) {
            return new UseItemShimResult(false, path, "missing-input");
        }
        if (!(entity instanceof class_1309)) {
            lines.add("[PocketMorph] self battler use-item " + path + " skipped: target is not LivingEntity class=" + entity.getClass().getName());
            return new UseItemShimResult(false, path, "not-living-entity");
        }
        class_1309 livingEntity = (class_1309) entity;
        try {
            for (String methodName : List.of("useOnEntity", "method_7981")) {
                for (Method method : stack.getClass().getMethods()) {
                    if (!method.getName().equals(methodName) || method.getParameterCount() != 3) {
                        continue;
                    }
                    Class<?>[] params = method.getParameterTypes();
                    if (!params[0].isInstance(player)) continue;
                    if (!params[1].isInstance(livingEntity)) continue;
                    if (!params[2].isInstance(hand)) continue;
                    Object result = method.invoke(stack, player, livingEntity, hand);
                    lines.add("[PocketMorph] self battler use-item interaction call: path=" + path + " method=" + method.getName() + " result=" + result);
                    return new UseItemShimResult(isAcceptedActionResult(result), path, resultName(result));
                }
            }
            lines.add("[PocketMorph] self battler use-item interaction call: path=" + path + " skipped; ItemStack.useOnEntity method not found.");
            return new UseItemShimResult(false, path, "no-useOnEntity-method");
        } catch (Throwable t) {
            lines.add("[PocketMorph] self battler use-item interaction call failed: path=" + path + " error=" + shortError(t));
            return new UseItemShimResult(false, path + "-exception", t.getClass().getSimpleName());
        }
    }

    /**
     * Known method names are preferred. If none match, every other public non-bridge,
     * non-synthetic method with the same four parameter types is tried in getMethods() order, and
     * the first that returns without throwing decides the result.
     */
    private static UseItemShimResult invokeItemUseOnEntity(class_1799 stack, class_3222 player, Object entity, class_1268 hand, List<String> lines, String path) {
        if (stack == null || stack.method_7960() || player == null || entity == null || hand == null) {
            return new UseItemShimResult(false, path, "missing-input");
        }
        if (!(entity instanceof class_1309 livingEntity)) {
            lines.add("[PocketMorph] self battler use-item " + path + " skipped: target is not LivingEntity class=" + entity.getClass().getName());
            return new UseItemShimResult(false, path, "not-living-entity");
        }
        Object item;
        try {
            item = stack.method_7909();
        } catch (Throwable t) {
            lines.add("[PocketMorph] self battler use-item " + path + " skipped: could not read stack item " + shortError(t));
            return new UseItemShimResult(false, path, "no-item");
        }
        if (item == null) {
            return new UseItemShimResult(false, path, "null-item");
        }
        try {
            List<Method> candidates = new ArrayList<>();
            List<Method> fallbackCandidates = new ArrayList<>();
            for (Method method : item.getClass().getMethods()) {
                if (method.getParameterCount() != 4) {
                    continue;
                }
                Class<?>[] params = method.getParameterTypes();
                if (!params[0].isInstance(stack) || !params[1].isInstance(player) || !params[2].isInstance(livingEntity) || !params[3].isInstance(hand)) {
                    continue;
                }
                String name = method.getName();
                if ("useOnEntity".equals(name) || "method_7847".equals(name) || "method_7880".equals(name) || "method_7981".equals(name)) {
                    candidates.add(method);
                } else if (!method.isSynthetic() && !method.isBridge()) {
                    fallbackCandidates.add(method);
                }
            }
            if (candidates.isEmpty()) {
                candidates.addAll(fallbackCandidates);
            }
            for (Method method : candidates) {
                try {
                    Object result = method.invoke(item, stack, player, livingEntity, hand);
                    lines.add("[PocketMorph] self battler use-item interaction call: path=" + path + " item=" + item.getClass().getName() + " method=" + method.getName() + " result=" + result);
                    return new UseItemShimResult(isAcceptedActionResult(result), path, resultName(result));
                } catch (Throwable t) {
                    lines.add("[PocketMorph] self battler use-item interaction call failed: path=" + path + " item=" + item.getClass().getName() + " method=" + method.getName() + " error=" + shortError(t));
                }
            }
            lines.add("[PocketMorph] self battler use-item interaction call: path=" + path + " skipped; Item.useOnEntity-compatible method not found on " + item.getClass().getName());
            return new UseItemShimResult(false, path, "no-item-useOnEntity-method");
        } catch (Throwable t) {
            lines.add("[PocketMorph] self battler use-item interaction call failed: path=" + path + " error=" + shortError(t));
            return new UseItemShimResult(false, path + "-exception", t.getClass().getSimpleName());
        }
    }

    private static void prepareTemporaryUseItemEntity(class_3222 player, class_1297 entity, List<String> lines) {
        if (player == null || entity == null) {
            return;
        }
        try {
            entity.method_5808(player.method_23317(), player.method_23318(), player.method_23321(), player.method_36454(), player.method_36455());
            entity.method_5803(true);
            entity.method_5648(true);
            entity.method_5684(true);
            entity.method_5875(true);
            lines.add("[PocketMorph] self battler use-item spawned fallback entity prepared: invisible=true silent=true noGravity=true pos=" + String.format(Locale.ROOT, "%.2f,%.2f,%.2f", entity.method_23317(), entity.method_23318(), entity.method_23321()));
        } catch (Throwable t) {
            lines.add("[PocketMorph] self battler use-item spawned fallback entity prep warning: " + shortError(t));
        }
    }

    private static boolean spawnTemporaryUseItemEntity(class_3222 player, class_1297 entity, List<String> lines) {
        if (player == null || entity == null) {
            return false;
        }
        Object world = player.method_37908();
        if (world == null) {
            lines.add("[PocketMorph] self battler use-item spawned fallback failed: no server world");
            return false;
        }
        for (String name : List.of("spawnEntity", "method_8649")) {
            for (Method method : world.getClass().getMethods()) {
                if (!method.getName().equals(name) || method.getParameterCount() != 1) {
                    continue;
                }
                Class<?>[] params = method.getParameterTypes();
                if (!params[0].isInstance(entity)) {
                    continue;
                }
                try {
                    Object out = method.invoke(world, entity);
                    // A spawn call that returns something other than a Boolean counts as spawned.
                    boolean spawned = !(out instanceof Boolean b) || b;
                    lines.add("[PocketMorph] self battler use-item spawned fallback spawn call: method=" + method.getName() + " result=" + out + " spawned=" + spawned);
                    return spawned;
                } catch (Throwable t) {
                    lines.add("[PocketMorph] self battler use-item spawned fallback spawn call failed: method=" + method.getName() + " error=" + shortError(t));
                }
            }
        }
        lines.add("[PocketMorph] self battler use-item spawned fallback failed: no compatible ServerWorld.spawnEntity method found");
        return false;
    }

    @Nullable
    private static Object invokePlayerInteractionManagerInteractEntity(class_3222 player, class_1297 entity, class_1268 hand, List<String> lines) {
        Object manager = readPlayerInteractionManager(player);
        if (manager == null) {
            lines.add("[PocketMorph] self battler use-item interaction manager skipped: no interaction manager found");
            return null;
        }
        try {
            for (Method method : manager.getClass().getMethods()) {
                if (method.getParameterCount() != 3) {
                    continue;
                }
                Class<?>[] params = method.getParameterTypes();
                if (!params[0].isInstance(player) || !params[1].isInstance(entity) || !params[2].isInstance(hand)) {
                    continue;
                }
                Object result = method.invoke(manager, player, entity, hand);
                lines.add("[PocketMorph] self battler use-item interaction call: path=spawned-player-interaction-manager manager=" + manager.getClass().getName() + " method=" + method.getName() + " result=" + result);
                return result;
            }
            lines.add("[PocketMorph] self battler use-item interaction manager skipped: no compatible interactEntity method found on " + manager.getClass().getName());
        } catch (Throwable t) {
            lines.add("[PocketMorph] self battler use-item interaction manager failed: " + shortError(t));
        }
        return null;
    }

    /**
     * Takes the first non-null field, from the runtime class upward, whose name or type name
     * contains "interaction".
     */
    @Nullable
    private static Object readPlayerInteractionManager(class_3222 player) {
        if (player == null) {
            return null;
        }
        for (Class<?> cursor = player.getClass(); cursor != null; cursor = cursor.getSuperclass()) {
            for (Field field : cursor.getDeclaredFields()) {
                String name = field.getName().toLowerCase(Locale.ROOT);
                if (!name.contains("interaction") && !field.getType().getName().toLowerCase(Locale.ROOT).contains("interaction")) {
                    continue;
                }
                try {
                    field.setAccessible(true);
                    Object value = field.get(player);
                    if (value != null) {
                        return value;
                    }
                } catch (Throwable ignored) {
                }
            }
        }
        return null;
    }

    private static String resultName(@Nullable Object result) {
        return result == null ? "<null>" : String.valueOf(result);
    }

    /**
     * isAccepted() is used when present. Otherwise a result whose text contains SUCCESS or CONSUME
     * counts as accepted, and null never does.
     */
    private static boolean isAcceptedActionResult(@Nullable Object result) {
        if (result == null) {
            return false;
        }
        try {
            Method method = result.getClass().getMethod("isAccepted");
            Object out = method.invoke(result);
            if (out instanceof Boolean accepted) {
                return accepted;
            }
        } catch (Throwable ignored) {
        }
        String value = String.valueOf(result).toUpperCase(Locale.ROOT);
        return value.contains("SUCCESS") || value.contains("CONSUME");
    }

    /**
     * If the first removal call throws, the second form is tried. Values that are not entities are
     * ignored.
     */
    private static void discardDetachedPokemonEntity(@Nullable Object entity, List<String> lines) {
        if (!(entity instanceof class_1297 minecraftEntity)) {
            return;
        }
        try {
            minecraftEntity.method_31472();
            lines.add("[PocketMorph] self battler use-item detached entity cleanup: discarded");
        } catch (Throwable t) {
            try {
                minecraftEntity.method_5650(class_1297.class_5529.field_26999);
                lines.add("[PocketMorph] self battler use-item detached entity cleanup: removed");
            } catch (Throwable ignored) {
                lines.add("[PocketMorph] self battler use-item detached entity cleanup failed: " + shortError(t));
            }
        }
    }

    /**
     * Shows the battler's level only while its key equals the current disguise key. A live party
     * level is preferred, then the remembered hint. Both are capped at 999.
     */
    @Nullable
    public static Integer resolveActiveSelfBattlerLevelForLabel(class_3222 player, @Nullable SyncedDisguiseData currentState) {
        if (player == null || currentState == null) {
            return null;
        }
        PocketMorphConfig.ServerConfigData config = PocketMorphConfig.getServer();
        PocketMorphConfig.SelfBattlerOptions options = config == null ? null : config.selfBattlers;
        if (options == null || !options.enableSelfBattlers) {
            return null;
        }
        ensureActiveEntryLoadedFromDisk(player, null);
        ActivePartyEntry active = ACTIVE_PARTY_ENTRIES.get(player.method_5667());
        if (active == null) {
            return null;
        }
        BattleIdentity currentIdentity = buildBattleIdentity(currentState.species(), clean(currentState.properties(), ""));
        if (currentIdentity == null || clean(currentIdentity.key(), "").isBlank() || !active.key().equals(currentIdentity.key())) {
            return null;
        }
        Object pokemon = getActivePokemon(player, active);
        Integer partyLevel = extractPokemonLevel(pokemon);
        if (partyLevel != null && partyLevel > 0) {
            rememberLabelLevelHint(player, active.key(), partyLevel);
            return Math.min(partyLevel, 999);
        }
        ActiveLabelLevelHint hint = ACTIVE_LABEL_LEVEL_HINTS.get(player.method_5667());
        if (hint != null && active.key().equals(hint.key()) && hint.level() > 0) {
            return Math.min(hint.level(), 999);
        }
        return null;
    }

    /**
     * Returns properties whose cosmetic comes from the battler's own cosmetic slot, or null to
     * keep the requested properties. The notice cache is cleared on every exit that finds no
     * matching battler.
     */
    @Nullable
    public static String resolveActiveSelfBattlerVisualProperties(class_3222 player, @Nullable SyncedDisguiseData currentState) {
        if (player == null || currentState == null) {
            return null;
        }
        PocketMorphConfig.ServerConfigData config = PocketMorphConfig.getServer();
        PocketMorphConfig.SelfBattlerOptions options = config == null ? null : config.selfBattlers;
        if (options == null || !options.enableSelfBattlers) {
            COSMETIC_VISUAL_NOTICE_SIGNATURES.remove(player.method_5667());
            return null;
        }
        ensureActiveEntryLoadedFromDisk(player, null);
        ActivePartyEntry active = ACTIVE_PARTY_ENTRIES.get(player.method_5667());
        if (active == null) {
            COSMETIC_VISUAL_NOTICE_SIGNATURES.remove(player.method_5667());
            return null;
        }
        String requestedProperties = clean(currentState.properties(), "");
        BattleIdentity currentIdentity = buildBattleIdentity(currentState.species(), requestedProperties);
        if (currentIdentity == null || clean(currentIdentity.key(), "").isBlank() || !active.key().equals(currentIdentity.key())) {
            COSMETIC_VISUAL_NOTICE_SIGNATURES.remove(player.method_5667());
            return null;
        }
        Object pokemon = getActivePokemon(player, active);
        if (pokemon == null) {
            return null;
        }
        class_1799 actualCosmetic = getPokemonItemStack(pokemon, false);
        String actualCosmeticAlias = CosmeticDisguisePropertyResolver.customCosmeticAliasId(actualCosmetic);
        String actualCosmeticId = actualCosmeticAlias == null ? CosmeticDisguisePropertyResolver.itemId(actualCosmetic) : actualCosmeticAlias;
        String requestedCosmetic = CosmeticDisguisePropertyResolver.extractCosmeticProperty(requestedProperties);

        // The battler's own cosmetic item decides the cosmetic shown, not the requested properties.
        String battlerBaseProperties = CosmeticDisguisePropertyResolver.withoutCosmeticPropertiesAndResolvedAspects(pokemon, requestedProperties);
        String customCosmeticProperties = CosmeticDisguisePropertyResolver.customCosmeticVisualProperties(pokemon, actualCosmetic, battlerBaseProperties);
        String effectiveProperties = customCosmeticProperties != null
            ? customCosmeticProperties
            : (actualCosmeticId == null || actualCosmeticId.isBlank()
                ? battlerBaseProperties
                : CosmeticDisguisePropertyResolver.withCosmeticProperty(battlerBaseProperties, actualCosmeticId));
        // The request named a cosmetic, the battler has none, and nothing else is left.
        // "cosmetic=clear" makes the shown model drop the cosmetic rather than keep the requested
        // one.
        if ((actualCosmeticId == null || actualCosmeticId.isBlank()) && requestedCosmetic != null && (effectiveProperties == null || effectiveProperties.isBlank())) {
            effectiveProperties = "cosmetic=clear";
        }
        // Null means the requested properties can be used unchanged.
        String normalizedRequested = clean(requestedProperties, "");
        String normalizedEffective = clean(effectiveProperties, "");

        if (requestedCosmetic != null && !CosmeticDisguisePropertyResolver.itemMatchesProperty(actualCosmetic, requestedCosmetic)) {
            sendCosmeticMismatchNotice(player, currentState.species(), requestedCosmetic, actualCosmeticId, active.key());
        } else if (requestedCosmetic == null) {
            COSMETIC_VISUAL_NOTICE_SIGNATURES.remove(player.method_5667());
        }
        if (normalizedEffective.equals(normalizedRequested)) {
            return null;
        }
        return normalizedEffective.isBlank() ? null : normalizedEffective;
    }


    private static void sendCosmeticMismatchNotice(class_3222 player, String species, String requestedCosmetic, String actualCosmeticId, String activeKey) {
        if (player == null) {
            return;
        }
        String actual = actualCosmeticId == null || actualCosmeticId.isBlank() ? "<none>" : actualCosmeticId;
        String signature = clean(species, "") + "|" + clean(requestedCosmetic, "") + "|" + actual + "|" + clean(activeKey, "");
        // put returns the previous signature, so an unchanged mismatch is logged once rather than
        // on every sync.
        String previous = COSMETIC_VISUAL_NOTICE_SIGNATURES.put(player.method_5667(), signature);
        if (signature.equals(previous)) {
            return;
        }
        try {
            PocketMorph.LOGGER.debug("[{}] showing active self-battler appearance for player={} species={} requestedCosmetic={} actualCosmetic={} activeKey={}",
                "PocketMorph", player.method_7334().getName(), species, requestedCosmetic, actualCosmeticId, activeKey);
        } catch (Throwable ignored) {
        }

    }

    private static boolean isAddAction(String action) {
        return action.equals("add") || action.equals("sync") || action.equals("join") || action.equals("enable");
    }

    private static boolean isRemoveAction(String action) {
        return action.equals("remove") || action.equals("clear") || action.equals("detach") || action.equals("disable");
    }

    private static boolean isRescueAction(String action) {
        return action.equals("rescue") || action.equals("recover") || action.equals("repair");
    }

    private static boolean isForceRemoveAction(String action) {
        return action.equals("forceremove") || action.equals("force-remove") || action.equals("purge") || action.equals("remove-orphans") || action.equals("removeorphans");
    }

    /**
     * With no UUID given, only a conflict already pending can block. The made-up conflict in
     * matchingEvolutionConflict needs a UUID.
     */
    private static boolean promptBlockingEvolutionConflict(class_3222 player, String identityKey, String action, List<String> lines) {
        PendingEvolutionConflict conflict = matchingEvolutionConflict(player, identityKey, null);
        if (conflict == null) {
            return false;
        }
        lines.add("[PocketMorph] Evolution conflict pending for " + prettifySpeciesName(conflict.newSpecies()) + ". Choose Overwrite or Keep.");
        maybeSendEvolutionConflictPrompt(player, conflict, true, lines, "blocked-action-" + clean(action, "unknown"));
        return true;
    }

    /**
     * This also makes a conflict when none is pending. If the record stored under the key holds a
     * different Pokemon UUID than the one being saved, a conflict with keepChosen=true is stored.
     * So no save path can overwrite another Pokemon's record without the Overwrite choice. A blank
     * key or a null UUID only returns an already pending conflict.
     */
    private static PendingEvolutionConflict matchingEvolutionConflict(class_3222 player, String key, @Nullable UUID pokemonUuid) {
        if (player == null) {
            return null;
        }
        String cleanedKey = clean(key, "");
        PendingEvolutionConflict conflict = EVOLUTION_CONFLICTS.get(player.method_5667());
        if (conflict == null && pokemonUuid != null && !cleanedKey.isBlank()) {
            SavedRecordInfo saved = findSavedRecordByKey(player, cleanedKey);
            if (saved != null && saved.pokemonUuid() != null && !pokemonUuid.equals(saved.pokemonUuid())) {
                ActivePartyEntry active = ACTIVE_PARTY_ENTRIES.get(player.method_5667());
                String species = active != null && cleanedKey.equals(active.key())
                    ? clean(active.species(), activeKeySpecies(cleanedKey))
                    : activeKeySpecies(cleanedKey);
                String creationInput = active != null && cleanedKey.equals(active.key())
                    ? clean(active.creationInput(), species)
                    : species;
                // A made-up conflict has a blank oldKey and oldSpecies because no migration
                // started it. It uses the active entry's species and creation input only when the
                // key is the active one; otherwise it uses the species part of the key.
                conflict = new PendingEvolutionConflict("", cleanedKey, "", clean(species, "pokemon"), "", clean(creationInput, clean(species, "pokemon")), pokemonUuid, saved.pokemonUuid(), System.currentTimeMillis(), 0L, true);
                EVOLUTION_CONFLICTS.put(player.method_5667(), conflict);
            }
        }
        if (conflict == null) {
            return null;
        }
        // A blank key matches any pending conflict. So promptBlockingEvolutionConflict with an
        // empty identity key blocks whenever the player has one.
        if (!cleanedKey.isBlank() && !cleanedKey.equals(conflict.newKey())) {
            return null;
        }
        if (pokemonUuid != null && conflict.newPokemonUuid() != null && !pokemonUuid.equals(conflict.newPokemonUuid())) {
            return null;
        }
        return conflict;
    }

    /**
     * A reason containing "overwrite-approved" is the only bypass. The owner's Overwrite choice
     * passes "evolution-conflict-overwrite-approved", so that save must keep this substring. Every
     * other save under a conflicting key is refused here, even from the server-stop or remove
     * paths.
     */
    private static boolean shouldBlockEvolutionConflictRecordWrite(class_3222 player, String key, UUID pokemonUuid, String reason, List<String> lines) {
        if (reason != null && reason.toLowerCase(Locale.ROOT).contains("overwrite-approved")) {
            return false;
        }
        PendingEvolutionConflict conflict = matchingEvolutionConflict(player, key, pokemonUuid);
        if (conflict == null) {
            return false;
        }
        String lowerReason = reason == null ? "" : reason.toLowerCase(Locale.ROOT);
        if (lines != null && !lowerReason.contains("remove-before-detach")) {
            lines.add("[PocketMorph] Evolution conflict pending for " + prettifySpeciesName(conflict.newSpecies()) + ". Save skipped.");
        }
        // "server-stop" and "remove-before-detach" saves are still refused, but they do not
        // prompt. "remove-before-detach" also adds no "Save skipped" line, so a detach during a
        // pending conflict stays quiet and leaves the existing save untouched.
        if (!lowerReason.contains("server-stop") && !lowerReason.contains("remove-before-detach")) {
            maybeSendEvolutionConflictPrompt(player, conflict, true, lines, "blocked-save-" + clean(reason, "unknown"));
        }
        return true;
    }

    private static void maybeSendEvolutionConflictPrompt(class_3222 player, PendingEvolutionConflict conflict, boolean force, List<String> lines, String source) {
        if (player == null || conflict == null) {
            return;
        }
        long now = System.currentTimeMillis();
        // The cooldown applies only when force is false. A forced prompt always goes out and
        // restarts the cooldown.
        if (!force && conflict.lastPromptMs() > 0L && now - conflict.lastPromptMs() < EVOLUTION_CONFLICT_AUTO_PROMPT_COOLDOWN_MS) {
            return;
        }
        PendingEvolutionConflict prompted = conflict.withLastPromptMs(now);
        EVOLUTION_CONFLICTS.put(player.method_5667(), prompted);
        ModPayloads.sendSelfBattlerEvolutionConflictPrompt(player, prompted.oldSpecies(), prompted.newSpecies(), prompted.oldKey(), prompted.newKey(), prompted.newPokemonUuid(), prompted.existingPokemonUuid(), clean(source, "unknown"));
    }

    private static void clearEvolutionConflict(class_3222 player, String reason, List<String> lines) {
        if (player == null) {
            return;
        }
        PendingEvolutionConflict removed = EVOLUTION_CONFLICTS.remove(player.method_5667());
        if (removed != null && isDetailedLifecycleLoggingEnabled()) {
            PocketMorph.LOGGER.debug("[{}] cleared self-battler evolution conflict: player={} reason={} newKey={} newUuid={} existingUuid={}",
                    "PocketMorph", player.method_7334().getName(), printable(reason), removed.newKey(),
                    printableUuid(removed.newPokemonUuid()), printableUuid(removed.existingPokemonUuid()));
        }
    }

    /**
     * Any choice other than overwrite, replace or yes means keep, including a missing choice.
     */
    public static String handleEvolutionConflictChoice(class_3222 player, String rawChoice) {
        List<String> playerLines = new ArrayList<>();
        List<String> detailLines = new ArrayList<>();
        String choice = clean(rawChoice, "keep").toLowerCase(Locale.ROOT);
        boolean overwrite = choice.equals("overwrite") || choice.equals("replace") || choice.equals("yes");
        detailLines.add("[PocketMorph] self battler evolution conflict choice: choice=" + choice);
        if (player == null) {
            return "[PocketMorph] Evolution conflict failed.";
        }
        PendingEvolutionConflict conflict = EVOLUTION_CONFLICTS.get(player.method_5667());
        if (conflict == null) {
            return "[PocketMorph] No evolution conflict pending.";
        }

        ensureActiveEntryLoadedFromDisk(player, detailLines);
        ActivePartyEntry active = ACTIVE_PARTY_ENTRIES.get(player.method_5667());
        Object pokemon = active == null ? null : getActivePokemon(player, active);
        UUID activeUuid = extractPokemonUuid(pokemon);
        // The conflict is only valid while the evolved Pokemon is still the tracked party battler.
        // Otherwise it is dropped with no save.
        if (active == null || pokemon == null || conflict.newPokemonUuid() == null || !conflict.newPokemonUuid().equals(activeUuid)) {
            playerLines.add("[PocketMorph] Evolution conflict cleared; active battler changed.");
            clearEvolutionConflict(player, "conflict-choice-active-missing", detailLines);
            detailLines.addAll(playerLines);
            logLifecycleLines(detailLines);
            return String.join("\n", playerLines);
        }

        if (overwrite) {
            markPocketMorphSelfBattler(pokemon, conflict.newKey());
            safeSetTradeableFalse(pokemon);
            rememberLabelLevelHint(player, conflict.newKey(), pokemon);
            // The save runs before the marker and conflict are cleared. Its reason contains
            // "overwrite-approved", which is what lets it past the conflict guard.
            savePokemonRecord(player, conflict.newKey(), conflict.newSpecies(), conflict.creationInput(), pokemon, detailLines, "evolution-conflict-overwrite-approved");
            ActivePartyEntry migrated = new ActivePartyEntry(conflict.newKey(), conflict.newPokemonUuid(), active.slot(), conflict.newSpecies(), conflict.creationInput());
            ACTIVE_PARTY_ENTRIES.put(player.method_5667(), migrated);
            writeActiveEntry(player, migrated, detailLines);
            clearEvolutionConflict(player, "overwrite-approved", detailLines);
            playerLines.add("[PocketMorph] Saved evolved " + prettifySpeciesName(conflict.newSpecies()) + ".");
        } else {
            // Keep leaves the conflict in place with keepChosen set. Saves under the new key stay
            // refused, so the existing record survives even when the evolved battler is later
            // detached.
            PendingEvolutionConflict kept = conflict.withKeepChosen(true).withLastPromptMs(System.currentTimeMillis());
            EVOLUTION_CONFLICTS.put(player.method_5667(), kept);
            detailLines.add("[PocketMorph] self battler evolution conflict result: kept existing saved " + conflict.newSpecies() + " record; active evolved battler remains unsaved for this identity.");
            playerLines.add("[PocketMorph] Kept existing " + prettifySpeciesName(conflict.newSpecies()) + " save.");
        }

        detailLines.addAll(playerLines);
        logLifecycleLines(detailLines);
        return String.join("\n", playerLines);
    }

    /**
     * The report is always logged. The player sees the full report only with detailed lifecycle
     * logging on, otherwise a one-line summary.
     */
    public static String prepareSelfBattlerPlayerResponse(class_3222 player, String action, String report) {
        logLifecycleReport(report);
        if (isDetailedLifecycleLoggingEnabled()) {
            return clean(report, "[PocketMorph] Battler action returned no details.");
        }
        return buildConciseSelfBattlerPlayerResponse(player, action, report);
    }

    public static String prepareItemAccessPlayerResponse(class_3222 player, String action, String report) {
        logLifecycleReport(report);
        if (isDetailedLifecycleLoggingEnabled()) {
            return clean(report, "[PocketMorph] Battler item action returned no details.");
        }
        return buildConciseItemAccessPlayerResponse(player, action, report);
    }

    private static void logLifecycleReport(String report) {
        if (report == null || report.isBlank()) {
            return;
        }

        List<String> lines = new ArrayList<>();
        for (String line : report.split("\\R")) {
            if (line == null || line.isBlank()) {
                continue;
            }
            lines.add(line);
        }
        logLifecycleLines(lines);
    }

    /**
     * The reply is chosen by matching substrings of the detailed report lines built elsewhere in
     * this class, such as "party has no free slot", "self battler add result:" and "safety stop".
     * Rewording one of those lines silently changes which short reply the player gets.
     */
    private static String buildConciseSelfBattlerPlayerResponse(class_3222 player, String action, String report) {
        String safeAction = clean(action, "status").toLowerCase(Locale.ROOT).replace('_', '-');
        String lower = clean(report, "").toLowerCase(Locale.ROOT);

        // A pending-conflict line must win over the generic failure checks below. Those would
        // otherwise report only "synchronization failed".
        String conflict = firstReportLineContaining(report, "evolution conflict pending");
        if (conflict != null) {
            return conflict;
        }
        if (lower.contains("selfbattlers.enableselfbattlers is false") || lower.contains("self battler note: selfbattlers.enableselfbattlers is false")) {
            return "[PocketMorph] Battler mode is disabled on this server.";
        }
        if (lower.contains("no active transformed species found")) {
            return "[PocketMorph] Transform before using the Battler.";
        }

        if (isAddAction(safeAction)) {
            if (lower.contains("party has no free slot")) {
                return "[PocketMorph] Your party is full. Free a slot before activating the Battler.";
            }
            if (lower.contains("self battler add result:")) {
                return "[PocketMorph] Self-Pokémon synchronized.";
            }
            return containsFailureOrBlock(lower) || lower.contains(" warning")
                    ? "[PocketMorph] Battler synchronization failed."
                    : "[PocketMorph] Battler synchronization completed.";
        }

        if (isRemoveAction(safeAction)) {
            if (lower.contains("self battler remove result:")) {
                return "[PocketMorph] Self-Pokémon removed from your party.";
            }
            if (lower.contains("force-remove result: no protected") || lower.contains("no active marker was tracked")) {
                return "[PocketMorph] No active self-Pokémon was found.";
            }
            if (lower.contains("safety stop")) {
                return "[PocketMorph] Removal stopped to protect another Pokémon. Use Rescue or Force Remove if needed.";
            }
            return containsFailureOrBlock(lower) || lower.contains(" warning")
                    ? "[PocketMorph] Self-Pokémon could not be removed. Try again."
                    : "[PocketMorph] Battler removal completed.";
        }

        if (isRescueAction(safeAction)) {
            if (lower.contains("rescue result: restored active tracking")) {
                return "[PocketMorph] Battler tracking restored.";
            }
            if (lower.contains("rescue result: no protected")) {
                return "[PocketMorph] No protected self-Pokémon needed recovery.";
            }
            return containsFailureOrBlock(lower)
                    ? "[PocketMorph] Battler recovery failed."
                    : "[PocketMorph] Battler recovery completed.";
        }

        if (isForceRemoveAction(safeAction)) {
            if (lower.contains("force-remove result: removed")) {
                return "[PocketMorph] Protected self-Pokémon removed.";
            }
            if (lower.contains("force-remove result: no protected")) {
                return "[PocketMorph] No protected self-Pokémon was found.";
            }
            return containsFailureOrBlock(lower)
                    ? "[PocketMorph] Force removal could not be completed."
                    : "[PocketMorph] Force removal completed.";
        }

        if (isBattleAction(safeAction) || safeAction.equals("debug") || safeAction.equals("key")) {
            return "[PocketMorph] Detailed Battler diagnostics are disabled. Enable enableDetailedLifecycleLogging to view them.";
        }

        if (safeAction.equals("status")) {
            ensureActiveEntryLoadedFromDisk(player, null);
            ActivePartyEntry active = player == null ? null : ACTIVE_PARTY_ENTRIES.get(player.method_5667());
            Object pokemon = active == null || player == null ? null : getActivePokemon(player, active);
            return pokemon == null
                    ? "[PocketMorph] No active self-Pokémon."
                    : "[PocketMorph] Self-Pokémon is active.";
        }

        return containsFailureOrBlock(lower)
                ? "[PocketMorph] Battler action failed."
                : "[PocketMorph] Battler action completed.";
    }

    /**
     * Like the battler reply, this depends on exact report wording ("does not match the current
     * transformation identity", "main-hand item is not a valid cobblemon cosmetic item", "self
     * battler item result: cleared"). Keep it in step with buildItemAccessReport.
     */
    private static String buildConciseItemAccessPlayerResponse(class_3222 player, String action, String report) {
        String safeAction = normalizeItemAccessAction(action);
        String lower = clean(report, "").toLowerCase(Locale.ROOT);

        if (lower.contains("no active self-pokemon") || lower.contains("active self-pokemon could not be found")) {
            return "[PocketMorph] No active self-Pokémon is available.";
        }
        if (lower.contains("selfbattlers.enableselfbattlers is false")) {
            return "[PocketMorph] Battler items are disabled on this server.";
        }
        if (lower.contains("enableselfbattlerhelditemaccess is false")) {
            return safeAction.equals("use")
                    ? "[PocketMorph] Item use is disabled on this server."
                    : "[PocketMorph] Held-item changes are disabled on this server.";
        }
        if (lower.contains("enableselfbattlercosmeticitemaccess is false")) {
            return "[PocketMorph] Cosmetic changes are disabled on this server.";
        }
        if (lower.contains("does not match the current transformation identity")) {
            return "[PocketMorph] Your self-Pokémon is out of sync. Sync it before changing items.";
        }
        if (lower.contains("main-hand item is not a valid cobblemon cosmetic item")) {
            return "[PocketMorph] That item can't be used as a cosmetic by this Pokémon.";
        }

        if (safeAction.equals("use")) {
            if (lower.contains("hold the item you want to use in your main hand")) {
                return "[PocketMorph] Hold the item you want to use in your main hand.";
            }
            if (lower.contains("finish the battle first") || lower.contains("outside-battle only")) {
                return "[PocketMorph] Finish the battle before using an item.";
            }
            // A successful use already sent its own visible feedback through
            // sendUseItemVisibleFeedback. The empty string avoids a second message.
            if (lower.contains("self battler use-item result:")) {
                return "";
            }
            return containsFailureOrBlock(lower)
                    ? "[PocketMorph] That item could not be used on your self-Pokémon."
                    : "";
        }

        if (safeAction.equals("status")) {
            ensureActiveEntryLoadedFromDisk(player, null);
            ActivePartyEntry active = player == null ? null : ACTIVE_PARTY_ENTRIES.get(player.method_5667());
            Object pokemon = active == null || player == null ? null : getActivePokemon(player, active);
            if (pokemon == null) {
                return "[PocketMorph] No active self-Pokémon is available.";
            }
            String heldName = conciseSlotItemName(getPokemonItemStack(pokemon, true));
            String cosmeticName = conciseSlotItemName(getPokemonItemStack(pokemon, false));
            return "[PocketMorph] Held item: " + heldName + ". Cosmetic: " + cosmeticName + ".";
        }

        boolean cosmetic = safeAction.equals("cosmetic") || safeAction.equals("clear-cosmetic");
        boolean held = safeAction.equals("held") || safeAction.equals("clear-held");
        if (lower.contains("self battler item result: cleared")) {
            return cosmetic ? "[PocketMorph] Cosmetic removed." : "[PocketMorph] Held item removed.";
        }
        if (lower.contains("self battler item result: assigned")) {
            return cosmetic ? "[PocketMorph] Cosmetic equipped." : "[PocketMorph] Held item equipped.";
        }
        if (containsFailureOrBlock(lower) || lower.contains(" warning")) {
            return cosmetic
                    ? "[PocketMorph] Cosmetic update failed."
                    : held
                    ? "[PocketMorph] Held-item update failed."
                    : "[PocketMorph] Battler item action failed.";
        }
        return "[PocketMorph] Battler item action completed.";
    }

    private static boolean containsFailureOrBlock(String lowerReport) {
        String lower = clean(lowerReport, "").toLowerCase(Locale.ROOT);
        return lower.contains(" failed") || lower.contains(" blocked") || lower.contains(" safety stop");
    }

    private static String firstReportLineContaining(String report, String needle) {
        if (report == null || report.isBlank() || needle == null || needle.isBlank()) {
            return null;
        }
        String lowerNeedle = needle.toLowerCase(Locale.ROOT);
        for (String line : report.split("\\R")) {
            if (line != null && line.toLowerCase(Locale.ROOT).contains(lowerNeedle)) {
                return line.trim();
            }
        }
        return null;
    }

    private static String conciseSlotItemName(@Nullable class_1799 stack) {
        return stack == null || stack.method_7960() ? "None" : describeItemDisplayName(stack);
    }

    private static void logLifecycleLines(List<String> lines) {
        if (lines == null || lines.isEmpty()) {
            return;
        }

        boolean detailed = isDetailedLifecycleLoggingEnabled();
        for (String line : lines) {
            if (line == null || line.isBlank()) {
                continue;
            }

            if (detailed || shouldLogLifecycleLineAtInfo(line)) {
                PocketMorph.LOGGER.info(line);
            } else {
                PocketMorph.LOGGER.debug(line);
            }
        }
    }

    public static boolean isDetailedLifecycleLoggingEnabled() {
        try {
            PocketMorphConfig.ServerConfigData config = PocketMorphConfig.getServer();
            return config != null && config.logging != null && config.logging.enableDetailedLifecycleLogging;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Failure-like words and the listed summary prefixes go to info, and everything else to debug
     * unless detailed logging is on.
     */
    private static boolean shouldLogLifecycleLineAtInfo(String line) {
        String lower = line.toLowerCase(Locale.ROOT);

        // Keep warning/error lines visible even when detailed logging is disabled.
        if (lower.contains(" failed")
                || lower.contains(" warning")
                || lower.contains(" blocked")
                || lower.contains(" safety stop")
                || lower.contains(" skipped")) {
            return true;
        }

        // Transform transitions are logged as summary lines.
        if (lower.contains("self battler transform-change: detected")) {
            return true;
        }
        if (lower.contains("self battler transform-change: refreshed label level")) {
            return true;
        }
        if (lower.contains("self battler transform-clear:")) {
            return true;
        }

        // Keep only major lifecycle outcomes in normal server logs.
        if (lower.contains("self battler add result:")) {
            return true;
        }
        if (lower.contains("self battler remove result:")) {
            return true;
        }
        if (lower.contains("self battler instant post-battle recall result:")) {
            return true;
        }
        if (lower.contains("self battler storage guard:")) {
            return true;
        }
        if (lower.contains("self battler item result:")) {
            return true;
        }
        if (lower.contains("self battler item blocked:") || lower.contains("self battler item failed:")) {
            return true;
        }
        if (lower.contains("self battler use-item blocked:") || lower.contains("self battler use-item failed:")) {
            return true;
        }
        if (lower.contains("self battler evolution sync:") || lower.contains("self battler evolution conflict")) {
            return true;
        }

        return false;
    }

    /**
     * Adds the current identity's battler. A tracked battler with the same key that is still in
     * its slot is only refreshed and saved. A different key is saved and removed first, so at most
     * one self-Pokemon stays tracked per player.
     */
    private static List<String> addOrReplaceSelfBattler(class_3222 player, BattleIdentity identity, String effectiveProperties, PocketMorphConfig.SelfBattlerOptions options) {
        List<String> lines = new ArrayList<>();
        if (player == null || identity == null) {
            lines.add("[PocketMorph] self battler add failed: missing player or identity context");
            return lines;
        }

        ensureActiveEntryLoadedFromDisk(player, lines);
        ActivePartyEntry existing = ACTIVE_PARTY_ENTRIES.get(player.method_5667());
        // Without a tracked entry, a protected battler already in the party is adopted first.
        // Otherwise a second copy would be inserted next to an untracked one.
        if (existing == null) {
            // Recover a protected battler already in the party before creating or restoring a new one.
            String expectedCreationInput = buildCreationInput(identity, effectiveProperties, options);
            existing = recoverProtectedSelfBattlerFromParty(player, identity.key(), identity.displaySpecies(), expectedCreationInput, lines, "add-preflight");
        }

        if (existing != null) {
            if (existing.key().equals(identity.key()) && activeEntryStillInParty(player, existing)) {
                Object activePokemon = getActivePokemon(player, existing);
                if (activePokemon != null) {
                    enforceCurrentVisualProperties(activePokemon, identity, effectiveProperties, lines);
                    rememberLabelLevelHint(player, existing.key(), activePokemon);
                    savePokemonRecord(player, existing.key(), existing.species(), existing.creationInput(), activePokemon, lines, "same-key-active");
                    writeActiveEntry(player, existing, lines);
                }

                lines.add("[PocketMorph] self battler add result: tracked self-Pokemon is already present in party slot " + (existing.slot() + 1)
                        + " key=" + existing.key() + "; saved persistent record refresh.");
                return lines;
            }

            lines.add("[PocketMorph] self battler add: saving/removing previous tracked party entry before adding current key. previous=" + existing.describe());
            lines.addAll(removeActiveSelfBattler(player));
        }

        Object party = resolveParty(player, lines);
        if (party == null) {
            return lines;
        }

        // The free slot is read after any earlier removal, so a slot just freed by the swap can be
        // reused.
        Object firstFree = invokeNoArg(party, "getFirstAvailablePosition");
        if (firstFree == null) {
            lines.add("[PocketMorph] self battler add blocked: party has no free slot.");
            appendPartySummary(lines, party);
            return lines;
        }

        String creationInput = buildCreationInput(identity, effectiveProperties, options);
        // A saved record for the key takes priority. A fresh Pokemon is built from creationInput
        // only when no record loads.
        Object pokemon = loadSavedPokemonRecord(player, identity, creationInput, lines);
        boolean restored = pokemon != null;

        if (pokemon == null) {
            pokemon = createPokemonFromProperties(player, creationInput, lines);
        }
        if (pokemon == null) {
            return lines;
        }

        // Initial IVs are applied only to freshly generated Pokemon, so a restored battler keeps
        // its saved IVs.
        if (!restored) {
            applyInitialIvs(pokemon, options, lines);
        }
        enforceCurrentVisualProperties(pokemon, identity, effectiveProperties, lines);
        safeSetTradeableFalse(pokemon);
        // The mark and tradeable flag are set before insertion, so the storage guards see a
        // protected Pokemon from its first moment in the party.
        markPocketMorphSelfBattler(pokemon, identity.key());

        if (!invokeSetAtPosition(party, firstFree, pokemon, lines)) {
            lines.add("[PocketMorph] self battler add failed: could not insert " + (restored ? "saved" : "generated") + " Pokemon into first free party slot");
            return lines;
        }

        sendOwnerPartySnapshot(party, player, lines, restored ? "restore-saved-record" : "add-or-replace");

        UUID pokemonUuid = extractPokemonUuid(pokemon);
        int slot = extractPartySlot(firstFree);
        // If the insert returned no usable position, extractPartySlot falls back to slot 0 and the
        // recorded slot may be wrong. Later lookups recover by scanning for the UUID.
        ActivePartyEntry entry = new ActivePartyEntry(identity.key(), pokemonUuid, slot, identity.displaySpecies(), creationInput);
        ACTIVE_PARTY_ENTRIES.put(player.method_5667(), entry);
        rememberLabelLevelHint(player, identity.key(), pokemon);
        writeActiveEntry(player, entry, lines);
        savePokemonRecord(player, identity.key(), identity.displaySpecies(), creationInput, pokemon, lines, restored ? "restore-active" : "new-active");

        lines.add("[PocketMorph] self battler add result: "
                + (restored ? "restored saved" : "inserted new tracked") + " self-Pokemon into party slot " + (slot + 1)
                + " key=" + identity.key()
                + " pokemonUuid=" + printableUuid(pokemonUuid)
                + " creationInput='" + creationInput + "'");
        lines.add("[PocketMorph] self battler add note: one active self-Pokémon is kept in the party at a time; storage guards remain active.");
        appendPartySummary(lines, party);
        return lines;
    }

    /**
     * Saves the tracked battler and detaches it. Every early return before a successful removal
     * keeps the in-memory and on-disk marker, so the removal can be retried.
     */
    private static List<String> removeActiveSelfBattler(class_3222 player) {
        List<String> lines = new ArrayList<>();
        if (player == null) {
            lines.add("[PocketMorph] self battler remove failed: no server player context");
            return lines;
        }

        ensureActiveEntryLoadedFromDisk(player, lines);
        ActivePartyEntry entry = ACTIVE_PARTY_ENTRIES.get(player.method_5667());
        // With no marker, this scans for protected orphans instead. A remove command never
        // silently does nothing while a marked Pokemon is still in the party.
        if (entry == null) {
            lines.add("[PocketMorph] self battler remove: no active marker was tracked; scanning party for orphaned protected PocketMorph self-Pokemon before giving up.");
            List<String> rescueLines = forceRemoveProtectedSelfBattlers(player, null, "remove-orphan-fallback");
            lines.addAll(rescueLines);
            return lines;
        }

        Object party = resolveParty(player, lines);
        if (party == null) {
            lines.add("[PocketMorph] self battler remove warning: could not resolve party for removal. Keeping persistent active marker so removal can be retried. entry="
                    + entry.describe());
            return lines;
        }

        Object position = createPartyPosition(entry.slot(), lines);
        // The Cobblemon position object is tried first, then a plain int index, because party
        // lookups may accept either form.
        Object pokemonAtSlot = position == null ? null : invokeOneArg(party, "get", position);
        if (pokemonAtSlot == null) {
            pokemonAtSlot = invokeOneArg(party, "get", entry.slot());
        }
        UUID foundUuid = extractPokemonUuid(pokemonAtSlot);
        // This check needs both UUIDs. An empty tracked slot skips it and falls through to
        // clear-at-position below, which then clears tracking.
        if (entry.pokemonUuid() != null && foundUuid != null && !entry.pokemonUuid().equals(foundUuid)) {
            int relocatedSlot = findPartySlotByPokemonUuid(party, entry.pokemonUuid());
            if (relocatedSlot >= 0) {
                lines.add("[PocketMorph] self battler remove: tracked Pokemon moved from slot " + (entry.slot() + 1)
                        + " to slot " + (relocatedSlot + 1) + "; updating active marker and continuing removal.");
                entry = new ActivePartyEntry(entry.key(), entry.pokemonUuid(), relocatedSlot, entry.species(), entry.creationInput());
                ACTIVE_PARTY_ENTRIES.put(player.method_5667(), entry);
                writeActiveEntry(player, entry, lines);
                position = createPartyPosition(entry.slot(), lines);
                pokemonAtSlot = invokeOneArg(party, "get", entry.slot());
                foundUuid = extractPokemonUuid(pokemonAtSlot);
            } else {
                // A different Pokemon in the slot with the tracked UUID nowhere in the party means
                // no Pokemon is touched. Only the stale tracking is dropped.
                lines.add("[PocketMorph] self battler remove safety stop: tracked slot " + (entry.slot() + 1)
                        + " now contains a different Pokemon and the expected UUID was not found elsewhere. expected="
                        + printableUuid(entry.pokemonUuid()) + " found=" + printableUuid(foundUuid)
                        + ". Cleared stale active tracking only; use /disguise battler forceremove if a protected orphan remains.");
                ACTIVE_PARTY_ENTRIES.remove(player.method_5667());
                ACTIVE_LABEL_LEVEL_HINTS.remove(player.method_5667());
                COSMETIC_VISUAL_NOTICE_SIGNATURES.remove(player.method_5667());
                clearEvolutionConflict(player, "active-marker-stale-clear", lines);
                clearActiveEntry(player, lines);
                appendPartySummary(lines, party);
                return lines;
            }
        }

        // Computed before clearEvolutionConflict runs below, since that erases the conflict this
        // flag reports on.
        boolean pendingEvolutionConflictRemoval = matchingEvolutionConflict(player, entry.key(), foundUuid) != null;
        if (pokemonAtSlot != null) {
            // The save happens before detaching so the latest level, items and moves reach the
            // record. With a conflict pending, this save is refused and the existing record stays
            // as it was.
            savePokemonRecord(player, entry.key(), entry.species(), entry.creationInput(), pokemonAtSlot, lines, "remove-before-detach");
        }

        // Removal by object is tried first, with clear-at-position as the fallback. The tracking
        // maps, conflict and disk marker are cleared only after one of them succeeds.
        if (pokemonAtSlot != null && invokeRemovePokemon(party, pokemonAtSlot, lines)) {
            ACTIVE_PARTY_ENTRIES.remove(player.method_5667());
            ACTIVE_LABEL_LEVEL_HINTS.remove(player.method_5667());
            COSMETIC_VISUAL_NOTICE_SIGNATURES.remove(player.method_5667());
            clearEvolutionConflict(player, "remove-active-self-battler", lines);
            clearActiveEntry(player, lines);
            sendOwnerPartySnapshot(party, player, lines, "remove-by-pokemon");
            lines.add(pendingEvolutionConflictRemoval
                    ? "[PocketMorph] self battler remove result: removed unsaved evolved self-Pokémon from party slot "
                    + (entry.slot() + 1) + "; existing save kept."
                    : "[PocketMorph] self battler remove result: saved and removed active self-Pokémon from party slot "
                    + (entry.slot() + 1) + " key=" + entry.key() + ".");
            appendPartySummary(lines, party);
            return lines;
        }

        if (position != null && invokeClearAtPosition(party, position, lines)) {
            ACTIVE_PARTY_ENTRIES.remove(player.method_5667());
            ACTIVE_LABEL_LEVEL_HINTS.remove(player.method_5667());
            COSMETIC_VISUAL_NOTICE_SIGNATURES.remove(player.method_5667());
            clearEvolutionConflict(player, "remove-active-self-battler", lines);
            clearActiveEntry(player, lines);
            sendOwnerPartySnapshot(party, player, lines, "clear-at-position");
            lines.add(pendingEvolutionConflictRemoval
                    ? "[PocketMorph] self battler remove result: cleared unsaved evolved self-Pokémon from party slot "
                    + (entry.slot() + 1) + "; existing save kept."
                    : "[PocketMorph] self battler remove result: saved and cleared active self-Pokémon party slot "
                    + (entry.slot() + 1) + " key=" + entry.key() + ".");
            appendPartySummary(lines, party);
            return lines;
        }

        lines.add("[PocketMorph] self battler remove failed: could not remove tracked party slot. Keeping active tracking so the removal can be retried. entry="
                + entry.describe());
        appendPartySummary(lines, party);
        return lines;
    }

    /**
     * Unprotected Pokemon also reach the slot guard, which returns false for them. In effect only
     * a protected Pokemon that is not already out in the world is blocked; one already out may
     * still be recalled.
     */
    public static boolean blockIfProtectedSelfBattlerSendOutAttempt(class_3222 player, int partySlot) {
        if (player == null || partySlot < 0) {
            return false;
        }

        Object party = resolveParty(player, null);
        Object pokemon = party == null ? null : invokeOneArg(party, "get", partySlot);
        UUID pokemonUuid = extractPokemonUuid(pokemon);
        boolean protectedByPokemonMark = isPocketMorphSelfBattlerPokemon(pokemon);
        boolean protectedByActiveMarker = isActiveSelfBattlerUuid(player, pokemonUuid);
        boolean protectedBySavedRecord = isSavedSelfBattlerUuid(player, pokemonUuid);
        // A protected Pokemon that is already out in the world is let through; everything else goes to the slot guard.
        if (!(protectedByPokemonMark || protectedByActiveMarker || protectedBySavedRecord) || !isPokemonInActiveWorldState(pokemon)) {
            return blockIfProtectedSelfBattlerSlotOperation(player, partySlot, "send-out");
        }

        return false;
    }

    private static boolean isPokemonInActiveWorldState(Object pokemon) {
        if (pokemon == null) {
            return false;
        }
        try {
            Object state = invokeNoArg(pokemon, "getState");
            if (state == null) {
                return false;
            }
            for (Class<?> current = state.getClass(); current != null; current = current.getSuperclass()) {
                String stateClass = current.getName();
                if (stateClass.endsWith(".ActivePokemonState") || stateClass.endsWith("ActivePokemonState")
                        || stateClass.endsWith(".SentOutState") || stateClass.endsWith("SentOutState")) {
                    return true;
                }
            }
            return invokeNoArg(state, "getEntity") != null;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Protection comes from any of three sources: the persistent mark on the Pokemon, the
     * in-memory active marker UUID, or a saved record holding the UUID. The given slot is tried
     * first, then a party scan by UUID.
     */
    public static boolean blockIfProtectedSelfBattlerOperation(class_3222 player, UUID pokemonUuid, int partySlot, String action) {
        if (player == null) {
            return false;
        }
        String safeAction = clean(action, "operation");
        Object party = resolveParty(player, null);
        Object pokemon = null;
        int resolvedSlot = partySlot;
        if (party != null && resolvedSlot >= 0) {
            pokemon = invokeOneArg(party, "get", resolvedSlot);
        }
        if (party != null && pokemon == null && pokemonUuid != null) {
            int scanned = findPartySlotByPokemonUuid(party, pokemonUuid);
            if (scanned >= 0) {
                resolvedSlot = scanned;
                pokemon = invokeOneArg(party, "get", scanned);
            }
        }

        UUID resolvedUuid = pokemonUuid != null ? pokemonUuid : extractPokemonUuid(pokemon);
        boolean protectedByPokemonMark = isPocketMorphSelfBattlerPokemon(pokemon);
        boolean protectedByActiveMarker = isActiveSelfBattlerUuid(player, resolvedUuid);
        boolean protectedBySavedRecord = isSavedSelfBattlerUuid(player, resolvedUuid);
        if (!protectedByPokemonMark && !protectedByActiveMarker && !protectedBySavedRecord) {
            return false;
        }

        String slotText = resolvedSlot >= 0 ? String.valueOf(resolvedSlot + 1) : "?";
        String message = "[PocketMorph] This self-Pokémon is protected. Use the Battler panel to remove or rescue it.";
        try {
            player.method_7353(class_2561.method_43470(message), false);
        } catch (Throwable ignored) {
        }

        List<String> lines = new ArrayList<>();
        lines.add("[PocketMorph] self battler storage guard: blocked action=" + safeAction
                + " player=" + player.method_7334().getName()
                + " pokemonUuid=" + printableUuid(resolvedUuid)
                + " slot=" + slotText
                + " protectedByMark=" + protectedByPokemonMark
                + " protectedByActive=" + protectedByActiveMarker
                + " protectedBySavedRecord=" + protectedBySavedRecord
                + " pokemon=" + describePokemon(pokemon));
        // After blocking, the owner's party is re-sent so the client view matches the unchanged
        // server party.
        if (party != null) {
            sendOwnerPartySnapshot(party, player, lines, "blocked-" + safeAction);
        }
        logLifecycleLines(lines);
        return true;
    }

    public static boolean blockIfProtectedSelfBattlerOperation(class_3222 player, UUID pokemonUuid, String action) {
        return blockIfProtectedSelfBattlerOperation(player, pokemonUuid, -1, action);
    }

    public static boolean blockIfProtectedSelfBattlerSlotOperation(class_3222 player, int partySlot, String action) {
        return blockIfProtectedSelfBattlerOperation(player, null, partySlot, action);
    }

    private static boolean isActiveSelfBattlerUuid(class_3222 player, UUID pokemonUuid) {
        if (player == null || pokemonUuid == null) {
            return false;
        }
        ensureActiveEntryLoadedFromDisk(player, null);
        ActivePartyEntry active = ACTIVE_PARTY_ENTRIES.get(player.method_5667());
        return active != null && pokemonUuid.equals(active.pokemonUuid());
    }

    /**
     * Reads and parses the whole store file on every call, and may run legacy migration. Callers
     * on frequent paths pay a disk read each time.
     */
    private static boolean isSavedSelfBattlerUuid(class_3222 player, UUID pokemonUuid) {
        if (player == null || pokemonUuid == null) {
            return false;
        }
        try {
            JsonObject store = readPlayerStore(player, null, true);
            JsonObject records = recordsObject(store);
            if (records == null) {
                return false;
            }
            for (Map.Entry<String, JsonElement> entry : records.entrySet()) {
                if (entry != null && entry.getValue() != null && entry.getValue().isJsonObject()) {
                    JsonObject record = entry.getValue().getAsJsonObject();
                    UUID recordUuid = parseUuid(jsonString(record, "pokemonUuid", ""));
                    if (pokemonUuid.equals(recordUuid)) {
                        return true;
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    private static boolean isPocketMorphSelfBattlerPokemon(Object pokemon) {
        if (pokemon == null) {
            return false;
        }
        try {
            Object persistent = invokeNoArg(pokemon, "getPersistentData");
            if (!(persistent instanceof class_2487 nbt)) {
                return false;
            }
            return nbt.method_10577("PocketMorphSelfBattler")
                    || !clean(nbt.method_10558("PocketMorphSelfBattlerKey"), "").isBlank();
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * The request is allowed when it keeps the same functional key and either has no battle-only
     * form token or exactly repeats the already accepted state. Anything else during a battle is
     * refused and remembered for 15 s, so identical stale resends are dropped by
     * shouldRejectRecentlyRejectedBattleTransform.
     */
    public static boolean shouldRejectDisguiseSyncDuringActiveSelfBattlerBattle(class_3222 player,
                                                                                @Nullable SyncedDisguiseData previous,
                                                                                String requestedSpecies,
                                                                                String requestedProperties) {
        if (player == null) {
            return false;
        }
        PocketMorphConfig.ServerConfigData config = PocketMorphConfig.getServer();
        PocketMorphConfig.SelfBattlerOptions options = config == null ? null : config.selfBattlers;
        if (options == null || !options.enableSelfBattlers) {
            return false;
        }
        ensureActiveEntryLoadedFromDisk(player, null);
        ActivePartyEntry active = ACTIVE_PARTY_ENTRIES.get(player.method_5667());
        if (active == null) {
            return false;
        }

        UUID participatingBattleUuid = resolveParticipatingSelfBattlerBattlePokemonUuid(player);
        if (participatingBattleUuid == null) {
            return false;
        }

        String cleanedRequestedProperties = clean(requestedProperties, "");
        BattleIdentity requestedIdentity = buildBattleIdentity(requestedSpecies, cleanedRequestedProperties);
        if (requestedIdentity == null || clean(requestedIdentity.key(), "").isBlank()) {
            return false;
        }

        String requestedSignature = rejectedTransformSignature(requestedSpecies, cleanedRequestedProperties);
        String previousSignature = previous == null ? "" : rejectedTransformSignature(previous.species(), clean(previous.properties(), ""));
        // An exact repeat of the accepted state passes even with a battle-only token, so
        // reapplying the current state is never treated as a new change.
        boolean exactRepeatOfAcceptedState = !requestedSignature.isBlank() && requestedSignature.equals(previousSignature);

        boolean sameFunctionalIdentity = active.key().equals(requestedIdentity.key());
        boolean battleOnlyVisualRequest = containsBattleOnlyVisualToken(cleanedRequestedProperties);
        if (sameFunctionalIdentity && (!battleOnlyVisualRequest || exactRepeatOfAcceptedState)) {
            return false;
        }

        BattleIdentity previousIdentity = previous == null ? null : buildBattleIdentity(previous.species(), clean(previous.properties(), ""));
        String reason = !sameFunctionalIdentity ? "functional identity change" : "battle-only visual form token";
        recordRecentlyRejectedBattleTransform(player, requestedSpecies, cleanedRequestedProperties, reason);
        List<String> lines = new ArrayList<>();
        lines.add("[PocketMorph] self battler transform-change blocked during active battle: player="
                + player.method_7334().getName()
                + " reason=" + reason
                + " activeKey=" + active.key()
                + " requestedKey=" + requestedIdentity.key()
                + " previousKey=" + (previousIdentity == null ? "<none>" : previousIdentity.key())
                + " requestedSpecies=" + printable(requestedSpecies)
                + " requestedProperties='" + cleanedRequestedProperties + "'"
                + " requestedSignature='" + requestedSignature + "'"
                + " participatingBattlePokemonUuid=" + printableUuid(participatingBattleUuid));
        logLifecycleLines(lines);
        try {
            player.method_7353(class_2561.method_43470("[PocketMorph] Finish the battle before changing Pokémon or battle forms."), false);
        } catch (Throwable ignored) {
        }
        return true;
    }

    public static boolean shouldRejectRecentlyRejectedBattleTransform(class_3222 player,
                                                                      String requestedSpecies,
                                                                      String requestedProperties) {
        if (player == null) {
            return false;
        }
        RecentRejectedTransform rejected = RECENT_REJECTED_BATTLE_TRANSFORMS.get(player.method_5667());
        if (rejected == null) {
            return false;
        }
        long now = System.currentTimeMillis();
        // An expired entry is removed only if it is still the same one, leaving a fresher
        // rejection in place.
        if (now > rejected.untilMs()) {
            RECENT_REJECTED_BATTLE_TRANSFORMS.remove(player.method_5667(), rejected);
            return false;
        }
        String signature = rejectedTransformSignature(requestedSpecies, requestedProperties);
        if (!Objects.equals(rejected.signature(), signature)) {
            return false;
        }
        List<String> lines = new ArrayList<>();
        lines.add("[PocketMorph] self battler transform-change ignored recently rejected stale sync: player="
                + player.method_7334().getName()
                + " signature='" + signature + "'"
                + " reason=" + rejected.reason()
                + " remainingMs=" + Math.max(0L, rejected.untilMs() - now));
        logLifecycleLines(lines);
        return true;
    }

    public static void clearRecentlyRejectedBattleTransform(class_3222 player) {
        if (player == null) {
            return;
        }
        RECENT_REJECTED_BATTLE_TRANSFORMS.remove(player.method_5667());
    }

    /**
     * The guard is removed with remove(key, value), so an expired or spent guard never deletes a
     * newer one stored in between.
     */
    public static boolean shouldIgnoreStaleAutoSwapEcho(class_3222 player,
                                                       @Nullable SyncedDisguiseData currentServerState,
                                                       String requestedSpecies,
                                                       String requestedProperties) {
        if (player == null) {
            return false;
        }
        RecentAutoSwapEchoGuard guard = RECENT_AUTO_SWAP_ECHO_GUARDS.get(player.method_5667());
        if (guard == null) {
            return false;
        }
        long now = System.currentTimeMillis();
        if (now > guard.untilMs()) {
            RECENT_AUTO_SWAP_ECHO_GUARDS.remove(player.method_5667(), guard);
            return false;
        }
        String requestedSignature = transformStateSignature(requestedSpecies, requestedProperties);
        String currentSignature = currentServerState == null
                ? ""
                : transformStateSignature(currentServerState.species(), currentServerState.properties());
        if (!Objects.equals(requestedSignature, guard.revertSignature())) {
            return false;
        }
        // The server state has moved on from the accepted swap, so the guard no longer applies and
        // is dropped.
        if (!Objects.equals(currentSignature, guard.acceptedSignature())) {
            RECENT_AUTO_SWAP_ECHO_GUARDS.remove(player.method_5667(), guard);
            return false;
        }
        List<String> lines = new ArrayList<>();
        lines.add("[PocketMorph] self battler transform-change stale echo guard: ignored stale auto-swap revert packet. player="
                + player.method_7334().getName()
                + " requestedSignature='" + requestedSignature + "'"
                + " acceptedSignature='" + guard.acceptedSignature() + "'"
                + " remainingMs=" + Math.max(0L, guard.untilMs() - now));
        logLifecycleLines(lines);
        return true;
    }

    private static void recordRecentAutoSwapEchoGuard(class_3222 player,
                                                     @Nullable SyncedDisguiseData previous,
                                                     SyncedDisguiseData accepted) {
        if (player == null || previous == null || accepted == null) {
            return;
        }
        String revertSignature = transformStateSignature(previous.species(), previous.properties());
        String acceptedSignature = transformStateSignature(accepted.species(), accepted.properties());
        // No guard when either state is blank or nothing actually changed.
        if (revertSignature.isBlank() || acceptedSignature.isBlank() || Objects.equals(revertSignature, acceptedSignature)) {
            return;
        }
        // Guard window for a client echo that would revert the accepted auto-swap.
        RECENT_AUTO_SWAP_ECHO_GUARDS.put(player.method_5667(), new RecentAutoSwapEchoGuard(
                revertSignature,
                acceptedSignature,
                System.currentTimeMillis() + RECENT_AUTO_SWAP_ECHO_GUARD_MS
        ));
    }

    private static void recordRecentlyRejectedBattleTransform(class_3222 player,
                                                            String requestedSpecies,
                                                            String requestedProperties,
                                                            String reason) {
        if (player == null) {
            return;
        }
        String signature = rejectedTransformSignature(requestedSpecies, requestedProperties);
        if (signature.isBlank()) {
            return;
        }
        RECENT_REJECTED_BATTLE_TRANSFORMS.put(player.method_5667(), new RecentRejectedTransform(
                signature,
                System.currentTimeMillis() + RECENT_REJECTED_BATTLE_TRANSFORM_WINDOW_MS,
                clean(reason, "blocked")
        ));
    }

    private static String rejectedTransformSignature(String species, String properties) {
        return transformStateSignature(species, properties);
    }

    // Normalized "species|properties" key, lower-cased, used to compare transform requests.
    private static String transformStateSignature(String species, @Nullable String properties) {
        // For example "Pikachu" with " Shiny " gives "pikachu|shiny", assuming the resolver
        // returns "pikachu".
        String speciesId = CobblemonSpeciesResolver.normalizeSpeciesIdentifier(clean(species, ""))
                .or(() -> CobblemonSpeciesResolver.normalizeSpecies(clean(species, "")))
                .orElse(clean(species, ""));
        return speciesId.trim().toLowerCase(Locale.ROOT) + "|" + clean(properties, "").trim().toLowerCase(Locale.ROOT);
    }

    public static boolean shouldRejectDisguiseClearDuringActiveSelfBattlerBattle(class_3222 player) {
        if (player == null) {
            return false;
        }

        PocketMorphConfig.ServerConfigData cfg = PocketMorphConfig.getServer();
        PocketMorphConfig.SelfBattlerOptions opts = cfg == null ? null : cfg.selfBattlers;
        if (opts == null || !opts.enableSelfBattlers) {
            return false;
        }

        ensureActiveEntryLoadedFromDisk(player, null);
        ActivePartyEntry active = ACTIVE_PARTY_ENTRIES.get(player.method_5667());
        UUID participatingUuid = resolveParticipatingSelfBattlerBattlePokemonUuid(player);
        if (active == null || participatingUuid == null) {
            return false;
        }

        List<String> lines = new ArrayList<>();
        lines.add("[PocketMorph] self battler transform-clear blocked during active battle: player="
                + player.method_7334().getName()
                + " activeKey=" + active.key()
                + " participatingBattlePokemonUuid=" + printableUuid(participatingUuid));
        logLifecycleLines(lines);

        try {
            player.method_7353(class_2561.method_43470("[PocketMorph] Finish the battle before clearing your transform."), false);
        } catch (Throwable ignored) {
        }

        return true;
    }

    public static void handleDisguiseStatePotentialChange(class_3222 player,
                                                          SyncedDisguiseData previousRaw,
                                                          SyncedDisguiseData currentRaw) {
        if (player == null || currentRaw == null) {
            return;
        }

        PocketMorphConfig.ServerConfigData cfg = PocketMorphConfig.getServer();
        PocketMorphConfig.SelfBattlerOptions opts = cfg == null ? new PocketMorphConfig.SelfBattlerOptions() : cfg.selfBattlers;
        if (opts == null || !opts.enableSelfBattlers) {
            return;
        }

        List<String> lines = new ArrayList<>();
        ensureActiveEntryLoadedFromDisk(player, lines);

        ActivePartyEntry active = ACTIVE_PARTY_ENTRIES.get(player.method_5667());
        if (active == null) {
            return;
        }

        String species = clean(currentRaw.species(), "");
        String properties = clean(currentRaw.properties(), "");
        if (species.isBlank()) {
            return;
        }

        // Unchanged published state is ignored, so repeated syncs of the same disguise never
        // re-save or swap.
        boolean reportedSamePublishedState = previousRaw != null
                && species.equalsIgnoreCase(clean(previousRaw.species(), ""))
                && Objects.equals(properties, clean(previousRaw.properties(), ""));
        if (reportedSamePublishedState) {
            return;
        }

        BattleIdentity currentIdentity = buildBattleIdentity(species, properties);
        if (currentIdentity == null || clean(currentIdentity.key(), "").isBlank()) {
            return;
        }

        // This checks only the recorded slot. A battler moved to another slot also counts as
        // missing here, and its marker is dropped while saved records stay.
        boolean activeStillInParty = activeEntryStillInParty(player, active);
        if (!activeStillInParty && active.pokemonUuid() != null) {
            lines.add("[PocketMorph] self battler transform-change: active marker existed but tracked Pokemon was not found in the party. Clearing stale active marker and leaving saved records untouched. active="
                    + active.describe());
            ACTIVE_PARTY_ENTRIES.remove(player.method_5667());
            ACTIVE_LABEL_LEVEL_HINTS.remove(player.method_5667());
            COSMETIC_VISUAL_NOTICE_SIGNATURES.remove(player.method_5667());
            clearActiveEntry(player, lines);
            logLifecycleLines(lines);
            return;
        }

        // Same functional key: only visual properties change, and the battler stays attached.
        if (Objects.equals(active.key(), currentIdentity.key())) {
            Object activePokemon = getActivePokemon(player, active);
            if (activePokemon != null) {
                enforceCurrentVisualProperties(activePokemon, currentIdentity, properties, lines);
                rememberLabelLevelHint(player, active.key(), activePokemon);
                savePokemonRecord(player, active.key(), active.species(), active.creationInput(), activePokemon, lines, "same-key-transform-refresh");
            }

            lines.add("[PocketMorph] self battler transform-change: same functional identity; kept active self-Pokemon attached and refreshed visual-only properties. key="
                    + active.key()
                    + " currentSpecies=" + currentIdentity.displaySpecies()
                    + " currentProperties='" + properties + "'");
            logLifecycleLines(lines);
            return;
        }

        // A key change during a battle is refused. Swapping or detaching a participating battler
        // would pull it out of the live battle.
        UUID participatingUuid = resolveParticipatingSelfBattlerBattlePokemonUuid(player);
        if (participatingUuid != null) {
            lines.add("[PocketMorph] self battler transform-change safety stop: functional identity changed while the tracked self-Pokemon is still participating in the current battle. Keeping the active party entry attached and refusing auto-swap/detach. previousKey="
                    + active.key()
                    + " currentKey=" + currentIdentity.key()
                    + " currentSpecies=" + currentIdentity.displaySpecies()
                    + " currentProperties='" + properties + "'"
                    + " participatingBattlePokemonUuid=" + printableUuid(participatingUuid));
            try {
                player.method_7353(class_2561.method_43470("[PocketMorph] Transformation will apply after the battle."), false);
            } catch (Throwable ignored) {
            }
            logLifecycleLines(lines);
            return;
        }

        lines.add("[PocketMorph] self battler transform-change: detected transformed identity/property change while an active self-Pokemon is tracked. previousKey="
                + active.key()
                + " currentKey=" + currentIdentity.key()
                + " currentSpecies=" + currentIdentity.displaySpecies()
                + " currentProperties='" + properties + "'"
                + " autoSwapOnTransform=" + opts.autoSwapSelfBattlerOnTransform);

        if (opts.autoSwapSelfBattlerOnTransform) {
            lines.add("[PocketMorph] self battler transform-change: auto-swap enabled; saving/removing current active self-Pokemon and restoring/creating the new transformed identity.");
            lines.addAll(addOrReplaceSelfBattler(player, currentIdentity, properties, opts));
            // Recorded only after the swap, so a late client packet that reverts to the old state
            // is ignored for 3.5 s.
            recordRecentAutoSwapEchoGuard(player, previousRaw, currentRaw);
            SyncedDisguiseData refreshed = ServerDisguiseSyncManager.refreshSelfBattlerLabelLevel(player);
            if (refreshed != null) {
                lines.add("[PocketMorph] self battler transform-change: refreshed label level after auto-swap. labelLevelOverride="
                        + printableObject(refreshed.labelLevelOverride())
                        + " resolvedShownLevel=" + refreshed.resolvedShownLevel());
            }
        } else {
            lines.add("[PocketMorph] self battler transform-change: auto-swap disabled; saving and detaching the active self-Pokemon from the party. Run /disguise battler add or /disguise battler sync to add the current transformation as the active self-Pokemon.");
            lines.addAll(removeActiveSelfBattler(player));
        }

        logLifecycleLines(lines);
    }

    public static void handleDisguiseClearedByPlayer(class_3222 player) {
        if (player == null) {
            return;
        }

        PocketMorphConfig.ServerConfigData cfg = PocketMorphConfig.getServer();
        PocketMorphConfig.SelfBattlerOptions opts = cfg == null ? new PocketMorphConfig.SelfBattlerOptions() : cfg.selfBattlers;
        if (opts == null || !opts.enableSelfBattlers) {
            return;
        }

        List<String> lines = new ArrayList<>();
        ensureActiveEntryLoadedFromDisk(player, lines);
        ActivePartyEntry active = ACTIVE_PARTY_ENTRIES.get(player.method_5667());
        if (active == null) {
            return;
        }

        lines.add("[PocketMorph] self battler transform-clear: disguise was cleared by the player; saving and detaching the active self-Pokemon from the party. active="
                + active.describe());
        lines.addAll(removeActiveSelfBattler(player));
        logLifecycleLines(lines);
    }

    /**
     * Runs only when the battler is out in the world and there is no battle that has not ended.
     * The record is saved before recall so the post-battle state is kept. Success means recall ran
     * and the Pokemon left its out-in-world state.
     */
    public static boolean maybeInstantRecallActiveSelfBattlerAfterBattle(class_3222 player) {
        if (player == null) {
            return false;
        }

        PocketMorphConfig.ServerConfigData cfg = PocketMorphConfig.getServer();
        PocketMorphConfig.SelfBattlerOptions opts = cfg == null ? null : cfg.selfBattlers;
        if (opts == null || !opts.enableSelfBattlers) {
            return false;
        }

        ensureActiveEntryLoadedFromDisk(player, null);
        ActivePartyEntry active = ACTIVE_PARTY_ENTRIES.get(player.method_5667());
        if (active == null) {
            return false;
        }

        Object pokemon = getActivePokemon(player, active);
        if (pokemon == null || !isPokemonInActiveWorldState(pokemon)) {
            return false;
        }

        Object battle = resolveCobblemonBattleForPlayer(player, null);
        if (battle != null) {
            Object ended = invokeNoArg(battle, "getEnded");
            if (!isTruthyBoolean(ended)) {
                return false;
            }
        }

        List<String> lines = new ArrayList<>();
        Object beforeState = invokeNoArg(pokemon, "getState");
        savePokemonRecord(player, active.key(), active.species(), active.creationInput(), pokemon, lines, "instant-post-battle-recall-before-recall");

        // Save first, then call recall() directly on the Pokemon.
        boolean invoked = invokeNoArgSideEffect(pokemon, "recall", lines, "self battler instant post-battle recall");
        Object afterState = invokeNoArg(pokemon, "getState");
        boolean stillActive = isPokemonInActiveWorldState(pokemon);
        lines.add("[PocketMorph] self battler instant post-battle recall result: player=" + player.method_7334().getName()
                + " key=" + active.key()
                + " pokemonUuid=" + printableUuid(active.pokemonUuid())
                + " recallInvoked=" + invoked
                + " beforeState=" + shortObject(beforeState)
                + " afterState=" + shortObject(afterState)
                + " stillActiveWorldState=" + stillActive
                + " battlePresentBeforeRecall=" + (battle != null));
        logLifecycleLines(lines);
        return invoked && !stillActive;
    }

    public static boolean shouldSignalSelfBattlerFaintAnimationSuppression(class_3222 player) {
        return resolveSelfBattlerFaintAnimationSuppressionPokemonUuid(player) != null;
    }

    /**
     * Uses only the in-memory entry, without loading from disk. It fires when the battler is
     * flagged fainted or its current health is 0 or less, and logs at info on every such call.
     */
    public static @Nullable UUID resolveSelfBattlerFaintAnimationSuppressionPokemonUuid(class_3222 player) {
        if (player == null) {
            return null;
        }

        PocketMorphConfig.ServerConfigData cfg = PocketMorphConfig.getServer();
        PocketMorphConfig.SelfBattlerOptions opts = cfg == null ? null : cfg.selfBattlers;
        if (opts == null || !opts.enableSelfBattlers) {
            return null;
        }

        ActivePartyEntry active = ACTIVE_PARTY_ENTRIES.get(player.method_5667());
        if (active == null) {
            return null;
        }

        Object pokemon = getActivePokemon(player, active);
        if (pokemon == null) {
            return null;
        }

        UUID pokemonUuid = extractPokemonUuid(pokemon);
        if (active.pokemonUuid() == null || !active.pokemonUuid().equals(pokemonUuid)) {
            return null;
        }

        Object fainted = invokeNoArg(pokemon, "isFainted");
        Object hp = invokeNoArg(pokemon, "getCurrentHealth");
        boolean faintedState = Boolean.TRUE.equals(fainted);
        boolean hpEmpty = (hp instanceof Number n) && n.doubleValue() <= 0.0D;
        if (!faintedState && !hpEmpty) {
            return null;
        }

        PocketMorph.LOGGER.info("[{}] self battler faint animation suppression pending: player={} key={} pokemonUuid={} fainted={} hp={} reason=hide-drop-fainted-self-battler",
                "PocketMorph",
                player.method_7334().getName(),
                active.key(),
                printableUuid(pokemonUuid),
                printableObject(fainted),
                printableObject(hp));

        return pokemonUuid;
    }

    public static void probePokemonEntityRecallWithAnimation(Object entity, String phase) {
        // The counter is incremented even on skipped calls, so one budget covers all probes.
        if (faintServerProbeLogCount++ >= FAINT_SERVER_PROBE_LOG_LIMIT) {
            return;
        }

        Object pokemon = entity == null ? null : invokeNoArg(entity, "getPokemon");
        UUID pokemonUuid = extractPokemonUuid(pokemon);
        boolean marked = isPocketMorphSelfBattlerPokemon(pokemon);
        boolean knownUuid = isKnownActiveSelfBattlerUuid(pokemonUuid);
        PocketMorph.LOGGER.info("[{}] faint probe server PokemonEntity.recallWithAnimation HEAD: reason={} entity={} pokemonUuid={} markedPokemon={} knownActiveUuid={} pokemon={} stack={}",
                "PocketMorph",
                phase == null || phase.isBlank() ? "<none>" : phase,
                entity == null ? "<null>" : entity.getClass().getName(),
                printableUuid(pokemonUuid),
                marked,
                knownUuid,
                describePokemon(pokemon),
                shortServerStackTrace());
    }

    /**
     * Returns null, not a future, when the entity is not a self-battler.
     */
    public static CompletableFuture<?> tryInstantRecallWithAnimationForSelfBattlerEntity(Object entity, String phase) {
        if (!shouldUseInstantSelfBattlerBattleTransitionForPokemonEntity(entity)) {
            return null;
        }

        String reason = phase == null || phase.isBlank() ? "entity-recallWithAnimation" : phase;
        return recallPokemonEntityInstantlyForSelfBattlerBattleTransition(entity, reason);
    }

    /**
     * Other Pokemon get Cobblemon's normal animated recall, invoked reflectively.
     */
    public static CompletableFuture<?> redirectRecallWithAnimationForSelfBattlerBattleSwitch(Object oldEntity) {
        if (!shouldUseInstantSelfBattlerBattleTransitionForPokemonEntity(oldEntity)) {
            return invokeCobblemonRecallWithAnimationFallback(oldEntity);
        }

        return recallPokemonEntityInstantlyForSelfBattlerBattleSwitch(oldEntity);
    }

    public static CompletableFuture<?> redirectRecallWithAnimationForSelfBattlerBattleFaint(Object entity) {
        if (!shouldUseInstantSelfBattlerBattleTransitionForPokemonEntity(entity)) {
            return invokeCobblemonRecallWithAnimationFallback(entity);
        }

        return recallPokemonEntityInstantlyForSelfBattlerBattleFaint(entity);
    }

    public static CompletableFuture<?> redirectSendOutWithAnimationDefaultForSelfBattlerBattleSwitch(
            Object pokemon,
            Object source,
            Object world,
            Object position,
            UUID battleId,
            boolean doCry,
            Object illusion,
            Object mutation,
            int mask,
            Object marker
    ) {
        // Arguments for other Pokemon, including mask and marker, are passed to the original
        // $default bridge unchanged.
        if (!shouldUseInstantSelfBattlerBattleTransitionForPokemon(pokemon)) {
            return invokeCobblemonSendOutWithAnimationDefaultFallback(pokemon, source, world, position, battleId, doCry, illusion, mutation, mask, marker);
        }

        return sendOutPokemonInstantlyForSelfBattlerBattleSwitch(pokemon, world, position, battleId, illusion);
    }

    public static void probeBattleSendUpdatePacket(Object battle, Object packet) {
        if (battle == null || packet == null || ACTIVE_PARTY_ENTRIES.isEmpty()) {
            return;
        }

        String packetName = packet.getClass().getName();
        boolean interesting = packetName.toLowerCase(Locale.ROOT).contains("faint")
                || packetName.toLowerCase(Locale.ROOT).contains("switch")
                || packetName.toLowerCase(Locale.ROOT).contains("replace")
                || packetName.toLowerCase(Locale.ROOT).contains("battle");
        // After the first probe line, only packets whose class name mentions faint, switch,
        // replace or battle are logged.
        if (!interesting && faintServerProbeLogCount > 0) {
            return;
        }
        if (faintServerProbeLogCount++ >= FAINT_SERVER_PROBE_LOG_LIMIT) {
            return;
        }

        Object pnxValue = invokeNoArg(packet, "getPnx");
        String pnx = pnxValue instanceof String s ? clean(s, "") : "";
        String resolved = pnx.isBlank() ? "pnx=<blank>" : describeServerPnxResolution(battle, pnx);
        PocketMorph.LOGGER.info("[{}] faint probe server sendUpdate: packet={} {} activeEntries={} stack={}",
                "PocketMorph",
                packetName,
                resolved,
                ACTIVE_PARTY_ENTRIES.size(),
                shortServerStackTrace());
    }

    public static void probeFaintInstructionInvoke(Object instruction, Object battle, String phase) {
        if (faintServerProbeLogCount++ >= FAINT_SERVER_PROBE_LOG_LIMIT) {
            return;
        }

        Object faintingPokemon = instruction == null ? null : invokeNoArg(instruction, "getFaintingPokemon");
        BattlePokemonProbe probe = describeBattlePokemonValue(faintingPokemon);
        boolean matchedActiveSelf = false;
        UUID matchedUuid = null;
        for (ActivePartyEntry active : ACTIVE_PARTY_ENTRIES.values()) {
            if (active == null) {
                continue;
            }
            UUID activeUuid = active.pokemonUuid();
            if (probe.matches(activeUuid, activeUuid)) {
                matchedActiveSelf = true;
                matchedUuid = activeUuid;
                break;
            }
        }
        PocketMorph.LOGGER.info("[{}] faint probe server FaintInstruction {}: instruction={} battle={} faintingPokemon={} matchedActiveEntry={} matchedUuid={} stack={}",
                "PocketMorph",
                phase == null || phase.isBlank() ? "unknown" : phase,
                instruction == null ? "<null>" : instruction.getClass().getName(),
                battle == null ? "<null>" : battle.getClass().getName(),
                probe.describe(),
                matchedActiveSelf,
                printableUuid(matchedUuid),
                shortServerStackTrace());
    }

    private static String describeServerPnxResolution(Object battle, String pnx) {
        try {
            Object pair = invokeOneArg(battle, "getActorAndActiveSlotFromPNX", pnx);
            Object actor = pair == null ? null : invokeNoArg(pair, "getFirst");
            Object slot = pair == null ? null : invokeNoArg(pair, "getSecond");
            Object battlePokemon = slot == null ? null : invokeNoArg(slot, "getBattlePokemon");
            Object actorUuidValue = actor == null ? null : invokeNoArg(actor, "getUuid");
            UUID actorUuid = actorUuidValue instanceof UUID u ? u : null;
            BattlePokemonProbe probe = describeBattlePokemonValue(battlePokemon);
            boolean matchedActiveSelf = false;
            UUID matchedUuid = null;
            for (Map.Entry<UUID, ActivePartyEntry> entry : ACTIVE_PARTY_ENTRIES.entrySet()) {
                ActivePartyEntry active = entry.getValue();
                if (active == null) {
                    continue;
                }
                UUID activeUuid = active.pokemonUuid();
                if (probe.matches(activeUuid, activeUuid)) {
                    matchedActiveSelf = true;
                    matchedUuid = activeUuid;
                    break;
                }
            }
            return "pnx=" + pnx
                    + " pairPresent=" + (pair != null)
                    + " actorUuid=" + printableUuid(actorUuid)
                    + " activeSlot=" + (slot == null ? "<null>" : slot.getClass().getName())
                    + " battlePokemon=" + probe.describe()
                    + " matchedActiveEntry=" + matchedActiveSelf
                    + " matchedUuid=" + printableUuid(matchedUuid);
        } catch (Throwable t) {
            return "pnx=" + pnx + " resolutionError=" + shortError(t);
        }
    }

    /**
     * Leaves out frames from Thread and from this class and keeps at most 8 callers.
     */
    private static String shortServerStackTrace() {
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        StringBuilder out = new StringBuilder();
        int added = 0;
        for (StackTraceElement element : stack) {
            String className = element.getClassName();
            if (className.startsWith("java.lang.Thread")
                    || className.startsWith("com.renbevio.pocketmorph.SelfBattlerManager")) {
                continue;
            }
            if (out.length() > 0) {
                out.append(" <- ");
            }
            out.append(className).append('#').append(element.getMethodName()).append(':').append(element.getLineNumber());
            added++;
            if (added >= 8) {
                break;
            }
        }
        return out.toString();
    }

    private static final String BATTLE_FAINT_PACKET_CLASS = "com.cobblemon.mod.common.net.messages.client.battle.BattleFaintPacket";

    /**
     * Only the exact faint-packet class is looked at. The pnx is resolved to an actor and active
     * slot. Suppression happens when the slot's Pokemon matches any tracked battler UUID, carries
     * the mark, or the owning actor's team contains that player's tracked battler. Any exception
     * means the packet is not suppressed.
     */
    public static boolean shouldSuppressSelfBattlerBattleFaintPacket(Object battle, Object packet) {
        PocketMorphConfig.ServerConfigData config = PocketMorphConfig.getServer();
        PocketMorphConfig.SelfBattlerOptions options = config == null ? null : config.selfBattlers;
        if (options == null || !options.enableSelfBattlers) {
            return false;
        }
        if (battle == null || packet == null) {
            return false;
        }

        String packetClass = packet.getClass().getName();
        if (!BATTLE_FAINT_PACKET_CLASS.equals(packetClass)) {
            return false;
        }

        Object pnxValue = invokeNoArg(packet, "getPnx");
        String pnx = pnxValue instanceof String text ? clean(text, "") : "";
        if (pnx.isBlank()) {
            return false;
        }

        try {
            Object pair = invokeOneArg(battle, "getActorAndActiveSlotFromPNX", pnx);
            Object actor = pair == null ? null : invokeNoArg(pair, "getFirst");
            Object activeSlot = pair == null ? null : invokeNoArg(pair, "getSecond");
            Object battlePokemon = activeSlot == null ? null : invokeNoArg(activeSlot, "getBattlePokemon");

            BattlePokemonProbe probe = describeBattlePokemonValue(battlePokemon);
            boolean matchedActiveEntry = false;
            UUID matchedUuid = null;
            for (ActivePartyEntry active : ACTIVE_PARTY_ENTRIES.values()) {
                if (active == null) {
                    continue;
                }
                UUID trackedUuid = active.pokemonUuid();
                if (probe.matches(trackedUuid, trackedUuid)) {
                    matchedActiveEntry = true;
                    matchedUuid = trackedUuid;
                    break;
                }
            }

            Object original = battlePokemon == null ? null : invokeNoArg(battlePokemon, "getOriginalPokemon");
            Object effected = battlePokemon == null ? null : invokeNoArg(battlePokemon, "getEffectedPokemon");
            boolean marked = isPocketMorphSelfBattlerPokemon(original) || isPocketMorphSelfBattlerPokemon(effected);

            // Fall back to searching the fainting actor's whole team for the tracked self battler.
            boolean matchedActorTeamFallback = false;
            Object actorUuidValue = actor == null ? null : invokeNoArg(actor, "getUuid");
            UUID actorUuid = actorUuidValue instanceof UUID uuid ? uuid : null;
            Object actorPokemonList = actor == null ? null : invokeNoArg(actor, "getPokemonList");

            // The team fallback is used only for the actor whose UUID is the key of an active
            // entry, so only the owner's own team is searched.
            if (!matchedActiveEntry && !marked && actorUuid != null && actorPokemonList instanceof Iterable<?> values) {
                for (Map.Entry<UUID, ActivePartyEntry> entry : ACTIVE_PARTY_ENTRIES.entrySet()) {
                    ActivePartyEntry active = entry.getValue();
                    if (active == null || !actorUuid.equals(entry.getKey())) {
                        continue;
                    }
                    UUID trackedUuid = active.pokemonUuid();
                    for (Object value : values) {
                        BattlePokemonProbe teamProbe = describeBattlePokemonValue(value);
                        if (teamProbe.matches(trackedUuid, trackedUuid)) {
                            matchedActorTeamFallback = true;
                            matchedUuid = trackedUuid;
                            break;
                        }
                    }
                    if (matchedActorTeamFallback) {
                        break;
                    }
                }
            }

            if (!matchedActiveEntry && !marked && !matchedActorTeamFallback) {
                return false;
            }

            UUID originalUuid = extractPokemonUuid(original);
            UUID effectedUuid = extractPokemonUuid(effected);
            UUID resolvedUuid = matchedUuid != null ? matchedUuid : originalUuid != null ? originalUuid : effectedUuid;

            PocketMorph.LOGGER.info("[{}] self battler suppressed battle-faint packet animation: pnx={} actorUuid={} pokemonUuid={} matchedActiveEntry={} markedPokemon={} matchedActorTeamFallback={} activeSlotPokemonPresent={} packet={}",
                    "PocketMorph",
                    pnx,
                    printableUuid(actorUuid),
                    printableUuid(resolvedUuid),
                    matchedActiveEntry,
                    marked,
                    matchedActorTeamFallback,
                    battlePokemon != null,
                    packetClass);
            return true;
        } catch (Throwable t) {
            PocketMorph.LOGGER.warn("[{}] self battler battle-faint packet suppression check failed for pnx={}: {}",
                    "PocketMorph",
                    pnx,
                    shortError(t));
            return false;
        }
    }

    /**
     * Either the persistent mark or an in-memory active UUID of any player is enough.
     * Loaded-from-disk state is not consulted here.
     */
    public static boolean shouldUseInstantSelfBattlerBattleTransitionForPokemon(Object pokemon) {
        if (isPocketMorphSelfBattlerPokemon(pokemon)) {
            return true;
        }
        UUID pokemonUuid = extractPokemonUuid(pokemon);
        return isKnownActiveSelfBattlerUuid(pokemonUuid);
    }

    public static boolean shouldUseInstantSelfBattlerBattleTransitionForPokemonEntity(Object pokemonEntity) {
        Object pokemon = pokemonEntity == null ? null : invokeNoArg(pokemonEntity, "getPokemon");
        return shouldUseInstantSelfBattlerBattleTransitionForPokemon(pokemon);
    }

    private static boolean isKnownActiveSelfBattlerUuid(UUID pokemonUuid) {
        if (pokemonUuid == null) {
            return false;
        }
        for (ActivePartyEntry active : ACTIVE_PARTY_ENTRIES.values()) {
            if (active != null && pokemonUuid.equals(active.pokemonUuid())) {
                return true;
            }
        }
        return false;
    }

    public static CompletableFuture<?> recallPokemonEntityInstantlyForSelfBattlerBattleSwitch(Object pokemonEntity) {
        return recallPokemonEntityInstantlyForSelfBattlerBattleTransition(pokemonEntity, "battle-switch");
    }

    public static CompletableFuture<?> recallPokemonEntityInstantlyForSelfBattlerBattleFaint(Object pokemonEntity) {
        return recallPokemonEntityInstantlyForSelfBattlerBattleTransition(pokemonEntity, "battle-faint");
    }

    /**
     * The beam mode is cleared to 0 and the phasing target to -1 both before and after recall, so
     * no send-out or recall visual state is left on the entity. The future completes immediately
     * with the Pokemon.
     */
    private static CompletableFuture<?> recallPokemonEntityInstantlyForSelfBattlerBattleTransition(Object pokemonEntity,
                                                                                                  String reason) {
        Object pokemon = pokemonEntity == null ? null : invokeNoArg(pokemonEntity, "getPokemon");
        if (pokemon == null) {
            return CompletableFuture.completedFuture(null);
        }

        String safeReason = reason == null || reason.isBlank() ? "battle-transition" : reason;
        // Clear the send-out beam and phasing state around the recall so no animation plays.
        boolean beamClearedBefore = invokeOneArgSideEffect(pokemonEntity, "setBeamMode", 0);
        boolean phasingClearedBefore = invokeOneArgSideEffect(pokemonEntity, "setPhasingTargetId", -1);

        boolean invoked = invokeNoArgSideEffect(pokemon, "recall", null, "self battler instant " + safeReason + " recall");

        boolean beamClearedAfter = invokeOneArgSideEffect(pokemonEntity, "setBeamMode", 0);
        boolean phasingClearedAfter = invokeOneArgSideEffect(pokemonEntity, "setPhasingTargetId", -1);

        PocketMorph.LOGGER.info("[{}] self battler instant {} recall: pokemonUuid={} invoked={} beamClearBefore={} phasingClearBefore={} beamClearAfter={} phasingClearAfter={}",
                "PocketMorph",
                safeReason,
                printableUuid(extractPokemonUuid(pokemon)),
                invoked,
                beamClearedBefore,
                phasingClearedBefore,
                beamClearedAfter,
                phasingClearedAfter);

        return CompletableFuture.completedFuture(pokemon);
    }

    public static CompletableFuture<?> sendOutPokemonInstantlyForSelfBattlerBattleSwitch(Object pokemon,
                                                                                         Object world,
                                                                                         Object position,
                                                                                         UUID battleId,
                                                                                         Object illusion) {
        if (pokemon == null || world == null || position == null) {
            return CompletableFuture.completedFuture(null);
        }

        Object entity = null;
        try {
            Method method = POKEMON_SEND_OUT_DEFAULT_METHOD;
            if (method == null) {
                method = findPublicMethodByNameAndParameterCount(pokemon.getClass(), "sendOut$default", 7);
                POKEMON_SEND_OUT_DEFAULT_METHOD = method;
            }
            // A missing method leaves entity null, and the future completes with null.
            if (method != null) {
                // Kotlin default-argument bridge; mask 8 leaves the fifth parameter at its default.
                entity = method.invoke(null, pokemon, world, position, illusion, null, 8, null);
            }
        } catch (Throwable t) {
            PocketMorph.LOGGER.warn("[{}] self battler instant battle-switch send-out failed for pokemonUuid={}: {}",
                    "PocketMorph",
                    printableUuid(extractPokemonUuid(pokemon)),
                    shortError(t));
        }

        // The entity gets the battle id and the same cleared beam and phasing values as an instant
        // recall.
        if (entity != null) {
            invokeOneArg(entity, "setBattleId", battleId);
            invokeOneArg(entity, "setPhasingTargetId", -1);
            invokeOneArg(entity, "setBeamMode", 0);
        }

        PocketMorph.LOGGER.info("[{}] self battler instant battle-switch send-out: pokemonUuid={} battleId={} entityCreated={}",
                "PocketMorph",
                printableUuid(extractPokemonUuid(pokemon)),
                printableUuid(battleId),
                entity != null);
        return CompletableFuture.completedFuture(entity);
    }

    public static CompletableFuture<?> invokeCobblemonRecallWithAnimationFallback(Object pokemonEntity) {
        if (pokemonEntity == null) {
            return CompletableFuture.completedFuture(null);
        }
        try {
            Object result = pokemonEntity.getClass().getMethod("recallWithAnimation").invoke(pokemonEntity);
            return result instanceof CompletableFuture<?> future ? future : CompletableFuture.completedFuture(result);
        } catch (Throwable t) {
            PocketMorph.LOGGER.warn("[{}] Cobblemon recallWithAnimation fallback failed: {}",
                    "PocketMorph",
                    shortError(t));
            return CompletableFuture.completedFuture(null);
        }
    }

    public static CompletableFuture<?> invokeCobblemonSendOutWithAnimationDefaultFallback(Object pokemon,
                                                                                           Object source,
                                                                                           Object world,
                                                                                           Object position,
                                                                                           UUID battleId,
                                                                                           boolean doCry,
                                                                                           Object illusion,
                                                                                           Object mutation,
                                                                                           int mask,
                                                                                           Object marker) {
        if (pokemon == null) {
            return CompletableFuture.completedFuture(null);
        }
        try {
            Method method = POKEMON_SEND_OUT_WITH_ANIMATION_DEFAULT_METHOD;
            if (method == null) {
                method = findPublicMethodByNameAndParameterCount(pokemon.getClass(), "sendOutWithAnimation$default", 10);
                POKEMON_SEND_OUT_WITH_ANIMATION_DEFAULT_METHOD = method;
            }
            if (method != null) {
                Object result = method.invoke(null, pokemon, source, world, position, battleId, doCry, illusion, mutation, mask, marker);
                return result instanceof CompletableFuture<?> future ? future : CompletableFuture.completedFuture(result);
            }
        } catch (Throwable t) {
            PocketMorph.LOGGER.warn("[{}] Cobblemon sendOutWithAnimation fallback failed for pokemonUuid={}: {}",
                    "PocketMorph",
                    printableUuid(extractPokemonUuid(pokemon)),
                    shortError(t));
        }
        return CompletableFuture.completedFuture(null);
    }

    /**
     * Returns the first public method with that name and parameter count, in getMethods() order.
     */
    private static Method findPublicMethodByNameAndParameterCount(Class<?> type, String name, int parameterCount) {
        if (type == null || name == null) {
            return null;
        }
        try {
            for (Method method : type.getMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == parameterCount) {
                    return method;
                }
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * A camera-active report is kept only if its UUID equals the server's current active-slot
     * battler. The lock position is set with putIfAbsent, so refreshes do not move the anchor.
     */
    public static void recordBattleCameraState(class_3222 player,
                                               boolean active,
                                               UUID pokemonUuid,
                                               String source) {
        if (player == null) {
            return;
        }
        UUID ownerUuid = player.method_5667();
        if (!active) {
            BATTLE_CAMERA_CLIENT_STATES.remove(ownerUuid);
            BATTLE_CAMERA_PLAYER_LOCK_POSITIONS.remove(ownerUuid);
            PocketMorph.LOGGER.info("[{}] self battler battle camera server state cleared: player={} source={}",
                    "PocketMorph",
                    player.method_7334().getName(),
                    clean(source, "client-disabled"));
            return;
        }
        UUID activeUuid = resolveActiveSelfBattlerBattlePokemonUuid(player);
        if (pokemonUuid == null || activeUuid == null || !pokemonUuid.equals(activeUuid)) {
            BATTLE_CAMERA_CLIENT_STATES.remove(ownerUuid);
            BATTLE_CAMERA_PLAYER_LOCK_POSITIONS.remove(ownerUuid);
            PocketMorph.LOGGER.info("[{}] ignored self battler battle camera state: player={} packetUuid={} activeUuid={} source={}",
                    "PocketMorph",
                    player.method_7334().getName(),
                    printableUuid(pokemonUuid),
                    printableUuid(activeUuid),
                    clean(source, "client-active"));
            return;
        }
        BATTLE_CAMERA_CLIENT_STATES.put(ownerUuid, new BattleCameraClientState(
                true,
                pokemonUuid,
                System.currentTimeMillis(),
                clean(source, "client-active")));
        BATTLE_CAMERA_PLAYER_LOCK_POSITIONS.putIfAbsent(ownerUuid, player.method_19538());
    }

    /**
     * Squared horizontal drift over 0.0025 (0.05 blocks) or vertical drift over 0.10 blocks moves
     * the player back to the locked position. Velocity is zeroed once its squared length passes
     * 0.000001, that is speed above 0.001.
     */
    public static void tickBattleCameraMovementLock(class_3222 player) {
        if (player == null) {
            return;
        }
        UUID ownerUuid = player.method_5667();
        if (!isBattleCameraActiveFor(player)) {
            BATTLE_CAMERA_PLAYER_LOCK_POSITIONS.remove(ownerUuid);
            return;
        }
        class_243 locked = BATTLE_CAMERA_PLAYER_LOCK_POSITIONS.get(ownerUuid);
        if (locked == null) {
            BATTLE_CAMERA_PLAYER_LOCK_POSITIONS.put(ownerUuid, player.method_19538());
            return;
        }
        class_243 current = player.method_19538();
        double horizontalSq = (current.field_1352 - locked.field_1352) * (current.field_1352 - locked.field_1352)
                + (current.field_1350 - locked.field_1350) * (current.field_1350 - locked.field_1350);
        double vertical = Math.abs(current.field_1351 - locked.field_1351);
        if (horizontalSq > 0.0025D || vertical > 0.10D) {
            player.method_5859(locked.field_1352, locked.field_1351, locked.field_1350);
        }
        class_243 velocity = player.method_18798();
        if (velocity != null && velocity.method_1027() > 0.000001D) {
            player.method_18800(0.0, 0.0, 0.0);
            player.field_6037 = true;
        }
    }

    public static boolean isBattleCameraActiveFor(class_3222 player) {
        if (player == null) {
            return false;
        }
        BattleCameraClientState state = BATTLE_CAMERA_CLIENT_STATES.get(player.method_5667());
        if (state == null || !state.active()) {
            return false;
        }
        // Client camera state expires unless refreshed within 3.5 seconds.
        long age = System.currentTimeMillis() - state.updatedAtMs();
        // A negative age, where the clock went backwards, also expires the state.
        if (age < 0L || age > BATTLE_CAMERA_STATE_MAX_AGE_MS) {
            BATTLE_CAMERA_CLIENT_STATES.remove(player.method_5667());
            BATTLE_CAMERA_PLAYER_LOCK_POSITIONS.remove(player.method_5667());
            return false;
        }
        UUID activeUuid = resolveActiveSelfBattlerBattlePokemonUuid(player);
        if (activeUuid != null && state.pokemonUuid() != null && activeUuid.equals(state.pokemonUuid())) {
            return true;
        }
        BATTLE_CAMERA_CLIENT_STATES.remove(player.method_5667());
        BATTLE_CAMERA_PLAYER_LOCK_POSITIONS.remove(player.method_5667());
        return false;
    }

    @Nullable
    public static class_1297 resolveActiveSelfBattlerBattleEntity(class_3222 player) {
        // Searches only entities within 128 blocks of the player's box whose getPokemon UUID
        // equals the active battler.
        if (player == null || player.method_37908() == null) {
            return null;
        }
        UUID activeUuid = resolveActiveSelfBattlerBattlePokemonUuid(player);
        if (activeUuid == null) {
            return null;
        }
        try {
            for (class_1297 candidate : player.method_37908().method_8333(player,
                    player.method_5829().method_1014(BATTLE_CAMERA_ENTITY_SEARCH_RADIUS),
                    value -> value != null)) {
                Object pokemon = invokeNoArg(candidate, "getPokemon");
                UUID candidateUuid = extractPokemonUuid(pokemon);
                if (activeUuid.equals(candidateUuid)) {
                    return candidate;
                }
            }
        } catch (Throwable t) {
            PocketMorph.LOGGER.debug("[{}] failed to resolve self battler battle entity for player={} uuid={}",
                    "PocketMorph",
                    player.method_7334().getName(),
                    printableUuid(activeUuid),
                    t);
        }
        return null;
    }

    public static boolean shouldHideRealPlayerModelForActiveSelfBattlerBattle(class_3222 player) {
        return resolveActiveSelfBattlerBattlePokemonUuid(player) != null;
    }

    /**
     * "Participating" means the tracked battler is in an active battle slot or anywhere in the
     * player's actor team. This is looser than resolveActiveSelfBattlerBattlePokemonUuid, and it
     * does not depend on hideRealPlayerModelWhenSelfBattlerActive. Transform and clear rejection
     * use it so a benched battler still blocks changes.
     */
    @Nullable
    private static UUID resolveParticipatingSelfBattlerBattlePokemonUuid(class_3222 player) {
        if (player == null) {
            return null;
        }
        PocketMorphConfig.ServerConfigData config = PocketMorphConfig.getServer();
        PocketMorphConfig.SelfBattlerOptions options = config == null ? null : config.selfBattlers;
        if (options == null || !options.enableSelfBattlers) {
            return null;
        }
        ensureActiveEntryLoadedFromDisk(player, null);
        ActivePartyEntry active = ACTIVE_PARTY_ENTRIES.get(player.method_5667());
        if (active == null) {
            return null;
        }
        Object activePokemon = getActivePokemon(player, active);
        UUID trackedUuid = active.pokemonUuid();
        UUID activePartyUuid = extractPokemonUuid(activePokemon);
        if (trackedUuid == null && activePartyUuid == null) {
            return null;
        }

        Object battle = resolveCobblemonBattleForPlayer(player, null);
        if (battle == null || isTruthyBoolean(invokeNoArg(battle, "getEnded"))) {
            return null;
        }
        if (!hasMatchingBattleParticipant(player, battle, trackedUuid, activePartyUuid)) {
            return null;
        }
        // The UUID read live from the party is preferred over the stored one, because it reflects
        // the Pokemon actually found.
        return activePartyUuid != null ? activePartyUuid : trackedUuid;
    }

    public static boolean hasActiveSelfBattlerMarker(class_3222 player) {
        if (player == null) {
            return false;
        }
        PocketMorphConfig.ServerConfigData config = PocketMorphConfig.getServer();
        PocketMorphConfig.SelfBattlerOptions options = config == null ? null : config.selfBattlers;
        if (options == null || !options.enableSelfBattlers || !options.hideRealPlayerModelWhenSelfBattlerActive) {
            return false;
        }
        ensureActiveEntryLoadedFromDisk(player, null);
        return ACTIVE_PARTY_ENTRIES.containsKey(player.method_5667());
    }

    /**
     * Only a battler currently in an active battle slot counts here. The whole lookup is off
     * unless hideRealPlayerModelWhenSelfBattlerActive is set. The camera state, movement lock and
     * model hiding all depend on this result, so they are off too when that option is false.
     */
    @Nullable
    public static UUID resolveActiveSelfBattlerBattlePokemonUuid(class_3222 player) {
        if (player == null) {
            return null;
        }
        PocketMorphConfig.ServerConfigData config = PocketMorphConfig.getServer();
        PocketMorphConfig.SelfBattlerOptions options = config == null ? null : config.selfBattlers;
        if (options == null || !options.enableSelfBattlers || !options.hideRealPlayerModelWhenSelfBattlerActive) {
            return null;
        }
        ensureActiveEntryLoadedFromDisk(player, null);
        ActivePartyEntry active = ACTIVE_PARTY_ENTRIES.get(player.method_5667());
        if (active == null) {
            return null;
        }
        Object activePokemon = getActivePokemon(player, active);
        UUID trackedUuid = active.pokemonUuid();
        UUID activePartyUuid = extractPokemonUuid(activePokemon);
        if (trackedUuid == null && activePartyUuid == null) {
            return null;
        }

        Object battle = resolveCobblemonBattleForPlayer(player, null);
        if (battle == null || isTruthyBoolean(invokeNoArg(battle, "getEnded"))) {
            return null;
        }
        if (!hasMatchingActiveBattleSlot(battle, trackedUuid, activePartyUuid)) {
            return null;
        }
        return activePartyUuid != null ? activePartyUuid : trackedUuid;
    }

    private static boolean isBattleAction(String action) {
        String safe = clean(action, "").toLowerCase(Locale.ROOT).replace('_', '-');
        return safe.equals("battle")
                || safe.equals("battle-debug")
                || safe.equals("battledebug")
                || safe.equals("battle-status")
                || safe.equals("gimmick")
                || safe.equals("gimmick-debug")
                || safe.equals("battlegimmick")
                || safe.equals("battle-gimmick");
    }

    /**
     * Reads only in-memory tracking, without loading from disk. Each list is cut off after 8
     * entries.
     */
    private static List<String> buildBattleParticipationReport(class_3222 player, BattleIdentity identity, PocketMorphConfig.SelfBattlerOptions options) {
        List<String> lines = new ArrayList<>();
        lines.add("[PocketMorph] self battler battle: probe-only mutation=false battleGimmickStateMutation=false");
        lines.add("[PocketMorph] self battler battle-only probe: logs party/original/effected/entity species, form, aspects, Tera/DMax/GMax fields, HP/faint/state, and post-battle operation counts; no battle behavior is intentionally changed.");
        if (player == null) {
            lines.add("[PocketMorph] self battler battle: no server player context");
            return lines;
        }
        if (options == null) {
            options = new PocketMorphConfig.SelfBattlerOptions();
        }

        ActivePartyEntry active = ACTIVE_PARTY_ENTRIES.get(player.method_5667());
        Object activePokemon = active == null ? null : getActivePokemon(player, active);
        UUID trackedUuid = active == null ? null : active.pokemonUuid();
        UUID activePartyUuid = extractPokemonUuid(activePokemon);
        lines.add("[PocketMorph] self battler battle tracked: active=" + (active == null ? "<none>" : active.describe())
                + " partyPokemon=" + describePokemonForBattleProbe(activePokemon));
        lines.add("[PocketMorph] self battler battle partySnapshot: " + describePokemonForBattleGimmickProbe("party", activePokemon));

        Object battle = resolveCobblemonBattleForPlayer(player, lines);
        if (battle == null) {
            lines.add("[PocketMorph] self battler battle result: Cobblemon reports this player is not currently in a battle.");
            lines.add("[PocketMorph] self battler battle next: start a wild/trainer battle with the self-battler available, then run /disguise battler battle while the battle UI is active.");
            return lines;
        }

        Object battleId = invokeNoArg(battle, "getBattleId");
        Object started = invokeNoArg(battle, "getStarted");
        Object ended = invokeNoArg(battle, "getEnded");
        Object turn = invokeNoArg(battle, "getTurn");
        Object time = invokeNoArg(battle, "getTime");
        Object format = invokeNoArg(battle, "getFormat");
        Object pvw = invokeNoArg(battle, "isPvW");
        Object pvp = invokeNoArg(battle, "isPvP");
        Object pvn = invokeNoArg(battle, "isPvN");
        lines.add("[PocketMorph] self battler battle found: battleId=" + printableObject(battleId)
                + " started=" + printableObject(started)
                + " ended=" + printableObject(ended)
                + " turn=" + printableObject(turn)
                + " time=" + printableObject(time)
                + " format=" + shortObject(format)
                + " pvw=" + printableObject(pvw)
                + " pvp=" + printableObject(pvp)
                + " pvn=" + printableObject(pvn));

        Object actor = invokeOneArg(battle, "getActor", player);
        lines.add("[PocketMorph] self battler battle actor: " + describeBattleActor(actor));
        boolean listedInActorTeam = appendBattlePokemonList(lines, "actorTeam", invokeNoArg(actor, "getPokemonList"), trackedUuid, activePartyUuid, 8);
        boolean activeInBattle = appendActiveBattlePokemonList(lines, battle, trackedUuid, activePartyUuid, 8);
        boolean participating = listedInActorTeam || activeInBattle;
        boolean hideNow = options.enableSelfBattlers && options.hideRealPlayerModelWhenSelfBattlerActive && activeInBattle;
        lines.add("[PocketMorph] self battler battle match: trackedUuid=" + printableUuid(trackedUuid)
                + " activePartyUuid=" + printableUuid(activePartyUuid)
                + " listedInActorTeam=" + listedInActorTeam
                + " currentlyActive=" + activeInBattle
                + " hideRealPlayerModelNow=" + hideNow);
        lines.add("[PocketMorph] self battler battle result: debug report only; it does not change moves, battle control, or gimmick behavior.");
        if (participating) {
            lines.add("[PocketMorph] self battler battle note: actor/active-slot matching is available; while currentlyActive=true, the real transformed player render and transform label should be hidden for viewers and local first-/third-person transformed-body rendering.");
        } else if (active != null) {
            lines.add("[PocketMorph] self battler battle note: active self-battler is tracked in the party, but this battle report did not find its UUID in the actor team/active slots.");
        }
        return lines;
    }

    // Looks up Cobblemon's BattleRegistry reflectively and caches the method.
    private static Object resolveCobblemonBattleForPlayer(class_3222 player, List<String> lines) {
        if (player == null) {
            return null;
        }
        try {
            Method method = BATTLE_BY_PARTICIPATING_PLAYER_METHOD;
            if (method == null) {
                Class<?> registryClass = Class.forName("com.cobblemon.mod.common.battles.BattleRegistry");
                method = registryClass.getMethod("getBattleByParticipatingPlayer", class_3222.class);
                BATTLE_BY_PARTICIPATING_PLAYER_METHOD = method;
            }
            return method.invoke(null, player);
        } catch (Throwable t) {
            if (lines != null) {
                lines.add("[PocketMorph] self battler battle lookup failed: " + shortError(t));
            }
            return null;
        }
    }

    private static String describeBattleActor(Object actor) {
        if (actor == null) {
            return "<none>";
        }
        Object uuid = invokeNoArg(actor, "getUuid");
        Object showdownId = invokeNoArg(actor, "getShowdownId");
        Object initialized = invokeNoArg(actor, "isInitialized");
        Object mustChoose = invokeNoArg(actor, "getMustChoose");
        Object type = invokeNoArg(actor, "getType");
        Object activePokemon = invokeNoArg(actor, "getActivePokemon");
        int activeCount = countIterable(activePokemon, 8);
        return "Actor{class=" + actor.getClass().getName()
                + ", uuid=" + printableObject(uuid)
                + ", showdownId=" + printableObject(showdownId)
                + ", type=" + shortObject(type)
                + ", initialized=" + printableObject(initialized)
                + ", mustChoose=" + printableObject(mustChoose)
                + ", activeCount=" + activeCount + "}";
    }

    /**
     * The return value says whether any listed entry matched either UUID, not whether the list
     * could be read.
     */
    private static boolean appendBattlePokemonList(List<String> lines, String label, Object iterable, UUID trackedUuid, UUID activePartyUuid, int limit) {
        if (lines == null) {
            return false;
        }
        if (iterable instanceof Iterable<?> values) {
            boolean matched = false;
            int count = 0;
            for (Object value : values) {
                if (count >= limit) {
                    lines.add("[PocketMorph] self battler battle " + label + ": ...truncated after " + limit + " entries");
                    break;
                }
                BattlePokemonProbe probe = describeBattlePokemonValue(value);
                matched |= probe.matches(trackedUuid, activePartyUuid);
                lines.add("[PocketMorph] self battler battle " + label + "[" + count + "]: " + probe.describe());
                count++;
            }
            if (count == 0) {
                lines.add("[PocketMorph] self battler battle " + label + ": <empty>");
            }
            return matched;
        }
        lines.add("[PocketMorph] self battler battle " + label + ": <unavailable> value=" + shortObject(iterable));
        return false;
    }

    private static boolean appendActiveBattlePokemonList(List<String> lines, Object battle, UUID trackedUuid, UUID activePartyUuid, int limit) {
        if (lines == null) {
            return false;
        }
        Object iterable = invokeNoArg(battle, "getActivePokemon");
        if (iterable instanceof Iterable<?> values) {
            boolean matched = false;
            int count = 0;
            for (Object activeSlot : values) {
                if (count >= limit) {
                    lines.add("[PocketMorph] self battler battle activeSlots: ...truncated after " + limit + " entries");
                    break;
                }
                Object battlePokemon = invokeNoArg(activeSlot, "getBattlePokemon");
                BattlePokemonProbe probe = describeBattlePokemonValue(battlePokemon);
                boolean slotMatch = probe.matches(trackedUuid, activePartyUuid);
                matched |= slotMatch;
                Object actor = invokeNoArg(activeSlot, "getActor");
                Object pnx = invokeNoArg(activeSlot, "getPNX");
                Object gone = invokeNoArg(activeSlot, "isGone");
                Object alive = invokeNoArg(activeSlot, "isAlive");
                lines.add("[PocketMorph] self battler battle activeSlots[" + count + "]: match=" + slotMatch
                        + " pnx=" + printableObject(pnx)
                        + " actor=" + describeBattleActorBrief(actor)
                        + " gone=" + printableObject(gone)
                        + " alive=" + printableObject(alive)
                        + " pokemon=" + probe.describe());
                count++;
            }
            if (count == 0) {
                lines.add("[PocketMorph] self battler battle activeSlots: <empty>");
            }
            return matched;
        }
        lines.add("[PocketMorph] self battler battle activeSlots: <unavailable> value=" + shortObject(iterable));
        return false;
    }

    private static boolean hasMatchingActiveBattleSlot(Object battle, UUID trackedUuid, UUID activePartyUuid) {
        Object iterable = invokeNoArg(battle, "getActivePokemon");
        if (iterable instanceof Iterable<?> values) {
            for (Object activeSlot : values) {
                Object battlePokemon = invokeNoArg(activeSlot, "getBattlePokemon");
                BattlePokemonProbe probe = describeBattlePokemonValue(battlePokemon);
                if (probe.matches(trackedUuid, activePartyUuid)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean hasMatchingBattleParticipant(class_3222 player, Object battle, UUID trackedUuid, UUID activePartyUuid) {
        if (battle == null) {
            return false;
        }
        if (hasMatchingActiveBattleSlot(battle, trackedUuid, activePartyUuid)) {
            return true;
        }
        Object actor = player == null ? null : invokeOneArg(battle, "getActor", player);
        Object actorPokemonList = actor == null ? null : invokeNoArg(actor, "getPokemonList");
        if (actorPokemonList instanceof Iterable<?> values) {
            for (Object value : values) {
                BattlePokemonProbe probe = describeBattlePokemonValue(value);
                if (probe.matches(trackedUuid, activePartyUuid)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static String describeBattleActorBrief(Object actor) {
        if (actor == null) {
            return "<none>";
        }
        Object uuid = invokeNoArg(actor, "getUuid");
        Object showdownId = invokeNoArg(actor, "getShowdownId");
        return "Actor{uuid=" + printableObject(uuid) + ", showdownId=" + printableObject(showdownId) + "}";
    }

    private static BattlePokemonProbe describeBattlePokemonValue(Object value) {
        if (value == null) {
            return new BattlePokemonProbe("<null>", null, null, null, null, null, null, null, "<none>", "<none>", "<none>", "<none>", false, -1, -1);
        }
        Object original = invokeNoArg(value, "getOriginalPokemon");
        Object effected = invokeNoArg(value, "getEffectedPokemon");
        UUID originalUuid = extractPokemonUuid(original);
        UUID effectedUuid = extractPokemonUuid(effected);
        UUID directUuid = extractPokemonUuid(value);
        Object sentOut = invokeNoArg(value, "isSentOut");
        Object canBeSentOut = invokeNoArg(value, "canBeSentOut");
        Object gone = invokeNoArg(value, "getGone");
        Object entity = invokeNoArg(value, "getEntity");
        Object illusion = invokeNoArg(value, "getIllusion");
        int postBattlePokemonOps = countCollectionLike(invokeNoArg(value, "getPostBattlePokemonOperations"), 32);
        int postBattleEntityOps = countCollectionLike(invokeNoArg(value, "getPostBattleEntityOperations"), 32);
        return new BattlePokemonProbe(
                value.getClass().getName(),
                directUuid,
                originalUuid,
                effectedUuid,
                sentOut,
                canBeSentOut,
                gone,
                entity,
                describePokemonForBattleGimmickProbe("original", original),
                describePokemonForBattleGimmickProbe("effected", effected),
                describePokemonEntityForBattleGimmickProbe(entity),
                describeBattlePokemonBrief("illusion", illusion),
                original != null && original == effected,
                postBattlePokemonOps,
                postBattleEntityOps);
    }

    private static String describePokemonForBattleProbe(Object pokemon) {
        if (pokemon == null) {
            return "<none>";
        }
        return describePokemon(pokemon)
                + " held=" + describeItemStack(getPokemonItemStack(pokemon, true))
                + " cosmetic=" + describeItemStack(getPokemonItemStack(pokemon, false));
    }

    private static String describePokemonForBattleGimmickProbe(String label, Object pokemon) {
        if (pokemon == null) {
            return label + "=<none>";
        }
        UUID uuid = extractPokemonUuid(pokemon);
        Object level = invokeNoArg(pokemon, "getLevel");
        Object currentHealth = invokeNoArg(pokemon, "getCurrentHealth");
        Object maxHealth = invokeNoArg(pokemon, "getMaxHealth");
        Object fainted = invokeNoArg(pokemon, "isFainted");
        Object shiny = invokeNoArg(pokemon, "getShiny");
        Object gender = invokeNoArg(pokemon, "getGender");
        Object species = invokeNoArg(pokemon, "getSpecies");
        Object form = invokeNoArg(pokemon, "getForm");
        Object aspects = invokeNoArg(pokemon, "getAspects");
        Object forcedAspects = invokeNoArg(pokemon, "getForcedAspects");
        Object scale = invokeNoArg(pokemon, "getScaleModifier");
        Object teraType = invokeNoArg(pokemon, "getTeraType");
        Object dmaxLevel = invokeNoArg(pokemon, "getDmaxLevel");
        Object gmaxFactor = invokeNoArg(pokemon, "getGmaxFactor");
        Object ability = invokeNoArg(pokemon, "getAbility");
        Object primaryType = invokeNoArg(pokemon, "getPrimaryType");
        Object secondaryType = invokeNoArg(pokemon, "getSecondaryType");
        Object state = invokeNoArg(pokemon, "getState");
        String selfKey = getPocketMorphSelfBattlerKey(pokemon);
        return label + "=PokemonSnapshot{class=" + pokemon.getClass().getName()
                + ", uuid=" + printableUuid(uuid)
                + ", level=" + printableObject(level)
                + ", hp=" + printableObject(currentHealth) + "/" + printableObject(maxHealth)
                + ", fainted=" + printableObject(fainted)
                + ", shiny=" + printableObject(shiny)
                + ", gender=" + printableObject(gender)
                + ", species=" + describeSpecies(species)
                + ", form=" + describeForm(form)
                + ", aspects=" + printableObject(aspects)
                + ", forcedAspects=" + printableObject(forcedAspects)
                + ", scale=" + printableObject(scale)
                + ", teraType=" + shortObject(teraType)
                + ", dmaxLevel=" + printableObject(dmaxLevel)
                + ", gmaxFactor=" + printableObject(gmaxFactor)
                + ", ability=" + shortObject(ability)
                + ", primaryType=" + shortObject(primaryType)
                + ", secondaryType=" + shortObject(secondaryType)
                + ", state=" + shortObject(state)
                + ", pocketMorphKey=" + printable(selfKey)
                + "}";
    }

    private static String describePokemonEntityForBattleGimmickProbe(Object entity) {
        if (entity == null) {
            return "entity=<none>";
        }
        Object pokemon = invokeNoArg(entity, "getPokemon");
        Object battleId = invokeNoArg(entity, "getBattleId");
        Object beamMode = invokeNoArg(entity, "getBeamMode");
        Object phasingTargetId = invokeNoArg(entity, "getPhasingTargetId");
        Object removed = invokeNoArg(entity, "isRemoved");
        return "entity=PokemonEntitySnapshot{class=" + entity.getClass().getName()
                + ", battleId=" + printableObject(battleId)
                + ", beamMode=" + printableObject(beamMode)
                + ", phasingTargetId=" + printableObject(phasingTargetId)
                + ", removed=" + printableObject(removed)
                + ", pokemon=" + describePokemonForBattleGimmickProbe("entityPokemon", pokemon)
                + "}";
    }

    private static String describeBattlePokemonBrief(String label, Object value) {
        if (value == null) {
            return label + "=<none>";
        }
        Object original = invokeNoArg(value, "getOriginalPokemon");
        Object effected = invokeNoArg(value, "getEffectedPokemon");
        return label + "=BattlePokemonBrief{class=" + value.getClass().getName()
                + ", directUuid=" + printableUuid(extractPokemonUuid(value))
                + ", originalUuid=" + printableUuid(extractPokemonUuid(original))
                + ", effectedUuid=" + printableUuid(extractPokemonUuid(effected))
                + ", originalEffectedSameObject=" + (original != null && original == effected)
                + "}";
    }

    /**
     * A Collection reports its full size. Other iterables are counted up to limit, and null or
     * non-iterables give -1.
     */
    private static int countCollectionLike(Object value, int limit) {
        if (value == null) {
            return -1;
        }
        if (value instanceof Collection<?> collection) {
            return collection.size();
        }
        return countIterable(value, limit);
    }

    private static int countIterable(Object iterable, int limit) {
        if (iterable instanceof Iterable<?> values) {
            int count = 0;
            for (Object ignored : values) {
                count++;
                if (count >= limit) {
                    break;
                }
            }
            return count;
        }
        return -1;
    }

    private static void appendActiveEntryLine(List<String> lines, class_3222 player) {
        ActivePartyEntry active = player == null ? null : ACTIVE_PARTY_ENTRIES.get(player.method_5667());
        lines.add("[PocketMorph] self battler activeEntry=" + (active == null ? "<none>" : active.describe()));
    }

    /**
     * Only the recorded slot is checked. An entry with no UUID is never considered present.
     */
    private static boolean activeEntryStillInParty(class_3222 player, ActivePartyEntry entry) {
        if (player == null || entry == null) {
            return false;
        }
        Object party = resolveParty(player, null);
        if (party == null) {
            return false;
        }
        Object pokemon = invokeOneArg(party, "get", entry.slot());
        UUID found = extractPokemonUuid(pokemon);
        return entry.pokemonUuid() != null && entry.pokemonUuid().equals(found);
    }

    /**
     * The recorded slot is read first, then the whole party is scanned by UUID. An entry with no
     * UUID returns whatever occupies its slot.
     */
    private static Object getActivePokemon(class_3222 player, ActivePartyEntry entry) {
        if (player == null || entry == null) {
            return null;
        }
        Object party = resolveParty(player, null);
        if (party == null) {
            return null;
        }
        Object pokemon = invokeOneArg(party, "get", entry.slot());
        UUID found = extractPokemonUuid(pokemon);
        if (entry.pokemonUuid() != null && !entry.pokemonUuid().equals(found)) {
            int scanned = findPartySlotByPokemonUuid(party, entry.pokemonUuid());
            return scanned >= 0 ? invokeOneArg(party, "get", scanned) : null;
        }
        return pokemon;
    }

    /**
     * Loads the persisted active marker once per player. If the party cannot be read yet, the
     * marker is trusted unverified. If the marker's Pokemon sits in its slot, it is used as is. If
     * it moved, the entry is rewritten with the new slot.
     */
    private static void ensureActiveEntryLoadedFromDisk(class_3222 player, List<String> lines) {
        if (player == null) {
            return;
        }
        UUID ownerUuid = player.method_5667();
        if (ACTIVE_PARTY_ENTRIES.containsKey(ownerUuid) || ACTIVE_ENTRY_ABSENT_CACHE.contains(ownerUuid)) {
            return;
        }

        ActivePartyEntry persisted = readActiveEntry(player, lines);
        if (persisted == null) {
            ACTIVE_ENTRY_ABSENT_CACHE.add(ownerUuid);
            return;
        }

        Object party = resolveParty(player, null);
        if (party == null) {
            ACTIVE_PARTY_ENTRIES.put(ownerUuid, persisted);
            ACTIVE_ENTRY_ABSENT_CACHE.remove(ownerUuid);
            if (lines != null) {
                lines.add("[PocketMorph] self battler persistent active: loaded active marker from disk, but party was not available for UUID verification yet. entry=" + persisted.describe());
            }
            return;
        }

        int slot = persisted.slot();
        Object pokemon = invokeOneArg(party, "get", slot);
        UUID found = extractPokemonUuid(pokemon);
        if (persisted.pokemonUuid() != null && persisted.pokemonUuid().equals(found)) {
            ACTIVE_PARTY_ENTRIES.put(ownerUuid, persisted);
            ACTIVE_ENTRY_ABSENT_CACHE.remove(ownerUuid);
            if (lines != null) {
                lines.add("[PocketMorph] self battler persistent active: recovered active party tracking from disk at slot " + (slot + 1) + " key=" + persisted.key());
            }
            return;
        }

        int scannedSlot = findPartySlotByPokemonUuid(party, persisted.pokemonUuid());
        if (scannedSlot >= 0) {
            ActivePartyEntry relocated = new ActivePartyEntry(persisted.key(), persisted.pokemonUuid(), scannedSlot, persisted.species(), persisted.creationInput());
            ACTIVE_PARTY_ENTRIES.put(ownerUuid, relocated);
            ACTIVE_ENTRY_ABSENT_CACHE.remove(ownerUuid);
            writeActiveEntry(player, relocated, lines);
            if (lines != null) {
                lines.add("[PocketMorph] self battler persistent active: recovered active party tracking from disk after slot scan. oldSlot=" + (persisted.slot() + 1) + " newSlot=" + (scannedSlot + 1) + " key=" + persisted.key());
            }
            return;
        }

        // Here the marker exists but its Pokemon is not in the party. Neither map is updated, so
        // every later call reads the store from disk again until an add, sync or clear changes the
        // marker.
        if (lines != null) {
            lines.add("[PocketMorph] self battler persistent active: active marker exists for key=" + persisted.key() + " uuid=" + printableUuid(persisted.pokemonUuid()) + ", but that Pokemon is not currently in the party. Saved record remains available for add/sync.");
        }
    }

    private record PartySelfBattlerCandidate(int slot, UUID pokemonUuid, String key, String species, String creationInput, Object pokemon, String source) {
    }

    private static List<String> rescueProtectedSelfBattlerTracking(class_3222 player, BattleIdentity currentIdentity) {
        List<String> lines = new ArrayList<>();
        if (player == null) {
            lines.add("[PocketMorph] self battler rescue failed: no server player context");
            return lines;
        }
        Object party = resolveParty(player, lines);
        if (party == null) {
            lines.add("[PocketMorph] self battler rescue failed: party unavailable");
            return lines;
        }
        String preferredKey = currentIdentity == null ? "" : clean(currentIdentity.key(), "");
        String preferredSpecies = currentIdentity == null ? "pokemon" : clean(currentIdentity.displaySpecies(), "pokemon");
        ActivePartyEntry recovered = recoverProtectedSelfBattlerFromParty(player, preferredKey, preferredSpecies, preferredSpecies, lines, "rescue-command");
        if (recovered == null) {
            lines.add("[PocketMorph] self battler rescue result: no protected PocketMorph self-Pokemon was found in the party. Nothing changed.");
            appendPartySummary(lines, party);
            return lines;
        }
        Object pokemon = getActivePokemon(player, recovered);
        if (pokemon != null) {
            savePokemonRecord(player, recovered.key(), recovered.species(), recovered.creationInput(), pokemon, lines, "rescue-recovered-active");
            rememberLabelLevelHint(player, recovered.key(), pokemon);
        }
        sendOwnerPartySnapshot(party, player, lines, "rescue-recovered-active");
        lines.add("[PocketMorph] self battler rescue result: restored active tracking for protected self-Pokemon in party slot " + (recovered.slot() + 1) + " key=" + recovered.key() + " pokemonUuid=" + printableUuid(recovered.pokemonUuid()) + ". /disguise battler remove should work again.");
        appendPartySummary(lines, party);
        return lines;
    }

    /**
     * Prefers the candidate whose key equals preferredKey, otherwise the lowest slot. The chosen
     * Pokemon becomes the tracked entry on disk and is re-marked.
     */
    private static ActivePartyEntry recoverProtectedSelfBattlerFromParty(class_3222 player, String preferredKey, String fallbackSpecies, String fallbackCreationInput, List<String> lines, String reason) {
        if (player == null) {
            return null;
        }
        Object party = resolveParty(player, lines);
        if (party == null) {
            return null;
        }
        List<PartySelfBattlerCandidate> candidates = findProtectedSelfBattlersInParty(player, party);
        if (candidates.isEmpty()) {
            return null;
        }
        String cleanedPreferred = clean(preferredKey, "");
        PartySelfBattlerCandidate selected = null;
        if (!cleanedPreferred.isBlank()) {
            for (PartySelfBattlerCandidate candidate : candidates) {
                if (cleanedPreferred.equals(candidate.key())) {
                    selected = candidate;
                    break;
                }
            }
        }
        if (selected == null) {
            selected = candidates.get(0);
        }
        // Key order: the candidate's own key, then the preferred key, then "unknown".
        String key = clean(selected.key(), cleanedPreferred);
        if (key.isBlank()) {
            key = cleanedPreferred.isBlank() ? "unknown" : cleanedPreferred;
        }
        String species = clean(selected.species(), clean(fallbackSpecies, "pokemon"));
        String creationInput = clean(selected.creationInput(), clean(fallbackCreationInput, species));
        ActivePartyEntry recovered = new ActivePartyEntry(key, selected.pokemonUuid(), selected.slot(), species, creationInput);
        ACTIVE_PARTY_ENTRIES.put(player.method_5667(), recovered);
        writeActiveEntry(player, recovered, lines);
        if (selected.pokemon() != null) {
            markPocketMorphSelfBattler(selected.pokemon(), key);
            safeSetTradeableFalse(selected.pokemon());
            rememberLabelLevelHint(player, key, selected.pokemon());
        }
        if (lines != null) {
            lines.add("[PocketMorph] self battler rescue: recovered protected party self-Pokemon from slot " + (selected.slot() + 1) + " key=" + key + " pokemonUuid=" + printableUuid(selected.pokemonUuid()) + " source=" + selected.source() + " reason=" + printable(reason));
            if (candidates.size() > 1) {
                lines.add("[PocketMorph] self battler rescue warning: found " + candidates.size() + " protected PocketMorph self-Pokemon in the party. Recovered one; use /disguise battler forceremove to remove all protected orphans if duplicates remain.");
            }
        }
        return recovered;
    }

    /**
     * Each candidate with a known key is saved before removal. Removal by object is tried first,
     * then clear-at-position, then remove-at-position. Tracking is cleared only if at least one
     * removal worked.
     */
    private static List<String> forceRemoveProtectedSelfBattlers(class_3222 player, String preferredKey, String reason) {
        List<String> lines = new ArrayList<>();
        if (player == null) {
            lines.add("[PocketMorph] self battler force-remove failed: no server player context");
            return lines;
        }
        Object party = resolveParty(player, lines);
        if (party == null) {
            lines.add("[PocketMorph] self battler force-remove failed: party unavailable");
            return lines;
        }
        List<PartySelfBattlerCandidate> candidates = findProtectedSelfBattlersInParty(player, party);
        String cleanedPreferred = clean(preferredKey, "");
        int removed = 0;
        for (PartySelfBattlerCandidate candidate : candidates) {
            if (!cleanedPreferred.isBlank() && !cleanedPreferred.equals(candidate.key())) {
                continue;
            }
            Object pokemon = candidate.pokemon();
            String key = clean(candidate.key(), cleanedPreferred);
            // "unknown" is the placeholder from recovery, so no record is written under it.
            if (pokemon != null && !key.isBlank() && !key.equals("unknown")) {
                savePokemonRecord(player, key, clean(candidate.species(), "pokemon"), clean(candidate.creationInput(), clean(candidate.species(), "pokemon")), pokemon, lines, reason);
            }
            Object position = createPartyPosition(candidate.slot(), lines);
            boolean ok = pokemon != null && invokeRemovePokemon(party, pokemon, lines);
            if (!ok && position != null) {
                ok = invokeClearAtPosition(party, position, lines) || invokeRemoveAtPosition(party, position, lines);
            }
            if (ok) {
                removed++;
                lines.add("[PocketMorph] self battler force-remove: removed protected self-Pokemon from slot " + (candidate.slot() + 1) + " key=" + printable(key) + " pokemonUuid=" + printableUuid(candidate.pokemonUuid()) + " source=" + candidate.source() + " reason=" + printable(reason));
            } else {
                lines.add("[PocketMorph] self battler force-remove failed: could not remove protected self-Pokemon from slot " + (candidate.slot() + 1) + " key=" + printable(key) + " pokemonUuid=" + printableUuid(candidate.pokemonUuid()));
            }
        }
        if (removed > 0) {
            ACTIVE_PARTY_ENTRIES.remove(player.method_5667());
            ACTIVE_LABEL_LEVEL_HINTS.remove(player.method_5667());
            COSMETIC_VISUAL_NOTICE_SIGNATURES.remove(player.method_5667());
            clearActiveEntry(player, lines);
            sendOwnerPartySnapshot(party, player, lines, "force-remove-protected-self-battlers");
            lines.add("[PocketMorph] self battler force-remove result: removed " + removed + " protected PocketMorph self-Pokemon from the party. Saved records were retained when a key was known.");
        } else {
            lines.add("[PocketMorph] self battler force-remove result: no protected PocketMorph self-Pokemon matched the request. Nothing changed.");
        }
        appendPartySummary(lines, party);
        return lines;
    }

    /**
     * A slot counts when the Pokemon is marked or its UUID is held by any saved record. The key
     * comes from the mark first, then the record. Each occupied slot reads the store file once.
     */
    private static List<PartySelfBattlerCandidate> findProtectedSelfBattlersInParty(class_3222 player, Object party) {
        List<PartySelfBattlerCandidate> out = new ArrayList<>();
        if (player == null || party == null) {
            return out;
        }
        int size = partySize(party);
        for (int slot = 0; slot < size; slot++) {
            Object pokemon = invokeOneArg(party, "get", slot);
            if (pokemon == null) {
                continue;
            }
            UUID uuid = extractPokemonUuid(pokemon);
            String markKey = getPocketMorphSelfBattlerKey(pokemon);
            SavedRecordInfo saved = uuid == null ? null : findSavedRecordByPokemonUuid(player, uuid);
            boolean marked = isPocketMorphSelfBattlerPokemon(pokemon);
            boolean savedMatch = saved != null;
            if (!marked && !savedMatch) {
                continue;
            }
            String key = !clean(markKey, "").isBlank() ? markKey : saved == null ? "" : saved.key();
            String species = saved == null ? inferPokemonSpeciesId(pokemon) : saved.species();
            String creationInput = saved == null ? species : saved.creationInput();
            // For example "persistent-nbt+saved-record-uuid" when both sources agree.
            String source = (marked ? "persistent-nbt" : "") + (marked && savedMatch ? "+" : "") + (savedMatch ? "saved-record-uuid" : "");
            out.add(new PartySelfBattlerCandidate(slot, uuid, key, species, creationInput, pokemon, source));
        }
        return out;
    }

    // Part of the key before the first '|', or the whole key when there is none.
    private static String activeKeySpecies(String key) {
        String cleaned = clean(key, "");
        int pipe = cleaned.indexOf('|');
        return pipe >= 0 ? cleaned.substring(0, pipe) : cleaned;
    }

    /**
     * Tries normalizeSpecies before normalizeSpeciesIdentifier, the reverse of
     * buildBattleIdentity, then lower-cases the result.
     */
    private static String normalizePokemonSpeciesForIdentity(String species) {
        String cleaned = clean(species, "");
        if (cleaned.isBlank()) {
            return "";
        }
        return CobblemonSpeciesResolver.normalizeSpecies(cleaned).or((() -> {
            return CobblemonSpeciesResolver.normalizeSpeciesIdentifier(cleaned);
        })).orElse(cleaned).trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Full properties are tried first. Then only shiny and scale are kept, and as a last resort no
     * properties at all, whichever the evolved species accepts first.
     */
    private static String normalizeEvolutionTransformProperties(String species, String currentProperties, Object pokemon, List<String> lines) {
        String candidate = buildEvolutionTransformProperties(currentProperties, pokemon, true);
        CobblemonPropertiesResolver.ValidationResult check = CobblemonPropertiesResolver.validate(species, candidate);
        if (check.valid()) {
            return clean(check.normalizedProperties(), "");
        }
        String minimal = buildEvolutionTransformProperties(currentProperties, pokemon, false);
        CobblemonPropertiesResolver.ValidationResult minimalCheck = CobblemonPropertiesResolver.validate(species, minimal);
        if (minimalCheck.valid()) {
            if (lines != null && !candidate.equals(minimal)) {
                lines.add("[PocketMorph] self battler evolution sync: dropped non-portable form/aspect properties for evolved species=" + species + " candidate='" + candidate + "' reason=" + check.detail() + " fallback='" + minimalCheck.normalizedProperties() + "'");
            }
            return clean(minimalCheck.normalizedProperties(), "");
        }
        if (lines != null) {
            lines.add("[PocketMorph] self battler evolution sync warning: evolved property validation failed for species=" + species + " candidate='" + candidate + "' reason=" + check.detail() + " minimal='" + minimal + "' minimalReason=" + minimalCheck.detail() + "; falling back to no properties.");
        }
        return "";
    }

    /**
     * For example a shiny battler with "scale=1.50 aspect=b,a" and the full set gives "shiny
     * scale=1.5 aspect=a aspect=b". A form read from the Pokemon overrides a requested one.
     */
    private static String buildEvolutionTransformProperties(String currentProperties, Object pokemon, boolean includePortableFormProperties) {
        List<String> tokens = new ArrayList<>();
        Boolean shiny = extractPokemonShiny(pokemon);
        if (shiny == Boolean.TRUE) {
            tokens.add("shiny");
        } else if (extractShinyProperty(currentProperties) == Boolean.TRUE) {
            tokens.add("shiny");
        }
        Float scale = extractScaleModifier(currentProperties);
        if (scale != null) {
            tokens.add("scale=" + trimFloat(scale.floatValue()));
        }
        if (includePortableFormProperties) {
            String form = inferNonStandardPokemonFormToken(pokemon);
            if (!form.isBlank()) {
                tokens.add("form=" + form);
            } else {
                String requestedForm = firstRequestedFormToken(currentProperties);
                if (!requestedForm.isBlank()) {
                    tokens.add("form=" + requestedForm);
                }
            }
            for (String aspect : requestedAspectTokens(currentProperties)) {
                tokens.add("aspect=" + aspect);
            }
        }
        return String.join(" ", tokens).trim();
    }

    /**
     * Only the first form= token counts. A battle-only value gives "" rather than trying a later
     * token.
     */
    private static String firstRequestedFormToken(String properties) {
        for (String token : splitTokens(properties)) {
            String lower = token.trim().toLowerCase(Locale.ROOT);
            int eq = lower.indexOf('=');
            if (eq < 0) {
                continue;
            }
            String key = lower.substring(0, eq).trim();
            if (!key.equals("form")) {
                continue;
            }
            String value = cleanFormToken(stripOuterQuotes(lower.substring(eq + 1).trim()));
            return isBattleOnlyVisualToken(value) ? "" : value;
        }
        return "";
    }

    private static List<String> requestedAspectTokens(String properties) {
        List<String> out = new ArrayList<>();
        for (String token : splitTokens(properties)) {
            String lower = token.trim().toLowerCase(Locale.ROOT);
            int eq = lower.indexOf('=');
            if (eq < 0) {
                continue;
            }
            String key = lower.substring(0, eq).trim();
            if (!key.equals("aspect") && !key.equals("aspects")) {
                continue;
            }
            String value = stripOuterQuotes(lower.substring(eq + 1).trim());
            for (String raw : value.split(",")) {
                String cleaned = cleanFormToken(raw);
                if (!cleaned.isBlank() && !isBattleOnlyVisualToken(cleaned) && !out.contains(cleaned)) {
                    out.add(cleaned);
                }
            }
        }
        Collections.sort(out);
        return out;
    }

    /**
     * Gives "" for the standard form, "normal", "standard" and battle-only forms, so only a
     * lasting alternate form is carried over.
     */
    private static String inferNonStandardPokemonFormToken(Object pokemon) {
        if (pokemon == null) {
            return "";
        }
        try {
            Object form = invokeNoArg(pokemon, "getForm");
            Object species = invokeNoArg(pokemon, "getSpecies");
            Object standard = invokeNoArg(species, "getStandardForm");
            String formId = cleanFormToken(invokeStringNoArg(form, "formOnlyShowdownId"));
            String formName = cleanFormToken(invokeStringNoArg(form, "getName"));
            String standardId = cleanFormToken(invokeStringNoArg(standard, "formOnlyShowdownId"));
            String standardName = cleanFormToken(invokeStringNoArg(standard, "getName"));
            String chosen = !formId.isBlank() ? formId : formName;
            String standardChosen = !standardId.isBlank() ? standardId : standardName;
            if (chosen.isBlank() || chosen.equals("normal") || chosen.equals("standard") || chosen.equals(standardChosen)) {
                return "";
            }
            if (!isBattleOnlyVisualToken(chosen)) {
                return chosen;
            }
            return "";
        } catch (Throwable e) {
            return "";
        }
    }

    private static SavedRecordInfo findSavedRecordByKey(class_3222 player, String key) {
        if (player == null || clean(key, "").isBlank()) {
            return null;
        }
        try {
            JsonObject store = readPlayerStore(player, null, true);
            JsonObject records = recordsObject(store);
            if (records == null || !records.has(key) || !records.get(key).isJsonObject()) {
                return null;
            }
            JsonObject record = records.getAsJsonObject(key);
            return new SavedRecordInfo(clean(jsonString(record, "key", key), key), clean(jsonString(record, "species", "pokemon"), "pokemon"), clean(jsonString(record, "creationInput", jsonString(record, "species", "pokemon")), "pokemon"), parseUuid(jsonString(record, "pokemonUuid", "")));
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * The old record is deleted only when it holds this Pokemon's UUID, so records belonging to
     * other Pokemon survive.
     */
    private static void removeSavedRecordIfSamePokemonUuid(class_3222 player, String key, UUID pokemonUuid, List<String> lines, String reason) {
        if (player == null || clean(key, "").isBlank() || pokemonUuid == null) {
            return;
        }
        try {
            JsonObject store = readPlayerStore(player, lines, true);
            JsonObject records = recordsObject(store);
            if (records == null || !records.has(key) || !records.get(key).isJsonObject()) {
                return;
            }
            JsonObject record = records.getAsJsonObject(key);
            UUID storedUuid = parseUuid(jsonString(record, "pokemonUuid", ""));
            if (!pokemonUuid.equals(storedUuid)) {
                if (lines != null) {
                    lines.add("[PocketMorph] self battler evolution sync: kept old saved record key=" + key + " because its UUID did not match the evolved active Pokémon. oldRecordUuid=" + printableUuid(storedUuid) + " activeUuid=" + printableUuid(pokemonUuid));
                }
                return;
            }
            records.remove(key);
            writePlayerStore(player, store, lines, "remove-record:" + printable(reason));
            if (lines != null) {
                lines.add("[PocketMorph] self battler evolution sync: removed old saved record key=" + key + " after migrating evolved active Pokémon UUID=" + printableUuid(pokemonUuid));
            }
        } catch (Throwable t) {
            if (lines != null) {
                lines.add("[PocketMorph] self battler evolution sync warning: failed to remove old saved record key=" + key + ": " + shortError(t));
            }
        }
    }

    /**
     * For example "mr_mime" becomes "Mr Mime"; blank input gives "Pokémon".
     */
    private static String prettifySpeciesName(String species) {
        String cleaned = clean(species, "Pokémon").replace('_', ' ').replace('-', ' ');
        if (cleaned.isBlank()) {
            return "Pokémon";
        }
        String[] pieces = cleaned.split("\\s+");
        StringBuilder out = new StringBuilder();
        for (String piece : pieces) {
            if (piece.isBlank()) {
                continue;
            }
            if (out.length() != 0) {
                out.append(' ');
            }
            out.append(piece.substring(0, 1).toUpperCase(Locale.ROOT));
            if (piece.length() > 1) {
                out.append(piece.substring(1).toLowerCase(Locale.ROOT));
            }
        }
        return out.length() == 0 ? "Pokémon" : out.toString();
    }

    private static String getPocketMorphSelfBattlerKey(Object pokemon) {
        if (pokemon == null) {
            return "";
        }
        try {
            Object persistent = invokeNoArg(pokemon, "getPersistentData");
            if (!(persistent instanceof class_2487)) {
                return "";
            }
            class_2487 nbt = (class_2487) persistent;
            return clean(nbt.method_10558("PocketMorphSelfBattlerKey"), "");
        } catch (Throwable e) {
            return "";
        }
    }

    /**
     * Returns the first record in store order that holds the UUID.
     */
    private static SavedRecordInfo findSavedRecordByPokemonUuid(class_3222 player, UUID pokemonUuid) {
        if (player == null || pokemonUuid == null) {
            return null;
        }
        try {
            JsonObject store = readPlayerStore(player, null, true);
            JsonObject records = recordsObject(store);
            if (records == null) {
                return null;
            }
            for (Map.Entry<String, JsonElement> entry : records.entrySet()) {
                JsonElement element;
                if (entry == null || (element = entry.getValue()) == null || !element.isJsonObject()) {
                    continue;
                }
                JsonObject record = element.getAsJsonObject();
                UUID recordUuid = parseUuid(jsonString(record, "pokemonUuid", ""));
                if (pokemonUuid.equals(recordUuid)) {
                    String key = clean(jsonString(record, "key", entry.getKey()), entry.getKey());
                    return new SavedRecordInfo(key, clean(jsonString(record, "species", "pokemon"), "pokemon"), clean(jsonString(record, "creationInput", jsonString(record, "species", "pokemon")), "pokemon"), recordUuid);
                }
            }
            return null;
        } catch (Throwable e) {
            return null;
        }
    }

    private static String inferPokemonSpeciesId(Object pokemon) {
        try {
            Object species = invokeNoArg(pokemon, "getSpecies");
            String id = invokeStringNoArg(species, "showdownId");
            if (!clean(id, "").isBlank()) {
                return clean(id, "pokemon");
            }
            id = invokeStringNoArg(species, "getName");
            if (clean(id, "").isBlank()) {
                return "pokemon";
            }
            return clean(id, "pokemon");
        } catch (Throwable e) {
            return "pokemon";
        }
    }

	/**
	 * Active entries, pending conflicts and transform guards stay in memory across a disconnect.
	 * The absence cache is dropped so the next join rereads the marker from disk.
	 */
	public static void handleDisconnect(class_3222 player) {
		if (player == null) return;
		final UUID ownerUuid = player.method_5667();
		ACTIVE_ENTRY_ABSENT_CACHE.remove(ownerUuid);
		ACTIVE_LABEL_LEVEL_HINTS.remove(ownerUuid);
		COSMETIC_VISUAL_NOTICE_SIGNATURES.remove(ownerUuid);
		BATTLE_CAMERA_CLIENT_STATES.remove(ownerUuid);
		BATTLE_CAMERA_PLAYER_LOCK_POSITIONS.remove(ownerUuid);
		NEXT_EVOLUTION_RECONCILE_CHECK_MS.remove(ownerUuid);
		ServerDisguiseSyncManager.forgetSelfBattlerBattleRenderCadence(ownerUuid);
	}

	/**
	 * Transient caches are cleared first. Only online players' battlers are saved, under
	 * "server-stop", which skips conflict prompts.
	 */
	public static void saveAllActiveRecords(MinecraftServer server) {
		ACTIVE_ENTRY_ABSENT_CACHE.clear();
		BATTLE_CAMERA_CLIENT_STATES.clear();
		BATTLE_CAMERA_PLAYER_LOCK_POSITIONS.clear();
		NEXT_EVOLUTION_RECONCILE_CHECK_MS.clear();
		ServerDisguiseSyncManager.clearSelfBattlerBattleRenderCadence();
		if (server == null || ACTIVE_PARTY_ENTRIES.isEmpty()) return;
		for (Map.Entry<UUID, ActivePartyEntry> mapEntry : new ArrayList<>(ACTIVE_PARTY_ENTRIES.entrySet())) {
			class_3222 player = server.method_3760().method_14602(mapEntry.getKey());
			if (player == null) continue;
			List<String> lines = new ArrayList<>();
			ActivePartyEntry active = mapEntry.getValue();
			Object pokemon = getActivePokemon(player, active);
			if (pokemon != null) {
				savePokemonRecord(player, active.key(), active.species(), active.creationInput(), pokemon, lines, "server-stop");
				writeActiveEntry(player, active, lines);
			}
			logLifecycleLines(lines);
		}
	}

	private static void appendSavedRecordSummary(List<String> lines, class_3222 player, String currentKey) {
		if (lines == null || player == null) return;
		try {
			JsonObject store = readPlayerStore(player, lines, true);
			JsonObject records = recordsObject(store);
			int count = records == null ? 0 : records.size();
			boolean hasCurrent = records != null && !clean(currentKey, "").isBlank() && records.has(currentKey);
			lines.add("[PocketMorph] self battler persistent records: count=" + count
					+ " currentKeySaved=" + hasCurrent
					+ " file=" + playerStorePath(player).toAbsolutePath());
		} catch (Throwable t) {
			lines.add("[PocketMorph] self battler persistent records: summary failed: " + shortError(t));
		}
	}

	/**
	 * A new Pokemon is filled from the record's JSON. If loadFromJSON returns an object, that
	 * result is used instead of the blank instance.
	 */
	private static Object loadSavedPokemonRecord(class_3222 player, BattleIdentity identity, String creationInput, List<String> lines) {
		if (player == null || identity == null) return null;
		JsonObject store = readPlayerStore(player, lines, true);
		JsonObject records = recordsObject(store);
		if (records == null || !records.has(identity.key()) || !records.get(identity.key()).isJsonObject()) return null;
		JsonObject record = records.getAsJsonObject(identity.key());
		JsonObject json = null;
		JsonElement pokemonElement = record.get("pokemon");
		if (pokemonElement != null && pokemonElement.isJsonObject()) json = pokemonElement.getAsJsonObject();
		if (json == null) {
			if (lines != null) lines.add("[PocketMorph] self battler persistent load failed: consolidated record has no pokemon JSON for key=" + identity.key());
			return null;
		}
		Object registry = registryManager(player);
		if (registry == null) {
			if (lines != null) lines.add("[PocketMorph] self battler persistent load skipped: registry manager unavailable for key=" + identity.key());
			return null;
		}
		try {
			Class<?> pokemonClass = Class.forName("com.cobblemon.mod.common.pokemon.Pokemon");
			Object pokemon = pokemonClass.getConstructor().newInstance();
			Method load = findJsonMethod(pokemonClass, "loadFromJSON", registry, json);
			if (load == null) {
				if (lines != null) lines.add("[PocketMorph] self battler persistent load failed: Pokemon.loadFromJSON method unavailable for key=" + identity.key());
				return null;
			}
			Object loaded = load.invoke(pokemon, registry, json);
			Object out = loaded == null ? pokemon : loaded;
			safeSetTradeableFalse(out);
			markPocketMorphSelfBattler(out, identity.key());
			if (lines != null) lines.add("[PocketMorph] self battler persistent load: restored saved Pokemon for key=" + identity.key()
					+ " from consolidated file " + playerStorePath(player).getFileName() + " " + describePokemon(out));
			return out;
		} catch (Throwable t) {
			if (lines != null) lines.add("[PocketMorph] self battler persistent load failed for key=" + identity.key() + ": " + shortError(t) + "; creating a fresh self-Pokemon instead.");
			return null;
		}
	}

	/**
	 * Each save rereads the store, replaces one record and rewrites the whole file. createdAtMs is
	 * carried over from the earlier record under the same key, so it survives overwrites.
	 */
	private static void savePokemonRecord(class_3222 player, String key, String species, String creationInput, Object pokemon, List<String> lines, String reason) {
		if (player == null || pokemon == null || clean(key, "").isBlank()) return;
		UUID pokemonUuid = extractPokemonUuid(pokemon);
		// Must run before any serialization, so a blocked conflict write leaves the store file
		// untouched.
		if (shouldBlockEvolutionConflictRecordWrite(player, key, pokemonUuid, reason, lines)) return;
		Object registry = registryManager(player);
		if (registry == null) {
			if (lines != null) lines.add("[PocketMorph] self battler persistent save skipped: registry manager unavailable for key=" + key + " reason=" + printable(reason));
			return;
		}
		try {
			JsonObject pokemonJson = new JsonObject();
			Method save = findJsonMethod(pokemon.getClass(), "saveToJSON", registry, pokemonJson);
			if (save == null) {
				if (lines != null) lines.add("[PocketMorph] self battler persistent save failed: Pokemon.saveToJSON method unavailable for key=" + key);
				return;
			}
			Object saved = save.invoke(pokemon, registry, pokemonJson);
			JsonObject out = saved instanceof JsonObject savedJson ? savedJson : pokemonJson;
			JsonObject store = readPlayerStore(player, lines, true);
			JsonObject records = recordsObject(store);
			JsonObject previous = records.has(key) && records.get(key).isJsonObject() ? records.getAsJsonObject(key) : null;
			long now = System.currentTimeMillis();
			JsonObject record = new JsonObject();
			record.addProperty("key", clean(key, ""));
			record.addProperty("species", clean(species, ""));
			record.addProperty("creationInput", clean(creationInput, ""));
			// A null UUID is written as "<unknown>". parseUuid turns that back into null, so such
			// a record never matches a UUID and never counts as a conflict.
			record.addProperty("pokemonUuid", printableUuid(pokemonUuid));
			record.addProperty("createdAtMs", previous == null ? now : jsonLong(previous, "createdAtMs", now));
			record.addProperty("updatedAtMs", now);
			record.addProperty("build", BUILD);
			record.add("pokemon", out);
			records.add(key, record);
			writePlayerStore(player, store, lines, "save-record:" + printable(reason));
			if (lines != null) lines.add("[PocketMorph] self battler persistent save: key=" + key + " reason=" + printable(reason)
					+ " file=" + playerStorePath(player).getFileName() + " " + describePokemon(pokemon));
		} catch (Throwable t) {
			if (lines != null) lines.add("[PocketMorph] self battler persistent save failed for key=" + key + ": " + shortError(t));
		}
	}

	/**
	 * A missing or unreadable file gives a fresh in-memory store. Every read also normalizes the
	 * store and, with allowMigration, may import legacy files and write the store back.
	 */
	private static JsonObject readPlayerStore(class_3222 player, List<String> lines, boolean allowMigration) {
		JsonObject store = null;
		Path path = playerStorePath(player);
		if (Files.exists(path)) {
			try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
				JsonElement parsed = JsonParser.parseReader(reader);
				if (parsed != null && parsed.isJsonObject()) store = parsed.getAsJsonObject();
			} catch (Throwable t) {
				if (lines != null) lines.add("[PocketMorph] self battler persistent store read failed for " + path.getFileName() + ": " + shortError(t)
						+ "; using an empty in-memory store so no existing records are overwritten unless a save succeeds.");
			}
		}
		if (store == null) store = newEmptyStore(player);
		normalizeStore(player, store);
		if (allowMigration) migrateLegacyRecords(player, store, lines);
		return store;
	}

	private static JsonObject newEmptyStore(class_3222 player) {
		JsonObject store = new JsonObject();
		store.addProperty("schemaVersion", STORE_SCHEMA_VERSION);
		store.addProperty("pocketMorphBuild", BUILD);
		UUID uuid = player == null ? null : player.method_5667();
		store.addProperty("playerUuid", uuid == null ? "unknown-player" : uuid.toString());
		store.addProperty("createdAtMs", System.currentTimeMillis());
		store.addProperty("updatedAtMs", System.currentTimeMillis());
		store.add("records", new JsonObject());
		return store;
	}

	/**
	 * An existing schemaVersion, playerUuid and createdAtMs are kept. The build stamp is always
	 * refreshed.
	 */
	private static void normalizeStore(class_3222 player, JsonObject store) {
		if (store == null) return;
		if (!store.has("schemaVersion")) store.addProperty("schemaVersion", STORE_SCHEMA_VERSION);
		store.addProperty("pocketMorphBuild", BUILD);
		UUID uuid = player == null ? null : player.method_5667();
		if (!store.has("playerUuid")) store.addProperty("playerUuid", uuid == null ? "unknown-player" : uuid.toString());
		if (!store.has("createdAtMs")) store.addProperty("createdAtMs", System.currentTimeMillis());
		if (!store.has("records") || !store.get("records").isJsonObject()) store.add("records", new JsonObject());
	}

	private static JsonObject recordsObject(JsonObject store) {
		if (store == null) return null;
		// Creates an empty "records" object when it is missing or malformed, so callers can add to
		// the result without a null check.
		if (!store.has("records") || !store.get("records").isJsonObject()) store.add("records", new JsonObject());
		return store.getAsJsonObject("records");
	}

	private static JsonObject activeObject(JsonObject store) {
		if (store == null || !store.has("active") || !store.get("active").isJsonObject()) return null;
		return store.getAsJsonObject("active");
	}

	/**
	 * Written to a ".tmp" sibling first and then moved over the real file. If the atomic move is
	 * refused, a plain replacing move is used. On failure the temp file is deleted and the old
	 * file is left in place.
	 */
	private static void writePlayerStore(class_3222 player, JsonObject store, List<String> lines, String reason) {
		if (player == null || store == null) return;
		normalizeStore(player, store);
		store.addProperty("updatedAtMs", System.currentTimeMillis());
		store.addProperty("pocketMorphBuild", BUILD);
		Path path = playerStorePath(player);
		Path tmp = path.resolveSibling(path.getFileName().toString() + ".tmp");
		try {
			Files.createDirectories(path.getParent());
			try (Writer writer = Files.newBufferedWriter(tmp, StandardCharsets.UTF_8)) {
				GSON.toJson(store, writer);
			}
			try {
				Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
			} catch (Throwable atomicMoveFailure) {
				Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING);
			}
			if (lines != null) lines.add("[PocketMorph] self battler persistent store write: reason=" + printable(reason)
					+ " records=" + recordsObject(store).size()
					+ " file=" + path.toAbsolutePath());
		} catch (Throwable t) {
			try { Files.deleteIfExists(tmp); } catch (Throwable ignored) {}
			if (lines != null) lines.add("[PocketMorph] self battler persistent store write failed: reason=" + printable(reason)
					+ " error=" + shortError(t));
		}
	}

	/**
	 * Legacy records are read from "<root>/<player>/records" and then from "<root>/<player>", in
	 * sorted file-name order. A key already present in the store wins, so repeated reads never
	 * duplicate or overwrite records. Legacy files are never deleted.
	 */
	private static void migrateLegacyRecords(class_3222 player, JsonObject store, List<String> lines) {
		if (player == null || store == null) return;
		JsonObject records = recordsObject(store);
		int imported = 0;
		List<Path> legacyDirs = new ArrayList<>();
		legacyDirs.add(legacyRecordsDir(player.method_5667()));
		legacyDirs.add(legacyPlayerDir(player.method_5667()));
		for (Path legacyRecords : legacyDirs) {
			if (!Files.isDirectory(legacyRecords)) continue;
			try (Stream<Path> stream = Files.list(legacyRecords)) {
				List<Path> jsonFiles = stream.filter(path -> path.getFileName().toString().endsWith(".json"))
						.sorted()
						.toList();
				for (Path jsonPath : jsonFiles) {
					String name = jsonPath.getFileName().toString();
					String stem = name.substring(0, name.length() - ".json".length());
					String key = decodeLegacyRecordStem(stem);
					Properties props = new Properties();
					Path propPath = legacyRecords.resolve(stem + ".properties");
					if (Files.exists(propPath)) {
						try (Reader reader = Files.newBufferedReader(propPath, StandardCharsets.UTF_8)) {
							props.load(reader);
						} catch (Throwable t) {
							if (lines != null) lines.add("[PocketMorph] self battler legacy migration warning: could not read " + propPath.getFileName() + ": " + shortError(t));
						}
					}
					// A "key" in the sidecar .properties file overrides the key decoded from the
					// file name.
					key = clean(props.getProperty("key", key), key);
					if (key.isBlank() || records.has(key)) continue;
					try (Reader reader = Files.newBufferedReader(jsonPath, StandardCharsets.UTF_8)) {
						JsonElement parsed = JsonParser.parseReader(reader);
						if (parsed == null || !parsed.isJsonObject()) continue;
						long now = System.currentTimeMillis();
						JsonObject record = new JsonObject();
						record.addProperty("key", key);
						record.addProperty("species", props.getProperty("species", ""));
						record.addProperty("creationInput", props.getProperty("creationInput", ""));
						record.addProperty("pokemonUuid", props.getProperty("pokemonUuid", "<unknown>"));
						// Legacy files carry only updatedAtMs, so it also stands in for
						// createdAtMs.
						record.addProperty("createdAtMs", parseLong(props.getProperty("updatedAtMs", ""), now));
						record.addProperty("updatedAtMs", parseLong(props.getProperty("updatedAtMs", ""), now));
						record.addProperty("build", props.getProperty("build", "legacy"));
						record.addProperty("legacyImportedFrom", legacyRecordRoot().toAbsolutePath().toString());
						record.add("pokemon", parsed.getAsJsonObject());
						records.add(key, record);
						imported++;
					} catch (Throwable t) {
						if (lines != null) lines.add("[PocketMorph] self battler legacy migration warning: could not import " + jsonPath.getFileName() + ": " + shortError(t));
					}
				}
			} catch (Throwable t) {
				if (lines != null) lines.add("[PocketMorph] self battler legacy migration warning: record scan failed for " + legacyRecords + ": " + shortError(t));
			}
		}
		// The legacy active marker is imported only while the store has no "active" object.
		if (!store.has("active")) {
			ActivePartyEntry legacyActive = readLegacyActiveEntry(player, lines);
			if (legacyActive != null) {
				JsonObject active = new JsonObject();
				active.addProperty("key", clean(legacyActive.key(), ""));
				active.addProperty("pokemonUuid", printableUuid(legacyActive.pokemonUuid()));
				active.addProperty("slot", Math.max(0, legacyActive.slot()));
				active.addProperty("species", clean(legacyActive.species(), ""));
				active.addProperty("creationInput", clean(legacyActive.creationInput(), ""));
				active.addProperty("updatedAtMs", System.currentTimeMillis());
				active.addProperty("build", "legacy-imported");
				store.add("active", active);
				imported++;
			}
		}
		// The store is written back only when something was imported; otherwise a plain read never
		// touches the file.
		if (imported > 0) {
			writePlayerStore(player, store, lines, "legacy-migration");
			if (lines != null) lines.add("[PocketMorph] self battler legacy migration: imported " + imported
					+ " legacy item(s) into consolidated per-player file; old files were left untouched at "
					+ legacyRecordRoot().toAbsolutePath());
		}
	}

	private static ActivePartyEntry readLegacyActiveEntry(class_3222 player, List<String> lines) {
		if (player == null) return null;
		Path active = legacyActiveMetaPath(player.method_5667());
		if (!Files.exists(active)) return null;
		try (Reader reader = Files.newBufferedReader(active, StandardCharsets.UTF_8)) {
			Properties props = new Properties();
			props.load(reader);
			String key = props.getProperty("key", "").trim();
			if (key.isBlank()) return null;
			UUID pokemonUuid = parseUuid(props.getProperty("pokemonUuid", ""));
			int slot = parseInt(props.getProperty("slot", "0"), 0);
			String species = props.getProperty("species", "pokemon");
			String creationInput = props.getProperty("creationInput", species);
			return new ActivePartyEntry(key, pokemonUuid, Math.max(0, slot), species, creationInput);
		} catch (Throwable t) {
			if (lines != null) lines.add("[PocketMorph] self battler legacy active read failed: " + shortError(t));
			return null;
		}
	}

	/**
	 * With a null registry the first parameter is not type-checked.
	 */
	private static Method findJsonMethod(Class<?> type, String name, Object registry, JsonObject json) {
		for (Method method : type.getMethods()) {
			if (!method.getName().equals(name) || method.getParameterCount() != 2) continue;
			Class<?>[] params = method.getParameterTypes();
			if (registry != null && !params[0].isInstance(registry)) continue;
			if (!params[1].isInstance(json) && !params[1].isAssignableFrom(JsonObject.class)) continue;
			return method;
		}
		return null;
	}

	private static Object registryManager(class_3222 player) {
		try {
			MinecraftServer server = player == null ? null : player.method_5682();
			return server == null ? null : server.method_30611();
		} catch (Throwable ignored) {
			return null;
		}
	}

	/**
	 * Writes three keys. Either the flag or a non-blank key is enough for
	 * isPocketMorphSelfBattlerPokemon.
	 */
	private static void markPocketMorphSelfBattler(Object pokemon, String key) {
		try {
			Object persistent = invokeNoArg(pokemon, "getPersistentData");
			if (persistent instanceof class_2487 nbt) {
				nbt.method_10556("PocketMorphSelfBattler", true);
				nbt.method_10582("PocketMorphSelfBattlerKey", clean(key, ""));
				nbt.method_10582("PocketMorphSelfBattlerBuild", BUILD);
			}
		} catch (Throwable ignored) {
		}
	}

	private static int findPartySlotByPokemonUuid(Object party, UUID uuid) {
		if (party == null || uuid == null) return -1;
		int size = partySize(party);
		for (int slot = 0; slot < size; slot++) {
			Object pokemon = invokeOneArg(party, "get", slot);
			UUID found = extractPokemonUuid(pokemon);
			if (uuid.equals(found)) return slot;
		}
		return -1;
	}

	/**
	 * Falls back to 6 slots when size() cannot be read.
	 */
	private static int partySize(Object party) {
		Object size = invokeNoArg(party, "size");
		return size instanceof Number n ? Math.max(0, n.intValue()) : 6;
	}

    /**
     * A blank key means no marker. A negative slot is clamped to 0.
     */
    private static ActivePartyEntry readActiveEntry(class_3222 player, List<String> lines) {
        if (player == null) return null;
        JsonObject store = readPlayerStore(player, lines, true);
        JsonObject active = activeObject(store);
        if (active == null) return null;
        String key = jsonString(active, "key", "").trim();
        if (key.isBlank()) return null;
        UUID pokemonUuid = parseUuid(jsonString(active, "pokemonUuid", ""));
        int slot = jsonInt(active, "slot", 0);
        String species = jsonString(active, "species", "pokemon");
        String creationInput = jsonString(active, "creationInput", species);
        return new ActivePartyEntry(key, pokemonUuid, Math.max(0, slot), species, creationInput);
    }

    /**
     * The absence cache entry is removed before writing, so lookups see the new marker even if the
     * file write fails.
     */
    private static void writeActiveEntry(class_3222 player, ActivePartyEntry entry, List<String> lines) {
        if (player == null || entry == null) return;
        try {
            JsonObject store = readPlayerStore(player, lines, true);
            JsonObject active = new JsonObject();
            active.addProperty("key", clean(entry.key(), ""));
            active.addProperty("pokemonUuid", printableUuid(entry.pokemonUuid()));
            active.addProperty("slot", Math.max(0, entry.slot()));
            active.addProperty("species", clean(entry.species(), ""));
            active.addProperty("creationInput", clean(entry.creationInput(), ""));
            active.addProperty("updatedAtMs", System.currentTimeMillis());
            active.addProperty("build", BUILD);
            store.add("active", active);
            ACTIVE_ENTRY_ABSENT_CACHE.remove(player.method_5667());
            writePlayerStore(player, store, lines, "write-active");
            if (lines != null) {
                lines.add("[PocketMorph] self battler persistent active: wrote active marker key=" + entry.key() + " slot=" + (entry.slot() + 1) + " to consolidated file");
            }
        } catch (Throwable t) {
            if (lines != null) lines.add("[PocketMorph] self battler persistent active write failed: " + shortError(t));
        }
    }

    private static void clearActiveEntry(class_3222 player, List<String> lines) {
        if (player == null) return;
        try {
            JsonObject store = readPlayerStore(player, lines, true);
            store.remove("active");
            ACTIVE_ENTRY_ABSENT_CACHE.add(player.method_5667());
            writePlayerStore(player, store, lines, "clear-active");
            if (lines != null) {
                lines.add("[PocketMorph] self battler persistent active: cleared active marker in consolidated file; saved records were not deleted");
            }
        } catch (Throwable t) {
            if (lines != null) {
                lines.add("[PocketMorph] self battler persistent active clear failed: " + shortError(t));
            }
        }
    }

    /**
     * Without a server, records go to "<config>/pocketmorph-self-battlers/world-fallback".
     */
    private static Path playerStoreRoot(class_3222 player) {
        try {
            MinecraftServer server = player == null ? null : player.method_5682();
            if (server != null) {
                return server.method_27050(class_5218.field_24188).resolve(WORLD_RECORD_DIR);
            }
        } catch (Throwable ignored) {
        }
        return FabricLoader.getInstance().getConfigDir()
                .resolve("pocketmorph-self-battlers")
                .resolve("world-fallback");
    }

    private static Path playerStorePath(class_3222 player) {
        UUID uuid = player == null ? null : player.method_5667();
        return playerStoreRoot(player).resolve((uuid == null ? "unknown-player" : uuid.toString()) + ".json");
    }


    private static Path legacyRecordRoot() {
        return FabricLoader.getInstance().getConfigDir().resolve(LEGACY_RECORD_ROOT_DIR);
    }

    private static Path legacyPlayerDir(UUID playerUuid) {
        return legacyRecordRoot().resolve(playerUuid == null ? "unknown-player" : playerUuid.toString());
    }

    private static Path legacyRecordsDir(UUID playerUuid) {
        return legacyPlayerDir(playerUuid).resolve("records");
    }

    private static Path legacyActiveMetaPath(UUID playerUuid) {
        return legacyPlayerDir(playerUuid).resolve("active.properties");
    }

    private static Path legacyRecordJsonPath(UUID playerUuid, String key) {
        return legacyRecordsDir(playerUuid).resolve(recordFileStem(key) + ".json");
    }

    private static Path legacyRecordMetaPath(UUID playerUuid, String key) {
        return legacyRecordsDir(playerUuid).resolve(recordFileStem(key) + ".properties");
    }

    /**
     * A blank key is encoded as "pokemon". The output uses the URL-safe alphabet, so it is safe as
     * a file name.
     */
    private static String recordFileStem(String key) {
        String cleaned = clean(key, "pokemon");
        return Base64.getUrlEncoder().withoutPadding().encodeToString(cleaned.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Stems were written as URL-safe Base64 without padding. For example a 6-character stem gets
     * (4 - 6 % 4) % 4 = 2 "=" added, an 8-character stem gets none. Any decoding error gives "",
     * which the migration treats as no key.
     */
    private static String decodeLegacyRecordStem(String stem) {
        try {
            String cleanStem = clean(stem, "");
            // Stems are written without padding; restore it before decoding.
            int padding = (4 - (cleanStem.length() % 4)) % 4;
            cleanStem = cleanStem + "=".repeat(padding);
            return new String(Base64.getUrlDecoder().decode(cleanStem), StandardCharsets.UTF_8);
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * "<unknown>" is what printableUuid writes for null.
     */
    private static UUID parseUuid(String value) {
        try {
            String cleaned = clean(value, "");
            if (cleaned.isBlank() || cleaned.equals("<unknown>")) return null;
            return UUID.fromString(cleaned);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static String jsonString(JsonObject object, String key, String fallback) {
        try {
            if (object == null || !object.has(key) || object.get(key).isJsonNull()) return fallback;
            return object.get(key).getAsString();
        } catch (Throwable ignored) {
            return fallback;
        }
    }

    private static int jsonInt(JsonObject object, String key, int fallback) {
        try {
            if (object == null || !object.has(key) || object.get(key).isJsonNull()) return fallback;
            return object.get(key).getAsInt();
        } catch (Throwable ignored) {
            return fallback;
        }
    }

    private static long jsonLong(JsonObject object, String key, long fallback) {
        try {
            if (object == null || !object.has(key) || object.get(key).isJsonNull()) return fallback;
            return object.get(key).getAsLong();
        } catch (Throwable ignored) {
            return fallback;
        }
    }

    private static long parseLong(String value, long fallback) {
        try {
            return Long.parseLong(clean(value, String.valueOf(fallback)));
        } catch (Throwable ignored) {
            return fallback;
        }
    }

    private static int parseInt(String value, int fallback) {
        try {
            return Integer.parseInt(clean(value, String.valueOf(fallback)));
        } catch (Throwable ignored) {
            return fallback;
        }
    }

    private static Object resolveParty(class_3222 player, List<String> lines) {
        try {
            Class<?> cobblemonClass = Class.forName("com.cobblemon.mod.common.Cobblemon");
            Field instanceField = cobblemonClass.getField("INSTANCE");
            Object instance = instanceField.get(null);
            Object storage = invokeNoArg(instance, "getStorage");
            if (storage == null) {
                if (lines != null) lines.add("[PocketMorph] self battler party: Cobblemon storage unavailable");
                return null;
            }
            Method getParty = findCompatibleMethod(storage.getClass(), "getParty", class_3222.class);
            if (getParty == null) {
                if (lines != null) lines.add("[PocketMorph] self battler party: Cobblemon storage.getParty(ServerPlayerEntity) unavailable");
                return null;
            }
            Object party = getParty.invoke(storage, player);
            if (party == null && lines != null) lines.add("[PocketMorph] self battler party: getParty returned null");
            return party;
        } catch (Throwable t) {
            if (lines != null) lines.add("[PocketMorph] self battler party lookup failed: " + shortError(t));
            return null;
        }
    }

    /**
     * For example species id "vulpix" with "form=alola shiny gender=f scale=2" gives "vulpix
     * form=alola shiny gender=female scale_modifier=2".
     */
    private static String buildCreationInput(BattleIdentity identity, String properties, PocketMorphConfig.SelfBattlerOptions options) {
        String speciesId = identity == null ? "pokemon" : clean(identity.speciesId(), identity.displaySpecies());
        List<String> tokens = new ArrayList<>();
        String targetForm = targetForm(identity, properties);
        if (!targetForm.isBlank()) {
            tokens.add("form=" + targetForm);
        }
        Boolean shiny = extractShinyProperty(properties);
        if (shiny == Boolean.TRUE) {
            tokens.add("shiny");
        }
        String gender = extractGenderProperty(properties);
        if (!gender.isBlank()) {
            tokens.add("gender=" + gender);
        }
        Float scale = extractScaleModifier(properties);
        if (scale != null) {
            tokens.add("scale_modifier=" + trimFloat(scale));
        }
        for (String aspect : targetAspects(identity, properties)) {
            tokens.add("aspect=" + aspect);
        }
        String out = speciesId;
        if (!tokens.isEmpty()) {
            out += " " + String.join(" ", tokens);
        }
        return out.trim();
    }

    /**
     * The steps run in order. Battle-only state is stripped first so form selection never starts
     * from a mega or max form. Form comes before aspects so an aspect-driven form is chosen from
     * clean data. updateAspects runs last to recompute aspects after every setter.
     */
    private static void enforceCurrentVisualProperties(Object pokemon, BattleIdentity identity, String properties, List<String> lines) {
        if (pokemon == null) return;
        stripBattleOnlyVisualState(pokemon, lines);
        applyTargetForm(pokemon, identity, properties, lines);
        applyTargetAspects(pokemon, identity, properties, lines);
        applyTargetScale(pokemon, properties, lines);
        // Shiny is always set. Without a shiny token in the properties the battler is made
        // non-shiny, so it follows the disguise both ways.
        applyTargetShiny(pokemon, properties, lines);
        applyTargetGender(pokemon, properties, lines);
        try {
            Method updateAspects = pokemon.getClass().getMethod("updateAspects");
            updateAspects.invoke(pokemon);
        } catch (Throwable ignored) {
        }
        if (lines != null) lines.add("[PocketMorph] self battler visual verify: " + describePokemon(pokemon));
    }

    /**
     * A battle-only current form is reset to the species' standard form. Battle-only forced
     * aspects are filtered out, and the setter runs only if something was actually removed.
     */
    private static void stripBattleOnlyVisualState(Object pokemon, List<String> lines) {
        if (pokemon == null) return;
        try {
            Object currentForm = invokeNoArg(pokemon, "getForm");
            if (formHasBattleOnlyVisualToken(currentForm)) {
                Object species = invokeNoArg(pokemon, "getSpecies");
                Object standard = invokeNoArg(species, "getStandardForm");
                Method setForm = standard == null ? null : findCompatibleMethod(pokemon.getClass(), "setForm", standard.getClass());
                if (setForm != null) {
                    setForm.invoke(pokemon, standard);
                    if (lines != null) lines.add("[PocketMorph] self battler battle-only/base normalize: reset battle-only form before save/apply. before=" + describeForm(currentForm) + " after=" + describeForm(standard));
                }
            }
        } catch (Throwable t) {
            if (lines != null) lines.add("[PocketMorph] self battler battle-only/base normalize warning: form reset failed: " + shortError(t));
        }
        try {
            Object forcedObj = invokeNoArg(pokemon, "getForcedAspects");
            if (!(forcedObj instanceof Iterable<?> existing)) return;
            Set<String> filtered = new HashSet<>();
            boolean changed = false;
            for (Object value : existing) {
                String cleaned = cleanFormToken(String.valueOf(value));
                if (cleaned.isBlank()) continue;
                if (isBattleOnlyVisualToken(cleaned)) {
                    changed = true;
                    continue;
                }
                filtered.add(cleaned);
            }
            if (changed) {
                Method setter = findCompatibleMethod(pokemon.getClass(), "setForcedAspects", Set.class);
                if (setter != null) {
                    setter.invoke(pokemon, filtered);
                    if (lines != null) lines.add("[PocketMorph] self battler battle-only/base normalize: removed battle-only forced aspect(s); forcedAspects=" + filtered);
                }
            }
        } catch (Throwable t) {
            if (lines != null) lines.add("[PocketMorph] self battler battle-only/base normalize warning: forced-aspect strip failed: " + shortError(t));
        }
    }

    private static boolean formHasBattleOnlyVisualToken(Object form) {
        if (form == null) return false;
        String formId = cleanFormToken(invokeStringNoArg(form, "formOnlyShowdownId"));
        String name = cleanFormToken(invokeStringNoArg(form, "getName"));
        if (isBattleOnlyVisualToken(formId) || isBattleOnlyVisualToken(name)) return true;
        Object aspectsObj = invokeNoArg(form, "getAspects");
        if (aspectsObj instanceof Iterable<?> aspects) {
            for (Object aspect : aspects) if (isBattleOnlyVisualToken(String.valueOf(aspect))) return true;
        }
        Object labelsObj = invokeNoArg(form, "getLabels");
        if (labelsObj instanceof Iterable<?> labels) {
            for (Object label : labels) if (isBattleOnlyVisualToken(String.valueOf(label))) return true;
        }
        return false;
    }

    /**
     * An explicit form match wins and stops the search. Otherwise the first form carrying every
     * target aspect is kept while the loop keeps looking for an explicit form match.
     */
    private static void applyTargetForm(Object pokemon, BattleIdentity identity, String properties, List<String> lines) {
        String formTarget = targetForm(identity, properties);
        List<String> aspectTargets = targetAspects(identity, properties);
        if (formTarget.isBlank() && aspectTargets.isEmpty()) return;
        try {
            Object species = invokeNoArg(pokemon, "getSpecies");
            Object formsObj = invokeNoArg(species, "getForms");
            if (!(formsObj instanceof Iterable<?> forms)) {
                if (lines != null) lines.add("[PocketMorph] self battler form apply warning: species forms unavailable for targetForm=" + printable(formTarget));
                return;
            }
            Object selected = null;
            String selectedReason = "";
            for (Object form : forms) {
                String formId = cleanFormToken(invokeStringNoArg(form, "formOnlyShowdownId"));
                String name = cleanFormToken(invokeStringNoArg(form, "getName"));
                if (!formTarget.isBlank() && (formTarget.equals(formId) || formTarget.equals(name))) {
                    selected = form;
                    selectedReason = "form=" + formTarget;
                    break;
                }
                if (selected == null && !aspectTargets.isEmpty() && formHasAllAspects(form, aspectTargets)) {
                    selected = form;
                    selectedReason = "aspects=" + String.join(",", aspectTargets);
                }
            }
            if (selected == null) {
                if (lines != null) lines.add("[PocketMorph] self battler form apply warning: no Cobblemon form matched targetForm=" + printable(formTarget) + " targetAspects=" + aspectTargets);
                return;
            }
            Method setForm = findCompatibleMethod(pokemon.getClass(), "setForm", selected.getClass());
            if (setForm == null) {
                if (lines != null) lines.add("[PocketMorph] self battler form apply warning: Pokemon.setForm(FormData) unavailable for " + describeForm(selected));
                return;
            }
            Object before = invokeNoArg(pokemon, "getForm");
            setForm.invoke(pokemon, selected);
            if (lines != null) lines.add("[PocketMorph] self battler form apply: " + selectedReason + " before=" + describeForm(before) + " after=" + describeForm(selected));
        } catch (Throwable t) {
            if (lines != null) lines.add("[PocketMorph] self battler form apply failed: " + shortError(t));
        }
    }

    private static boolean formHasAllAspects(Object form, List<String> requiredAspects) {
        if (form == null || requiredAspects == null || requiredAspects.isEmpty()) return false;
        Object aspectsObj = invokeNoArg(form, "getAspects");
        if (!(aspectsObj instanceof Iterable<?> aspects)) return false;
        List<String> found = new ArrayList<>();
        for (Object aspect : aspects) {
            String text = cleanFormToken(String.valueOf(aspect));
            if (!text.isBlank() && !found.contains(text)) found.add(text);
        }
        return found.containsAll(requiredAspects);
    }

    /**
     * Target aspects are merged into the existing forced aspects. This step only ever adds; stale
     * aspects are removed only by stripBattleOnlyVisualState.
     */
    private static void applyTargetAspects(Object pokemon, BattleIdentity identity, String properties, List<String> lines) {
        List<String> aspects = targetAspects(identity, properties);
        if (pokemon == null || aspects.isEmpty()) return;
        try {
            Object forcedObj = invokeNoArg(pokemon, "getForcedAspects");
            Set<String> forced = new HashSet<>();
            if (forcedObj instanceof Iterable<?> existing) {
                for (Object value : existing) {
                    String cleaned = cleanFormToken(String.valueOf(value));
                    if (!cleaned.isBlank()) forced.add(cleaned);
                }
            }
            forced.addAll(aspects);
            Method setter = findCompatibleMethod(pokemon.getClass(), "setForcedAspects", Set.class);
            if (setter != null) {
                setter.invoke(pokemon, forced);
                if (lines != null) lines.add("[PocketMorph] self battler aspect apply: forcedAspects=" + forced);
            }
        } catch (Throwable t) {
            if (lines != null) lines.add("[PocketMorph] self battler aspect apply warning: " + shortError(t));
        }
    }

    private static void applyTargetScale(Object pokemon, String properties, List<String> lines) {
        Float scale = extractScaleModifier(properties);
        if (pokemon == null || scale == null) return;
        try {
            Method setter = pokemon.getClass().getMethod("setScaleModifier", float.class);
            setter.invoke(pokemon, scale);
            if (lines != null) lines.add("[PocketMorph] self battler scale apply: scaleModifier=" + trimFloat(scale));
        } catch (Throwable t) {
            if (lines != null) lines.add("[PocketMorph] self battler scale apply failed: " + shortError(t));
        }
    }

    private static void applyTargetShiny(Object pokemon, String properties, List<String> lines) {
        if (pokemon == null) return;
        Boolean shinyProperty = extractShinyProperty(properties);
        boolean shiny = shinyProperty != null && shinyProperty;
        try {
            Boolean before = extractPokemonShiny(pokemon);
            Method setter = pokemon.getClass().getMethod("setShiny", boolean.class);
            setter.invoke(pokemon, shiny);
            if (lines != null) {
                if (before != null && before == shiny) {
                    lines.add("[PocketMorph] self battler shiny apply: shiny=" + shiny + " unchanged");
                } else {
                    lines.add("[PocketMorph] self battler shiny apply: shiny=" + shiny + " before=" + printableObject(before));
                }
            }
        } catch (Throwable t) {
            if (lines != null) lines.add("[PocketMorph] self battler shiny apply failed: " + shortError(t));
        }
    }

    private static void applyTargetGender(Object pokemon, String properties, List<String> lines) {
        if (pokemon == null) return;
        String target = extractGenderProperty(properties);
        if (target.isBlank()) return;
        Object gender = resolveCobblemonGender(target);
        if (gender == null) {
            if (lines != null) lines.add("[PocketMorph] self battler gender apply skipped: unsupported gender property=" + printable(target));
            return;
        }
        if (!pokemonAllowsGender(pokemon, gender)) {
            if (lines != null) lines.add("[PocketMorph] self battler gender apply skipped: species does not allow gender=" + printable(target) + " pokemon=" + describePokemon(pokemon));
            return;
        }
        try {
            Object before = invokeNoArg(pokemon, "getGender");
            Method setter = findCompatibleMethod(pokemon.getClass(), "setGender", gender.getClass());
            if (setter == null) {
                if (lines != null) lines.add("[PocketMorph] self battler gender apply failed: setGender method not found");
                return;
            }
            setter.invoke(pokemon, gender);
            if (lines != null) {
                if (before != null && before.equals(gender)) {
                    lines.add("[PocketMorph] self battler gender apply: gender=" + target + " unchanged");
                } else {
                    lines.add("[PocketMorph] self battler gender apply: gender=" + target + " before=" + printableObject(before));
                }
            }
        } catch (Throwable t) {
            if (lines != null) lines.add("[PocketMorph] self battler gender apply failed: " + shortError(t));
        }
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static Object resolveCobblemonGender(String value) {
        String normalized = cleanGenderToken(value);
        if (normalized.isBlank()) return null;
        try {
            Class<?> genderClass = Class.forName("com.cobblemon.mod.common.pokemon.Gender");
            Class enumClass = genderClass.asSubclass(Enum.class);
            return Enum.valueOf(enumClass, normalized.toUpperCase(Locale.ROOT));
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * A missing or empty gender list, or any error, allows the gender.
     */
    private static boolean pokemonAllowsGender(Object pokemon, Object gender) {
        if (pokemon == null || gender == null) return false;
        try {
            Object species = invokeNoArg(pokemon, "getSpecies");
            Object possible = invokeNoArg(species, "getPossibleGenders");
            if (possible instanceof Iterable<?> values) {
                boolean sawAny = false;
                for (Object value : values) {
                    sawAny = true;
                    if (gender.equals(value)) return true;
                }
                // An empty gender list places no restriction.
                return !sawAny;
            }
            return true;
        } catch (Throwable ignored) {
            return true;
        }
    }

    /**
     * A bare "male", "female" or "genderless" token works as well as gender=...
     */
    private static String extractGenderProperty(String properties) {
        for (String token : splitTokens(properties)) {
            String lower = token.trim().toLowerCase(Locale.ROOT);
            if (lower.equals("male") || lower.equals("female") || lower.equals("genderless")) {
                return lower;
            }

            int eq = lower.indexOf('=');
            if (eq < 0) {
                continue;
            }

            String key = lower.substring(0, eq).trim();
            String value = cleanGenderToken(stripOuterQuotes(lower.substring(eq + 1).trim()));
            if (key.equals("gender") && !value.isBlank()) {
                return value;
            }
        }

        return "";
    }

    /**
     * "m" maps to male, "f" to female, and none, neutral or unknown to genderless. Anything else
     * gives "".
     */
    private static String cleanGenderToken(String value) {
        String normalized = stripOuterQuotes(clean(value, "").trim().toLowerCase(Locale.ROOT));
        if (normalized.equals("m")) {
            return "male";
        }
        if (normalized.equals("f")) {
            return "female";
        }
        if (normalized.equals("none") || normalized.equals("neutral") || normalized.equals("unknown")) {
            return "genderless";
        }
        if (normalized.equals("male") || normalized.equals("female") || normalized.equals("genderless")) {
            return normalized;
        }
        return "";
    }

    /**
     * An identity's form token, already cleaned, takes priority over the raw properties.
     */
    private static String targetForm(BattleIdentity identity, String properties) {
        if (identity != null) {
            for (String token : identity.functionalTokens()) {
                String lower = token.toLowerCase(Locale.ROOT);
                if (lower.startsWith("form=")) {
                    String value = cleanFormToken(lower.substring("form=".length()));
                    return isBattleOnlyVisualToken(value) ? "" : value;
                }
            }
        }

        for (String token : splitTokens(properties)) {
            String lower = token.trim().toLowerCase(Locale.ROOT);
            int eq = lower.indexOf('=');
            String key = eq >= 0 ? lower.substring(0, eq).trim() : lower;
            String value = eq >= 0 ? lower.substring(eq + 1).trim() : "";
            if (key.equals("form")) {
                String cleaned = cleanFormToken(value);
                return isBattleOnlyVisualToken(cleaned) ? "" : cleaned;
            }
        }
        return "";
    }

    /**
     * Aspects from both sources are merged without duplicates. Cosmetic-derived and battle-only
     * aspects are dropped, and the rest sorted.
     */
    private static List<String> targetAspects(BattleIdentity identity, String properties) {
        List<String> out = new ArrayList<>();
        Set<String> cosmeticAspectsToIgnore = cosmeticAspectsToIgnoreForIdentity(
                identity == null ? null : identity.displaySpecies(),
                properties
        );
        if (identity != null) {
            for (String token : identity.functionalTokens()) {
                String lower = token.toLowerCase(Locale.ROOT);
                if (lower.startsWith("aspects=")) {
                    addAspectTokens(out, lower.substring("aspects=".length()), cosmeticAspectsToIgnore);
                }
            }
        }

        for (String token : splitTokens(properties)) {
            String lower = token.trim().toLowerCase(Locale.ROOT);
            int eq = lower.indexOf('=');
            String key = eq >= 0 ? lower.substring(0, eq).trim() : lower;
            String value = eq >= 0 ? lower.substring(eq + 1).trim() : "";
            if (key.equals("aspect") || key.equals("aspects")) {
                addAspectTokens(out, value, cosmeticAspectsToIgnore);
            }
        }
        Collections.sort(out);
        return out;
    }

    private static void addAspectTokens(List<String> out, String csv, Set<String> ignored) {
        if (out == null) {
            return;
        }
        Set<String> ignoredSet = ignored == null ? Collections.emptySet() : ignored;
        for (String aspect : clean(csv, "").split(",")) {
            String cleaned = cleanFormToken(aspect);
            if (!cleaned.isBlank()
                    && !isBattleOnlyVisualToken(cleaned)
                    && !ignoredSet.contains(cleaned)
                    && !out.contains(cleaned)) {
                out.add(cleaned);
            }
        }
    }

    /**
     * Builds a canonical Pokemon on every call that has a cosmetic property, to learn which
     * aspects come from the cosmetic. Errors give an empty set.
     */
    private static Set<String> cosmeticAspectsToIgnoreForIdentity(String species, String properties) {
        if (species == null || species.isBlank() || !CosmeticDisguisePropertyResolver.hasCosmeticProperty(properties)) {
            return Collections.emptySet();
        }

        LinkedHashSet<String> out = new LinkedHashSet<>();
        try {
            Object pokemon = CobblemonVisualResolver.buildCanonicalPokemonForState(
                    species,
                    CosmeticDisguisePropertyResolver.withoutCosmeticProperties(properties)
            );
            for (String aspect : CosmeticDisguisePropertyResolver.resolveCosmeticAspects(pokemon, properties)) {
                String cleaned = cleanFormToken(aspect);
                if (!cleaned.isBlank()) {
                    out.add(cleaned);
                }
            }
        } catch (Throwable ignored) {
        }
        return out.isEmpty() ? Collections.emptySet() : out;
    }

    /**
     * Only finite positive values count. An invalid value is skipped and later tokens are still
     * checked.
     */
    private static Float extractScaleModifier(String properties) {
        for (String token : splitTokens(properties)) {
            String lower = token.trim().toLowerCase(Locale.ROOT);
            int eq = lower.indexOf('=');
            if (eq < 0) {
                continue;
            }

            String key = lower.substring(0, eq).trim();
            String value = stripOuterQuotes(lower.substring(eq + 1).trim());
            if (!(key.equals("scale") || key.equals("scale_modifier") || key.equals("scalemodifier"))) {
                continue;
            }

            try {
                float parsed = Float.parseFloat(value);
                if (Float.isFinite(parsed) && parsed > 0.0f) {
                    return parsed;
                }
            } catch (Throwable ignored) {
            }
        }

        return null;
    }

    /**
     * A bare "shiny" or "s" means true. shiny=value is true only for true, 1, yes or y, and false
     * otherwise. null means the property is absent.
     */
    private static Boolean extractShinyProperty(String properties) {
        for (String token : splitTokens(properties)) {
            String lower = token.trim().toLowerCase(Locale.ROOT);
            if (lower.equals("shiny") || lower.equals("s")) {
                return true;
            }

            int eq = lower.indexOf('=');
            if (eq < 0) {
                continue;
            }

            String key = lower.substring(0, eq).trim();
            String value = stripOuterQuotes(lower.substring(eq + 1).trim());
            if (key.equals("shiny") || key.equals("s")) {
                return value.equals("true") || value.equals("1") || value.equals("yes") || value.equals("y");
            }
        }

        return null;
    }

    /**
     * For example "Alola Form" or "alola_form" becomes "alola-form".
     */
    private static String cleanFormToken(String value) {
        String cleaned = stripOuterQuotes(clean(value, "").trim().toLowerCase(Locale.ROOT));
        cleaned = cleaned.replace(' ', '-').replace('_', '-');
        return cleaned;
    }

    /**
     * For example 2.0f gives "2", 1.25f gives "1.25" and 0.33333f gives "0.3333".
     */
    private static String trimFloat(float value) {
        if (!Float.isFinite(value)) {
            return String.valueOf(value);
        }
        if (Math.abs(value - Math.rint(value)) < 1e-05) {
            return String.valueOf((int) Math.rint(value));
        }
        String text = String.format(Locale.ROOT, "%.4f", value);
        while (text.contains(".") && text.endsWith("0")) {
            text = text.substring(0, text.length() - 1);
        }
        if (text.endsWith(".")) {
            text = text.substring(0, text.length() - 1);
        }
        return text;
    }

    private static String invokeStringNoArg(Object target, String methodName) {
        Object value = invokeNoArg(target, methodName);
        return value == null ? "" : String.valueOf(value);
    }

    private static String describeForm(Object form) {
        if (form == null) {
            return "<null>";
        }

        String name = invokeStringNoArg(form, "getName");
        String formOnly = invokeStringNoArg(form, "formOnlyShowdownId");
        Object aspects = invokeNoArg(form, "getAspects");
        String desc = "Form{name=" + printable(name) + ", id=" + printable(formOnly) + ", aspects=" + printableObject(aspects) + "}";
        return desc.length() <= 140 ? desc : desc.substring(0, 137) + "...";
    }

    private static String describeSpecies(Object species) {
        if (species == null) {
            return "<null>";
        }

        String showdown = invokeStringNoArg(species, "showdownId");
        if (!showdown.isBlank()) {
            return showdown;
        }

        Object id = invokeNoArg(species, "getResourceIdentifier");
        return id == null ? shortObject(species) : shortObject(id);
    }

    /**
     * lines must not be null here. The player-aware create is preferred, falling back to the
     * no-argument create.
     */
    private static Object createPokemonFromProperties(class_3222 player, String creationInput, List<String> lines) {
        try {
            Class<?> propertiesClass = Class.forName("com.cobblemon.mod.common.api.pokemon.PokemonProperties");
            Object companion = propertiesClass.getField("Companion").get(null);
            Object parsed = null;

            try {
                Method parse = companion.getClass().getMethod("parse", String.class);
                parsed = parse.invoke(companion, creationInput);
            } catch (NoSuchMethodException ignored) {
                Method parse = findStringParseMethod(companion.getClass());
                if (parse != null) {
                    parsed = parse.invoke(companion, creationInput);
                }
            }

            if (parsed == null) {
                lines.add("[PocketMorph] self battler create failed: PokemonProperties.parse returned null for '" + creationInput + "'");
                return null;
            }

            Object pokemon = null;
            try {
                Method create = parsed.getClass().getMethod("create", class_3222.class);
                pokemon = create.invoke(parsed, player);
            } catch (NoSuchMethodException ignored) {
                Method create = parsed.getClass().getMethod("create");
                pokemon = create.invoke(parsed);
            }

            if (pokemon == null) {
                lines.add("[PocketMorph] self battler create failed: PokemonProperties.create returned null for '" + creationInput + "'");
                return null;
            }

            lines.add("[PocketMorph] self battler create: generated " + describePokemon(pokemon));
            return pokemon;
        } catch (Throwable t) {
            lines.add("[PocketMorph] self battler create failed for '" + creationInput + "': " + shortError(t));
            return null;
        }
    }

    private static Method findStringParseMethod(Class<?> type) {
        for (Method method : type.getMethods()) {
            if (!method.getName().equals("parse")) {
                continue;
            }
            Class<?>[] params = method.getParameterTypes();
            if (params.length == 1 && params[0] == String.class) {
                return method;
            }
        }
        return null;
    }

    /**
     * A typed set(position, pokemon) is preferred. Otherwise the first two-argument set is called
     * unchecked.
     */
    private static boolean invokeSetAtPosition(Object party, Object position, Object pokemon, List<String> lines) {
        try {
            for (Method method : party.getClass().getMethods()) {
                if (method.getName().equals("set") && method.getParameterCount() == 2) {
                    Class<?>[] params = method.getParameterTypes();
                    if (params[0].isInstance(position) && params[1].isInstance(pokemon)) {
                        method.invoke(party, position, pokemon);
                        return true;
                    }
                }
            }

            for (Method method : party.getClass().getMethods()) {
                if (method.getName().equals("set") && method.getParameterCount() == 2) {
                    method.invoke(party, position, pokemon);
                    return true;
                }
            }
        } catch (Throwable t) {
            lines.add("[PocketMorph] self battler party set failed: " + shortError(t));
        }
        return false;
    }

    /**
     * A non-Boolean result from remove counts as success.
     */
    private static boolean invokeRemovePokemon(Object party, Object pokemon, List<String> lines) {
        try {
            for (Method method : party.getClass().getMethods()) {
                if (method.getName().equals("remove") && method.getParameterCount() == 1) {
                    Class<?> param = method.getParameterTypes()[0];
                    if (pokemon != null && (param.isInstance(pokemon) || param.isAssignableFrom(pokemon.getClass()))) {
                        Object result = method.invoke(party, pokemon);
                        return !(result instanceof Boolean b) || b;
                    }
                }
            }
        } catch (Throwable t) {
            lines.add("[PocketMorph] self battler party remove-by-pokemon failed: " + shortError(t));
        }
        return false;
    }

    private static boolean invokeClearAtPosition(Object party, Object position, List<String> lines) {
        try {
            for (Method method : party.getClass().getMethods()) {
                if (method.getName().equals("set") && method.getParameterCount() == 2) {
                    method.invoke(party, position, null);
                    return true;
                }
            }
        } catch (Throwable t) {
            lines.add("[PocketMorph] self battler party clear-at-position failed: " + shortError(t));
        }
        return false;
    }

    private static boolean invokeRemoveAtPosition(Object party, Object position, List<String> lines) {
        try {
            for (Method method : party.getClass().getMethods()) {
                if (method.getName().equals("remove") && method.getParameterCount() == 1) {
                    Class<?> param = method.getParameterTypes()[0];
                    if (position == null || param.isInstance(position) || param.isAssignableFrom(position.getClass())) {
                        Object result = method.invoke(party, position);
                        return !(result instanceof Boolean b) || b;
                    }
                }
            }

            for (Method method : party.getClass().getMethods()) {
                if (method.getName().equals("set") && method.getParameterCount() == 2) {
                    method.invoke(party, position, null);
                    return true;
                }
            }
        } catch (Throwable t) {
            lines.add("[PocketMorph] self battler party remove failed: " + shortError(t));
        }
        return false;
    }

    private static Object createPartyPosition(int slot, List<String> lines) {
        try {
            Class<?> positionClass = Class.forName("com.cobblemon.mod.common.api.storage.party.PartyPosition");
            Constructor<?> ctor = positionClass.getConstructor(int.class);
            return ctor.newInstance(slot);
        } catch (Throwable t) {
            if (lines != null) {
                lines.add("[PocketMorph] self battler position create failed: " + shortError(t));
            }
            return null;
        }
    }

    private static int extractPartySlot(Object position) {
        Object slot = invokeNoArg(position, "getSlot");
        return slot instanceof Number n ? Math.max(0, n.intValue()) : 0;
    }

    private static void sendOwnerPartySnapshot(Object party, class_3222 player, List<String> lines, String reason) {
        if (party == null || player == null) {
            return;
        }

        try {
            Object storeUuidObj = invokeNoArg(party, "getUuid");
            UUID storeUuid = storeUuidObj instanceof UUID u ? u : null;
            Object sizeObj = invokeNoArg(party, "size");
            int size = sizeObj instanceof Number n ? Math.max(0, n.intValue()) : 6;

            if (storeUuid == null) {
                if (lines != null) {
                    lines.add("[PocketMorph] self battler party snapshot warning: party store UUID unavailable; falling back to Cobblemon sendTo only.");
                }
                invokeLegacySendTo(party, player);
                return;
            }

            // Initialize the client party store, point the client at it, then send each occupied slot.
            sendCobblemonPacket(player, createInstance(
                    "com.cobblemon.mod.common.net.messages.client.storage.party.InitializePartyPacket",
                    new Class[]{boolean.class, UUID.class, int.class},
                    true,
                    storeUuid,
                    size
            ));
            sendCobblemonPacket(player, createInstance(
                    "com.cobblemon.mod.common.net.messages.client.storage.party.SetPartyReferencePacket",
                    new Class[]{UUID.class},
                    storeUuid
            ));

            int sentPokemon = 0;
            for (int slot = 0; slot < size; slot++) {
                Object pokemon = invokeOneArg(party, "get", slot);
                if (pokemon == null) {
                    continue;
                }

                Object position = createPartyPosition(slot, lines);
                if (position == null) {
                    continue;
                }

                Object packet = createSetPartyPokemonPacket(storeUuid, position, pokemon);
                if (packet != null && sendCobblemonPacket(player, packet)) {
                    sentPokemon++;
                }
            }

            if (lines != null) {
                lines.add("[PocketMorph] self battler party snapshot: sent owner party refresh reason=" + printable(reason)
                        + " store=" + storeUuid + " slots=" + size + " pokemon=" + sentPokemon);
            }
        } catch (Throwable t) {
            if (lines != null) {
                lines.add("[PocketMorph] self battler party snapshot warning: direct owner refresh failed: "
                        + shortError(t) + "; falling back to Cobblemon sendTo.");
            }
            invokeLegacySendTo(party, player);
        }
    }

    /**
     * Wraps the Pokemon in a Kotlin Function1 proxy that always returns it. equals and hashCode go
     * by identity, and any other method returns null.
     */
    private static Object createSetPartyPokemonPacket(UUID storeUuid, Object position, Object pokemon) {
        try {
            Class<?> functionType = Class.forName("kotlin.jvm.functions.Function1");
            Object function = Proxy.newProxyInstance(
                    functionType.getClassLoader(),
                    new Class<?>[]{functionType},
                    (proxy, method, args) -> {
                        if (method.getName().equals("invoke") && method.getParameterCount() == 1) {
                            return pokemon;
                        }
                        if (method.getName().equals("toString") && method.getParameterCount() == 0) {
                            return "PocketMorphSelfBattlerPokemonSnapshot";
                        }
                        if (method.getName().equals("hashCode") && method.getParameterCount() == 0) {
                            return System.identityHashCode(proxy);
                        }
                        if (method.getName().equals("equals") && method.getParameterCount() == 1) {
                            return proxy == args[0];
                        }
                        return null;
                    }
            );

            Class<?> packetClass = Class.forName("com.cobblemon.mod.common.net.messages.client.storage.party.SetPartyPokemonPacket");
            Constructor<?> ctor = packetClass.getConstructor(UUID.class, position.getClass(), functionType);
            return ctor.newInstance(storeUuid, position, function);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static Object createInstance(String className, Class<?>[] parameterTypes, Object... args) throws Exception {
        Class<?> type = Class.forName(className);
        Constructor<?> ctor = type.getConstructor(parameterTypes);
        return ctor.newInstance(args);
    }

    private static boolean sendCobblemonPacket(class_3222 player, Object packet) {
        if (player == null || packet == null) {
            return false;
        }

        try {
            Class<?> networkClass = Class.forName("com.cobblemon.mod.common.CobblemonNetwork");
            Object network = networkClass.getField("INSTANCE").get(null);
            for (Method method : networkClass.getMethods()) {
                if (method.getName().equals("sendPacket") && method.getParameterCount() == 2) {
                    Class<?>[] params = method.getParameterTypes();
                    if (params[0].isInstance(player) && params[1].isInstance(packet)) {
                        method.invoke(network, player, packet);
                        return true;
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    private static void invokeLegacySendTo(Object party, class_3222 player) {
        try {
            Method sendTo = findCompatibleMethod(party.getClass(), "sendTo", class_3222.class);
            if (sendTo != null) {
                sendTo.invoke(party, player);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * "max" or "perfect" sets each of the six stats to 31 through the first two-argument setIV.
     * Any other mode keeps Cobblemon's generated IVs.
     */
    private static void applyInitialIvs(Object pokemon, PocketMorphConfig.SelfBattlerOptions options, List<String> lines) {
        String mode = options == null ? "random" : clean(options.initialIvsMode, "random").toLowerCase(Locale.ROOT);
        if (!mode.equals("max") && !mode.equals("perfect")) {
            lines.add("[PocketMorph] self battler IVs: using Cobblemon/random generated IVs");
            return;
        }

        int changed = 0;
        try {
            Class<?> statsClass = Class.forName("com.cobblemon.mod.common.api.pokemon.stats.Stats");
            for (String fieldName : List.of("HP", "ATTACK", "DEFENCE", "SPECIAL_ATTACK", "SPECIAL_DEFENCE", "SPEED")) {
                try {
                    Object stat = statsClass.getField(fieldName).get(null);
                    Method setIV = null;
                    for (Method method : pokemon.getClass().getMethods()) {
                        if (method.getName().equals("setIV") && method.getParameterCount() == 2) {
                            setIV = method;
                            break;
                        }
                    }
                    if (setIV != null) {
                        setIV.invoke(pokemon, stat, 31);
                        changed++;
                    }
                } catch (Throwable ignored) {
                }
            }
        } catch (Throwable t) {
            lines.add("[PocketMorph] self battler IVs: max IV setup failed: " + shortError(t));
            return;
        }

        lines.add("[PocketMorph] self battler IVs: maxed " + changed + " stats for initial self-Pokemon creation");
    }

    private static void safeSetTradeableFalse(Object pokemon) {
        try {
            Method setTradeable = pokemon.getClass().getMethod("setTradeable", boolean.class);
            setTradeable.invoke(pokemon, false);
        } catch (Throwable ignored) {
        }
    }

    private static void appendPartySummary(List<String> lines, Object party) {
        if (lines == null || party == null) {
            return;
        }
        Object occupied = invokeNoArg(party, "occupied");
        Object size = invokeNoArg(party, "size");
        Object firstFree = invokeNoArg(party, "getFirstAvailablePosition");
        String firstFreeText = firstFree == null ? "<none>" : String.valueOf(extractPartySlot(firstFree) + 1);
        lines.add("[PocketMorph] self battler party summary: occupied=" + printableObject(occupied)
                + " size=" + printableObject(size) + " firstFreeSlot=" + firstFreeText);
    }

    /**
     * Matches when the parameter and argument types are assignable either way, or share a name.
     */
    private static Method findCompatibleMethod(Class<?> type, String name, Class<?> argType) {
        for (Method method : type.getMethods()) {
            if (!method.getName().equals(name) || method.getParameterCount() != 1) {
                continue;
            }
            Class<?> param = method.getParameterTypes()[0];
            if (param.isAssignableFrom(argType) || argType.isAssignableFrom(param) || param.getName().equals(argType.getName())) {
                return method;
            }
        }
        return null;
    }

    /**
     * Public methods only. A missing method, a thrown error and a real null result all come back
     * as null.
     */
    private static Object invokeNoArg(Object target, String name) {
        if (target == null) {
            return null;
        }
        try {
            Method method = target.getClass().getMethod(name);
            return method.invoke(target);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * A null argument matches the first one-parameter overload found. An Integer also matches int
     * and Integer parameters.
     */
    private static boolean invokeOneArgSideEffect(Object target, String name, Object arg) {
        if (target == null) {
            return false;
        }
        try {
            for (Method method : target.getClass().getMethods()) {
                if (!method.getName().equals(name) || method.getParameterCount() != 1) {
                    continue;
                }
                Class<?> param = method.getParameterTypes()[0];
                if (arg == null || param.isInstance(arg) || (arg instanceof Integer && (param == Integer.TYPE || param == Integer.class))) {
                    method.invoke(target, arg);
                    return true;
                }
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    private static Object invokeOneArg(Object target, String name, Object arg) {
        if (target == null) {
            return null;
        }
        try {
            for (Method method : target.getClass().getMethods()) {
                if (!method.getName().equals(name) || method.getParameterCount() != 1) {
                    continue;
                }
                Class<?> param = method.getParameterTypes()[0];
                if (arg == null || param.isInstance(arg) || (arg instanceof Integer && (param == Integer.TYPE || param == Integer.class))) {
                    return method.invoke(target, arg);
                }
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    private static boolean invokeNoArgSideEffect(Object target, String name, List<String> lines, String context) {
        if (target == null) {
            return false;
        }
        try {
            Method method = target.getClass().getMethod(name);
            method.invoke(target);
            return true;
        } catch (Throwable t) {
            if (lines != null) {
                lines.add("[PocketMorph] " + clean(context, "no-arg side effect") + " failed: " + shortError(t));
            }
            return false;
        }
    }

    private static boolean isTruthyBoolean(Object value) {
        if (value instanceof Boolean b) {
            return b;
        }
        return value != null && "true".equalsIgnoreCase(String.valueOf(value));
    }

    /**
     * Unknown modes fall back to "status", so a typo only reports.
     */
    private static String normalizeItemAccessAction(String mode) {
        String action = clean(mode, "status").toLowerCase(Locale.ROOT).replace('_', '-');
        return switch (action) {
            case "hold", "held", "set-held", "give-held", "hotkey-held", "item-held" -> "held";
            case "cos", "cosmetic", "set-cosmetic", "give-cosmetic", "hotkey-cosmetic", "item-cosmetic" -> "cosmetic";
            case "clearheld", "clear-held", "remove-held", "empty-held" -> "clear-held";
            case "clearcosmetic", "clear-cosmetic", "remove-cosmetic", "empty-cosmetic" -> "clear-cosmetic";
            case "use", "useitem", "use-item", "interact", "right-click", "rightclick" -> "use";
            default -> "status";
        };
    }

    /**
     * The cosmetic swap takes (stack, decrement); the held swap takes (stack, decrement, true).
     */
    private static Object invokePokemonItemSwap(Object pokemon, boolean cosmetic, class_1799 stack, boolean decrement) {
        if (pokemon == null || stack == null) {
            return null;
        }
        String methodName = cosmetic ? "swapCosmeticItem" : "swapHeldItem";
        try {
            for (Method method : pokemon.getClass().getMethods()) {
                if (!method.getName().equals(methodName)) {
                    continue;
                }
                Class<?>[] params = method.getParameterTypes();
                if (cosmetic && params.length == 2 && params[0].isInstance(stack)
                        && (params[1] == boolean.class || params[1] == Boolean.class)) {
                    return method.invoke(pokemon, stack, decrement);
                }
                if (!cosmetic && params.length == 3 && params[0].isInstance(stack)
                        && (params[1] == boolean.class || params[1] == Boolean.class)
                        && (params[2] == boolean.class || params[2] == Boolean.class)) {
                    return method.invoke(pokemon, stack, decrement, true);
                }
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * The property getter is tried before the named fallback. The result is never null; an empty
     * stack stands in.
     */
    private static class_1799 getPokemonItemStack(Object pokemon, boolean held) {
        if (pokemon == null) {
            return class_1799.field_8037;
        }
        Object value = held ? invokeNoArg(pokemon, "heldItem") : invokeNoArg(pokemon, "cosmeticItem");
        if (!(value instanceof class_1799)) {
            if (held) {
                value = invokeNoArg(pokemon, "getHeldItem$common");
            }
        }
        if (!(value instanceof class_1799)) {
            if (!held) {
                value = invokeNoArg(pokemon, "getCosmeticItem");
            }
        }
        return value instanceof class_1799 stack ? stack : class_1799.field_8037;
    }

    private static boolean isCosmeticItemValidForPokemon(class_3222 player, Object pokemon,
            class_1799 stack,
            List<String> lines,
            boolean includeFailureDetail) {
        if (stack == null || stack.method_7960()) {
            return true;
        }
        boolean valid = CosmeticDisguisePropertyResolver.isValidCosmeticForPokemon(player, pokemon, stack);
        if (includeFailureDetail && lines != null) {
            lines.add("[PocketMorph] self battler item cosmetic validation: mainHand=" + describeItemStack(stack)
                    + " visuallySupported=" + valid
                    + " customDetection=" + CosmeticDisguisePropertyResolver.customCosmeticDebugSummary(pokemon, stack)
                    + " note=PocketMorph accepts normal Cobblemon cosmetic definitions plus lightweight custom/component aliases that can resolve render aspects for this Pokemon/form");
        }
        return valid;
    }

    /**
     * A copy is inserted into the inventory and whatever is left is dropped at the player. If
     * insertion throws, the whole stack is dropped.
     */
    private static String returnItemToPlayerOrDrop(class_3222 player, class_1799 returned) {
        if (player == null || returned == null || returned.method_7960()) {
            return "none";
        }
        try {
            class_1799 toReturn = returned.method_7972();
            boolean inserted = player.method_31548().method_7394(toReturn);
            if (!toReturn.method_7960()) {
                player.method_7328(toReturn, false);
                return inserted ? "partial-insert-dropped-remainder" : "dropped";
            }
            return inserted ? "inserted-inventory" : "consumed-by-insert";
        } catch (Throwable t) {
            try {
                player.method_7328(returned.method_7972(), false);
                return "drop-fallback-after-" + t.getClass().getSimpleName();
            } catch (Throwable ignored) {
                return "failed-" + t.getClass().getSimpleName();
            }
        }
    }

    private static String describeItemStack(class_1799 stack) {
        if (stack == null || stack.method_7960()) {
            return "<empty>";
        }
        String id;
        try {
            id = String.valueOf(class_7923.field_41178.method_10221(stack.method_7909()));
        } catch (Throwable ignored) {
            id = String.valueOf(stack.method_7909());
        }
        String name;
        try {
            name = stack.method_7964().getString();
        } catch (Throwable ignored) {
            name = id;
        }
        String components = summarizeItemComponents(stack);
        return id + " x" + stack.method_7947() + " (" + name + ")" + (components.isBlank() ? "" : " components=" + components);
    }

    /**
     * Newlines are flattened and the text is cut at 360 characters to keep log lines on one line.
     */
    private static String summarizeItemComponents(class_1799 stack) {
        if (stack == null || stack.method_7960()) {
            return "";
        }
        String text = CosmeticDisguisePropertyResolver.debugItemStackComponents(stack);
        if (text == null || text.isBlank()) {
            return "";
        }
        text = text.replace('\n', ' ').replace('\r', ' ').trim();
        return text.length() <= 360 ? text : text.substring(0, 360) + "...";
    }

    private static String describePokemonForItemAccess(Object pokemon) {
        if (pokemon == null) {
            return "<null>";
        }
        UUID uuid = extractPokemonUuid(pokemon);
        Object level = invokeNoArg(pokemon, "getLevel");
        Object shiny = invokeNoArg(pokemon, "getShiny");
        Object form = invokeNoArg(pokemon, "getForm");
        return "Pokemon{uuid=" + printableUuid(uuid)
                + ", level=" + printableObject(level)
                + ", shiny=" + printableObject(shiny)
                + ", form=" + describeForm(form)
                + "}";
    }

    private static void rememberLabelLevelHint(class_3222 player, String key, Object pokemon) {
        Integer level = extractPokemonLevel(pokemon);
        if (level == null || level <= 0) {
            return;
        }
        rememberLabelLevelHint(player, key, level);
    }

    private static void rememberLabelLevelHint(class_3222 player, String key, int level) {
        if (player == null || clean(key, "").isBlank() || level <= 0) {
            return;
        }
        // One hint per player; the level is capped at 999.
        ACTIVE_LABEL_LEVEL_HINTS.put(player.method_5667(), new ActiveLabelLevelHint(clean(key, ""), Math.min(level, 999)));
    }

    /**
     * Zero, negative or unreadable levels give null.
     */
    private static Integer extractPokemonLevel(Object pokemon) {
        Object level = invokeNoArg(pokemon, "getLevel");
        if (level instanceof Number number) {
            int value = number.intValue();
            return value > 0 ? Math.min(value, 999) : null;
        }
        return null;
    }

    private static Boolean extractPokemonShiny(Object pokemon) {
        Object shiny = invokeNoArg(pokemon, "getShiny");
        return shiny instanceof Boolean value ? value : null;
    }

    private static UUID extractPokemonUuid(Object pokemon) {
        Object uuid = invokeNoArg(pokemon, "getUuid");
        return uuid instanceof UUID u ? u : null;
    }

    private static String describePokemon(Object pokemon) {
        if (pokemon == null) {
            return "<null>";
        }
        UUID uuid = extractPokemonUuid(pokemon);
        Object level = invokeNoArg(pokemon, "getLevel");
        Object shiny = invokeNoArg(pokemon, "getShiny");
        Object gender = invokeNoArg(pokemon, "getGender");
        Object species = invokeNoArg(pokemon, "getSpecies");
        Object form = invokeNoArg(pokemon, "getForm");
        Object scale = invokeNoArg(pokemon, "getScaleModifier");
        Object aspects = invokeNoArg(pokemon, "getAspects");
        Object forcedAspects = invokeNoArg(pokemon, "getForcedAspects");
        return "Pokemon{uuid=" + printableUuid(uuid)
                + ", level=" + printableObject(level)
                + ", shiny=" + printableObject(shiny)
                + ", gender=" + printableObject(gender)
                + ", species=" + describeSpecies(species)
                + ", form=" + describeForm(form)
                + ", scale=" + printableObject(scale)
                + ", aspects=" + printableObject(aspects)
                + ", forcedAspects=" + printableObject(forcedAspects)
                + "}";
    }


    private static String shortObject(Object value) {
        if (value == null) {
            return "<null>";
        }
        String text;
        try {
            text = String.valueOf(value);
        } catch (Throwable ignored) {
            text = value.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(value));
        }
        return text.length() <= 96 ? text : text.substring(0, 93) + "...";
    }

    /**
     * Builds the identity key: the normalized species id plus the sorted functional tokens, joined
     * by "|". Only form and aspects are functional. Shiny, scale, level, battle-only and cosmetic
     * tokens are ignored for matching, and anything else goes to ignoredOther. For example,
     * "form=Alola aspect=b,a shiny" on a species resolving to "vulpix" gives
     * "vulpix|aspects=a,b|form=alola". This method always returns a non-null identity.
     */
    public static BattleIdentity buildBattleIdentity(String species, String properties) {
        String displaySpecies = clean(species, "pokemon");
        String speciesId = CobblemonSpeciesResolver.normalizeSpeciesIdentifier(displaySpecies)
                .or(() -> CobblemonSpeciesResolver.normalizeSpecies(displaySpecies))
                .orElse(displaySpecies)
                .trim()
                .toLowerCase(Locale.ROOT);

        List<String> functional = new ArrayList<>();
        List<String> ignoredVisual = new ArrayList<>();
        List<String> ignoredOther = new ArrayList<>();
        List<String> aspects = new ArrayList<>();
        Set<String> cosmeticAspectsToIgnore = cosmeticAspectsToIgnoreForIdentity(displaySpecies, properties);

        for (String token : splitTokens(properties)) {
            String normalized = token.trim();
            if (normalized.isEmpty()) {
                continue;
            }
            String lower = normalized.toLowerCase(Locale.ROOT);
            int eq = lower.indexOf('=');
            String key = eq >= 0 ? lower.substring(0, eq).trim() : lower;
            String value = eq >= 0 ? lower.substring(eq + 1).trim() : "";
            value = stripOuterQuotes(value);

            if (lower.equals("shiny") || key.equals("shiny")) {
                // Shiny is not part of the identity key.
                ignoredVisual.add(normalized);
                continue;
            }

            if (key.equals("scale") || key.equals("scale_modifier") || key.equals("scalemodifier")) {
                // Scale is not part of the identity key.
                ignoredVisual.add(normalized);
                continue;
            }

            if (key.equals("level")) {
                // Level is not part of the identity key.
                ignoredVisual.add(normalized);
                continue;
            }

            // Keys such as "mega" or "gmax-factor" are dropped here. "form", "aspect" and
            // "aspects" fall through so their values can be checked one by one below.
            if (isBattleOnlyVisualPropertyKey(key) && !key.equals("form") && !key.equals("aspect") && !key.equals("aspects")) {
                ignoredVisual.add(normalized);
                continue;
            }

            if (CosmeticDisguisePropertyResolver.isCosmeticPropertyKey(key)) {
                // Item cosmetics are not part of the identity key.
                ignoredVisual.add(normalized);
                continue;
            }

            if (key.equals("form")) {
                String cleanedForm = cleanFormToken(value);
                if (!cleanedForm.isBlank()) {
                    if (isBattleOnlyVisualToken(cleanedForm)) {
                        ignoredVisual.add(normalized);
                    } else {
                        functional.add("form=" + cleanedForm);
                    }
                }
            } else if (key.equals("aspect") || key.equals("aspects")) {
                // Aspect values are split on commas, cleaned, deduplicated and later sorted.
                // "aspects=B,a" and "aspect=a aspect=b" therefore give the same key.
                for (String aspect : value.split(",")) {
                    String cleaned = cleanFormToken(stripOuterQuotes(aspect.trim().toLowerCase(Locale.ROOT)));
                    if (cleaned.isBlank()) {
                        continue;
                    }
                    if (isBattleOnlyVisualToken(cleaned) || cosmeticAspectsToIgnore.contains(cleaned)) {
                        ignoredVisual.add("aspect=" + cleaned);
                    } else if (!aspects.contains(cleaned)) {
                        aspects.add(cleaned);
                    }
                }
            } else {
                // Any other property is recorded but does not change the identity key.
                ignoredOther.add(normalized);
            }
        }

        // Sorting both lists keeps the key independent of token order in the request.
        Collections.sort(aspects);
        if (!aspects.isEmpty()) {
            functional.add("aspects=" + String.join(",", aspects));
        }
        Collections.sort(functional);

        String key = speciesId;
        if (!functional.isEmpty()) {
            key += "|" + String.join("|", functional);
        }
        return new BattleIdentity(displaySpecies, speciesId, key, functional, ignoredVisual, ignoredOther);
    }

    private static boolean isBattleOnlyVisualPropertyKey(String key) {
        String cleaned = cleanFormToken(key);
        return isBattleOnlyVisualToken(cleaned)
                || cleaned.equals("mega-evolution")
                || cleaned.equals("megaevolution")
                || cleaned.equals("gmax-factor")
                || cleaned.equals("gmaxfactor")
                || cleaned.equals("gigantamax-factor")
                || cleaned.equals("gigantamaxfactor")
                || cleaned.equals("dmax-factor")
                || cleaned.equals("dmaxfactor")
                || cleaned.equals("dynamax-factor")
                || cleaned.equals("dynamaxfactor");
    }

    /**
     * This is a prefix test, so "mega-x", "gmax" and "dynamax-..." all count, as does any other
     * token that merely starts with one of these words.
     */
    private static boolean isBattleOnlyVisualToken(String value) {
        String cleaned = cleanFormToken(value);
        if (cleaned.isBlank()) {
            return false;
        }
        return cleaned.startsWith("mega")
                || cleaned.startsWith("gmax")
                || cleaned.startsWith("gigantamax")
                || cleaned.startsWith("dmax")
                || cleaned.startsWith("dynamax");
    }

    private static boolean containsBattleOnlyVisualToken(String properties) {
        for (String token : splitTokens(properties)) {
            String lower = token.trim().toLowerCase(Locale.ROOT);
            if (lower.isBlank()) {
                continue;
            }
            int eq = lower.indexOf('=');
            String key = eq >= 0 ? lower.substring(0, eq).trim() : lower;
            String value = eq >= 0 ? lower.substring(eq + 1).trim() : "";
            if (eq < 0 && isBattleOnlyVisualToken(key)) {
                return true;
            }
            if (isBattleOnlyVisualPropertyKey(key)) {
                return true;
            }
            if (key.equals("form") && isBattleOnlyVisualToken(value)) {
                return true;
            }
            if (key.equals("aspect") || key.equals("aspects")) {
                for (String aspect : value.split(",")) {
                    if (isBattleOnlyVisualToken(stripOuterQuotes(aspect.trim()))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Only "level" and "level=" are detected.
     */
    private static boolean containsLevelToken(String properties) {
        for (String token : splitTokens(properties)) {
            String lower = token.trim().toLowerCase(Locale.ROOT);
            if (lower.equals("level") || lower.startsWith("level=")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only the "scale" spelling is detected here, unlike the three scale keys buildBattleIdentity
     * ignores.
     */
    private static boolean containsScaleToken(String properties) {
        for (String token : splitTokens(properties)) {
            String lower = token.trim().toLowerCase(Locale.ROOT);
            if (lower.equals("scale") || lower.startsWith("scale=")) {
                return true;
            }
        }
        return false;
    }


    /**
     * Splits on whitespace only, so a quoted value that contains spaces becomes several tokens.
     */
    private static List<String> splitTokens(String properties) {
        String cleaned = clean(properties, "");
        if (cleaned.isBlank()) {
            return List.of();
        }
        String[] pieces = cleaned.split("\\s+");
        List<String> out = new ArrayList<>();
        for (String piece : pieces) {
            if (piece != null && !piece.isBlank()) {
                out.add(piece.trim());
            }
        }
        return out;
    }

    /**
     * Removes matching outer quotes repeatedly. For example "'\"x\"'" becomes x.
     */
    private static String stripOuterQuotes(String value) {
        String out = value == null ? "" : value.trim();
        while (out.length() >= 2 && ((out.startsWith("\"") && out.endsWith("\"")) || (out.startsWith("'") && out.endsWith("'")))) {
            out = out.substring(1, out.length() - 1).trim();
        }
        return out;
    }

    private static String clean(String value, String fallback) {
        if (value == null) {
            return fallback;
        }
        String trimmed = value.trim();
        return trimmed.isEmpty() ? fallback : trimmed;
    }

    private static String printable(String value) {
        return value == null || value.isBlank() ? "<none>" : value;
    }

    private static String printableUuid(UUID value) {
        return value == null ? "<unknown>" : value.toString();
    }

    private static String printableObject(Object value) {
        return value == null ? "<unknown>" : String.valueOf(value);
    }

    /**
     * Reports the deepest cause, because reflective calls wrap the real error.
     */
    private static String shortError(Throwable t) {
        Throwable root = t;
        while (root.getCause() != null && root.getCause() != root) {
            root = root.getCause();
        }
        String message = root.getMessage();
        return root.getClass().getSimpleName() + (message == null || message.isBlank() ? "" : ": " + message);
    }

    private record BattlePokemonProbe(
            String valueClass,
            UUID directUuid,
            java.util.UUID originalUuid,
            java.util.UUID effectedUuid,
            Object sentOut,
            Object canBeSentOut,
            Object gone,
            Object entity,
            String originalSnapshot,
            String effectedSnapshot,
            String entitySnapshot,
            String illusionSnapshot,
            boolean originalEffectedSameObject,
            int postBattlePokemonOperationCount,
            int postBattleEntityOperationCount
    ) {
        /**
         * A match means either UUID equals the direct, original or effected UUID of this battle
         * Pokemon.
         */
        boolean matches(UUID trackedUuid, UUID activePartyUuid) {
            return matchesOne(trackedUuid) || matchesOne(activePartyUuid);
        }

        private boolean matchesOne(UUID uuid) {
            if (uuid == null) {
                return false;
            }
            return uuid.equals(directUuid) || uuid.equals(originalUuid) || uuid.equals(effectedUuid);
        }

        String describe() {
            return "BattlePokemon{class=" + valueClass
                    + ", directUuid=" + printableUuid(directUuid)
                    + ", originalUuid=" + printableUuid(originalUuid)
                    + ", effectedUuid=" + printableUuid(effectedUuid)
                    + ", originalEffectedSameObject=" + originalEffectedSameObject
                    + ", sentOut=" + printableObject(sentOut)
                    + ", canBeSentOut=" + printableObject(canBeSentOut)
                    + ", gone=" + printableObject(gone)
                    + ", postBattlePokemonOps=" + postBattlePokemonOperationCount
                    + ", postBattleEntityOps=" + postBattleEntityOperationCount
                    + ", entityRaw=" + shortObject(entity)
                    + ", " + originalSnapshot
                    + ", " + effectedSnapshot
                    + ", " + entitySnapshot
                    + ", " + illusionSnapshot
                    + "}";
        }
    }

}
