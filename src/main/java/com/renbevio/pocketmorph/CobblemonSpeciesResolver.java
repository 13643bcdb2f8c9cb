/*
 * Resolves free-text species names, and "species followed by properties" strings, against a
 * species registry class that is reached only through reflection, and supplies command-argument
 * completions for them. Each lookup first compares the query with the names listed by the
 * registry's collections under normalizeComparison, and only then calls static lookup methods by
 * name on the species class. Any reflective failure ends in an empty result rather than an
 * exception. Parsing splits input at whitespace boundaries and keeps the longest prefix that
 * resolves to a species, and suggestTarget reuses the same split to choose between completing
 * species names, property keys, form names or cosmetic item ids. Only constants are kept, so the
 * registry is queried again on every call.
 */
package com.renbevio.pocketmorph;

import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2960;

public final class CobblemonSpeciesResolver {
    /**
     * Keys offered by suggestPropertyKeys when the current token has no "=" yet. Most end in "="
     * so that the next keystroke lands in a value, where suggestTarget's "form" and cosmetic
     * branches take over; "shiny" is offered without one.
     */
    private static final List<String> COMMON_PROPERTY_SUGGESTIONS = List.of(
        "form=",
        "shiny",
        "level=",
        "scale=",
        "cosmetic=",
        "cosmetic_item=",
        "gender=",
        "ability=",
        "nature=",
        "aspect=",
        "aspects="
    );

    private static final String COBBLEMON_MOD_ID = "cobblemon";
    /**
     * Loaded with Class.forName on every lookup; if it cannot be loaded, the catch blocks around
     * each use turn the lookup into an empty result.
     */
    private static final String POKEMON_SPECIES_CLASS = "com.cobblemon.mod.common.api.pokemon.PokemonSpecies";

    private CobblemonSpeciesResolver() {
    }

    /**
     * Asks the Fabric loader whether a mod with the id COBBLEMON_MOD_ID is present; the reflective
     * methods here do not call it and rely on their own catch blocks instead.
     */
    public static boolean isCobblemonLoaded() {
        return FabricLoader.getInstance().isModLoaded(COBBLEMON_MOD_ID);
    }

    /**
     * Returns the registry's display name for a query. Known names are checked first with
     * normalizeComparison, so "Mr. Mime", "mr-mime" and "cobblemon:mrmime" all reduce to "mrmime"
     * and hit the same entry, and the first equal name wins. Only when none match are the static
     * lookups tried for each spelling from candidateQueries.
     */
    public static Optional<String> normalizeSpecies(String input) {
        String query = clean(input);
        if (query == null) {
            return Optional.empty();
        }

        for (String name : getKnownSpeciesNames()) {
            if (matchesSpeciesName(query, name)) {
                return Optional.of(name);
            }
        }

        try {
            Class<?> speciesClass = Class.forName(POKEMON_SPECIES_CLASS);

            for (String candidate : candidateQueries(query)) {
                // invokeStaticLookup returns null when a method is absent or throws, so each
                // missing getter costs only one attempt before the next name or candidate.
                for (String methodName : List.of("getByName", "getByIdentifier", "getByShowdownId")) {
                    Object result = invokeStaticLookup(speciesClass, methodName, candidate);
                    String normalized = unwrapSpeciesName(result);
                    if (normalized != null) {
                        return Optional.of(normalized);
                    }
                }

                // Covers any public static one-String-argument method whose lowercased name
                // contains "byname", "identifier" or "showdown". These calls are not caught one by
                // one: an exception from any of them exits through the outer catch, ending the
                // search with an empty result.
                for (Method method : speciesClass.getMethods()) {
                    if (!Modifier.isStatic(method.getModifiers())) {
                        continue;
                    }
                    if (method.getParameterCount() != 1 || method.getParameterTypes()[0] != String.class) {
                        continue;
                    }

                    String name = method.getName().toLowerCase(Locale.ROOT);
                    if (name.contains("byname") || name.contains("identifier") || name.contains("showdown")) {
                        Object result = method.invoke(null, candidate);
                        String normalized = unwrapSpeciesName(result);
                        if (normalized != null) {
                            return Optional.of(normalized);
                        }
                    }
                }
            }
        } catch (Throwable ignored) {
            // Lookup failures fall through to an empty result.
        }

        return Optional.empty();
    }

