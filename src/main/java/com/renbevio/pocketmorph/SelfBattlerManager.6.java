package com.renbevio.pocketmorph;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_3222;

import org.jetbrains.annotations.Nullable;

public final class SelfBattlerManager {
    private static final Map<UUID, ActivePartyEntry> ACTIVE_PARTY_ENTRIES = new ConcurrentHashMap<>();
    private static final Map<UUID, ActiveLabelLevelHint> ACTIVE_LABEL_LEVEL_HINTS = new ConcurrentHashMap<>();
    private static final Map<UUID, String> COSMETIC_VISUAL_NOTICE_SIGNATURES = new ConcurrentHashMap<>();
    private static final Map<UUID, RecentRejectedTransform> RECENT_REJECTED_BATTLE_TRANSFORMS = new ConcurrentHashMap<>();
    private static final Map<UUID, RecentAutoSwapEchoGuard> RECENT_AUTO_SWAP_ECHO_GUARDS = new ConcurrentHashMap<>();

    private record RecentRejectedTransform(String signature, long untilMs, String reason) {
    }

    private record RecentAutoSwapEchoGuard(String revertSignature, String acceptedSignature, long untilMs) {
    }

    public record BattleIdentity(
            String displaySpecies,
            String speciesId,
            String key,
            List<String> functionalTokens,
            List<String> ignoredVisualTokens,
            List<String> ignoredOtherTokens) {
    }

    private record ActivePartyEntry(String key, UUID pokemonUuid, int slot, String species, String creationInput) {
        private String describe() {
            return "key=" + key + ", slot=" + (slot + 1) + ", pokemonUuid=" + printableUuid(pokemonUuid)
                    + ", species=" + species + ", creationInput='" + creationInput + "'";
        }
    }

    private static List<String> removeActiveSelfBattler(class_3222 player) {
        List<String> lines = new ArrayList<>();
        if (player == null) {
            lines.add("[PocketMorph] self battler remove failed: no server player context");
            return lines;
        }

        ensureActiveEntryLoadedFromDisk(player, lines);
        ActivePartyEntry entry = ACTIVE_PARTY_ENTRIES.get(player.method_5667());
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
        Object pokemonAtSlot = position == null ? null : invokeOneArg(party, "get", position);
        if (pokemonAtSlot == null) {
            pokemonAtSlot = invokeOneArg(party, "get", entry.slot());
        }
        UUID foundUuid = extractPokemonUuid(pokemonAtSlot);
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

        boolean pendingEvolutionConflictRemoval = matchingEvolutionConflict(player, entry.key(), foundUuid) != null;
        if (pokemonAtSlot != null) {
            savePokemonRecord(player, entry.key(), entry.species(), entry.creationInput(), pokemonAtSlot, lines, "remove-before-detach");
        }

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
        if (revertSignature.isBlank() || acceptedSignature.isBlank() || Objects.equals(revertSignature, acceptedSignature)) {
            return;
        }
        // Guard window for a client echo that would revert the accepted auto-swap.
        RECENT_AUTO_SWAP_ECHO_GUARDS.put(player.method_5667(), new RecentAutoSwapEchoGuard(
                revertSignature,
                acceptedSignature,
                System.currentTimeMillis() + 3500L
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
                System.currentTimeMillis() + 15000L,
                clean(reason, "blocked")
        ));
    }

    private static String rejectedTransformSignature(String species, String properties) {
        return transformStateSignature(species, properties);
    }

    // Normalized "species|properties" key, lower-cased, used to compare transform requests.
    private static String transformStateSignature(String species, @Nullable String properties) {
        String speciesId = CobblemonSpeciesResolver.normalizeSpeciesIdentifier(clean(species, ""))
                .or(() -> CobblemonSpeciesResolver.normalizeSpecies(clean(species, "")))
                .orElse(clean(species, ""));
        return speciesId.trim().toLowerCase(Locale.ROOT) + "|" + clean(properties, "").trim().toLowerCase(Locale.ROOT);
    }

}
