package com.renbevio.pocketmorph;
import com.renbevio.pocketmorph.networking.ModPayloads;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.class_1268;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_3222;

import org.jetbrains.annotations.Nullable;

public final class SelfBattlerManager {
    private static final Map<UUID, ActivePartyEntry> ACTIVE_PARTY_ENTRIES = new ConcurrentHashMap<>();
    private static final Map<UUID, ActiveLabelLevelHint> ACTIVE_LABEL_LEVEL_HINTS = new ConcurrentHashMap<>();
    private static final Map<UUID, String> COSMETIC_VISUAL_NOTICE_SIGNATURES = new ConcurrentHashMap<>();
    private static final Map<UUID, PendingEvolutionConflict> EVOLUTION_CONFLICTS = new ConcurrentHashMap<>();

    public record BattleIdentity(
        String displaySpecies,
        String speciesId,
        String key,
        List<String> functionalTokens,
        List<String> ignoredVisualTokens,
        List<String> ignoredOtherTokens
    ) {}

    private record ActiveLabelLevelHint(String key, int level) {}

    private record SavedRecordInfo(String key, String species, String creationInput, UUID pokemonUuid) {}

    private record PendingEvolutionConflict(
        String oldKey,
        String newKey,
        String oldSpecies,
        String newSpecies,
        String newProperties,
        String creationInput,
        UUID newPokemonUuid,
        UUID existingPokemonUuid,
        long createdAtMs,
        long lastPromptMs,
        boolean keepChosen
    ) {
        PendingEvolutionConflict withLastPromptMs(long value) {
            return new PendingEvolutionConflict(oldKey, newKey, oldSpecies, newSpecies, newProperties, creationInput,
                newPokemonUuid, existingPokemonUuid, createdAtMs, value, keepChosen);
        }


        PendingEvolutionConflict withKeepChosen(boolean value) {
            return new PendingEvolutionConflict(oldKey, newKey, oldSpecies, newSpecies, newProperties, creationInput,
                newPokemonUuid, existingPokemonUuid, createdAtMs, lastPromptMs, value);
        }
    }

    private record ActivePartyEntry(String key, UUID pokemonUuid, int slot, String species, String creationInput) {
        private String describe() {
            return "key=" + key + ", slot=" + (slot + 1) + ", pokemonUuid=" + printableUuid(pokemonUuid) + ", species=" + species + ", creationInput='" + creationInput + "'";
        }
    }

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

    private record UseItemShimResult(boolean accepted, String path, String resultName) {
    }

    private record UseItemVisibleFeedback(String message, String source, boolean actionbar) {
    }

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

    private static boolean promptBlockingEvolutionConflict(class_3222 player, String identityKey, String action, List<String> lines) {
        PendingEvolutionConflict conflict = matchingEvolutionConflict(player, identityKey, null);
        if (conflict == null) {
            return false;
        }
        lines.add("[PocketMorph] Evolution conflict pending for " + prettifySpeciesName(conflict.newSpecies()) + ". Choose Overwrite or Keep.");
        maybeSendEvolutionConflictPrompt(player, conflict, true, lines, "blocked-action-" + clean(action, "unknown"));
        return true;
    }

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
                conflict = new PendingEvolutionConflict("", cleanedKey, "", clean(species, "pokemon"), "", clean(creationInput, clean(species, "pokemon")), pokemonUuid, saved.pokemonUuid(), System.currentTimeMillis(), 0L, true);
                EVOLUTION_CONFLICTS.put(player.method_5667(), conflict);
            }
        }
        if (conflict == null) {
            return null;
        }
        if (!cleanedKey.isBlank() && !cleanedKey.equals(conflict.newKey())) {
            return null;
        }
        if (pokemonUuid != null && conflict.newPokemonUuid() != null && !pokemonUuid.equals(conflict.newPokemonUuid())) {
            return null;
        }
        return conflict;
    }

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
        if (!force && conflict.lastPromptMs() > 0L && now - conflict.lastPromptMs() < 30_000L) {
            return;
        }
        PendingEvolutionConflict prompted = conflict.withLastPromptMs(now);
        EVOLUTION_CONFLICTS.put(player.method_5667(), prompted);
        ModPayloads.sendSelfBattlerEvolutionConflictPrompt(player, prompted.oldSpecies(), prompted.newSpecies(), prompted.oldKey(), prompted.newKey(), prompted.newPokemonUuid(), prompted.existingPokemonUuid(), clean(source, "unknown"));
    }

}
