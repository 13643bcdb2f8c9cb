/*
 * Decides whether a species, optionally with a form and shiny flag taken from a space-separated
 * property string, may be used for a transformation, and returns an allowed or denied GateResult
 * with a message. Checks run in a fixed order: the configured blacklist and whitelist, the
 * dex-requirement switch, the creative bypass, then the player's Cobblemon Pokédex progress for
 * the species or form, and finally the shiny restriction. The two entry points differ only in the
 * Pokédex source: a server player's data or the local client's data. All access to Cobblemon is by
 * reflection, and any failure there becomes null and then a denial. Alias indexes built from a
 * Pokédex's species-record map are shared in a weak, synchronized cache keyed by the Pokédex
 * object.
 */
package com.renbevio.pocketmorph;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

public final class CobblemonPokedexResolver {
    private static final String COBBLEMON_CLIENT_CLASS = "com.cobblemon.mod.common.client.CobblemonClient";
    private static final String POKEDEX_PROGRESS_CLASS = "com.cobblemon.mod.common.api.pokedex.PokedexEntryProgress";
    /**
     * Weak keys let an entry go once its Pokédex object is no longer strongly reachable elsewhere.
     */
    private static final Map<Object, SpeciesRecordLookupCache> SPECIES_RECORD_LOOKUP_CACHE =
        Collections.synchronizedMap(new WeakHashMap<>());

    private CobblemonPokedexResolver() {
    }

    /**
     * The factories swap a null detail for the text "allowed" or "denied", so detail is never null
     * when built through them.
     */
    public record GateResult(boolean allowed, String detail) {
        public static GateResult allowed(String detail) {
            return new GateResult(true, detail == null ? "allowed" : detail);
        }

        public static GateResult denied(String detail) {
            return new GateResult(false, detail == null ? "denied" : detail);
        }
    }

    /**
     * Server-side gate. A blacklisted species is denied even for creative players, because the
     * list check runs before the bypass. On success the progress result is returned, not the shiny
     * one, so its message names the dex requirement.
     */
    public static GateResult canUseSpecies(
        net.minecraft.class_3222 player,
        String species,
        String properties,
        PocketMorphConfig.TransformationOptions options
    ) {
        // Later code reads options only through safeOptions.
        PocketMorphConfig.TransformationOptions safeOptions = PocketMorphConfig.sanitizeTransformationOptions(options);
        // Runs before the OFF check, so the species lists still apply when dex gating is off.
        GateResult explicitListGate = checkExplicitSpeciesLists(species, safeOptions);
        if (!explicitListGate.allowed()) {
            return explicitListGate;
        }

        PocketMorphConfig.TransformationDexRequirement requirement = safeOptions.dexRequirement;
        if (requirement == null || requirement == PocketMorphConfig.TransformationDexRequirement.OFF) {
            return GateResult.allowed("dex restriction disabled");
        }

        // The bypass needs both the player check and the config flag; it is tested before player
        // is known to be non-null, hence the guard.
        if (player != null && player.method_7337() && safeOptions.enableCreativeModePokedexBypass) {
            return GateResult.allowed("creative mode bypass enabled");
        }

        if (player == null || !CobblemonSpeciesResolver.isCobblemonLoaded()) {
            return GateResult.denied("Cobblemon Pokédex data is unavailable right now.");
        }

        // Null when Cobblemon's player data manager or this player's Pokédex cannot be reached.
        Object pokedexManager = resolveServerPokedexManager(player);
        if (pokedexManager == null) {
            return GateResult.denied("Pokédex data is unavailable on this server right now.");
        }

        // A species with no record in the Pokédex counts as neither seen nor caught.
        Object speciesRecord = resolveSpeciesRecord(pokedexManager, species);
        // With "form=alolan" in properties, targetLabel becomes "vulpix (form=alolan)" for species
        // "vulpix".
        Optional<String> requestedForm = extractRequestedForm(properties);
        String targetLabel = requestedForm
            .map(form -> species + " (form=" + form + ")")
            .orElse(species);

        if (speciesRecord == null) {
            return switch (requirement) {
                case SEEN -> GateResult.denied("Transformation locked: you have not seen " + targetLabel + " in your Pokédex yet.");
                case CAUGHT -> GateResult.denied("Transformation locked: you have not caught " + targetLabel + " in your Pokédex yet.");
                case OFF -> GateResult.allowed("dex restriction disabled");
            };
        }

        // A requested form is checked against that form's own record; without one, species-wide
        // progress is used.
        GateResult progressGate = requestedForm
            .map(form -> checkFormRequirement(speciesRecord, form, requirement, targetLabel))
            .orElseGet(() -> checkSpeciesRequirement(speciesRecord, requirement, targetLabel));
        if (!progressGate.allowed()) {
            return progressGate;
        }
        // Runs only after progress passes, so a shiny request for an unseen species reports the
        // progress failure.
        GateResult shinyGate = checkShinyRestrictionIfNeeded(speciesRecord, requestedForm, requirement, targetLabel, properties, safeOptions);
        if (!shinyGate.allowed()) {
            return shinyGate;
        }
        return progressGate;
    }

