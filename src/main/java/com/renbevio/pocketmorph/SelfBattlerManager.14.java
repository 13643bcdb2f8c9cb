package com.renbevio.pocketmorph;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.class_1799;
import net.minecraft.class_3222;
import net.minecraft.class_7923;

public final class SelfBattlerManager {
    private static final Map<UUID, ActiveLabelLevelHint> ACTIVE_LABEL_LEVEL_HINTS = new ConcurrentHashMap<>();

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

    private static boolean containsLevelToken(String properties) {
        for (String token : splitTokens(properties)) {
            String lower = token.trim().toLowerCase(Locale.ROOT);
            if (lower.equals("level") || lower.startsWith("level=")) {
                return true;
            }
        }
        return false;
    }

    private static boolean containsScaleToken(String properties) {
        for (String token : splitTokens(properties)) {
            String lower = token.trim().toLowerCase(Locale.ROOT);
            if (lower.equals("scale") || lower.startsWith("scale=")) {
                return true;
            }
        }
        return false;
    }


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

    private static String shortError(Throwable t) {
        Throwable root = t;
        while (root.getCause() != null && root.getCause() != root) {
            root = root.getCause();
        }
        String message = root.getMessage();
        return root.getClass().getSimpleName() + (message == null || message.isBlank() ? "" : ": " + message);
    }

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
            List<String> ignoredOtherTokens
    ) {
    }

    private record ActiveLabelLevelHint(String key, int level) {
    }

    private record SavedRecordInfo(String key, String species, String creationInput, UUID pokemonUuid) {
    }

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
            return new PendingEvolutionConflict(oldKey, newKey, oldSpecies, newSpecies, newProperties, creationInput, newPokemonUuid, existingPokemonUuid, createdAtMs, value, keepChosen);
        }

        PendingEvolutionConflict withKeepChosen(boolean value) {
            return new PendingEvolutionConflict(oldKey, newKey, oldSpecies, newSpecies, newProperties, creationInput, newPokemonUuid, existingPokemonUuid, createdAtMs, lastPromptMs, value);
        }
    }

    public record EvolutionSyncRequest(String species, String properties, String newKey, String oldKey, UUID pokemonUuid, boolean conflict, UUID existingConflictPokemonUuid) {
        public EvolutionSyncRequest(String species, String properties, String newKey, String oldKey, UUID pokemonUuid) {
            this(species, properties, newKey, oldKey, pokemonUuid, false, null);
        }

        public static EvolutionSyncRequest conflict(String species, String properties, String newKey, String oldKey, UUID pokemonUuid, UUID existingConflictPokemonUuid) {
            return new EvolutionSyncRequest(species, properties, newKey, oldKey, pokemonUuid, true, existingConflictPokemonUuid);
        }
    }

    private record PartySelfBattlerCandidate(int slot, UUID pokemonUuid, String key, String species, String creationInput, Object pokemon, String source) {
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

    private record BattleCameraClientState(boolean active, UUID pokemonUuid, long updatedAtMs, String source) {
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
}
