package com.renbevio.pocketmorph;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.class_1799;
import net.minecraft.class_3222;

import org.jetbrains.annotations.Nullable;

public final class SelfBattlerManager {
    private static final Map<UUID, ActivePartyEntry> ACTIVE_PARTY_ENTRIES = new ConcurrentHashMap<>();
    private static final Map<UUID, PendingEvolutionConflict> EVOLUTION_CONFLICTS = new ConcurrentHashMap<>();

    public record BattleIdentity(String displaySpecies, String speciesId, String key, List<String> functionalTokens,
            List<String> ignoredVisualTokens, List<String> ignoredOtherTokens) {}

    private record PendingEvolutionConflict(String oldKey, String newKey, String oldSpecies, String newSpecies,
            String newProperties, String creationInput, UUID newPokemonUuid, UUID existingPokemonUuid, long createdAtMs,
            long lastPromptMs, boolean keepChosen) {
        PendingEvolutionConflict withLastPromptMs(long value) {
            return new PendingEvolutionConflict(oldKey, newKey, oldSpecies, newSpecies, newProperties, creationInput,
                    newPokemonUuid, existingPokemonUuid, createdAtMs, value, keepChosen);
        }

        PendingEvolutionConflict withKeepChosen(boolean value) {
            return new PendingEvolutionConflict(oldKey, newKey, oldSpecies, newSpecies, newProperties, creationInput,
                    newPokemonUuid, existingPokemonUuid, createdAtMs, lastPromptMs, value);
        }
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
            savePokemonRecord(player, conflict.newKey(), conflict.newSpecies(), conflict.creationInput(), pokemon, detailLines, "evolution-conflict-overwrite-approved");
            ActivePartyEntry migrated = new ActivePartyEntry(conflict.newKey(), conflict.newPokemonUuid(), active.slot(), conflict.newSpecies(), conflict.creationInput());
            ACTIVE_PARTY_ENTRIES.put(player.method_5667(), migrated);
            writeActiveEntry(player, migrated, detailLines);
            clearEvolutionConflict(player, "overwrite-approved", detailLines);
            playerLines.add("[PocketMorph] Saved evolved " + prettifySpeciesName(conflict.newSpecies()) + ".");
        } else {
            PendingEvolutionConflict kept = conflict.withKeepChosen(true).withLastPromptMs(System.currentTimeMillis());
            EVOLUTION_CONFLICTS.put(player.method_5667(), kept);
            detailLines.add("[PocketMorph] self battler evolution conflict result: kept existing saved " + conflict.newSpecies() + " record; active evolved battler remains unsaved for this identity.");
            playerLines.add("[PocketMorph] Kept existing " + prettifySpeciesName(conflict.newSpecies()) + " save.");
        }

        detailLines.addAll(playerLines);
        logLifecycleLines(detailLines);
        return String.join("\n", playerLines);
    }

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

    private static String buildConciseSelfBattlerPlayerResponse(class_3222 player, String action, String report) {
        String safeAction = clean(action, "status").toLowerCase(Locale.ROOT).replace('_', '-');
        String lower = clean(report, "").toLowerCase(Locale.ROOT);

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

    private static List<String> addOrReplaceSelfBattler(class_3222 player, BattleIdentity identity, String effectiveProperties, PocketMorphConfig.SelfBattlerOptions options) {
        List<String> lines = new ArrayList<>();
        if (player == null || identity == null) {
            lines.add("[PocketMorph] self battler add failed: missing player or identity context");
            return lines;
        }

        ensureActiveEntryLoadedFromDisk(player, lines);
        ActivePartyEntry existing = ACTIVE_PARTY_ENTRIES.get(player.method_5667());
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

        Object firstFree = invokeNoArg(party, "getFirstAvailablePosition");
        if (firstFree == null) {
            lines.add("[PocketMorph] self battler add blocked: party has no free slot.");
            appendPartySummary(lines, party);
            return lines;
        }

        String creationInput = buildCreationInput(identity, effectiveProperties, options);
        Object pokemon = loadSavedPokemonRecord(player, identity, creationInput, lines);
        boolean restored = pokemon != null;

        if (pokemon == null) {
            pokemon = createPokemonFromProperties(player, creationInput, lines);
        }
        if (pokemon == null) {
            return lines;
        }

        if (!restored) {
            applyInitialIvs(pokemon, options, lines);
        }
        enforceCurrentVisualProperties(pokemon, identity, effectiveProperties, lines);
        safeSetTradeableFalse(pokemon);
        markPocketMorphSelfBattler(pokemon, identity.key());

        if (!invokeSetAtPosition(party, firstFree, pokemon, lines)) {
            lines.add("[PocketMorph] self battler add failed: could not insert " + (restored ? "saved" : "generated") + " Pokemon into first free party slot");
            return lines;
        }

        sendOwnerPartySnapshot(party, player, lines, restored ? "restore-saved-record" : "add-or-replace");

        UUID pokemonUuid = extractPokemonUuid(pokemon);
        int slot = extractPartySlot(firstFree);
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

    private record ActivePartyEntry(String key, UUID pokemonUuid, int slot, String species, String creationInput) {
        private String describe() {
            return "key=" + key + ", slot=" + (slot + 1) + ", pokemonUuid=" + SelfBattlerManager.printableUuid(pokemonUuid) + ", species=" + species + ", creationInput='" + creationInput + "'";
        }
    }
}