    /**
     * Returns a compact identifier (lowercase, no namespace or separators) rather than a display
     * name. Each known name equal to the query is resolved to a handle; one whose handle yields no
     * identifier falls through to the next. Failing that, the raw query is resolved and the handle
     * is accepted only if speciesHandleMatchesQuery agrees, so a lookup that returns an unrelated
     * species gives empty.
     */
    public static Optional<String> normalizeSpeciesIdentifier(String input) {
        String query = clean(input);
        if (query == null) {
            return Optional.empty();
        }

        for (String name : getKnownSpeciesNames()) {
            if (!matchesSpeciesName(query, name)) {
                continue;
            }

            Object handle = resolveSpeciesHandle(name).orElse(null);
            String identifier = extractSpeciesIdentifier(handle);
            if (identifier != null) {
                return Optional.of(identifier);
            }
        }

        Object handle = resolveSpeciesHandle(query).orElse(null);
        if (handle == null || !speciesHandleMatchesQuery(handle, query)) {
            return Optional.empty();
        }

        String identifier = extractSpeciesIdentifier(handle);
        return identifier == null ? Optional.empty() : Optional.of(identifier);
    }

    /**
     * Each side uses its identifier when it resolves, otherwise its own normalizeComparison form,
     * so "Mr. Mime" and "mr_mime" compare equal even when no registry is available. A null or
     * blank expected input always gives false.
     */
    public static boolean speciesMatchesExactly(String expectedInput, String actualInput) {
        String expected = normalizeSpeciesIdentifier(expectedInput).orElseGet(() -> normalizeComparison(expectedInput));
        String actual = normalizeSpeciesIdentifier(actualInput).orElseGet(() -> normalizeComparison(actualInput));
        return expected != null && expected.equals(actual);
    }

    /**
     * A blank remainder suggests every known name; otherwise the match is a case-insensitive
     * prefix test.
     */
    public static CompletableFuture<Suggestions> suggestSpecies(SuggestionsBuilder builder) {
        String remaining = builder.getRemaining().toLowerCase(Locale.ROOT);
        for (String name : getKnownSpeciesNames()) {
            if (!remaining.isBlank() && !name.toLowerCase(Locale.ROOT).startsWith(remaining)) {
                continue;
            }
            builder.suggest(name);
        }

        return builder.buildFuture();
    }

    /**
     * Until the text holds a resolvable species followed by a space, species names are completed.
     * After that only the last whitespace-separated token is completed: an empty token or a key
     * without "=" gets property keys, "form=" gets form names, a cosmetic key gets item ids, and
     * any other "key=" gets no suggestions.
     */
    public static CompletableFuture<Suggestions> suggestTarget(SuggestionsBuilder builder) {
        String raw = builder.getRemaining();
        if (raw == null || raw.isBlank()) {
            return suggestSpecies(builder);
        }

        Optional<SuggestionSplit> split = splitForSuggestions(raw);
        if (split.isEmpty()) {
            return suggestSpecies(builder);
        }

        SuggestionSplit suggestion = split.get();
        String propertySegment = suggestion.propertySegment();
        int lastTokenStart = findLastTokenStart(propertySegment);
        String currentToken = propertySegment.substring(lastTokenStart);
        // propertyStart is an index into builder.getRemaining(), so builder.getStart() is added to
        // reach the absolute column. Example: remaining "pikachu sh" starting at column 10, if
        // "pikachu" resolves, gives propertyStart 8 and token start 0, so keys replace text from
        // column 18.
        int currentTokenAbsolute = suggestion.propertyStart() + lastTokenStart;

        if (currentToken.isBlank()) {
            SuggestionsBuilder propertyBuilder = builder.createOffset(builder.getStart() + currentTokenAbsolute);
            suggestPropertyKeys(propertyBuilder, "");
            return propertyBuilder.buildFuture();
        }

        // For "form=al", eq is 4, so the value builder starts five characters into the token and
        // only "al" is replaced by a suggestion.
        int eq = currentToken.indexOf('=');
        if (eq >= 0) {
            String key = currentToken.substring(0, eq).trim().toLowerCase(Locale.ROOT);
            String valuePrefix = currentToken.substring(eq + 1).trim();
            if (key.equals("form")) {
                SuggestionsBuilder formBuilder = builder.createOffset(builder.getStart() + currentTokenAbsolute + eq + 1);
                suggestFormValues(suggestion.species(), valuePrefix, formBuilder);
                return formBuilder.buildFuture();
            }

            if (CosmeticDisguisePropertyResolver.isCosmeticPropertyKey(key)) {
                SuggestionsBuilder cosmeticBuilder = builder.createOffset(builder.getStart() + currentTokenAbsolute + eq + 1);
                // The tokens before the current one are passed on so that the cosmetic choices are
                // computed for the properties already typed.
                String contextProperties = propertySegment.substring(0, Math.max(0, lastTokenStart)).trim();
                suggestCosmeticValues(suggestion.species(), contextProperties, valuePrefix, cosmeticBuilder);
                return cosmeticBuilder.buildFuture();
            }

            return builder.buildFuture();
        }

        SuggestionsBuilder propertyBuilder = builder.createOffset(builder.getStart() + currentTokenAbsolute);
        suggestPropertyKeys(propertyBuilder, currentToken);
        return propertyBuilder.buildFuture();
    }

