package com.renbevio.pocketmorph;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_3222;

import org.jetbrains.annotations.Nullable;

public final class SelfBattlerManager {
    private static final Map<UUID, ActivePartyEntry> ACTIVE_PARTY_ENTRIES = new ConcurrentHashMap<>();
    private static final Map<UUID, ActiveLabelLevelHint> ACTIVE_LABEL_LEVEL_HINTS = new ConcurrentHashMap<>();
    private static final Map<UUID, String> COSMETIC_VISUAL_NOTICE_SIGNATURES = new ConcurrentHashMap<>();
    private static final Map<UUID, Long> NEXT_EVOLUTION_RECONCILE_CHECK_MS = new ConcurrentHashMap<>();
    private static final Map<UUID, PendingEvolutionConflict> EVOLUTION_CONFLICTS = new ConcurrentHashMap<>();

    public record BattleIdentity(String displaySpecies, String speciesId, String key, List<String> functionalTokens,
            List<String> ignoredVisualTokens, List<String> ignoredOtherTokens) {}

    private record SavedRecordInfo(String key, String species, String creationInput, UUID pokemonUuid) {}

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

    private record ActivePartyEntry(String key, UUID pokemonUuid, int slot, String species, String creationInput) {
        private String describe() {
            return "key=" + key + ", slot=" + (slot + 1) + ", pokemonUuid=" + printableUuid(pokemonUuid) + ", species=" + species + ", creationInput='" + creationInput + "'";
        }
    }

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

            NEXT_EVOLUTION_RECONCILE_CHECK_MS.put(player.method_5667(), now + 1_500L);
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
        if (actualSpecies.isBlank() || actualSpecies.equals("pokemon")) {
            return null;
        }

        String currentSpecies = normalizePokemonSpeciesForIdentity(currentState.species());
        String activeBaseSpecies = normalizePokemonSpeciesForIdentity(activeKeySpecies(active.key()));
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
                    if (conflict != null && pokemonUuid != null && conflict.pokemonUuid() != null && !pokemonUuid.equals(conflict.pokemonUuid())) {
                        // Mark the Pokemon as PocketMorph-owned under the evolved key.
                        markPocketMorphSelfBattler(pokemon, evolvedIdentity.key());
                        safeSetTradeableFalse(pokemon);
                        rememberLabelLevelHint(player, evolvedIdentity.key(), pokemon);

                        // Free up the old key immediately when it still belongs to this Pokemon.
                        if (!active.key().equals(evolvedIdentity.key())) {
                            removeSavedRecordIfSamePokemonUuid(player, active.key(), pokemonUuid, lines, "evolution-conflict-free-old-key");
                        }

                        ActivePartyEntry conflictedActive = new ActivePartyEntry(evolvedIdentity.key(), pokemonUuid, active.slot(), evolvedIdentity.displaySpecies(), creationInput);
                        ACTIVE_PARTY_ENTRIES.put(player.method_5667(), conflictedActive);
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

        boolean decrement = !clearing && !player.method_31549().field_7477;
        class_1799 beforeSlot = getPokemonItemStack(pokemon, !cosmetic);

        class_1799 returned;
        if (customCosmeticAlias) {
            returned = beforeSlot == null ? class_1799.field_8037 : beforeSlot.method_7972();

            class_1799 stored = stackForSwap.method_7972();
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
        if (clearing && !beforeSlot.method_7960() && !afterSlot.method_7960()) {
            lines.add("[PocketMorph] self battler item failed: Cobblemon " + (cosmetic ? "cosmetic" : "held") + " clear appears to have been cancelled by an event.");
            return String.join("\n", lines);
        }

        String returnHandling = returnItemToPlayerOrDrop(player, returned);

        safeSetTradeableFalse(pokemon);
        markPocketMorphSelfBattler(pokemon, active.key());
        rememberLabelLevelHint(player, active.key(), pokemon);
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

}
