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

public final class SelfBattlerManager {
    private SelfBattlerManager() {
    }

    private record RecentRejectedTransform(String signature, long untilMs, String reason) {}

    private record RecentAutoSwapEchoGuard(String revertSignature, String acceptedSignature, long untilMs) {}

    public record BattleIdentity(String displaySpecies, String speciesId, String key, List<String> functionalTokens, List<String> ignoredVisualTokens, List<String> ignoredOtherTokens) {}

    private record ActiveLabelLevelHint(String key, int level) {}
    private record SavedRecordInfo(String key, String species, String creationInput, UUID pokemonUuid) {}
    private record PendingEvolutionConflict(String oldKey, String newKey, String oldSpecies, String newSpecies, String newProperties, String creationInput, UUID newPokemonUuid, UUID existingPokemonUuid, long createdAtMs, long lastPromptMs, boolean keepChosen) {
        PendingEvolutionConflict withLastPromptMs(long value) {
            return new PendingEvolutionConflict(oldKey, newKey, oldSpecies, newSpecies, newProperties, creationInput, newPokemonUuid, existingPokemonUuid, createdAtMs, value, keepChosen);
        }
        PendingEvolutionConflict withKeepChosen(boolean value) {
            return new PendingEvolutionConflict(oldKey, newKey, oldSpecies, newSpecies, newProperties, creationInput, newPokemonUuid, existingPokemonUuid, createdAtMs, lastPromptMs, value);
        }
    }
    private record BattleCameraClientState(boolean active, UUID pokemonUuid, long updatedAtMs, String source) {}

    private record ActivePartyEntry(String key, UUID pokemonUuid, int slot, String species, String creationInput) {
        private String describe() {
            return "key=" + key + ", slot=" + (slot + 1) + ", pokemonUuid=" + printableUuid(pokemonUuid)
                    + ", species=" + species + ", creationInput='" + creationInput + "'";
        }
    }

    private static final String BUILD = PocketMorphBuildInfo.DISPLAY_NAME;
    private static final int STORE_SCHEMA_VERSION = 1;
    private static final String WORLD_RECORD_DIR = "pocketmorph/self_battlers";
    private static final String LEGACY_RECORD_ROOT_DIR = "pocketmorph-self-battlers";
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Map<UUID, ActivePartyEntry> ACTIVE_PARTY_ENTRIES = new ConcurrentHashMap<>();
    private static final Set<UUID> ACTIVE_ENTRY_ABSENT_CACHE = ConcurrentHashMap.newKeySet();
    private static final Map<UUID, ActiveLabelLevelHint> ACTIVE_LABEL_LEVEL_HINTS = new ConcurrentHashMap<>();
    private static final Map<UUID, String> COSMETIC_VISUAL_NOTICE_SIGNATURES = new ConcurrentHashMap<>();
    private static final Map<UUID, BattleCameraClientState> BATTLE_CAMERA_CLIENT_STATES = new ConcurrentHashMap<>();
    private static final Map<UUID, class_243> BATTLE_CAMERA_PLAYER_LOCK_POSITIONS = new ConcurrentHashMap<>();
    private static final Map<UUID, RecentRejectedTransform> RECENT_REJECTED_BATTLE_TRANSFORMS = new ConcurrentHashMap<>();
    private static final long RECENT_REJECTED_BATTLE_TRANSFORM_WINDOW_MS = 15000L;
    private static final Map<UUID, RecentAutoSwapEchoGuard> RECENT_AUTO_SWAP_ECHO_GUARDS = new ConcurrentHashMap<>();
    private static final long RECENT_AUTO_SWAP_ECHO_GUARD_MS = 3500L;
    private static final Map<UUID, Long> NEXT_EVOLUTION_RECONCILE_CHECK_MS = new ConcurrentHashMap<>();
    private static final Map<UUID, PendingEvolutionConflict> EVOLUTION_CONFLICTS = new ConcurrentHashMap<>();
    private static final long EVOLUTION_RECONCILE_CHECK_INTERVAL_MS = 1500L;
    private static final long EVOLUTION_CONFLICT_AUTO_PROMPT_COOLDOWN_MS = 30000L;
    private static final long BATTLE_CAMERA_STATE_MAX_AGE_MS = 3500L;
    private static final double BATTLE_CAMERA_ENTITY_SEARCH_RADIUS = 128.0;
    private static volatile Method BATTLE_BY_PARTICIPATING_PLAYER_METHOD;
    private static volatile Method POKEMON_SEND_OUT_DEFAULT_METHOD;
    private static volatile Method POKEMON_SEND_OUT_WITH_ANIMATION_DEFAULT_METHOD;
    private static final int FAINT_SERVER_PROBE_LOG_LIMIT = 120;
    private static volatile int faintServerProbeLogCount = 0;

    public static ModPayloads.SelfBattlerPanelInfoPayload buildPanelInfoPayload(class_3222 player, String clientSpecies, String clientProperties) {
        String effectiveSpecies = clean(clientSpecies, "");
        String effectiveProperties = clean(clientProperties, "");
        if (player != null) {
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

        if (promptBlockingEvolutionConflict(player, identity.key(), safeAction, lines)) {
            return String.join("\n", lines);
        }

        lines.addAll(addOrReplaceSelfBattler(player, identity, effectiveProperties, options));
        return String.join("\n", lines);
    }

}
