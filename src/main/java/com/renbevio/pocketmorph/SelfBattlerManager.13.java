package com.renbevio.pocketmorph;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import net.minecraft.class_3222;

/**
 * Creates and removes PocketMorph's self-battler Pokemon in the owner's Cobblemon party.
 *
 * Battle forms and aspects taken from the morph properties skip battle-only
 * visual tokens and cosmetic aspects.
 */
public final class SelfBattlerManager {

    public record BattleIdentity(
            String displaySpecies,
            String speciesId,
            String key,
            List<String> functionalTokens,
            List<String> ignoredVisualTokens,
            List<String> ignoredOtherTokens
    ) {}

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

    private static String cleanFormToken(String value) {
        String cleaned = stripOuterQuotes(clean(value, "").trim().toLowerCase(Locale.ROOT));
        cleaned = cleaned.replace(' ', '-').replace('_', '-');
        return cleaned;
    }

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
}
