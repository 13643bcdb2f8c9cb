/*
 * Reads, rewrites and checks the cosmetic part of a space-separated key=value disguise property
 * string, and links it to a Pokemon object that is reached only through reflection. A cosmetic
 * value becomes a class_1799 stack through the class_7923.field_41178 registry. That stack is then
 * matched against the cosmetic definitions the Cobblemon assignment lookup returns for the
 * Pokemon. A definition counts only if one of its aspects appears in the species' aspect set,
 * which is read once from the bedrock resolver JSON files. Items carrying custom aliases in their
 * component text take their own path: known scarves are mapped directly, and other items are
 * applied to the Pokemon, the aspect difference is read and the earlier slot is restored. Static
 * caches keep resolver aspects and probe results for the life of the class, and the reflective
 * steps catch their failures and fall back to null, empty or false.
 */
package com.renbevio.pocketmorph;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_7923;

import org.jetbrains.annotations.Nullable;

/**
 * Bridge for Cobblemon cosmetics in PocketMorph's parsed disguise property string.
 *
 * <p>Supported property: {@code cosmetic=<item id>}. Custom cosmetic items are recognised through
 * aliases found in their component text (for example {@code atmxmsd:red_scarf}). This resolver
 * verifies the item against Cobblemon cosmetic assignments, applies it to the Pokemon via reflection,
 * and asks Cobblemon for the resulting aspects.</p>
 */
public final class CosmeticDisguisePropertyResolver {
    // Species id -> aspect tokens read from Cobblemon's bedrock resolver JSON files.
    private static final Map<String, Set<String>> VISUAL_ASPECT_CACHE = new ConcurrentHashMap<>();
    // Probed custom cosmetic aspects keyed by species, item, aliases and component fingerprint.
    private static final Map<String, Set<String>> CUSTOM_COSMETIC_VISUAL_ASPECT_CACHE = new ConcurrentHashMap<>();
    /**
     * Cache keys whose probe found no cosmetic aspect; a key present here makes
     * customCosmeticVisualAspectsForPokemon return an empty set without probing the Pokemon again.
     */
    private static final Set<String> CUSTOM_COSMETIC_VISUAL_ASPECT_NEGATIVE_CACHE = ConcurrentHashMap.newKeySet();
    /**
     * Set once the resolver JSON scan has run, whether or not it succeeded, so a failed scan is
     * not retried; volatile so the unlocked first check in ensureVisualAspectCacheLoaded sees the
     * write.
     */
    private static volatile boolean VISUAL_ASPECT_CACHE_LOADED = false;

    /**
     * Only static helpers; no instances are created.
     */
    private CosmeticDisguisePropertyResolver() {
    }

    /**
     * Accepts five spellings of the cosmetic key, compared after trimming, lower-casing and
     * turning '-' into '_', so "Cosmetic-Item" matches as cosmetic_item. Null gives false.
     */
    public static boolean isCosmeticPropertyKey(@Nullable String key) {
        if (key == null) {
            return false;
        }

        String normalized = key.trim().toLowerCase(Locale.ROOT).replace('-', '_');

        return normalized.equals("cosmetic")
                || normalized.equals("cosmetic_item")
                || normalized.equals("cosmeticitem")
                || normalized.equals("cosmetic_slot")
                || normalized.equals("cosmeticslot");
    }

    /**
     * Returns the value of the first token whose key is a cosmetic key and that has at least one
     * character after '='. Tokens like "cosmetic=" are skipped and the search goes on, but the
     * first cosmetic token that has a value ends the search: cosmetic=none or cosmetic="" gives
     * null even when a later cosmetic token exists.
     */
    @Nullable
    public static String extractCosmeticProperty(@Nullable String properties) {
        for (String token : splitTokens(properties)) {
            int eq = token.indexOf('=');
            // eq <= 0 rejects tokens with no '=' or with an empty key, and eq at the last index
            // means the value is empty.
            if (eq <= 0 || eq >= token.length() - 1) {
                continue;
            }

            String key = token.substring(0, eq).trim();
            if (!isCosmeticPropertyKey(key)) {
                continue;
            }

            // Only the outer quotes are removed here; case and spaces are kept for later
            // normalization.
            String value = stripOuterQuotes(token.substring(eq + 1).trim());
            if (!value.isBlank() && !isClearCosmeticValue(value)) {
                return value;
            }

            return null;
        }

        return null;
    }

