package com.renbevio.pocketmorph;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.class_2561;
import net.minecraft.class_3222;

import org.jetbrains.annotations.Nullable;

public final class SelfBattlerManager {
    private static final Map<UUID, ActivePartyEntry> ACTIVE_PARTY_ENTRIES = new ConcurrentHashMap<>();
    private static final Map<UUID, ActiveLabelLevelHint> ACTIVE_LABEL_LEVEL_HINTS = new ConcurrentHashMap<>();
    private static final Map<UUID, String> COSMETIC_VISUAL_NOTICE_SIGNATURES = new ConcurrentHashMap<>();
    // Caps the number of diagnostic probe log lines written by the server.
    private static volatile int faintServerProbeLogCount;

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
        if (faintServerProbeLogCount++ >= 120) {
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

    public static CompletableFuture<?> tryInstantRecallWithAnimationForSelfBattlerEntity(Object entity, String phase) {
        if (!shouldUseInstantSelfBattlerBattleTransitionForPokemonEntity(entity)) {
            return null;
        }

        String reason = phase == null || phase.isBlank() ? "entity-recallWithAnimation" : phase;
        return recallPokemonEntityInstantlyForSelfBattlerBattleTransition(entity, reason);
    }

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
        if (!interesting && faintServerProbeLogCount > 0) {
            return;
        }
        if (faintServerProbeLogCount++ >= 120) {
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
        if (faintServerProbeLogCount++ >= 120) {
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

    public record BattleIdentity(
            String displaySpecies,
            String speciesId,
            String key,
            List<String> functionalTokens,
            List<String> ignoredVisualTokens,
            List<String> ignoredOtherTokens
    ) {}

    private record ActivePartyEntry(String key, UUID pokemonUuid, int slot, String species, String creationInput) {
        private String describe() {
            return "key=" + key
                    + ", slot=" + (slot + 1)
                    + ", pokemonUuid=" + printableUuid(pokemonUuid)
                    + ", species=" + species
                    + ", creationInput='" + creationInput + "'";
        }
    }

}