    /**
     * A leading quoted species is tried first, then the whole text as a species with null
     * properties, then each whitespace boundary from left to right. The last boundary whose prefix
     * resolves wins, so a multiword name beats its shorter prefixes; "mr mime shiny" tries "mr",
     * then "mr mime", then the full text. Empty when no prefix resolves.
     */
    public static Optional<ParsedDisguise> parseSpeciesAndProperties(String input) {
        String raw = clean(input);
        if (raw == null) {
            return Optional.empty();
        }

        Optional<ParsedDisguise> quoted = parseQuotedSpecies(raw);
        if (quoted.isPresent()) {
            return quoted;
        }

        Optional<String> wholeSpecies = normalizeSpecies(raw);
        if (wholeSpecies.isPresent()) {
            return Optional.of(new ParsedDisguise(wholeSpecies.get(), null));
        }

        int bestBoundary = -1;
        String bestSpecies = null;
        for (int boundary : splitBoundaries(raw)) {
            String prefix = clean(raw.substring(0, boundary));
            if (prefix == null) {
                continue;
            }

            Optional<String> resolved = normalizeSpecies(prefix);
            if (resolved.isPresent()) {
                bestBoundary = boundary;
                bestSpecies = resolved.get();
            }
        }

        if (bestSpecies == null) {
            return Optional.empty();
        }

        // bestBoundary points at the first whitespace character after the species, and clean drops
        // that whitespace run from the property text.
        String properties = clean(raw.substring(bestBoundary));
        return Optional.of(new ParsedDisguise(bestSpecies, properties));
    }

    /**
     * species is the resolved display name, propertyStart the index in the untrimmed input of the
     * first non-whitespace character after it, and propertySegment the input from there, including
     * any trailing whitespace.
     */
    private record SuggestionSplit(String species, int propertyStart, String propertySegment) {
    }

    /**
     * The raw text is not trimmed here, because a trailing space is what tells the user has
     * finished the species. If the whole text names a species but does not end in a space
     * character, empty is returned and species completion continues; "pikachu " instead yields an
     * empty segment at raw.length(), so all property keys are offered.
     */
    private static Optional<SuggestionSplit> splitForSuggestions(String raw) {
        String cleaned = clean(raw);
        if (cleaned == null) {
            return Optional.empty();
        }

        Optional<String> wholeSpecies = normalizeSpecies(cleaned);
        if (wholeSpecies.isPresent() && !raw.endsWith(" ")) {
            return Optional.empty();
        }

        if (wholeSpecies.isPresent()) {
            return Optional.of(new SuggestionSplit(wholeSpecies.get(), raw.length(), ""));
        }

        int bestBoundary = -1;
        String bestSpecies = null;
        // Same longest-prefix scan as parseSpeciesAndProperties, but over untrimmed text; leading
        // whitespace creates a boundary at 0 whose prefix cleans to null and is skipped.
        for (int boundary : splitBoundaries(raw)) {
            String prefix = clean(raw.substring(0, boundary));
            if (prefix == null) {
                continue;
            }

            Optional<String> resolved = normalizeSpecies(prefix);
            if (resolved.isPresent()) {
                bestBoundary = boundary;
                bestSpecies = resolved.get();
            }
        }

        if (bestSpecies == null) {
            return Optional.empty();
        }

        // Moves past the whitespace run so the segment starts at the first property character, or
        // at raw.length() when only whitespace follows.
        int propertyStart = bestBoundary;
        while (propertyStart < raw.length() && Character.isWhitespace(raw.charAt(propertyStart))) {
            propertyStart++;
        }

        return Optional.of(new SuggestionSplit(bestSpecies, propertyStart, raw.substring(propertyStart)));
    }