    /**
     * Client-side gate with the creative bypass never taken.
     */
    public static GateResult canUseSpecies(
        String species,
        String properties,
        PocketMorphConfig.TransformationOptions options
    ) {
        return canUseSpecies(species, properties, options, false);
    }

    /**
     * Same sequence as the server overload, except the caller states whether the creative bypass
     * may apply and progress comes from the client's Pokédex.
     */
    public static GateResult canUseSpecies(
        String species,
        String properties,
        PocketMorphConfig.TransformationOptions options,
        boolean allowCreativeModeBypass
    ) {
        PocketMorphConfig.TransformationOptions safeOptions = PocketMorphConfig.sanitizeTransformationOptions(options);
        GateResult explicitListGate = checkExplicitSpeciesLists(species, safeOptions);
        if (!explicitListGate.allowed()) {
            return explicitListGate;
        }

        PocketMorphConfig.TransformationDexRequirement requirement = safeOptions.dexRequirement;
        if (requirement == null || requirement == PocketMorphConfig.TransformationDexRequirement.OFF) {
            return GateResult.allowed("dex restriction disabled");
        }

        if (allowCreativeModeBypass && safeOptions.enableCreativeModePokedexBypass) {
            return GateResult.allowed("creative mode bypass enabled");
        }

        if (!CobblemonSpeciesResolver.isCobblemonLoaded()) {
            return GateResult.denied("Cobblemon Pokédex data is unavailable right now.");
        }

        Object pokedexManager = resolveClientPokedexManager();
        if (pokedexManager == null) {
            return GateResult.denied("Pokédex data is unavailable on this client right now.");
        }

        Object speciesRecord = resolveSpeciesRecord(pokedexManager, species);
        Optional<String> requestedForm = extractRequestedForm(properties);
        String targetLabel = requestedForm
            .map(form -> species + " (form=" + form + ")")
            .orElse(species);

        if (speciesRecord == null) {
            return switch (requirement) {
                case SEEN -> GateResult.denied("Transformation locked: you have not seen " + targetLabel + " in your Pokédex yet.");
                case CAUGHT -> GateResult.denied("Transformation locked: you have not caught " + targetLabel + " in your Pokédex yet.");
                case OFF -> GateResult.allowed("dex restriction disabled");
            };
        }

        GateResult progressGate = requestedForm
            .map(form -> checkFormRequirement(speciesRecord, form, requirement, targetLabel))
            .orElseGet(() -> checkSpeciesRequirement(speciesRecord, requirement, targetLabel));
        if (!progressGate.allowed()) {
            return progressGate;
        }
        GateResult shinyGate = checkShinyRestrictionIfNeeded(speciesRecord, requestedForm, requirement, targetLabel, properties, safeOptions);
        if (!shinyGate.allowed()) {
            return shinyGate;
        }
        return progressGate;
    }

