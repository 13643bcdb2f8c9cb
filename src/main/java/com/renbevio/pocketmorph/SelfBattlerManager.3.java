package com.renbevio.pocketmorph;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import net.minecraft.class_1268;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_3222;

import org.jetbrains.annotations.Nullable;

public final class SelfBattlerManager {

    private record UseItemShimResult(boolean accepted, String path, String resultName) {
    }

    private record UseItemVisibleFeedback(String message, String source, boolean actionbar) {
    }

    public record BattleIdentity(String displaySpecies, String speciesId, String key,
                                 List<String> functionalTokens, List<String> ignoredVisualTokens,
                                 List<String> ignoredOtherTokens) {
    }

    private record ActivePartyEntry(String key, UUID pokemonUuid, int slot, String species, String creationInput) {
        private String describe() {
            return "key=" + key
                    + ", slot=" + (slot + 1)
                    + ", pokemonUuid=" + printableUuid(pokemonUuid)
                    + ", species=" + species
                    + ", creationInput='" + creationInput + "'";
        }
    }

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
        boolean accepted = result.accepted() || changedMain || changedHeld || changedCosmetic;
        UseItemVisibleFeedback visibleFeedback = buildUseItemVisibleFeedback(beforeMain, pokemon, accepted, result,
                changedMain, changedHeld, changedCosmetic);
        sendUseItemVisibleFeedback(player, visibleFeedback);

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

    private static UseItemShimResult tryUseMainHandItemOnSelfBattlerInteractionShims(class_3222 player, Object pokemon, class_1799 mainHand, List<String> lines) {
        Object originalState = invokeNoArg(pokemon, "getState");
        Object detachedEntity = null;
        try {
            detachedEntity = createDetachedPokemonEntityForUseItem(player, pokemon, lines);
            if (detachedEntity == null) {
                return new UseItemShimResult(false, "create-detached-entity", "no-entity");
            }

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

}