    /**
     * Trailing whitespace is skipped first, then the scan runs back to the previous whitespace. So
     * "shiny lev" gives 6, but "shiny " gives 0 and the token includes the trailing space. Empty
     * input gives 0 and all-whitespace input gives input.length().
     */
    private static int findLastTokenStart(String input) {
        if (input == null || input.isEmpty()) {
            return 0;
        }

        int idx = input.length() - 1;
        while (idx >= 0 && Character.isWhitespace(input.charAt(idx))) {
            idx--;
        }
        if (idx < 0) {
            return input.length();
        }
        while (idx >= 0 && !Character.isWhitespace(input.charAt(idx))) {
            idx--;
        }

        return idx + 1;
    }

    /**
     * Case-insensitive prefix filter; a null or blank prefix offers every key in
     * COMMON_PROPERTY_SUGGESTIONS.
     */
    private static void suggestPropertyKeys(SuggestionsBuilder builder, String prefix) {
        String normalizedPrefix = prefix == null ? "" : prefix.toLowerCase(Locale.ROOT);
        for (String suggestion : COMMON_PROPERTY_SUGGESTIONS) {
            if (!normalizedPrefix.isBlank() && !suggestion.toLowerCase(Locale.ROOT).startsWith(normalizedPrefix)) {
                continue;
            }
            builder.suggest(suggestion);
        }
    }

    private static void suggestFormValues(String species, String valuePrefix, SuggestionsBuilder builder) {
        String normalizedPrefix = valuePrefix == null ? "" : valuePrefix.toLowerCase(Locale.ROOT);
        // Form names come from CobblemonFormResolver for the species chosen by the split, filtered
        // by a case-insensitive prefix.
        for (String formName : CobblemonFormResolver.getCanonicalFormNames(species)) {
            if (!normalizedPrefix.isBlank() && !formName.toLowerCase(Locale.ROOT).startsWith(normalizedPrefix)) {
                continue;
            }
            builder.suggest(formName);
        }
    }

    private static void suggestCosmeticValues(
        String species,
        String contextProperties,
        String valuePrefix,
        SuggestionsBuilder builder
    ) {
        String normalizedPrefix = valuePrefix == null ? "" : valuePrefix.toLowerCase(Locale.ROOT);
        // The context properties pass through withoutCosmeticProperties before an object is built
        // from the species and them; the item ids offered are those the resolver lists for that
        // object.
        String baseProperties = CosmeticDisguisePropertyResolver.withoutCosmeticProperties(contextProperties);
        Object pokemon = CobblemonVisualResolver.buildCanonicalPokemonForState(species, baseProperties);

        for (String itemId : CosmeticDisguisePropertyResolver.compatibleCosmeticItemIds(pokemon)) {
            // Null or blank ids are skipped before any prefix test.
            if (itemId == null || itemId.isBlank()) {
                continue;
            }

            String lower = itemId.toLowerCase(Locale.ROOT);
            if (normalizedPrefix.isBlank() || lower.startsWith(normalizedPrefix)) {
                builder.suggest(itemId);
            }

            // Ids in the "minecraft:" namespace are also offered without it, and each form is
            // tested against the prefix on its own, so typing "sti" can offer "stick" for
            // "minecraft:stick".
            if (itemId.startsWith("minecraft:")) {
                String shortId = itemId.substring("minecraft:".length());
                if (normalizedPrefix.isBlank() || shortId.toLowerCase(Locale.ROOT).startsWith(normalizedPrefix)) {
                    builder.suggest(shortId);
                }
            }
        }
    }

    /**
     * Returns a new list each time, so callers may change it freely.
     */
    public static List<String> listKnownSpeciesNamesForGui() {
        return new ArrayList<>(getKnownSpeciesNames());
    }

    /**
     * Uses the first of "getSpecies", "getAll" and "values" that is a public static no-argument
     * method and yields at least one name; a non-static one is skipped. A missing method moves on
     * to the next name, but any other throwable, including a class-load failure or one from
     * invoke, leaves the loop and returns an empty list.
     */
    private static List<String> getKnownSpeciesNames() {
        List<String> names = new ArrayList<>();

        try {
            Class<?> speciesClass = Class.forName(POKEMON_SPECIES_CLASS);

            for (String methodName : List.of("getSpecies", "getAll", "values")) {
                try {
                    Method method = speciesClass.getMethod(methodName);
                    if (!Modifier.isStatic(method.getModifiers()) || method.getParameterCount() != 0) {
                        continue;
                    }

                    Object result = method.invoke(null);
                    names.addAll(extractNames(result));
                    if (!names.isEmpty()) {
                        return dedupe(names);
                    }
                } catch (NoSuchMethodException ignored) {
                }
            }
        } catch (Throwable ignored) {
        }

        return dedupe(names);
    }