    /**
     * Blacklist wins over whitelist: a species on both lists is denied.
     */
    private static GateResult checkExplicitSpeciesLists(String species, PocketMorphConfig.TransformationOptions options) {
        if (options == null) {
            return GateResult.allowed("explicit species filters disabled");
        }

        if (options.enableSpeciesBlacklist && matchesConfiguredSpecies(species, options.speciesBlacklist)) {
            return GateResult.denied("Transformation blocked: " + species + " is on the server blacklist.");
        }
        // With the whitelist enabled but empty, matchesConfiguredSpecies returns false, so every
        // species is denied.
        if (options.enableSpeciesWhitelist && !matchesConfiguredSpecies(species, options.speciesWhitelist)) {
            return GateResult.denied("Transformation blocked: " + species + " is not on the server whitelist.");
        }
        return GateResult.allowed("explicit species filters passed");
    }

    /**
     * Matches when any spelling variant of the species equals any variant of an entry. Example:
     * entry "cobblemon:hooh" matches species "Ho-Oh", since both produce "hooh".
     */
    private static boolean matchesConfiguredSpecies(String species, List<String> configuredEntries) {
        if (species == null || species.isBlank() || configuredEntries == null || configuredEntries.isEmpty()) {
            return false;
        }
        List<String> speciesCandidates = candidateSpeciesIds(species);
        for (String entry : configuredEntries) {
            if (entry == null || entry.isBlank()) {
                continue;
            }
            List<String> entryCandidates = candidateSpeciesIds(entry);
            for (String speciesCandidate : speciesCandidates) {
                for (String entryCandidate : entryCandidates) {
                    if (speciesCandidate.equalsIgnoreCase(entryCandidate)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Only requests that ask for a shiny are checked, and only while the shiny option and a dex
     * requirement are both on.
     */
    private static GateResult checkShinyRestrictionIfNeeded(
        Object speciesRecord,
        Optional<String> requestedForm,
        PocketMorphConfig.TransformationDexRequirement requirement,
        String targetLabel,
        String properties,
        PocketMorphConfig.TransformationOptions options
    ) {
        if (options == null || !options.enforcePokedexShinyRestrictions) {
            return GateResult.allowed("shiny dex restriction disabled");
        }
        if (requirement == null || requirement == PocketMorphConfig.TransformationDexRequirement.OFF) {
            return GateResult.allowed("dex restriction disabled");
        }
        if (!hasRequestedShiny(properties)) {
            return GateResult.allowed("non-shiny request");
        }

        // Without a form in properties, the first form record found under a common default name
        // stands in.
        Object formRecord = requestedForm
            .map(form -> invoke(speciesRecord, "getFormRecord", form))
            .orElseGet(() -> firstKnownDefaultFormRecord(speciesRecord));
        // With no form record, a species-level "shiny" aspect is accepted instead.
        if (formRecord == null) {
            Boolean speciesAspect = invokeBoolean(speciesRecord, "hasAspect", "shiny");
            if (Boolean.TRUE.equals(speciesAspect)) {
                return GateResult.allowed("Pokédex shiny aspect discovered for " + targetLabel);
            }
            return GateResult.denied("Shiny transformation locked: shiny " + targetLabel + " has not been discovered in your Pokédex yet.");
        }
        // Boolean.TRUE also matches a primitive boolean parameter, because invoke boxes parameter
        // types before the check.
        Boolean seenShiny = invokeBoolean(formRecord, "hasSeenShinyState", Boolean.TRUE);
        if (Boolean.TRUE.equals(seenShiny)) {
            return GateResult.allowed("Pokédex shiny requirement satisfied for " + targetLabel);
        }
        return GateResult.denied("Shiny transformation locked: shiny " + targetLabel + " has not been discovered in your Pokédex yet.");
    }

    /**
     * Returns the record of the first name, in list order, for which getFormRecord gives non-null.
     */
    private static Object firstKnownDefaultFormRecord(Object speciesRecord) {
        if (speciesRecord == null) {
            return null;
        }
        for (String candidate : List.of("normal", "default", "base", "regular", "standard")) {
            Object formRecord = invoke(speciesRecord, "getFormRecord", candidate);
            if (formRecord != null) {
                return formRecord;
            }
        }
        return null;
    }

    /**
     * True for a bare "shiny" token, a "shiny=" token with value true, yes or 1, or an
     * aspect/aspects token whose value contains "shiny".
     */
    private static boolean hasRequestedShiny(String properties) {
        if (properties == null || properties.isBlank()) {
            return false;
        }
        // Trimming first keeps split from producing a leading empty token.
        String[] tokens = properties.trim().split("\\s+");
        for (String token : tokens) {
            if (token == null || token.isBlank()) {
                continue;
            }
            String lower = token.toLowerCase(Locale.ROOT);
            if (lower.equals("shiny")) {
                return true;
            }
            int eq = lower.indexOf('=');
            // Skips tokens with no '=', a leading '=' or nothing after it, so "shiny=" is ignored.
            if (eq <= 0 || eq >= lower.length() - 1) {
                continue;
            }
            String key = lower.substring(0, eq).trim();
            String value = lower.substring(eq + 1).trim();
            // The first shiny= token settles the answer: in "shiny=false aspect=shiny" it returns
            // false before the aspect token is read.
            if (key.equals("shiny")) {
                return value.equals("true") || value.equals("yes") || value.equals("1");
            }
            if ((key.equals("aspect") || key.equals("aspects")) && value.contains("shiny")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Species-wide check through the record's hasAtLeast method against a Pokédex progress enum
     * constant.
     */
    private static GateResult checkSpeciesRequirement(Object speciesRecord, PocketMorphConfig.TransformationDexRequirement requirement, String targetLabel) {
        // SEEN maps to the constant named ENCOUNTERED; CAUGHT to CAUGHT.
        Object threshold = resolveProgressEnum(requirement == PocketMorphConfig.TransformationDexRequirement.CAUGHT ? "CAUGHT" : "ENCOUNTERED");
        if (threshold == null) {
            return GateResult.denied("Pokédex progress could not be verified on this Cobblemon build.");
        }
        // A missing method, a failed call or a non-Boolean result all yield null, which counts as
        // not passing.
        Boolean passes = invokeBoolean(speciesRecord, "hasAtLeast", threshold);
        if (Boolean.TRUE.equals(passes)) {
            return GateResult.allowed("Pokédex requirement satisfied for " + targetLabel);
        }
        return switch (requirement) {
            case SEEN -> GateResult.denied("Transformation locked: you have not seen " + targetLabel + " in your Pokédex yet.");
            case CAUGHT -> GateResult.denied("Transformation locked: you have not caught " + targetLabel + " in your Pokédex yet.");
            case OFF -> GateResult.allowed("dex restriction disabled");
        };
    }

    /**
     * Form check that reads the form record's knowledge value instead of calling hasAtLeast.
     */
    private static GateResult checkFormRequirement(Object speciesRecord, String formName, PocketMorphConfig.TransformationDexRequirement requirement, String targetLabel) {
        Object formRecord = invoke(speciesRecord, "getFormRecord", formName);
        if (formRecord == null) {
            return switch (requirement) {
                case SEEN -> GateResult.denied("Transformation locked: you have not seen " + targetLabel + " in your Pokédex yet.");
                case CAUGHT -> GateResult.denied("Transformation locked: you have not caught " + targetLabel + " in your Pokédex yet.");
                case OFF -> GateResult.allowed("dex restriction disabled");
            };
        }

        Object knowledge = invoke(formRecord, "getKnowledge");
        if (knowledge == null) {
            return GateResult.denied("Pokédex form progress could not be verified on this Cobblemon build.");
        }

        // Compared by its string form in upper case, so the knowledge value's type is not needed.
        String knowledgeName = String.valueOf(knowledge).trim().toUpperCase(Locale.ROOT);
        // Example: knowledge "ENCOUNTERED" passes SEEN but not CAUGHT; only "NONE" fails SEEN.
        boolean passes = switch (requirement) {
            case SEEN -> !knowledgeName.equals("NONE");
            case CAUGHT -> knowledgeName.equals("CAUGHT");
            case OFF -> true;
        };
        if (passes) {
            return GateResult.allowed("Pokédex requirement satisfied for " + targetLabel);
        }
        return switch (requirement) {
            case SEEN -> GateResult.denied("Transformation locked: you have not seen " + targetLabel + " in your Pokédex yet.");
            case CAUGHT -> GateResult.denied("Transformation locked: you have not caught " + targetLabel + " in your Pokédex yet.");
            case OFF -> GateResult.allowed("dex restriction disabled");
        };
    }

    /**
     * Returns this player's Pokédex object, or null when any step fails.
     */
    private static Object resolveServerPokedexManager(net.minecraft.class_3222 player) {
        try {
            Class<?> cobblemonClass = Class.forName("com.cobblemon.mod.common.Cobblemon");
            Object instance = null;
            try {
                Field instanceField = cobblemonClass.getField("INSTANCE");
                instance = instanceField.get(null);
            } catch (Throwable ignored) {
            }
            // The player data manager is sought first through a getter on the INSTANCE singleton,
            // then in a static field, then in an instance field.
            Object manager = (instance != null) ? invoke(instance, "getPlayerDataManager") : null;
            if (manager == null) {
                // readField on a Class reads a static field of that class.
                manager = readField(cobblemonClass, "playerDataManager");
            }
            if (manager == null) {
                manager = readField(instance, "playerDataManager");
            }
            if (manager == null) {
                return null;
            }
            // The lookup is tried first with the player object, then with the value of
            // player.method_5667().
            Object byPlayer = invoke(manager, "getPokedexData", player);
            if (byPlayer != null) {
                return byPlayer;
            }
            return invoke(manager, "getPokedexData", player.method_5667());
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Returns the local client's Pokédex object, or null.
     */
    private static Object resolveClientPokedexManager() {
        try {
            Class<?> cobblemonClientClass = Class.forName(COBBLEMON_CLIENT_CLASS);
            Object holder = null;
            try {
                Field instanceField = cobblemonClientClass.getField("INSTANCE");
                holder = instanceField.get(null);
            } catch (Throwable ignored) {
            }
            // Without an INSTANCE field the Class itself becomes the holder, so invoke and
            // readField work on static members.
            if (holder == null) {
                holder = cobblemonClientClass;
            }
            Object viaGetter = invoke(holder, "getClientPokedexData");
            if (viaGetter != null) {
                return viaGetter;
            }
            return readField(holder, "clientPokedexData");
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Finds the record for a species id written in any supported spelling, or null.
     */
    private static Object resolveSpeciesRecord(Object pokedexManager, String species) {
        Object rawMap = invoke(pokedexManager, "getSpeciesRecords");
        Map<?, ?> map;
        // The getter is preferred; the speciesRecords field is the fallback, and anything other
        // than a Map gives null.
        if (rawMap instanceof Map<?, ?> directMap) {
            map = directMap;
        } else {
            rawMap = readField(pokedexManager, "speciesRecords");
            if (!(rawMap instanceof Map<?, ?> fallbackMap)) {
                return null;
            }
            map = fallbackMap;
        }
        // Keys are indexed by their String.valueOf text, so non-String keys are found when that
        // text is the species id.
        SpeciesRecordLookupCache lookup = speciesRecordLookupCache(pokedexManager, map);
        // Candidates are tried in order; a key whose stored value is null does not end the search.
        for (String candidate : candidateSpeciesIds(species)) {
            Object originalKey = lookup.aliasToKey().get(candidate.toLowerCase(Locale.ROOT));
            if (originalKey == null) {
                continue;
            }
            Object value = map.get(originalKey);
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    // Reuses the alias index while the record map is the same instance with the same size.
    private static SpeciesRecordLookupCache speciesRecordLookupCache(Object pokedexManager, Map<?, ?> map) {
        // Locks on the synchronized map itself, the same lock its own methods use, so the check
        // and rebuild happen as one step.
        synchronized (SPECIES_RECORD_LOOKUP_CACHE) {
            SpeciesRecordLookupCache cached = SPECIES_RECORD_LOOKUP_CACHE.get(pokedexManager);
            // Identity comparison, so a new map instance always triggers a rebuild.
            if (cached != null && cached.sourceMap() == map && cached.sourceSize() == map.size()) {
                return cached;
            }

            // Sized for about three aliases per key.
            HashMap<String, Object> aliases = new HashMap<>(Math.max(16, map.size() * 3));
            for (Object key : map.keySet()) {
                if (key == null) {
                    continue;
                }
                String keyText = String.valueOf(key).trim();
                if (keyText.isBlank()) {
                    continue;
                }
                for (String alias : candidateSpeciesIds(keyText)) {
                    // When two keys share an alias, the key met first in keySet order keeps it.
                    aliases.putIfAbsent(alias.toLowerCase(Locale.ROOT), key);
                }
            }
            // The alias map is copied into an immutable map before being shared.
            SpeciesRecordLookupCache rebuilt = new SpeciesRecordLookupCache(map, map.size(), Map.copyOf(aliases));
            SPECIES_RECORD_LOOKUP_CACHE.put(pokedexManager, rebuilt);
            return rebuilt;
        }
    }

    /**
     * Holds the source map and its size at build time, which decide reuse, plus the
     * alias-to-original-key index.
     */
    private record SpeciesRecordLookupCache(Map<?, ?> sourceMap, int sourceSize, Map<String, Object> aliasToKey) {
    }

    // Lowercase spelling variants of a species id, with and without the cobblemon namespace.
    private static List<String> candidateSpeciesIds(String species) {
        // A null or blank id gives an empty list, which matches nothing.
        List<String> out = new ArrayList<>();
        String cleaned = species == null ? "" : species.trim().toLowerCase(Locale.ROOT);
        if (cleaned.isBlank()) {
            return out;
        }
        addCandidate(out, cleaned);
        addCandidate(out, cleaned.replace(' ', '_'));
        addCandidate(out, cleaned.replace(' ', '-'));
        addCandidate(out, cleaned.replace(" ", ""));
        addCandidate(out, cleaned.replace("_", ""));
        addCandidate(out, cleaned.replace("-", ""));
        addCandidate(out, cleaned.replace("'", ""));
        addCandidate(out, cleaned.replace("’", ""));

        // Only first-pass variants are expanded; values added in the loop are not expanded again.
        // Example: "Ho-Oh" gives ho-oh, hooh, cobblemon:ho-oh, cobblemon:hooh.
        List<String> snapshot = List.copyOf(out);
        for (String value : snapshot) {
            String compact = value
                .replace(" ", "")
                .replace("_", "")
                .replace("-", "")
                .replace("'", "")
                .replace("’", "");
            addCandidate(out, compact);
            // A namespaced id also yields its bare body, so "cobblemon:ho-oh" gains "ho-oh" and
            // "hooh".
            if (value.contains(":")) {
                String namespacedBody = value.substring(value.indexOf(':') + 1);
                addCandidate(out, namespacedBody);
                addCandidate(out, namespacedBody
                    .replace(" ", "")
                    .replace("_", "")
                    .replace("-", "")
                    .replace("'", "")
                    .replace("’", ""));
            } else {
                // A bare id gains the cobblemon namespace in its plain and compact forms.
                addCandidate(out, "cobblemon:" + value);
                addCandidate(out, "cobblemon:" + compact);
            }
        }
        return out;
    }

    /**
     * Skips blank and duplicate values while keeping insertion order, which sets lookup priority.
     */
    private static void addCandidate(List<String> out, String candidate) {
        if (candidate == null || candidate.isBlank() || out.contains(candidate)) {
            return;
        }
        out.add(candidate);
    }

    /**
     * Returns the value of the first form= token, whose key is case-insensitive; the value keeps
     * its case.
     */
    private static Optional<String> extractRequestedForm(String properties) {
        if (properties == null || properties.isBlank()) {
            return Optional.empty();
        }
        // Tokens without a usable key=value shape are skipped, including empty ones from leading
        // spaces.
        for (String token : properties.split("\\s+")) {
            int eq = token.indexOf('=');
            if (eq <= 0 || eq >= token.length() - 1) {
                continue;
            }
            String key = token.substring(0, eq).trim();
            String value = token.substring(eq + 1).trim();
            if (key.equalsIgnoreCase("form") && !value.isBlank()) {
                return Optional.of(value);
            }
        }
        return Optional.empty();
    }

    /**
     * Null when the class is missing, is not an enum, or has no constant with that name.
     */
    private static Object resolveProgressEnum(String name) {
        try {
            @SuppressWarnings({"rawtypes", "unchecked"})
            Class<? extends Enum> enumClass = Class.forName(POKEDEX_PROGRESS_CLASS).asSubclass(Enum.class);
            return Enum.valueOf(enumClass, name);
        } catch (Throwable ignored) {
            return null;
        }
    }

    // Calls the first public method whose name and argument types match; null on any failure.
    private static Object invoke(Object target, String methodName, Object... args) {
        // A Class target means a static call; any other object an instance call.
        if (target == null) {
            return null;
        }
        Class<?> type = (target instanceof Class<?> clazz) ? clazz : target.getClass();
        Method best = null;
        for (Method method : type.getMethods()) {
            if (!method.getName().equals(methodName) || method.getParameterCount() != args.length) {
                continue;
            }
            // The search ends at the first method that fits, in the order getMethods returns them.
            if (parametersAccept(method.getParameterTypes(), args)) {
                best = method;
                break;
            }
        }
        if (best == null) {
            return null;
        }
        try {
            // Any exception from the call, including one thrown by the target method, turns into
            // null.
            return best.invoke(target instanceof Class ? null : target, args);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * A null argument passes for any parameter type, including a primitive one; if the call then
     * fails, invoke returns null.
     */
    private static boolean parametersAccept(Class<?>[] parameterTypes, Object[] args) {
        for (int i = 0; i < parameterTypes.length; i++) {
            Object arg = args[i];
            if (arg == null) {
                continue;
            }
            // Boxing the parameter type lets a boxed argument such as Integer match an int
            // parameter.
            Class<?> param = wrap(parameterTypes[i]);
            if (!param.isInstance(arg)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Maps each primitive type to its wrapper; non-primitive types, and void, are returned as
     * given.
     */
    private static Class<?> wrap(Class<?> type) {
        if (!type.isPrimitive()) {
            return type;
        }
        if (type == boolean.class) return Boolean.class;
        if (type == byte.class) return Byte.class;
        if (type == short.class) return Short.class;
        if (type == int.class) return Integer.class;
        if (type == long.class) return Long.class;
        if (type == float.class) return Float.class;
        if (type == double.class) return Double.class;
        if (type == char.class) return Character.class;
        return type;
    }

    /**
     * Null when the call fails or returns a non-Boolean; callers treat null as false through
     * Boolean.TRUE.equals.
     */
    private static Boolean invokeBoolean(Object target, String methodName, Object... args) {
        Object result = invoke(target, methodName, args);
        return result instanceof Boolean b ? b : null;
    }

    /**
     * Reads a field of any visibility by name, or null on any failure.
     */
    private static Object readField(Object target, String fieldName) {
        if (target == null) {
            return null;
        }
        try {
            Class<?> type = (target instanceof Class<?> clazz) ? clazz : target.getClass();
            // getDeclaredField looks only at this exact class, so inherited fields are not found.
            Field field = type.getDeclaredField(fieldName);
            field.setAccessible(true);
            return field.get(target instanceof Class ? null : target);
        } catch (Throwable ignored) {
            return null;
        }
    }
}