    /**
     * Unlike extractCosmeticProperty, a cosmetic key with an empty or clear value still counts, so
     * "cosmetic=none" returns true; validateCosmeticPropertyForPokemon relies on this to treat
     * such input as present but with nothing to check.
     */
    public static boolean hasCosmeticProperty(@Nullable String properties) {
        for (String token : splitTokens(properties)) {
            int eq = token.indexOf('=');
            if (eq <= 0) {
                continue;
            }
            if (isCosmeticPropertyKey(token.substring(0, eq))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Drops every token whose key is a cosmetic key, whatever its value, and rejoins the rest with
     * single spaces; gives null when nothing remains, so "cosmetic=x" alone gives null.
     */
    @Nullable
    public static String withoutCosmeticProperties(@Nullable String properties) {
        List<String> rebuilt = new ArrayList<>();
        for (String token : splitTokens(properties)) {
            int eq = token.indexOf('=');
            if (eq > 0 && isCosmeticPropertyKey(token.substring(0, eq))) {
                continue;
            }
            rebuilt.add(token);
        }
        return rebuilt.isEmpty() ? null : String.join(" ", rebuilt);
    }

    /**
     * Removes the aspect tokens contributed by the resolved cosmetic item from {@code aspect=} /
     * {@code aspects=} tokens, keeping the cosmetic property itself.
     */
    @Nullable
    public static String withoutResolvedCosmeticAspects(@Nullable Object pokemon, @Nullable String properties) {
        // Keeps the cosmetic token and strips only the matching aspect pieces; see
        // removeResolvedCosmeticVisualTokens for how matches are found.
        return removeResolvedCosmeticVisualTokens(pokemon, properties, false);
    }

    /** Removes both the cosmetic property and the resolved cosmetic aspect tokens. */
    @Nullable
    public static String withoutCosmeticPropertiesAndResolvedAspects(@Nullable Object pokemon, @Nullable String properties) {
        return removeResolvedCosmeticVisualTokens(pokemon, properties, true);
    }

    /**
     * Resolves the aspects of the visually supported definition that fits the Pokemon, then walks
     * the tokens. Plain tokens pass through, cosmetic tokens pass or drop by the flag, and each
     * aspect/aspects token is split on ',' or '|' with its matching pieces removed. Example:
     * resolved aspects {"red_scarf"} and the token aspects="Red Scarf|blue" compare as red_scarf
     * and blue, leaving aspects=blue; a token whose pieces all match disappears.
     */
    @Nullable
    private static String removeResolvedCosmeticVisualTokens(@Nullable Object pokemon,
                                                            @Nullable String properties,
                                                            boolean stripCosmeticProperties) {
        Set<String> cosmeticAspects = resolveCosmeticAspects(pokemon, properties);
        if (cosmeticAspects.isEmpty()) {
            // When nothing resolved, the string is returned exactly as given, not re-spaced, apart
            // from the optional removal of the cosmetic token.
            return stripCosmeticProperties ? withoutCosmeticProperties(properties) : properties;
        }

        LinkedHashSet<String> normalizedCosmeticAspects = new LinkedHashSet<>();
        for (String aspect : cosmeticAspects) {
            String normalized = normalizeAspectToken(aspect);
            if (!normalized.isBlank()) {
                normalizedCosmeticAspects.add(normalized);
            }
        }
        if (normalizedCosmeticAspects.isEmpty()) {
            return stripCosmeticProperties ? withoutCosmeticProperties(properties) : properties;
        }

        List<String> rebuilt = new ArrayList<>();
        for (String token : splitTokens(properties)) {
            int eq = token.indexOf('=');
            if (eq <= 0) {
                rebuilt.add(token);
                continue;
            }

            String key = token.substring(0, eq).trim();
            if (isCosmeticPropertyKey(key)) {
                if (!stripCosmeticProperties) {
                    rebuilt.add(token);
                }
                continue;
            }

            String normalizedKey = key.toLowerCase(Locale.ROOT).replace('-', '_');
            // Reads as (neither aspect nor aspects) or an empty value, so a token like aspect=
            // with nothing after '=' is kept unchanged.
            if (!normalizedKey.equals("aspect") && !normalizedKey.equals("aspects") || eq >= token.length() - 1) {
                rebuilt.add(token);
                continue;
            }

            String rawValue = stripOuterQuotes(token.substring(eq + 1).trim());
            List<String> kept = new ArrayList<>();
            for (String piece : rawValue.split("[,|]")) {
                String cleaned = stripOuterQuotes(piece.trim());
                String normalizedAspect = normalizeAspectToken(cleaned);
                if (normalizedAspect.isBlank() || normalizedCosmeticAspects.contains(normalizedAspect)) {
                    continue;
                }
                kept.add(cleaned);
            }
            if (!kept.isEmpty()) {
                // The rebuilt token uses the normalized key and ',' joins, so aspects=a|b becomes
                // aspects=a,b even when no piece was removed from it.
                rebuilt.add(normalizedKey + "=" + String.join(",", kept));
            }
        }
        return rebuilt.isEmpty() ? null : String.join(" ", rebuilt);
    }

    /**
     * Replaces every cosmetic token with a single cosmetic=<normalized id> at the end, or only
     * removes them when the id is null, blank or a clear word. Example: "level=5 cosmetic=a" with
     * "none" gives "level=5".
     */
    @Nullable
    public static String withCosmeticProperty(@Nullable String properties, @Nullable String cosmeticItemId) {
        List<String> rebuilt = new ArrayList<>();
        for (String token : splitTokens(properties)) {
            int eq = token.indexOf('=');
            if (eq > 0 && isCosmeticPropertyKey(token.substring(0, eq))) {
                continue;
            }
            rebuilt.add(token);
        }

        String normalizedItem = normalizeCosmeticItemId(cosmeticItemId);
        if (normalizedItem != null) {
            rebuilt.add("cosmetic=" + normalizedItem);
        }
        return rebuilt.isEmpty() ? null : String.join(" ", rebuilt);
    }

    /**
     * Prefers the id the registry reports for the resolved item, so a bare or spaced name that
     * resolves comes back namespaced. When nothing resolves, the lower-cased, underscore-joined
     * token is returned, so unknown ids still survive: "Red Scarf" with no registry match gives
     * red_scarf. Null, blank or clear input gives null.
     */
    @Nullable
    public static String normalizeCosmeticItemId(@Nullable String raw) {
        String value = clean(raw);
        if (value == null || isClearCosmeticValue(value)) {
            return null;
        }

        class_1799 stack = createCosmeticStack(value);
        // createCosmeticStack returns class_1799.field_8037 on a miss, and the method_7960 check
        // sends that case to the plain token fallback.
        if (stack != null && !stack.method_7960()) {
            return itemId(stack);
        }

        return normalizeItemToken(value);
    }

    /**
     * Never returns null: a missing, blank or clear cosmetic value, or an unknown item, each yield
     * class_1799.field_8037.
     */
    public static class_1799 createCosmeticStackFromProperties(@Nullable String properties) {
        String raw = extractCosmeticProperty(properties);
        if (raw == null) {
            return class_1799.field_8037;
        }

        class_1799 stack = createCosmeticStack(raw);
        return stack == null ? class_1799.field_8037 : stack;
    }

    /**
     * Tries each candidate from itemIdCandidates in order and returns a count-1 stack for the
     * first one that resolves to a registered item other than minecraft:air. A candidate whose
     * lookup throws, for example one that method_60655 rejects, is skipped by the catch.
     */
    @Nullable
    public static class_1799 createCosmeticStack(@Nullable String raw) {
        String value = clean(raw);
        if (value == null || isClearCosmeticValue(value)) {
            return class_1799.field_8037;
        }

        for (String candidate : itemIdCandidates(value)) {
            try {
                // A candidate without a usable colon is placed under the minecraft namespace.
                String[] split = splitIdentifier(candidate);
                class_2960 id = class_2960.method_60655(split[0], split[1]);
                class_1792 item = class_7923.field_41178.method_10223(id);
                if (item == null) {
                    continue;
                }

                class_2960 resolved = class_7923.field_41178.method_10221(item);
                // A lookup that comes back as minecraft:air counts as a miss, so unknown ids fall
                // through to the next candidate.
                if (resolved == null || "minecraft:air".equals(resolved.toString())) {
                    continue;
                }

                return new class_1799(item, 1);
            } catch (Throwable ignored) {
                // Try next candidate.
            }
        }

        return class_1799.field_8037;
    }

    /**
     * Registry id of the stack's item as "namespace:path", or null for null, empty or unresolvable
     * stacks.
     */
    @Nullable
    public static String itemId(@Nullable class_1799 stack) {
        if (stack == null || stack.method_7960()) {
            return null;
        }
        try {
            class_2960 id = class_7923.field_41178.method_10221(stack.method_7909());
            return id == null ? null : id.toString();
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Matches when any custom alias of the stack equals the requested id after alias
     * normalization; otherwise it matches when the item's registry id equals the request, ignoring
     * case. The request first goes through normalizeCosmeticItemId, so a blank request or a clear
     * word never matches.
     */
    public static boolean itemMatchesProperty(@Nullable class_1799 stack, @Nullable String requestedCosmetic) {
        String requested = normalizeCosmeticItemId(requestedCosmetic);
        if (requested == null) {
            return false;
        }

        for (String alias : customCosmeticAliasIds(stack)) {
            if (normalizeAliasToken(alias).equals(normalizeAliasToken(requested))) {
                return true;
            }
        }

        String actual = itemId(stack);
        return actual != null && actual.equalsIgnoreCase(requested);
    }

    /**
     * A custom cosmetic alias counts as valid only if it yields visual aspects or a known visual
     * form for this specific Pokemon.
     */
    public static boolean isCustomCosmeticAliasValidForPokemon(@Nullable Object pokemon,
                                                               @Nullable class_1799 stack) {
        // Items without aliases are left to the definition check in isValidCosmeticForPokemon.
        if (customCosmeticAliasIds(stack).isEmpty()) {
            return false;
        }

        return !customCosmeticVisualAspectsForPokemon(pokemon, stack).isEmpty()
                || customCosmeticVisualFormForPokemon(pokemon, stack) != null;
    }

    /**
     * Returns the first custom cosmetic alias found in the stack's component/debug text, or
     * {@code null} if there is none.
     */
    @Nullable
    public static String customCosmeticAliasId(@Nullable class_1799 stack) {
        // First alias in discovery order, so component-text matches come before the two scarf
        // aliases.
        List<String> aliases = customCosmeticAliasIds(stack);
        return aliases.isEmpty() ? null : aliases.get(0);
    }

    /**
     * Builds the alias list from stackInspectionText. It takes first the ids after a
     * registry_location_component label, then each scarf alias whose id, underscore name or spaced
     * name appears anywhere in the text, ignoring case. The LinkedHashSet keeps first-seen order
     * and drops repeats; the result is a new mutable list, empty for null or empty stacks.
     */
    public static List<String> customCosmeticAliasIds(@Nullable class_1799 stack) {
        LinkedHashSet<String> aliases = new LinkedHashSet<>();
        if (stack == null || stack.method_7960()) {
            return new ArrayList<>(aliases);
        }

        String text = stackInspectionText(stack);
        String lower = text.toLowerCase(Locale.ROOT);
        appendRegistryLocationComponentAliases(aliases, text);

        // These are substring checks, so text that mentions red_scarf or "red scarf" anywhere,
        // such as in the display name, adds the alias.
        if (lower.contains("atmxmsd:red_scarf") || lower.contains("red_scarf") || lower.contains("red scarf")) {
            addAliasCandidate(aliases, "atmxmsd:red_scarf");
        }
        if (lower.contains("atmxmsd:green_scarf") || lower.contains("green_scarf") || lower.contains("green scarf")) {
            addAliasCandidate(aliases, "atmxmsd:green_scarf");
        }

        return new ArrayList<>(aliases);
    }

    /**
     * Converts a custom cosmetic item into visual properties for this Pokemon: its visual aspects
     * if any were resolved, otherwise a known form override, otherwise {@code null}.
     */
    @Nullable
    public static String customCosmeticVisualProperties(@Nullable Object pokemon,
                                                        @Nullable class_1799 stack,
                                                        @Nullable String baseProperties) {
        // Aspects take priority over the form override: a form is produced only when no aspect was
        // found.
        Set<String> visualAspects = customCosmeticVisualAspectsForPokemon(pokemon, stack);
        if (!visualAspects.isEmpty()) {
            // Cosmetic aspects are added on top of the existing properties; other tokens stay intact.
            String out = baseProperties == null ? "" : baseProperties;
            for (String visualAspect : visualAspects) {
                if (visualAspect == null || visualAspect.isBlank()) {
                    continue;
                }
                // withAspectProperty merges all aspect tokens into one aspects= token at the end
                // on every call, so calling it once per aspect accumulates them. Example: base
                // "aspects=a level=5" with {x} gives "level=5 aspects=a,x".
                out = withAspectProperty(out, visualAspect);
            }
            return out.isBlank() ? null : out;
        }

        String visualForm = customCosmeticVisualFormForPokemon(pokemon, stack);
        if (visualForm == null || visualForm.isBlank()) {
            return null;
        }

        // Fall back to a known direct form override.
        return withFormProperty(baseProperties, visualForm);
    }

    /**
     * Runs the same lookups as real use, so it may probe the Pokemon and fill the caches as a side
     * effect.
     */
    public static String customCosmeticDebugSummary(@Nullable Object pokemon, @Nullable class_1799 stack) {
        if (stack == null || stack.method_7960()) {
            return "aliases=[] visualAspects=[] visualForm=<none>";
        }
        Set<String> aspects = customCosmeticVisualAspectsForPokemon(pokemon, stack);
        String form = customCosmeticVisualFormForPokemon(pokemon, stack);
        return "aliases=" + customCosmeticAliasIds(stack)
                + " visualAspects=" + aspects
                + " visualForm=" + (form == null || form.isBlank() ? "<none>" : form);
    }

    /**
     * Returns whether a setter was found and invoked; the visual refresh runs either way.
     */
    public static boolean setPokemonCosmeticItemDirect(@Nullable Object pokemon, @Nullable class_1799 stack) {
        if (pokemon == null || stack == null) {
            return false;
        }

        boolean set = trySetCosmeticItem(pokemon, stack.method_7972());
        refreshPokemonCosmeticVisualState(pokemon);
        return set;
    }

    /**
     * Applies the cosmetic from the properties; when none is given or it does not resolve, an
     * empty stack goes in and clears the slot. The refresh always runs. The return value reports
     * only whether a non-empty stack was requested, not whether a setter was found.
     */
    public static boolean syncCosmeticItemToPokemon(@Nullable Object pokemon, @Nullable String properties) {
        if (pokemon == null) {
            return false;
        }

        class_1799 stack = createCosmeticStackFromProperties(properties);
        if (stack == null) {
            stack = class_1799.field_8037;
        }

        // An empty stack clears the cosmetic slot.
        trySetCosmeticItem(pokemon, stack.method_7972());
        refreshPokemonCosmeticVisualState(pokemon);
        return !stack.method_7960();
    }

    /**
     * Uses only the assignment/definition path; custom alias aspects are not consulted. Aspects
     * come back as the definition reports them, trimmed but not normalized, and the set is empty
     * when no visually supported definition fits.
     */
    public static Set<String> resolveCosmeticAspects(@Nullable Object pokemon, @Nullable String properties) {
        LinkedHashSet<String> out = new LinkedHashSet<>();
        if (pokemon == null || properties == null || properties.isBlank()) {
            return out;
        }

        class_1799 stack = createCosmeticStackFromProperties(properties);
        if (stack == null || stack.method_7960()) {
            return out;
        }

        // No player is passed, so only the client-side lookup can supply a registry manager;
        // without one the search is limited to the assignment lists.
        Object registryManager = resolveRegistryManager(null);
        Object definition = findValidVisualCosmeticDefinition(registryManager, pokemon, stack);
        appendStringValues(out, invokeNoArg(definition, "getAspects"));
        return out;
    }

    /**
     * Custom alias items are checked first because their aspects come from the fixed mapping or
     * from probing, not from a definition. Other items need a fitting definition with at least one
     * resolver-backed aspect.
     */
    public static boolean isValidCosmeticForPokemon(@Nullable class_3222 player,
                                                    @Nullable Object pokemon,
                                                    @Nullable class_1799 stack) {
        if (pokemon == null || stack == null || stack.method_7960()) {
            return false;
        }

        if (isCustomCosmeticAliasValidForPokemon(pokemon, stack)) {
            return true;
        }

        Object registryManager = resolveRegistryManager(player);
        return findValidVisualCosmeticDefinition(registryManager, pokemon, stack) != null;
    }

    /**
     * Returns null when the property is fine or absent, otherwise an error message. The checks run
     * in this order: unknown item, no Pokemon to check against, no fitting definition, no
     * resolver-backed aspect. A cosmetic key with a clear or empty value passes
     * hasCosmeticProperty but extracts as null, so it gives no error.
     */
    @Nullable
    public static String validateCosmeticPropertyForPokemon(@Nullable Object pokemon, @Nullable String properties) {
        if (!hasCosmeticProperty(properties)) {
            return null;
        }

        String raw = extractCosmeticProperty(properties);
        if (raw == null) {
            return null;
        }

        class_1799 stack = createCosmeticStack(raw);
        if (stack == null || stack.method_7960()) {
            return "unknown cosmetic item '" + raw + "'";
        }

        if (pokemon == null) {
            return "could not build Pokemon preview to validate cosmetic item '" + itemId(stack) + "'";
        }

        // The registry manager is null here, so only the Pokemon's assignment lists are searched,
        // not the three-argument Cobblemon lookup.
        Object definition = findValidCosmeticDefinition(null, pokemon, stack);
        if (definition == null) {
            return "cosmetic item '" + itemId(stack) + "' is not valid for this Pokemon/form";
        }

        // Reject cosmetics whose aspects have no resolver variation for this species.
        if (!definitionVisuallySupportedForPokemon(pokemon, definition)) {
            return "cosmetic item '" + itemId(stack)
                    + "' has no supported visual appearance for this Pokemon/form";
        }

        return null;
    }


    /**
     * For each fitting definition with a resolver-backed aspect, scans the whole item registry for
     * items its consumed-item condition accepts. The cost grows with definitions times registered
     * items, and each test is a reflective call.
     */
    public static List<String> compatibleCosmeticItemIds(@Nullable Object pokemon) {
        if (pokemon == null) {
            return Collections.emptyList();
        }

        LinkedHashSet<String> out = new LinkedHashSet<>();
        for (Object definition : validCosmeticDefinitionsForPokemon(pokemon)) {
            if (!definitionVisuallySupportedForPokemon(pokemon, definition)) {
                continue;
            }

            Object consumedItem = invokeNoArg(definition, "getConsumedItem");
            appendMatchingItemIds(out, consumedItem);
        }

        return new ArrayList<>(out);
    }


    /**
     * Runs the definition lookup and then the same visual-support filter used for compatibility
     * lists; gives null when either step fails.
     */
    @Nullable
    private static Object findValidVisualCosmeticDefinition(@Nullable Object registryManager,
                                                            @Nullable Object pokemon,
                                                            @Nullable class_1799 stack) {
        Object definition = findValidCosmeticDefinition(registryManager, pokemon, stack);
        if (definition == null) {
            return null;
        }

        return definitionVisuallySupportedForPokemon(pokemon, definition) ? definition : null;
    }

    /**
     * Searches the Pokemon's assignment lists first. Only when that finds nothing and a registry
     * manager exists does it call findValidCosmeticForPokemonAndItem, using the first public
     * three-parameter overload whose parameter types accept the given objects. That call has a
     * null target, so it works only as a static call; any failure gives null.
     */
    @Nullable
    private static Object findValidCosmeticDefinition(@Nullable Object registryManager,
                                                      @Nullable Object pokemon,
                                                      @Nullable class_1799 stack) {
        if (pokemon == null || stack == null || stack.method_7960()) {
            return null;
        }

        Object localDefinition = findValidCosmeticDefinitionFromAssignments(pokemon, stack);
        if (localDefinition != null) {
            return localDefinition;
        }

        // Cobblemon's own lookup needs a registry manager.
        if (registryManager == null) {
            return null;
        }

        try {
            Class<?> cosmeticItemsClass = Class.forName("com.cobblemon.mod.common.CobblemonCosmeticItems");
            for (Method method : cosmeticItemsClass.getMethods()) {
                if (!method.getName().equals("findValidCosmeticForPokemonAndItem") || method.getParameterCount() != 3) {
                    continue;
                }

                Class<?>[] params = method.getParameterTypes();
                if (params[0].isInstance(registryManager) && params[1].isInstance(pokemon) && params[2].isInstance(stack)) {
                    return method.invoke(null, registryManager, pokemon, stack);
                }
            }
            return null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Calls each one-parameter findValidForPokemon overload that accepts the Pokemon and flattens
     * the getCosmeticItems of every returned assignment into one list, skipping nulls. The first
     * overload that yields any definition ends the search. An exception stops the scan and returns
     * what was gathered up to that point.
     */
    private static List<Object> validCosmeticDefinitionsForPokemon(@Nullable Object pokemon) {
        if (pokemon == null) {
            return Collections.emptyList();
        }

        List<Object> definitions = new ArrayList<>();
        try {
            Class<?> cosmeticItemsClass = Class.forName("com.cobblemon.mod.common.CobblemonCosmeticItems");
            for (Method method : cosmeticItemsClass.getMethods()) {
                if (!method.getName().equals("findValidForPokemon") || method.getParameterCount() != 1) {
                    continue;
                }

                if (!method.getParameterTypes()[0].isInstance(pokemon)) {
                    continue;
                }

                Object assignments = method.invoke(null, pokemon);
                if (!(assignments instanceof Iterable<?> iterable)) {
                    continue;
                }

                for (Object assignment : iterable) {
                    Object rawDefinitions = invokeNoArg(assignment, "getCosmeticItems");
                    if (!(rawDefinitions instanceof Iterable<?> defIterable)) {
                        continue;
                    }
                    for (Object definition : defIterable) {
                        if (definition != null) {
                            definitions.add(definition);
                        }
                    }
                }

                if (!definitions.isEmpty()) {
                    return definitions;
                }
            }
        } catch (Throwable ignored) {
            // Optional Cobblemon bridge only.
        }

        return definitions;
    }

    /**
     * Returns the first definition whose consumed-item condition accepts the stack's item, in the
     * order validCosmeticDefinitionsForPokemon gives them. Only the item is tested, not the
     * stack's components.
     */
    @Nullable
    private static Object findValidCosmeticDefinitionFromAssignments(@Nullable Object pokemon,
                                                                     @Nullable class_1799 stack) {
        if (pokemon == null || stack == null || stack.method_7960()) {
            return null;
        }

        for (Object definition : validCosmeticDefinitionsForPokemon(pokemon)) {
            Object consumedItem = invokeNoArg(definition, "getConsumedItem");
            if (!conditionMatchesItem(consumedItem, stack.method_7909())) {
                continue;
            }
            return definition;
        }

        return null;
    }

    /**
     * Adds the id of each registered item the condition fits, except minecraft:air; the shared set
     * removes repeats across definitions.
     */
    private static void appendMatchingItemIds(Set<String> out, @Nullable Object condition) {
        if (out == null || condition == null) {
            return;
        }

        try {
            // field_41178 is iterated directly as a sequence of class_1792 entries.
            for (class_1792 item : class_7923.field_41178) {
                if (item == null) {
                    continue;
                }
                class_2960 id = class_7923.field_41178.method_10221(item);
                if (id == null || "minecraft:air".equals(id.toString())) {
                    continue;
                }
                if (conditionMatchesItem(condition, item)) {
                    out.add(id.toString());
                }
            }
        } catch (Throwable ignored) {
            // Optional filtering only.
        }
    }

    /**
     * Looks for a public two-parameter fits method that takes the item and the
     * class_7923.field_41178 registry, and returns its Boolean result. An overload returning
     * anything else is passed over; when no overload fits, or a call throws, the result is false.
     */
    private static boolean conditionMatchesItem(@Nullable Object condition, @Nullable class_1792 item) {
        if (condition == null || item == null) {
            return false;
        }

        try {
            for (Method method : condition.getClass().getMethods()) {
                if (!method.getName().equals("fits") || method.getParameterCount() != 2) {
                    continue;
                }

                Class<?>[] params = method.getParameterTypes();
                if (params[0].isInstance(item) && params[1].isInstance(class_7923.field_41178)) {
                    Object result = method.invoke(condition, item, class_7923.field_41178);
                    if (result instanceof Boolean bool) {
                        return bool;
                    }
                }
            }
            return false;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * True when at least one of the definition's aspects, once normalized, is in the species'
     * resolver aspect set. A definition without aspects, or a species without a cached entry, is
     * unsupported, so if the resolver scan found nothing then every definition fails here.
     */
    private static boolean definitionVisuallySupportedForPokemon(@Nullable Object pokemon, @Nullable Object definition) {
        if (pokemon == null || definition == null) {
            return false;
        }

        LinkedHashSet<String> definitionAspects = new LinkedHashSet<>();
        appendStringValues(definitionAspects, invokeNoArg(definition, "getAspects"));
        if (definitionAspects.isEmpty()) {
            return false;
        }

        Set<String> supported = supportedVisualAspectsForPokemon(pokemon);
        if (supported.isEmpty()) {
            return false;
        }

        for (String aspect : definitionAspects) {
            String normalized = normalizeAspectToken(aspect);
            if (!normalized.isBlank() && supported.contains(normalized)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Looks up the lower-cased species id as given, then the part after the first colon:
     * "cobblemon:lucario" tries that key, then "lucario". The set is returned straight from the
     * cache, so callers must not modify it.
     */
    private static Set<String> supportedVisualAspectsForPokemon(@Nullable Object pokemon) {
        String speciesId = pokemonSpeciesId(pokemon);
        if (speciesId == null || speciesId.isBlank()) {
            return Collections.emptySet();
        }

        ensureVisualAspectCacheLoaded();

        String normalized = speciesId.toLowerCase(Locale.ROOT);
        Set<String> direct = VISUAL_ASPECT_CACHE.get(normalized);
        if (direct != null) {
            return direct;
        }

        int colon = normalized.indexOf(':');
        if (colon >= 0 && colon < normalized.length() - 1) {
            Set<String> shortId = VISUAL_ASPECT_CACHE.get(normalized.substring(colon + 1));
            if (shortId != null) {
                return shortId;
            }
        }

        return Collections.emptySet();
    }

    /**
     * Tries the species' getResourceIdentifier, then showdownId, then getName, and uses the first
     * result that is not null, converted with String.valueOf and trimmed. A null species makes
     * every step null, so the result is null.
     */
    @Nullable
    private static String pokemonSpeciesId(@Nullable Object pokemon) {
        if (pokemon == null) {
            return null;
        }

        try {
            Object species = invokeNoArg(pokemon, "getSpecies");
            Object id = invokeNoArg(species, "getResourceIdentifier");
            if (id != null) {
                return String.valueOf(id).trim();
            }

            Object showdown = invokeNoArg(species, "showdownId");
            if (showdown != null) {
                return String.valueOf(showdown).trim();
            }

            Object name = invokeNoArg(species, "getName");
            return name == null ? null : String.valueOf(name).trim();
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Double-checked loading: the volatile flag gives a lock-free fast path, and the lock on
     * VISUAL_ASPECT_CACHE lets only one thread scan. The flag is set after the scan, so a reader
     * that sees true also sees the filled map.
     */
    private static void ensureVisualAspectCacheLoaded() {
        if (VISUAL_ASPECT_CACHE_LOADED) {
            return;
        }

        synchronized (VISUAL_ASPECT_CACHE) {
            if (VISUAL_ASPECT_CACHE_LOADED) {
                return;
            }
            loadVisualAspectsFromCobblemonJar();
            VISUAL_ASPECT_CACHE_LOADED = true;
        }
    }

    /**
     * Finds where the CobblemonCosmeticItems class was loaded from and reads each .json under
     * assets/cobblemon/bedrock/pokemon/resolvers, either from a jar file or from an unpacked
     * directory tree. A failure leaves the cache filled only as far as the scan got.
     */
    private static void loadVisualAspectsFromCobblemonJar() {
        try {
            Class<?> cosmeticItemsClass = Class.forName("com.cobblemon.mod.common.CobblemonCosmeticItems");
            URL source = cosmeticItemsClass.getProtectionDomain().getCodeSource().getLocation();
            if (source == null) {
                return;
            }

            // A code source that is not a file URI throws here, and the outer catch ends the scan.
            Path path = Path.of(source.toURI());
            if (Files.isRegularFile(path)) {
                try (JarFile jar = new JarFile(path.toFile())) {
                    jar.stream()
                            .filter(entry -> !entry.isDirectory())
                            .filter(entry -> entry.getName().startsWith("assets/cobblemon/bedrock/pokemon/resolvers/"))
                            .filter(entry -> entry.getName().endsWith(".json"))
                            .forEach(entry -> readResolverAspectsFromJar(jar, entry));
                }
            } else if (Files.isDirectory(path)) {
                Path root = path.resolve("assets/cobblemon/bedrock/pokemon/resolvers");
                if (!Files.isDirectory(root)) {
                    return;
                }
                try (Stream<Path> stream = Files.walk(root)) {
                    stream
                            .filter(p -> Files.isRegularFile(p))
                            .filter(p -> p.getFileName().toString().endsWith(".json"))
                            .forEach(CosmeticDisguisePropertyResolver::readResolverAspectsFromFile);
                }
            }
        } catch (Throwable ignored) {
            // Optional JSON cache only.
        }
    }

    /**
     * Parses one jar entry as UTF-8 JSON; an error stays confined to this entry.
     */
    private static void readResolverAspectsFromJar(JarFile jar, JarEntry entry) {
        try (InputStream input = jar.getInputStream(entry);
             InputStreamReader reader = new InputStreamReader(input, StandardCharsets.UTF_8)) {
            readResolverAspects(JsonParser.parseReader(reader));
        } catch (Throwable ignored) {
            // One bad resolver file should not break cosmetic compatibility.
        }
    }

    /**
     * Same as the jar variant, but for a file in an unpacked directory.
     */
    private static void readResolverAspectsFromFile(Path file) {
        try (InputStream input = Files.newInputStream(file);
             InputStreamReader reader = new InputStreamReader(input, StandardCharsets.UTF_8)) {
            readResolverAspects(JsonParser.parseReader(reader));
        } catch (Throwable ignored) {
            // One bad resolver file should not break cosmetic compatibility.
        }
    }

    /**
     * Expects an object with a species string and a variations array whose entries may hold an
     * aspects array. Every primitive aspect across all variations is normalized and collected,
     * except shiny. The set is merged into the cache under the full lower-cased species and, when
     * that has a namespace, under the short part too. Example: species "cobblemon:riolu" with
     * variations [{aspects:["Shiny","Cosmetic Item"]}] adds cosmetic_item to both
     * "cobblemon:riolu" and "riolu".
     */
    private static void readResolverAspects(@Nullable JsonElement parsed) {
        if (parsed == null || !parsed.isJsonObject()) {
            return;
        }

        JsonObject root = parsed.getAsJsonObject();
        String species = jsonString(root, "species");
        if (species == null || species.isBlank()) {
            return;
        }

        LinkedHashSet<String> aspects = new LinkedHashSet<>();
        JsonElement variationsElement = root.get("variations");
        if (variationsElement == null || !variationsElement.isJsonArray()) {
            return;
        }

        for (JsonElement element : variationsElement.getAsJsonArray()) {
            if (element == null || !element.isJsonObject()) {
                continue;
            }

            JsonElement aspectElement = element.getAsJsonObject().get("aspects");
            if (!(aspectElement instanceof JsonArray array)) {
                continue;
            }

            for (JsonElement aspect : array) {
                if (aspect == null || !aspect.isJsonPrimitive()) {
                    continue;
                }

                String normalized = normalizeAspectToken(aspect.getAsString());
                if (!normalized.isBlank() && !normalized.equals("shiny")) {
                    aspects.add(normalized);
                }
            }
        }

        if (aspects.isEmpty()) {
            return;
        }

        String full = species.toLowerCase(Locale.ROOT);
        // computeIfAbsent followed by addAll merges sets, so several resolver files for one
        // species add up.
        VISUAL_ASPECT_CACHE.computeIfAbsent(full, ignored -> ConcurrentHashMap.newKeySet()).addAll(aspects);

        int colon = full.indexOf(':');
        if (colon >= 0 && colon < full.length() - 1) {
            VISUAL_ASPECT_CACHE.computeIfAbsent(full.substring(colon + 1), ignored -> ConcurrentHashMap.newKeySet()).addAll(aspects);
        }
    }

    /**
     * Null when the key is absent or is not a primitive; a getAsString failure also gives null.
     */
    @Nullable
    private static String jsonString(JsonObject object, String key) {
        try {
            JsonElement element = object == null ? null : object.get(key);
            return element == null || !element.isJsonPrimitive() ? null : element.getAsString();
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Aspect form: trimmed, lower-cased, spaces turned into '_'. Hyphens are kept, unlike in
     * normalizeAliasToken, so "cosmetic_item-atmxmsd" stays as written.
     */
    private static String normalizeAspectToken(@Nullable String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT).replace(' ', '_');
    }

    /**
     * Tries the server path first, then the client path; the first non-null manager wins, and null
     * means neither could be reached.
     */
    @Nullable
    private static Object resolveRegistryManager(@Nullable class_3222 player) {
        // Server side: take the registry manager from the player.
        try {
            if (player != null) {
                Object manager = player.method_56673();
                if (manager != null) {
                    return manager;
                }
            }
        } catch (Throwable ignored) {
            // Fall through to client reflection.
        }

        // Client side: MinecraftClient.getInstance().player.getRegistryManager(), looked up reflectively
        // so the class is not needed on the server.
        try {
            Class<?> clientClass = Class.forName("net.minecraft.class_310");
            Object client = clientClass.getMethod("method_1551").invoke(null);
            // If getPlayer is missing or returns null, the public field_1724 field is read
            // instead.
            Object playerObj = invokeNoArg(client, "getPlayer");
            if (playerObj == null) {
                playerObj = readField(client, "field_1724");
            }
            return invokeNoArg(playerObj, "method_56673");
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Invokes the first public method named setCosmeticItem or setCosmeticItem$common that has one
     * parameter accepting the stack, and reports true. If no such method exists, or the call
     * throws, it returns false. No refresh happens here; callers follow with
     * refreshPokemonCosmeticVisualState.
     */
    private static boolean trySetCosmeticItem(Object pokemon, class_1799 stack) {
        if (pokemon == null || stack == null) {
            return false;
        }

        try {
            for (Method method : pokemon.getClass().getMethods()) {
                String name = method.getName();
                if (!(name.equals("setCosmeticItem") || name.equals("setCosmeticItem$common"))) {
                    continue;
                }
                if (method.getParameterCount() != 1 || !method.getParameterTypes()[0].isInstance(stack)) {
                    continue;
                }
                method.invoke(pokemon, stack);
                return true;
            }
        } catch (Throwable ignored) {
            // Optional Cobblemon bridge only.
        }

        return false;
    }

    /**
     * Resolves the visual aspects a custom cosmetic item adds to this Pokemon.
     *
     * <p>Known scarf aliases are mapped directly. Otherwise the item is temporarily applied to the
     * Pokemon and the resulting aspect delta is recorded; results (including empty ones) are cached
     * by species, item id, aliases and a hash of the stack's component text.</p>
     */
    private static Set<String> customCosmeticVisualAspectsForPokemon(@Nullable Object pokemon,
                                                                     @Nullable class_1799 stack) {
        // The order is: fixed scarf mapping, positive cache, negative cache, then a probe whose
        // result is stored in one cache or the other.
        LinkedHashSet<String> aspects = new LinkedHashSet<>();
        if (pokemon == null || stack == null || stack.method_7960()) {
            return aspects;
        }

        List<String> aliases = customCosmeticAliasIds(stack);
        if (aliases.isEmpty()) {
            return aspects;
        }

        // May be null; the fixed mapping then returns null and the cache key is null, so the probe
        // runs without any caching.
        String normalizedSpecies = normalizedShortSpeciesId(pokemon);
        for (String alias : aliases) {
            String mapped = mappedCustomCosmeticVisualAspect(normalizedSpecies, alias);
            if (mapped != null && !mapped.isBlank()) {
                aspects.add(mapped);
            }
        }
        // A fixed mapping skips both caches and the probe entirely.
        if (!aspects.isEmpty()) {
            return aspects;
        }

        String cacheKey = customCosmeticAspectCacheKey(normalizedSpecies, aliases, stack);
        if (cacheKey != null) {
            Set<String> cached = CUSTOM_COSMETIC_VISUAL_ASPECT_CACHE.get(cacheKey);
            if (cached != null) {
                // Copied into this call's fresh set, so the cached set itself is not handed out.
                aspects.addAll(cached);
                return aspects;
            }
            if (CUSTOM_COSMETIC_VISUAL_ASPECT_NEGATIVE_CACHE.contains(cacheKey)) {
                return aspects;
            }
        }

        Set<String> probed = probeDirectCosmeticAspectDelta(pokemon, stack);
        aspects.addAll(probed);
        if (cacheKey != null) {
            if (probed.isEmpty()) {
                CUSTOM_COSMETIC_VISUAL_ASPECT_NEGATIVE_CACHE.add(cacheKey);
            } else {
                // Stored as an unmodifiable copy of the probe result.
                CUSTOM_COSMETIC_VISUAL_ASPECT_CACHE.put(cacheKey, Collections.unmodifiableSet(new LinkedHashSet<>(probed)));
                CUSTOM_COSMETIC_VISUAL_ASPECT_NEGATIVE_CACHE.remove(cacheKey);
            }
        }
        return aspects;
    }

    /**
     * Matches by suffix, so any alias ending in red_scarf or green_scarf counts, but only for
     * species whose short id starts with lucario or riolu. Elsewhere the result is null, and the
     * caller falls through to the caches and the probe.
     */
    @Nullable
    private static String mappedCustomCosmeticVisualAspect(@Nullable String normalizedSpecies,
                                                           @Nullable String alias) {
        if (normalizedSpecies == null || normalizedSpecies.isBlank() || alias == null || alias.isBlank()) {
            return null;
        }

        // The known scarf aliases map to fixed cosmetic aspects on Lucario and Riolu only.
        if (!normalizedSpecies.startsWith("lucario") && !normalizedSpecies.startsWith("riolu")) {
            return null;
        }

        String normalizedAlias = normalizeAliasToken(alias);
        if (normalizedAlias.endsWith("red_scarf")) {
            return "cosmetic_item-atmxmsd";
        }
        if (normalizedAlias.endsWith("green_scarf")) {
            return "cosmetic_item-atmxmsd2";
        }
        return null;
    }

    /**
     * Works out which cosmetic-like aspects the item adds. It reads the aspects, sets the item,
     * refreshes, reads again and diffs, then restores the earlier item and refreshes again. The
     * Pokemon's slot and aspects are therefore changed for the duration of the call.
     */
    private static Set<String> probeDirectCosmeticAspectDelta(@Nullable Object pokemon, @Nullable class_1799 stack) {
        LinkedHashSet<String> out = new LinkedHashSet<>();
        if (pokemon == null || stack == null || stack.method_7960()) {
            return out;
        }

        // Only custom cosmetic items are probed.
        if (customCosmeticAliasIds(stack).isEmpty()) {
            return out;
        }

        // Read before any change so the finally block can put it back; a missing item becomes
        // class_1799.field_8037.
        class_1799 previous = currentPokemonCosmeticItemCopy(pokemon);
        boolean sameAsPrevious = stacksShareCosmeticIdentity(previous, stack);
        // Aspects before the change, already normalized by pokemonAspectStrings.
        Set<String> before = pokemonAspectStrings(pokemon);

        if (sameAsPrevious) {
            // The Pokemon already carries this cosmetic, so no new delta can appear; its current
            // cosmetic-like aspects are the answer.
            for (String aspect : before) {
                String normalized = normalizeAspectToken(aspect);
                if (isCosmeticLikeVisualAspect(normalized)) {
                    out.add(normalized);
                }
            }
            return out;
        }

        boolean changedSlot = false;
        try {
            // Probe with a single-item copy so the caller's stack is never shared.
            class_1799 probe = stack.method_7972();
            probe.method_7939(1);

            if (!trySetCosmeticItem(pokemon, probe)) {
                // Returning here still runs the finally block, but changedSlot is false, so
                // nothing is restored because nothing was set.
                return out;
            }
            changedSlot = true;

            refreshPokemonCosmeticVisualState(pokemon);
            Set<String> after = pokemonAspectStrings(pokemon);
            for (String aspect : after) {
                String normalized = normalizeAspectToken(aspect);
                if (normalized.isBlank() || normalized.equals("shiny")) {
                    continue;
                }
                // Only aspects that are new after the change count, so aspects the Pokemon already
                // had are never credited to this item.
                if (!before.contains(normalized) && isCosmeticLikeVisualAspect(normalized)) {
                    out.add(normalized);
                }
            }
        } catch (Throwable ignored) {
            // Optional compatibility bridge only.
        } finally {
            // Restore the previous cosmetic slot.
            if (changedSlot) {
                // Restores even when reading the new aspects threw; the earlier item goes back
                // through method_7972, just as the probe item did.
                trySetCosmeticItem(pokemon, previous == null ? class_1799.field_8037 : previous.method_7972());
                refreshPokemonCosmeticVisualState(pokemon);
            }
        }

        return out;
    }

    /**
     * The key is species|item id|aliases|fingerprint, and any missing part gives null, which turns
     * off caching for that call. The fingerprint is the hex hashCode of stackInspectionText, so
     * any change to the name or components gives a new key. Example: species eevee, item x:y and
     * alias x:z give "eevee|x:y|x:z|" followed by that hex.
     */
    @Nullable
    private static String customCosmeticAspectCacheKey(@Nullable String normalizedSpecies,
                                                       List<String> aliases,
                                                       @Nullable class_1799 stack) {
        if (normalizedSpecies == null || normalizedSpecies.isBlank() || aliases == null || aliases.isEmpty() || stack == null || stack.method_7960()) {
            return null;
        }

        LinkedHashSet<String> normalizedAliases = new LinkedHashSet<>();
        for (String alias : aliases) {
            String normalized = normalizeAliasToken(alias);
            if (!normalized.isBlank()) {
                normalizedAliases.add(normalized);
            }
        }
        if (normalizedAliases.isEmpty()) {
            return null;
        }

        String item = itemId(stack);
        String componentFingerprint = Integer.toHexString(stackInspectionText(stack).hashCode());
        return normalizedSpecies
                + "|"
                + (item == null ? "<unknown-item>" : item.toLowerCase(Locale.ROOT))
                + "|"
                + String.join(",", normalizedAliases)
                + "|"
                + componentFingerprint;
    }

    /**
     * Filters normalized aspects: anything containing cosmetic, or starting with color_, colour_,
     * color- or colour-, passes. Example: cosmetic_item-atmxmsd and color_red pass, while shiny
     * and female do not.
     */
    private static boolean isCosmeticLikeVisualAspect(@Nullable String normalized) {
        if (normalized == null || normalized.isBlank() || normalized.equals("shiny")) {
            return false;
        }
        return normalized.contains("cosmetic")
                || normalized.startsWith("color_")
                || normalized.startsWith("colour_")
                || normalized.startsWith("color-")
                || normalized.startsWith("colour-");
    }

    /**
     * Reads the current item through cosmeticItem and falls back to getCosmeticItem when the first
     * does not give a class_1799; anything else becomes class_1799.field_8037.
     */
    private static class_1799 currentPokemonCosmeticItemCopy(@Nullable Object pokemon) {
        if (pokemon == null) {
            return class_1799.field_8037;
        }
        Object value = invokeNoArg(pokemon, "cosmeticItem");
        if (!(value instanceof class_1799)) {
            value = invokeNoArg(pokemon, "getCosmeticItem");
        }
        return value instanceof class_1799 stack ? stack.method_7972() : class_1799.field_8037;
    }

    /**
     * Two different known item ids rule out identity at once. Otherwise, if either side has
     * aliases, the stacks match only on a shared normalized alias; if neither has aliases, both
     * ids must be known and equal, ignoring case. Example: two stacks of the same item whose texts
     * name different scarves do not match.
     */
    private static boolean stacksShareCosmeticIdentity(@Nullable class_1799 left, @Nullable class_1799 right) {
        if (left == null || right == null || left.method_7960() || right.method_7960()) {
            return false;
        }

        String leftId = itemId(left);
        String rightId = itemId(right);
        if (leftId != null && rightId != null && !leftId.equalsIgnoreCase(rightId)) {
            return false;
        }

        // When either stack carries custom aliases, identity is decided by a shared alias rather
        // than by the outer item id alone.
        List<String> leftAliases = customCosmeticAliasIds(left);
        List<String> rightAliases = customCosmeticAliasIds(right);
        if (!leftAliases.isEmpty() || !rightAliases.isEmpty()) {
            for (String leftAlias : leftAliases) {
                for (String rightAlias : rightAliases) {
                    if (normalizeAliasToken(leftAlias).equals(normalizeAliasToken(rightAlias))) {
                        return true;
                    }
                }
            }
            return false;
        }

        return leftId != null && rightId != null && leftId.equalsIgnoreCase(rightId);
    }

    /**
     * Calls updateAspects, updateForm and initialize in that order; each is silently skipped when
     * it is absent or throws.
     */
    private static void refreshPokemonCosmeticVisualState(@Nullable Object pokemon) {
        invokeNoArgByName(pokemon, "updateAspects");
        invokeNoArgByName(pokemon, "updateForm");
        invokeNoArgByName(pokemon, "initialize");
    }

    /**
     * Union of the Pokemon's getAspects and getForcedAspects with the getAspects of its
     * asRenderablePokemon result, all normalized, so an aspect visible through any of them counts.
     */
    private static Set<String> pokemonAspectStrings(@Nullable Object pokemon) {
        LinkedHashSet<String> out = new LinkedHashSet<>();
        if (pokemon == null) {
            return out;
        }

        appendNormalizedStringValues(out, invokeNoArg(pokemon, "getAspects"));
        appendNormalizedStringValues(out, invokeNoArg(pokemon, "getForcedAspects"));

        Object renderable = invokeNoArg(pokemon, "asRenderablePokemon");
        appendNormalizedStringValues(out, invokeNoArg(renderable, "getAspects"));
        return out;
    }

    /**
     * Accepts an Iterable or an array and ignores any other type. Entries go through
     * String.valueOf, so a null entry is added as "null".
     */
    private static void appendNormalizedStringValues(Set<String> out, @Nullable Object raw) {
        if (out == null || raw == null) {
            return;
        }

        if (raw instanceof Iterable<?> iterable) {
            for (Object entry : iterable) {
                String normalized = normalizeAspectToken(String.valueOf(entry));
                if (!normalized.isBlank()) {
                    out.add(normalized);
                }
            }
            return;
        }

        if (raw.getClass().isArray()) {
            int length = Array.getLength(raw);
            for (int i = 0; i < length; i++) {
                String normalized = normalizeAspectToken(String.valueOf(Array.get(raw, i)));
                if (!normalized.isBlank()) {
                    out.add(normalized);
                }
            }
        }
    }

    /**
     * Makes two passes over the same text, both feeding one set. The strict pattern allows only
     * separator characters between the label and the id; the loose one allows up to 96 characters
     * of anything, newlines included, and takes the earliest id after that. Example: in
     * "registry_location_component[value=foo:bar]" the strict pattern fails at value=, while the
     * loose one yields foo:bar.
     */
    private static void appendRegistryLocationComponentAliases(Set<String> aliases, @Nullable String text) {
        if (aliases == null || text == null || text.isBlank()) {
            return;
        }

        try {
            // Namespaced ids directly following the registry_location_component label; the accepted
            // value may contain '/'.
            Pattern pattern = Pattern.compile(
                    "registry_location_component[^A-Za-z0-9_.:/-]+([A-Za-z0-9_.-]+:[A-Za-z0-9_./-]+)",
                    Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(text);
            while (matcher.find()) {
                addAliasCandidate(aliases, matcher.group(1));
            }

            // Looser fallback: the first namespaced id within 96 characters after the label.
            Pattern loosePattern = Pattern.compile(
                    "registry_location_component.{0,96}?([A-Za-z0-9_.-]+:[A-Za-z0-9_./-]+)",
                    Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
            Matcher looseMatcher = loosePattern.matcher(text);
            while (looseMatcher.find()) {
                addAliasCandidate(aliases, looseMatcher.group(1));
            }
        } catch (Throwable ignored) {
            // Best-effort debug/component parsing only.
        }
    }

    /**
     * Keeps only lower-cased values that contain a colon, skipping three fixed ids.
     */
    private static void addAliasCandidate(Set<String> aliases, @Nullable String raw) {
        if (aliases == null || raw == null) {
            return;
        }

        String value = raw.trim().toLowerCase(Locale.ROOT);
        if (value.isBlank() || !value.contains(":")) {
            return;
        }
        if (value.equals("minecraft:air") || value.equals("minecraft:trial_key") || value.equals("mega_showdown:registry_type_component")) {
            return;
        }
        aliases.add(value);
    }

    /**
     * Uses only the first alias and a fixed table. Lucario or riolu species with a red scarf alias
     * map to <species>_pmd, with a green scarf alias to <species>_psmd; anything else gives null.
     */
    @Nullable
    private static String customCosmeticVisualFormForPokemon(@Nullable Object pokemon, @Nullable class_1799 stack) {
        String alias = customCosmeticAliasId(stack);
        if (alias == null) {
            return null;
        }

        String normalizedSpecies = normalizedShortSpeciesId(pokemon);
        if (normalizedSpecies == null || normalizedSpecies.isBlank()) {
            return null;
        }

        boolean red = normalizeAliasToken(alias).endsWith("red_scarf");
        boolean green = normalizeAliasToken(alias).endsWith("green_scarf");

        if (normalizedSpecies.startsWith("lucario")) {
            if (red) {
                return "lucario_pmd";
            }
            if (green) {
                return "lucario_psmd";
            }
        }

        if (normalizedSpecies.startsWith("riolu")) {
            if (red) {
                return "riolu_pmd";
            }
            if (green) {
                return "riolu_psmd";
            }
        }

        return null;
    }

    /**
     * Lower-cased species id with any namespace removed; a trailing colon leaves the id as it is.
     */
    @Nullable
    private static String normalizedShortSpeciesId(@Nullable Object pokemon) {
        String species = pokemonSpeciesId(pokemon);
        if (species == null || species.isBlank()) {
            return null;
        }

        String normalizedSpecies = species.toLowerCase(Locale.ROOT);
        int colon = normalizedSpecies.indexOf(':');
        if (colon >= 0 && colon < normalizedSpecies.length() - 1) {
            normalizedSpecies = normalizedSpecies.substring(colon + 1);
        }
        return normalizedSpecies;
    }

    /**
     * Collects the pieces of every aspect/aspects token that has a value, in order and without
     * repeats, and removes those tokens. It then appends the new aspect and writes one aspects=
     * token at the end, leaving other tokens in their order. A blank aspect returns the input
     * unchanged, or "" for null.
     */
    private static String withAspectProperty(@Nullable String properties, String aspect) {
        String cleanedAspect = cleanAspectToken(aspect);
        if (cleanedAspect == null || cleanedAspect.isBlank()) {
            return properties == null ? "" : properties;
        }

        List<String> rebuilt = new ArrayList<>();
        LinkedHashSet<String> aspects = new LinkedHashSet<>();

        for (String token : splitTokens(properties)) {
            int eq = token.indexOf('=');
            if (eq > 0) {
                String key = token.substring(0, eq).trim().toLowerCase(Locale.ROOT).replace('-', '_');
                if ((key.equals("aspect") || key.equals("aspects")) && eq < token.length() - 1) {
                    String value = stripOuterQuotes(token.substring(eq + 1).trim());
                    for (String piece : value.split("[,|]")) {
                        String cleaned = cleanAspectToken(piece);
                        if (cleaned != null && !cleaned.isBlank()) {
                            aspects.add(cleaned);
                        }
                    }
                    continue;
                }
            }
            rebuilt.add(token);
        }

        // Added after the existing pieces, so if it is already present it keeps its earlier
        // position.
        aspects.add(cleanedAspect);

        if (!aspects.isEmpty()) {
            rebuilt.add("aspects=" + String.join(",", aspects));
        }

        return String.join(" ", rebuilt);
    }

    /**
     * Null for null input or input that is blank once unquoted; otherwise the trimmed, unquoted
     * text with its case untouched.
     */
    @Nullable
    private static String cleanAspectToken(@Nullable String value) {
        if (value == null) {
            return null;
        }

        String cleaned = stripOuterQuotes(value.trim());
        return cleaned.isBlank() ? null : cleaned;
    }

    /**
     * Drops all form tokens and appends form=<form>, so the new form wins and comes last. Example:
     * "form=alola level=5" with riolu_pmd gives "level=5 form=riolu_pmd".
     */
    private static String withFormProperty(@Nullable String properties, String form) {
        List<String> rebuilt = new ArrayList<>();
        for (String token : splitTokens(properties)) {
            int eq = token.indexOf('=');
            if (eq > 0) {
                String key = token.substring(0, eq).trim().toLowerCase(Locale.ROOT).replace('-', '_');
                if (key.equals("form")) {
                    continue;
                }
            }
            rebuilt.add(token);
        }
        rebuilt.add("form=" + form);
        return String.join(" ", rebuilt);
    }

    /**
     * Alias form: trimmed, lower-cased, with '-' and ' ' both turned into '_', so "Red-Scarf",
     * "red scarf" and "red_scarf" compare equal.
     */
    private static String normalizeAliasToken(@Nullable String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT).replace('-', '_').replace(' ', '_');
    }

    /**
     * Exposes the same text that alias detection and the cache fingerprint are built from.
     */
    public static String debugItemStackComponents(@Nullable class_1799 stack) {
        return stackInspectionText(stack);
    }

    /**
     * Joins the item id, method_7964().getString(), the method_57353 value and the stack's string
     * form with spaces. Each part is guarded, so one failing part leaves the others in place. A
     * null item id is appended as "null".
     */
    private static String stackInspectionText(@Nullable class_1799 stack) {
        if (stack == null || stack.method_7960()) {
            return "";
        }

        StringBuilder out = new StringBuilder();
        try {
            out.append(itemId(stack));
        } catch (Throwable ignored) {
        }

        try {
            out.append(' ').append(stack.method_7964().getString());
        } catch (Throwable ignored) {
        }

        try {
            Object components = stack.method_57353();
            if (components != null) {
                out.append(' ').append(components);
            }
        } catch (Throwable ignored) {
        }

        try {
            // Also include the stack's own toString.
            out.append(' ').append(stack);
        } catch (Throwable ignored) {
        }

        return out.toString();
    }

    /**
     * Words that mean clearing the slot, compared trimmed and ignoring case.
     */
    private static boolean isClearCosmeticValue(String value) {
        String lower = value.trim().toLowerCase(Locale.ROOT);
        return lower.equals("none")
                || lower.equals("clear")
                || lower.equals("empty")
                || lower.equals("null")
                || lower.equals("false")
                || lower.equals("off");
    }

    /**
     * Lookup order is the normalized token first, then, if it has no namespace, the minecraft: and
     * cobblemon: prefixes. Example: "Red Scarf" gives red_scarf, minecraft:red_scarf, then
     * cobblemon:red_scarf.
     */
    private static List<String> itemIdCandidates(String raw) {
        List<String> out = new ArrayList<>();
        String normalized = normalizeItemToken(raw);
        if (normalized == null || normalized.isBlank()) {
            return out;
        }

        add(out, normalized);
        if (!normalized.contains(":")) {
            add(out, "minecraft:" + normalized);
            add(out, "cobblemon:" + normalized);
        }
        return out;
    }

    /**
     * Appends non-blank values that are not already in the list.
     */
    private static void add(List<String> out, String value) {
        if (value != null && !value.isBlank() && !out.contains(value)) {
            out.add(value);
        }
    }

    /**
     * Unquotes and trims, lower-cases, turns spaces into '_' and drops one leading item: prefix;
     * null or blank input gives null.
     */
    @Nullable
    private static String normalizeItemToken(@Nullable String raw) {
        String value = clean(raw);
        if (value == null) {
            return null;
        }
        value = value.toLowerCase(Locale.ROOT).replace(' ', '_');
        if (value.startsWith("item:")) {
            value = value.substring("item:".length());
        }
        return value;
    }

    /**
     * Splits at the first colon; no colon, a leading colon or a trailing colon puts the whole
     * candidate under minecraft. Example: "a:b:c" gives namespace a and path b:c.
     */
    private static String[] splitIdentifier(String candidate) {
        int idx = candidate.indexOf(':');
        if (idx <= 0 || idx >= candidate.length() - 1) {
            return new String[]{"minecraft", candidate};
        }
        return new String[]{candidate.substring(0, idx), candidate.substring(idx + 1)};
    }

    /**
     * Splits on whitespace, so a quoted value containing spaces becomes several tokens, and only
     * single-word values stay whole.
     */
    private static List<String> splitTokens(@Nullable String properties) {
        List<String> out = new ArrayList<>();
        if (properties == null || properties.isBlank()) {
            return out;
        }
        for (String token : properties.trim().split("\\s+")) {
            if (token != null && !token.isBlank()) {
                out.add(token.trim());
            }
        }
        return out;
    }

    /**
     * Calls a public no-argument method by name. A null target, a missing method or a thrown
     * exception all give null, so null cannot tell absence apart from a null result.
     */
    @Nullable
    private static Object invokeNoArg(@Nullable Object target, String methodName) {
        if (target == null || methodName == null) {
            return null;
        }
        try {
            Method method = target.getClass().getMethod(methodName);
            return method.invoke(target);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * The result is discarded; used where only the side effect matters.
     */
    private static void invokeNoArgByName(@Nullable Object target, String methodName) {
        invokeNoArg(target, methodName);
    }

    /**
     * Reads a public field by name; any failure gives null.
     */
    @Nullable
    private static Object readField(@Nullable Object target, String fieldName) {
        if (target == null || fieldName == null) {
            return null;
        }
        try {
            Field field = target.getClass().getField(fieldName);
            return field.get(target);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Like appendNormalizedStringValues, but values are only trimmed and keep their case, and null
     * entries are skipped instead of becoming "null".
     */
    private static void appendStringValues(Set<String> out, @Nullable Object raw) {
        if (out == null || raw == null) {
            return;
        }
        if (raw instanceof Iterable<?> iterable) {
            for (Object entry : iterable) {
                appendStringValue(out, entry);
            }
            return;
        }
        if (raw.getClass().isArray()) {
            int length = Array.getLength(raw);
            for (int i = 0; i < length; i++) {
                appendStringValue(out, Array.get(raw, i));
            }
        }
    }

    private static void appendStringValue(Set<String> out, @Nullable Object raw) {
        if (raw == null) {
            return;
        }
        String value = String.valueOf(raw).trim();
        if (!value.isBlank()) {
            out.add(value);
        }
    }

    /**
     * Trimmed and unquoted, or null when that leaves nothing.
     */
    @Nullable
    private static String clean(@Nullable String value) {
        if (value == null) {
            return null;
        }
        String trimmed = stripOuterQuotes(value.trim());
        return trimmed.isBlank() ? null : trimmed;
    }

    /**
     * Removes one matching pair of outer quotes, single or double, and trims again; mismatched
     * quotes stay. Example: "'x y'" gives x y, while a lone quote character is kept.
     */
    private static String stripOuterQuotes(String value) {
        if (value == null) {
            return "";
        }

        String out = value.trim();
        if (out.length() >= 2
                && ((out.startsWith("\"") && out.endsWith("\""))
                || (out.startsWith("'") && out.endsWith("'")))) {
            return out.substring(1, out.length() - 1).trim();
        }

        return out;
    }
}