    /**
     * Attempts to resolve the PokemonSpecies handle matching the input.
     */
    public static Optional<Object> resolveSpeciesHandle(String input) {
        // Registry collections are scanned first; then, for each spelling, the fixed getters, the
        // identifier lookup and any static String method named like "byname" or "showdown". Every
        // result must pass speciesHandleMatchesQuery, so a lookup that returns some other species
        // is not accepted.
        String query = clean(input);
        if (query == null) {
            return Optional.empty();
        }

        try {
            Class<?> speciesClass = Class.forName(POKEMON_SPECIES_CLASS);

            Object fromLoadedRegistry = resolveSpeciesHandleFromCollections(speciesClass, query);
            if (fromLoadedRegistry != null) {
                return Optional.of(fromLoadedRegistry);
            }

            for (String candidate : candidateQueries(query)) {
                for (String methodName : List.of("getByName", "getByShowdownId")) {
                    Object result = invokeStaticLookup(speciesClass, methodName, candidate);
                    Object unwrapped = unwrapSpeciesHandle(result);
                    if (unwrapped != null && speciesHandleMatchesQuery(unwrapped, query)) {
                        return Optional.of(unwrapped);
                    }
                }

                Object identifierResult = invokeIdentifierLookup(speciesClass, candidate);
                Object identifierHandle = unwrapSpeciesHandle(identifierResult);
                if (identifierHandle != null && speciesHandleMatchesQuery(identifierHandle, query)) {
                    return Optional.of(identifierHandle);
                }

                for (Method method : speciesClass.getMethods()) {
                    if (!Modifier.isStatic(method.getModifiers())) {
                        continue;
                    }
                    if (method.getParameterCount() != 1 || method.getParameterTypes()[0] != String.class) {
                        continue;
                    }

                    String name = method.getName().toLowerCase(Locale.ROOT);
                    if (name.contains("byname") || name.contains("showdown")) {
                        Object result = method.invoke(null, candidate);
                        Object unwrapped = unwrapSpeciesHandle(result);
                        if (unwrapped != null && speciesHandleMatchesQuery(unwrapped, query)) {
                            return Optional.of(unwrapped);
                        }
                    }
                }
            }

            // Runs the same collection scan once more after every getter has failed, before giving
            // up with empty.
            fromLoadedRegistry = resolveSpeciesHandleFromCollections(speciesClass, query);
            if (fromLoadedRegistry != null) {
                return Optional.of(fromLoadedRegistry);
            }
        } catch (Throwable ignored) {
        }

        return Optional.empty();
    }

