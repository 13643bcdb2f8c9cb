package com.renbevio.pocketmorph;

import java.lang.reflect.Method;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.class_1297;
import net.minecraft.class_243;
import net.minecraft.class_3222;

import org.jetbrains.annotations.Nullable;

public final class SelfBattlerManager {
    private static final Map<UUID, ActivePartyEntry> ACTIVE_PARTY_ENTRIES = new ConcurrentHashMap<>();
    private static final Map<UUID, BattleCameraClientState> BATTLE_CAMERA_CLIENT_STATES = new ConcurrentHashMap<>();
    private static final Map<UUID, class_243> BATTLE_CAMERA_PLAYER_LOCK_POSITIONS = new ConcurrentHashMap<>();
    private static final String BATTLE_FAINT_PACKET_CLASS = "com.cobblemon.mod.common.net.messages.client.battle.BattleFaintPacket";
    private static volatile Method POKEMON_SEND_OUT_DEFAULT_METHOD = null;
    private static volatile Method POKEMON_SEND_OUT_WITH_ANIMATION_DEFAULT_METHOD = null;

    private record BattleCameraClientState(boolean active, UUID pokemonUuid, long updatedAtMs, String source) {
    }

    private record ActivePartyEntry(
            String key,
            UUID pokemonUuid,
            int slot,
            String species,
            String creationInput) {

        private String describe() {
            return "key=" + key
                    + ", slot=" + (slot + 1)
                    + ", pokemonUuid=" + printableUuid(pokemonUuid)
                    + ", species=" + species
                    + ", creationInput='" + creationInput + "'";
        }
    }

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
        if (age < 0L || age > 3500L) {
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
        if (player == null || player.method_37908() == null) {
            return null;
        }
        UUID activeUuid = resolveActiveSelfBattlerBattlePokemonUuid(player);
        if (activeUuid == null) {
            return null;
        }
        try {
            for (class_1297 candidate : player.method_37908().method_8333(player,
                    player.method_5829().method_1014(128.0D),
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

}