    /**
     * A missing method, a wrong signature and an exception thrown by the method all become null,
     * so callers treat "not found" and "error" alike.
     */
    private static Object invokeStaticLookup(Class<?> speciesClass, String methodName, String query) {
        try {
            Method method = speciesClass.getMethod(methodName, String.class);
            return method.invoke(null, query);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Each shape from identifierCandidates is split at its first colon into namespace and path,
     * the namespace defaulting to COBBLEMON_MOD_ID. The first shape whose lookup returns non-null
     * wins.
     */
    private static Object invokeIdentifierLookup(Class<?> speciesClass, String query) {
        if (query == null || query.isBlank()) {
            return null;
        }

        for (String identifier : identifierCandidates(query)) {
            int colon = identifier.indexOf(':');
            String namespace = colon >= 0 ? identifier.substring(0, colon) : COBBLEMON_MOD_ID;
            String path = colon >= 0 ? identifier.substring(colon + 1) : identifier;
            if (path == null || path.isBlank()) {
                continue;
            }

            try {
                // Any throwable, from building the argument or from the call, only moves on to the
                // next shape.
                Method method = speciesClass.getMethod("getByIdentifier", class_2960.class);
                Object result = method.invoke(null, class_2960.method_60655(namespace, path));
                if (result != null) {
                    return result;
                }
            } catch (Throwable ignored) {
                // Try the next identifier shape.
            }
        }

        return null;
    }

    /**
     * Tries the four collection names as static methods first, then on the object in the public
     * static INSTANCE field; if that field is absent the second pass is skipped and null is
     * returned.
     */
    private static Object resolveSpeciesHandleFromCollections(Class<?> speciesClass, String query) {
        for (String methodName : List.of("getSpecies", "getImplemented", "getAll", "values")) {
            Object result = invokeNoArgSpeciesCollection(speciesClass, null, methodName);
            Object matched = findMatchingSpeciesHandle(result, query);
            if (matched != null) {
                return matched;
            }
        }

        try {
            Object instance = speciesClass.getField("INSTANCE").get(null);
            for (String methodName : List.of("getSpecies", "getImplemented", "getAll", "values")) {
                Object result = invokeNoArgSpeciesCollection(speciesClass, instance, methodName);
                Object matched = findMatchingSpeciesHandle(result, query);
                if (matched != null) {
                    return matched;
                }
            }
        } catch (Throwable ignored) {
        }

        return null;
    }

    private static Object invokeNoArgSpeciesCollection(Class<?> speciesClass, Object target, String methodName) {
        try {
            Method method = speciesClass.getMethod(methodName);
            // A null target means a static call; a non-static method with no target gives null
            // instead of being invoked.
            if (target == null && !Modifier.isStatic(method.getModifiers())) {
                return null;
            }
            return method.invoke(target);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Walks Optionals, map values (keys are ignored) and collections depth-first in iteration
     * order, returning the first leaf that passes speciesHandleMatchesQuery.
     */
    private static Object findMatchingSpeciesHandle(Object result, String query) {
        if (result == null) {
            return null;
        }

        if (result instanceof Optional<?> optional) {
            return optional.map(innerValue -> findMatchingSpeciesHandle(innerValue, query)).orElse(null);
        }

        if (result instanceof Map<?, ?> map) {
            for (Object value : map.values()) {
                Object matched = findMatchingSpeciesHandle(value, query);
                if (matched != null) {
                    return matched;
                }
            }
            return null;
        }

        if (result instanceof Collection<?> collection) {
            for (Object entry : collection) {
                Object matched = findMatchingSpeciesHandle(entry, query);
                if (matched != null) {
                    return matched;
                }
            }
            return null;
        }

        Object handle = unwrapSpeciesHandle(result);
        if (handle != null && speciesHandleMatchesQuery(handle, query)) {
            return handle;
        }

        return null;
    }

    /**
     * Reduces an Optional or collection to its first non-null leaf with no matching check; any
     * other object, a map included, is returned as it is.
     */
    private static Object unwrapSpeciesHandle(Object result) {
        if (result == null) {
            return null;
        }

        if (result instanceof Optional<?> optional) {
            return optional.map(CobblemonSpeciesResolver::unwrapSpeciesHandle).orElse(null);
        }

        if (result instanceof Collection<?> collection) {
            for (Object entry : collection) {
                Object handle = unwrapSpeciesHandle(entry);
                if (handle != null) {
                    return handle;
                }
            }
            return null;
        }

        return result;
    }

    /**
     * Uses the first of getName, getShowdownId and getResourceIdentifier that gives non-blank
     * text, else the handle's toString, so any non-null lookup result produces some name.
     */
    private static String unwrapSpeciesName(Object result) {
        Object handle = unwrapSpeciesHandle(result);
        if (handle == null) {
            return null;
        }

        for (String getter : List.of("getName", "getShowdownId", "getResourceIdentifier")) {
            try {
                Method method = handle.getClass().getMethod(getter);
                Object value = method.invoke(handle);
                if (value == null) {
                    continue;
                }

                String normalized = clean(String.valueOf(value));
                if (normalized != null) {
                    return normalized;
                }
            } catch (Throwable ignored) {
            }
        }

        return clean(String.valueOf(handle));
    }

    /**
     * Matches when any name candidate, or failing that the compact identifier, equals the query
     * under normalizeComparison.
     */
    private static boolean speciesHandleMatchesQuery(Object handle, String query) {
        if (handle == null) {
            return false;
        }

        for (String candidate : extractSpeciesNameCandidates(handle)) {
            if (matchesSpeciesName(query, candidate)) {
                return true;
            }
        }

        String identifier = extractSpeciesIdentifier(handle);
        return identifier != null && matchesSpeciesName(query, identifier);
    }

    /**
     * Distinct cleaned values of the three getters in order, followed by the handle's toString
     * when it differs from them.
     */
    private static List<String> extractSpeciesNameCandidates(Object handle) {
        List<String> out = new ArrayList<>();
        if (handle == null) {
            return out;
        }

        for (String getter : List.of("getName", "getShowdownId", "getResourceIdentifier")) {
            try {
                Method method = handle.getClass().getMethod(getter);
                Object value = method.invoke(handle);
                String cleaned = clean(value == null ? null : String.valueOf(value));
                if (cleaned != null && !out.contains(cleaned)) {
                    out.add(cleaned);
                }
            } catch (Throwable ignored) {
            }
        }

        String fallback = clean(String.valueOf(handle));
        if (fallback != null && !out.contains(fallback)) {
            out.add(fallback);
        }

        return out;
    }

    /**
     * Prefers the resource identifier with its namespace dropped at the first colon, so
     * "cobblemon:mr_mime" becomes "mrmime"; then the showdown id, the name, and finally toString.
     */
    private static String extractSpeciesIdentifier(Object handle) {
        if (handle == null) {
            return null;
        }

        try {
            Method method = handle.getClass().getMethod("getResourceIdentifier");
            Object value = method.invoke(handle);
            String cleaned = clean(value == null ? null : String.valueOf(value));
            if (cleaned != null) {
                int colon = cleaned.indexOf(':');
                String namespacedBody = colon >= 0 ? cleaned.substring(colon + 1) : cleaned;
                String normalized = normalizeIdentifierToken(namespacedBody);
                if (normalized != null) {
                    return normalized;
                }
            }
        } catch (Throwable ignored) {
        }

        for (String getter : List.of("getShowdownId", "getName")) {
            try {
                Method method = handle.getClass().getMethod(getter);
                Object value = method.invoke(handle);
                String normalized = normalizeIdentifierToken(value == null ? null : String.valueOf(value));
                if (normalized != null) {
                    return normalized;
                }
            } catch (Throwable ignored) {
            }
        }

        return normalizeIdentifierToken(String.valueOf(handle));
    }

    private static String normalizeIdentifierToken(String value) {
        String cleaned = clean(value);
        if (cleaned == null) {
            return null;
        }

        // Strips spaces, hyphens, underscores, straight and curly apostrophes and dots after
        // lowercasing, so "Farfetch’d" gives "farfetchd"; unlike normalizeComparison, colons are
        // kept.
        String normalized = cleaned
            .toLowerCase(Locale.ROOT)
            .replace(" ", "")
            .replace("-", "")
            .replace("_", "")
            .replace("'", "")
            .replace("\u2019", "")
            .replace(".", "");
        return normalized.isBlank() ? null : normalized;
    }

    /**
     * An Optional is unwrapped once and each collection element is named through
     * unwrapSpeciesName. A map is not a Collection, so it yields one name taken from its toString.
     */
    private static List<String> extractNames(Object result) {
        List<String> out = new ArrayList<>();
        if (result == null) {
            return out;
        }

        if (result instanceof Optional<?> optional) {
            optional.ifPresent(value -> out.addAll(extractNames(value)));
            return out;
        }

        if (result instanceof Collection<?> collection) {
            for (Object entry : collection) {
                String name = unwrapSpeciesName(entry);
                if (name != null) {
                    out.add(name);
                }
            }
            return out;
        }

        String one = unwrapSpeciesName(result);
        if (one != null) {
            out.add(one);
        }

        return out;
    }

    /**
     * A null or blank query never matches, even against a null candidate.
     */
    private static boolean matchesSpeciesName(String query, String candidate) {
        String q = normalizeComparison(query);
        String c = normalizeComparison(candidate);
        return q != null && q.equals(c);
    }

    /**
     * Each variant removes only one kind of character, so "Mr. Mime" gives "Mr.Mime" and "Mr Mime"
     * but never "MrMime". Duplicates are dropped with order kept, so the input exactly as typed is
     * always tried first.
     */
    private static List<String> candidateQueries(String query) {
        List<String> out = new ArrayList<>();
        for (String candidate : List.of(
            query,
            query.toLowerCase(Locale.ROOT),
            query.replace(" ", ""),
            query.toLowerCase(Locale.ROOT).replace(" ", ""),
            query.replace("-", ""),
            query.toLowerCase(Locale.ROOT).replace("-", ""),
            query.replace("-", " "),
            query.toLowerCase(Locale.ROOT).replace("-", " "),
            query.replace("'", ""),
            query.toLowerCase(Locale.ROOT).replace("'", ""),
            query.replace("\u2019", ""),
            query.toLowerCase(Locale.ROOT).replace("\u2019", ""),
            query.replace(".", ""),
            query.toLowerCase(Locale.ROOT).replace(".", "")
        )) {
            String cleaned = clean(candidate);
            if (cleaned != null && !out.contains(cleaned)) {
                out.add(cleaned);
            }
        }

        return out;
    }

    /**
     * Example: "Mr. Mime" gives path "mr_mime", then "cobblemon:mr_mime", "mrmime" and
     * "cobblemon:mrmime"; a namespace already in the input is replaced by COBBLEMON_MOD_ID in the
     * prefixed forms.
     */
    private static List<String> identifierCandidates(String query) {
        List<String> out = new ArrayList<>();
        for (String candidate : candidateQueries(query)) {
            String cleaned = clean(candidate);
            if (cleaned == null) {
                continue;
            }

            String withoutNamespace = cleaned;
            int colon = withoutNamespace.indexOf(':');
            if (colon >= 0 && colon + 1 < withoutNamespace.length()) {
                withoutNamespace = withoutNamespace.substring(colon + 1);
            }

            String path = withoutNamespace
                .toLowerCase(Locale.ROOT)
                .replace(" ", "_")
                .replace("'", "")
                .replace("\u2019", "")
                .replace(".", "");

            addIdentifierCandidate(out, path);
            addIdentifierCandidate(out, COBBLEMON_MOD_ID + ":" + path);

            String withoutUnderscores = path.replace("_", "");
            addIdentifierCandidate(out, withoutUnderscores);
            addIdentifierCandidate(out, COBBLEMON_MOD_ID + ":" + withoutUnderscores);
        }

        return out;
    }

    private static void addIdentifierCandidate(List<String> out, String candidate) {
        String cleaned = clean(candidate);
        if (cleaned != null && !out.contains(cleaned)) {
            out.add(cleaned);
        }
    }

    /**
     * Drops everything up to the first colon when something follows it, then lowercases and
     * removes separators, any remaining colons included. "cobblemon:Mr_Mime" gives "mrmime", and
     * "mime:" keeps its colon until the final replace, giving "mime".
     */
    private static String normalizeComparison(String value) {
        String cleaned = clean(value);
        if (cleaned == null) {
            return null;
        }

        int colon = cleaned.indexOf(':');
        if (colon >= 0 && colon + 1 < cleaned.length()) {
            cleaned = cleaned.substring(colon + 1);
        }

        return cleaned
            .toLowerCase(Locale.ROOT)
            .replace(" ", "")
            .replace("-", "")
            .replace("_", "")
            .replace("'", "")
            .replace("\u2019", "")
            .replace(".", "")
            .replace(":", "");
    }

    /**
     * Needs a leading double quote with a closing unescaped one; the text between them is resolved
     * as is, backslashes included, and what follows becomes properties. "\"mr mime\" shiny"
     * resolves "mr mime" with properties "shiny".
     */
    private static Optional<ParsedDisguise> parseQuotedSpecies(String raw) {
        if (!raw.startsWith("\"") || raw.length() < 2) {
            return Optional.empty();
        }

        int closing = findClosingQuote(raw);
        if (closing <= 0) {
            return Optional.empty();
        }

        String quotedSpecies = raw.substring(1, closing);
        Optional<String> resolved = normalizeSpecies(quotedSpecies);
        if (resolved.isEmpty()) {
            return Optional.empty();
        }

        String properties = clean(raw.substring(closing + 1));
        return Optional.of(new ParsedDisguise(resolved.get(), properties));
    }

    /**
     * Scans from index 1; a backslash makes the next character skip the quote test. Returns -1
     * when no closing quote is found.
     */
    private static int findClosingQuote(String raw) {
        boolean escaped = false;
        for (int i = 1; i < raw.length(); i++) {
            char c = raw.charAt(i);
            if (escaped) {
                escaped = false;
                continue;
            }

            if (c == '\\') {
                escaped = true;
                continue;
            }

            if (c == '"') {
                return i;
            }
        }

        return -1;
    }

    /**
     * Records the index of the first character of each whitespace run, in ascending order; "mr
     * mime shiny" gives 2 and 8.
     */
    private static List<Integer> splitBoundaries(String raw) {
        List<Integer> out = new ArrayList<>();
        boolean inWhitespace = false;

        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            if (Character.isWhitespace(c)) {
                if (!inWhitespace) {
                    out.add(i);
                    inWhitespace = true;
                }
                continue;
            }

            inWhitespace = false;
        }

        return out;
    }

    /**
     * Drops null and blank entries and keeps only the first occurrence of each, preserving order.
     */
    private static List<String> dedupe(List<String> input) {
        List<String> out = new ArrayList<>();
        for (String item : input) {
            if (item == null || item.isBlank()) {
                continue;
            }
            if (!out.contains(item)) {
                out.add(item);
            }
        }
        return out;
    }

    /**
     * Trims; null and all-whitespace input both become null, which callers take as "no input".
     */
    private static String clean(String input) {
        if (input == null) {
            return null;
        }
        String trimmed = input.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    /**
     * species is the resolved display name; properties is the trimmed text after it, or null when
     * the whole input was the species.
     */
    public record ParsedDisguise(String species, String properties) {
    }
}
