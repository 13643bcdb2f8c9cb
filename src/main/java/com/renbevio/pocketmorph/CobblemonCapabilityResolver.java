/*
 * Works out whether a species, with optional property text, can fly, breathe underwater, resist
 * fire, get a land-speed boost or get ground mining haste, and reads its base speed and attack,
 * touching Cobblemon only through reflection and Class.forName. resolve gathers results from up to
 * four paths: registered species/form data, a PokemonProperties built with its no-arg constructor
 * and setters, static parse methods, and parse methods on a Companion object. Each path turns some
 * reflected object into a subject for extractCapabilities, which walks fixed getter chains. Only
 * resolved results are kept, and they are merged by OR-ing the flags and taking the first non-null
 * stats. Every failure is swallowed and becomes an unknown result rather than an exception.
 */
package com.renbevio.pocketmorph;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public final class CobblemonCapabilityResolver {
    /**
     * Loaded by name in resolve. If the class is absent, Class.forName throws, and only the
     * registered-data candidate, which was added before the lookup, survives.
     */
    private static final String POKEMON_PROPERTIES_CLASS = "com.cobblemon.mod.common.api.pokemon.PokemonProperties";

    private CobblemonCapabilityResolver() {
    }

    /**
     * Runs only the registered species/form path and skips every PokemonProperties construction
     * and parse path. A resolved result carries the detail "registered species/form capability
     * data".
     */
    public static CapabilityResult resolveRegisteredSpeciesDataOnly(String species, String properties) {
        return tryResolveRegisteredSpeciesData(species, properties);
    }

    /**
     * Candidate order matters because merging keeps the first non-null baseSpeed and baseAttack.
     * Registered data wins over direct construction, which wins over the class parsers, which win
     * over the companion parsers. Flags are OR-ed, so any one path reporting true makes the merged
     * flag true.
     */
    public static CapabilityResult resolve(String species, String properties, Object world) {
        String combined = buildCombined(species, properties);
        ArrayList<CapabilityResult> candidates = new ArrayList<CapabilityResult>();
        // A single try wraps all four steps, so a throw in a later step still keeps the candidates
        // already added before it.
        try {
            addResolvedCandidate(candidates, tryResolveRegisteredSpeciesData(species, properties));
            Class<?> propertiesClass = Class.forName(POKEMON_PROPERTIES_CLASS);
            addResolvedCandidate(candidates, tryResolveDirectProperties(propertiesClass, species, properties, world));
            addResolvedCandidate(candidates, tryParseOnClass(propertiesClass, combined, species, properties, world));
            addResolvedCandidate(candidates, tryParseOnCompanion(propertiesClass, combined, species, properties, world));
        } catch (Throwable ignored) {
            // Cobblemon may not be present or may not expose a supported PokemonProperties API.
        }
        // If no candidate resolved, the merge returns an unknown result with "capability lookup
        // unavailable".
        return mergeResolvedCandidates(candidates);
    }

    /**
     * Drops null and unresolved results, so the merge's "merged N ..." count covers only paths
     * that produced data.
     */
    private static void addResolvedCandidate(List<CapabilityResult> candidates, CapabilityResult candidate) {
        if (candidates == null || candidate == null || !candidate.resolved()) {
            return;
        }
        candidates.add(candidate);
    }

    /**
     * Prefers the capabilities of the requested or standard form. It falls back to the species
     * handle only when the form gave no resolved result, or when the form handle is the species
     * handle itself. Because only one candidate is ever merged, the merge step only recomputes the
     * land-speed flag and sets a detail string.
     */
    private static CapabilityResult tryResolveRegisteredSpeciesData(String species, String properties) {
        try {
            Object speciesHandle = CobblemonSpeciesResolver.resolveSpeciesHandle(species).orElse(null);
            if (speciesHandle == null) {
                return CapabilityResult.unknown("registered species data unavailable for " + species);
            }

            ArrayList<CapabilityResult> candidates = new ArrayList<CapabilityResult>();
            Object formHandle = resolveRegisteredFormHandle(speciesHandle, species, properties);
            // The identity check stops the same object from being read twice, once as form and
            // once as species.
            if (formHandle != null && formHandle != speciesHandle) {
                addResolvedCandidate(candidates, extractCapabilities(formHandle));
            }
            // The species handle is read only when the form produced nothing resolved, so form
            // data is never mixed with species data.
            if (candidates.isEmpty()) {
                addResolvedCandidate(candidates, extractCapabilities(speciesHandle));
            }

            CapabilityResult result = mergeResolvedCandidates(candidates);
            if (!result.resolved()) {
                return result;
            }

            // The result is rebuilt only to replace the merge detail ("merged 1 capability
            // resolution path(s)") with a fixed label. All flag and stat values are copied
            // unchanged.
            return CapabilityResult.resolved(
                    result.canFly(),
                    result.canBreatheUnderwater(),
                    result.canResistFire(),
                    result.canUseGroundedLandSpeedBoost(),
                    result.canUseGroundTypeMiningHaste(),
                    result.baseSpeed(),
                    result.baseAttack(),
                    "registered species/form capability data"
            );
        } catch (Throwable ignored) {
            // Catches Throwable, so linkage errors from absent Cobblemon classes also end up here
            // as an unknown result.
            return CapabilityResult.unknown("registered species capability lookup unavailable");
        }
    }

    /**
     * A form named in the property text is matched through CobblemonFormResolver. With no form
     * requested, or no match, it falls back to the species' standard form under either getter
     * name. It returns null when neither getter exists or both return null.
     */
    private static Object resolveRegisteredFormHandle(Object speciesHandle, String species, String properties) {
        if (speciesHandle == null) {
            return null;
        }

        String requestedForm = ResolvedDisguiseProperties.from(properties).form();
        if (requestedForm != null && !requestedForm.isBlank()) {
            Object matched = CobblemonFormResolver.resolveFormMatch(species, requestedForm)
                    .map(CobblemonFormResolver.FormMatch::formHandle)
                    .orElse(null);
            if (matched != null) {
                return matched;
            }
        }

        // Both getter calls are evaluated before firstNonNull runs, because they are varargs
        // arguments. So standardForm is invoked even when getStandardForm already returned a
        // value.
        return firstNonNull(
                invokeZeroArg(speciesHandle, "getStandardForm"),
                invokeZeroArg(speciesHandle, "standardForm")
        );
    }

    /**
     * Candidate land-speed flags are ignored and the flag is recomputed from the merged values.
     * Example: A(canFly=true, baseSpeed=null) and B(canFly=false, baseSpeed=100) merge to
     * canFly=true and baseSpeed=100. The boost is then false, because the merged result can fly.
     */
    private static CapabilityResult mergeResolvedCandidates(List<CapabilityResult> candidates) {
        if (candidates == null || candidates.isEmpty()) {
            return CapabilityResult.unknown("capability lookup unavailable");
        }

        boolean canFly = false;
        boolean canBreatheUnderwater = false;
        boolean canResistFire = false;
        boolean canUseGroundTypeMiningHaste = false;
        Integer baseSpeed = null;
        Integer baseAttack = null;

        // Null or unresolved entries are skipped here as well, so they never contribute flags or
        // stats.
        for (CapabilityResult candidate : candidates) {
            if (candidate == null || !candidate.resolved()) {
                continue;
            }

            canFly |= candidate.canFly();
            canBreatheUnderwater |= candidate.canBreatheUnderwater();
            canResistFire |= candidate.canResistFire();
            canUseGroundTypeMiningHaste |= candidate.canUseGroundTypeMiningHaste();

            // First non-null wins, so the candidate order set in resolve decides which path's
            // stats are reported.
            if (baseSpeed == null && candidate.baseSpeed() != null) {
                baseSpeed = candidate.baseSpeed();
            }
            if (baseAttack == null && candidate.baseAttack() != null) {
                baseAttack = candidate.baseAttack();
            }
        }

        // The threshold is inclusive: a baseSpeed of 95 qualifies and 94 does not. Merged flight
        // or underwater breathing cancels the boost even for very fast species.
        boolean canUseGroundedLandSpeedBoost = baseSpeed != null && baseSpeed >= 95 && !canFly && !canBreatheUnderwater;
        return CapabilityResult.resolved(
                canFly,
                canBreatheUnderwater,
                canResistFire,
                canUseGroundedLandSpeedBoost,
                canUseGroundTypeMiningHaste,
                baseSpeed,
                baseAttack,
                "merged " + candidates.size() + " capability resolution path(s)"
        );
    }

    /**
     * Tries each spelling of the species in order on a fresh PokemonProperties made by the public
     * no-arg constructor. It returns the first resolved inspection. Otherwise it returns the last
     * unknown produced by an inspection. Attempts where setSpecies fails or something throws leave
     * lastUnknown untouched.
     */
    private static CapabilityResult tryResolveDirectProperties(Class<?> propertiesClass, String species, String properties, Object world) {
        CapabilityResult lastUnknown = CapabilityResult.unknown("capability direct construction unavailable");
        for (String candidateSpecies : buildDirectSpeciesValues(species)) {
            try {
                // A fresh instance per attempt keeps setter values from a failed spelling from
                // carrying into the next one.
                Object directProperties = propertiesClass.getConstructor().newInstance();
                if (!applyDirectProperties(directProperties, candidateSpecies, species, properties)) {
                    continue;
                }

                CapabilityResult inspected = inspectDirectProperties(directProperties, species, properties, world);
                if (inspected.resolved()) {
                    return inspected;
                }
                lastUnknown = inspected;
            } catch (Throwable ignored) {
                // Keep trying other direct representations.
            }
        }
        return lastUnknown;
    }

    /**
     * Stricter than inspectParsed. A subject must be created, and its species must be readable and
     * match exactly. An unreadable species is rejected here, while inspectParsed lets it pass.
     */
    private static CapabilityResult inspectDirectProperties(Object directProperties, String species, String properties, Object world) {
        if (directProperties == null) {
            return CapabilityResult.unknown("capability direct properties unavailable");
        }

        Object subject = tryCreateSubject(directProperties, world);
        if (subject == null) {
            return CapabilityResult.unknown("capability direct construction created no subject for " + species);
        }

        String subjectSpecies = extractSpeciesToken(subject);
        if (subjectSpecies == null || !CobblemonSpeciesResolver.speciesMatchesExactly(species, subjectSpecies)) {
            return CapabilityResult.unknown("capability direct construction resolved wrong species for " + species);
        }

        // The form override runs after the species check and before extraction, so the
        // capabilities are read from the subject after the form call.
        applyFormOverrideIfPresent(subject, species, properties);
        return extractCapabilities(subject);
    }

    /**
     * Builds an ordered, duplicate-free list of spellings: the two normalizer outputs, then the
     * raw text, then lowercase forms with spaces turned to underscores or removed. Example: "Mr
     * Mime" adds "Mr Mime", "mr_mime" and "mrmime" after whatever the normalizers return. Trimming
     * happens before deduplication.
     */
    private static List<String> buildDirectSpeciesValues(String species) {
        LinkedHashSet<String> candidates = new LinkedHashSet<String>();
        addDirectSpeciesCandidate(candidates, CobblemonSpeciesResolver.normalizeSpeciesIdentifier(species).orElse(null));
        addDirectSpeciesCandidate(candidates, CobblemonSpeciesResolver.normalizeSpecies(species).orElse(null));
        addDirectSpeciesCandidate(candidates, species);
        if (species != null) {
            addDirectSpeciesCandidate(candidates, species.toLowerCase(java.util.Locale.ROOT).replace(" ", "_"));
            addDirectSpeciesCandidate(candidates, species.toLowerCase(java.util.Locale.ROOT).replace(" ", ""));
        }
        return new ArrayList<String>(candidates);
    }

    /**
     * Null, empty and whitespace-only values are skipped. Others are trimmed before insertion, so
     * " x" and "x" collapse into one entry.
     */
    private static void addDirectSpeciesCandidate(Set<String> candidates, String species) {
        if (species == null) {
            return;
        }
        String cleaned = species.trim();
        if (!cleaned.isEmpty()) {
            candidates.add(cleaned);
        }
    }

    /**
     * Only setSpecies is required. The shiny, level, scale, form and aspect calls are best effort,
     * and their return values are ignored. It returns false, and the attempt is skipped, when
     * setSpecies is missing, rejects a String or throws.
     */
    private static boolean applyDirectProperties(Object propertiesObject, String directSpecies, String requestedSpecies, String rawProperties) {
        if (propertiesObject == null || directSpecies == null || directSpecies.isBlank()) {
            return false;
        }

        boolean speciesApplied = false;
        speciesApplied = invokeSetter(propertiesObject, "setSpecies", directSpecies);

        if (!speciesApplied) {
            return false;
        }

        ResolvedDisguiseProperties hints = ResolvedDisguiseProperties.from(rawProperties);
        // Unlike level, scale and form, shiny is set without a null check. invokeSetter passes a
        // null value to any one-parameter overload, and a failing call is simply skipped.
        invokeSetter(propertiesObject, "setShiny", hints.shiny());
        if (hints.level() != null) {
            invokeSetter(propertiesObject, "setLevel", hints.level());
        }
        if (hints.scale() != null) {
            invokeSetter(propertiesObject, "setScaleModifier", hints.scale());
        }
        // A matched form is set by its canonical name. Otherwise the raw form text from the
        // properties is passed through unchanged.
        if (hints.form() != null) {
            String canonicalForm = CobblemonFormResolver.resolveFormMatch(requestedSpecies, hints.form())
                    .map(CobblemonFormResolver.FormMatch::canonicalName)
                    .orElse(hints.form());
            invokeSetter(propertiesObject, "setForm", canonicalForm);
        }
        // Called last so it runs after every setter above. A missing method or a failure is
        // ignored.
        invokeNoArgByName(propertiesObject, "updateAspects");
        return true;
    }

    /**
     * Scans every public static method. tryParseMethod keeps only names containing "parse" that
     * take a single String. getMethods returns methods in no particular order, so which parser is
     * tried first is not fixed.
     */
    private static CapabilityResult tryParseOnClass(Class<?> propertiesClass, String combined, String species, String properties, Object world) {
        for (Method method : propertiesClass.getMethods()) {
            if (!Modifier.isStatic(method.getModifiers())) {
                continue;
            }
            CapabilityResult result = tryParseMethod(null, method, combined, species, properties, world);
            if (result.resolved()) {
                return result;
            }
        }
        return CapabilityResult.unknown("capability parser unavailable");
    }

    /**
     * Reads the public static field named Companion and tries every public method of its runtime
     * class, including instance ones. Inherited Object methods fall away because their names do
     * not contain "parse".
     */
    private static CapabilityResult tryParseOnCompanion(Class<?> propertiesClass, String combined, String species, String properties, Object world) {
        try {
            Field companionField = propertiesClass.getField("Companion");
            Object companion = companionField.get(null);
            if (companion == null) {
                return CapabilityResult.unknown("capability parser unavailable");
            }
            for (Method method : companion.getClass().getMethods()) {
                CapabilityResult result = tryParseMethod(companion, method, combined, species, properties, world);
                if (result.resolved()) {
                    return result;
                }
            }
        } catch (Throwable ignored) {
            // Not all builds expose the same access shape.
        }
        return CapabilityResult.unknown("capability parser unavailable");
    }

    /**
     * The name check ignores case, so "parse", "parseFrom" and "tryParse" all qualify, and exactly
     * one String parameter is required. The combined string, e.g. "pikachu shiny=yes", is passed
     * as the only argument. Any exception from invoke or from inspection becomes unknown.
     */
    private static CapabilityResult tryParseMethod(Object target, Method method, String combined, String species, String properties, Object world) {
        String lowerName = method.getName().toLowerCase(java.util.Locale.ROOT);
        if (!lowerName.contains("parse")) {
            return CapabilityResult.unknown("capability parser unavailable");
        }

        Class<?>[] params = method.getParameterTypes();
        if (params.length != 1 || params[0] != String.class) {
            return CapabilityResult.unknown("capability parser unavailable");
        }

        try {
            Object parsed = method.invoke(target, combined);
            return inspectParsed(parsed, species, properties, world);
        } catch (Throwable ignored) {
            return CapabilityResult.unknown("capability parser unavailable");
        }
    }

    /**
     * Optional results are unwrapped recursively, and an empty Optional is unknown. The species
     * checks are lenient: each is skipped when no species can be read. When no entity can be
     * created, the parsed object itself becomes the subject.
     */
    private static CapabilityResult inspectParsed(Object parsed, String species, String properties, Object world) {
        if (parsed == null) {
            return CapabilityResult.unknown("capability parser returned no result");
        }

        if (parsed instanceof Optional<?> optional) {
            if (optional.isPresent()) {
                return inspectParsed(optional.get(), species, properties, world);
            }
            return CapabilityResult.unknown("capability parser returned empty result");
        }

        String parsedSpecies = extractSpeciesToken(parsed);
        // The first check covers the parsed properties object. The second, below, covers the
        // created subject, which may report a different species.
        if (parsedSpecies != null && !CobblemonSpeciesResolver.speciesMatchesExactly(species, parsedSpecies)) {
            return CapabilityResult.unknown("capability parser resolved wrong species for " + species);
        }

        Object subject = tryCreateSubject(parsed, world);
        if (subject == null) {
            subject = parsed;
        }

        String subjectSpecies = extractSpeciesToken(subject);
        if (subjectSpecies != null && !CobblemonSpeciesResolver.speciesMatchesExactly(species, subjectSpecies)) {
            return CapabilityResult.unknown("capability subject resolved wrong species for " + species);
        }

        applyFormOverrideIfPresent(subject, species, properties);
        return extractCapabilities(subject);
    }

    /**
     * A Boolean that is null means "not readable" and does not mean false. The type extractors
     * return false rather than null for any non-null subject, so the unknown branch below is taken
     * only when the subject is null.
     */
    private static CapabilityResult extractCapabilities(Object subject) {
        Boolean canFly = extractFlightCapability(subject);
        Boolean explicitUnderwaterCapability = extractExplicitUnderwaterCapability(subject);
        Boolean waterTyped = extractWaterCapability(subject);
        Boolean groundTyped = extractGroundCapability(subject);
        Boolean canResistFire = extractFireCapability(subject);
        Integer baseSpeed = extractBaseSpeed(subject);
        Integer baseAttack = extractBaseAttack(subject);

        if (canFly == null && explicitUnderwaterCapability == null && waterTyped == null && canResistFire == null) {
            canFly = extractFlightCapability(subject);
            explicitUnderwaterCapability = extractExplicitUnderwaterCapability(subject);
            waterTyped = extractWaterCapability(subject);
            groundTyped = extractGroundCapability(subject);
            canResistFire = extractFireCapability(subject);
        }
        if (baseSpeed == null) {
            baseSpeed = extractBaseSpeed(subject);
        }
        if (baseAttack == null) {
            baseAttack = extractBaseAttack(subject);
        }

        if (canFly == null && explicitUnderwaterCapability == null && waterTyped == null && groundTyped == null && canResistFire == null && baseSpeed == null && baseAttack == null) {
            return CapabilityResult.unknown("capability methods not exposed by this Cobblemon build");
        }

        // Water typing alone is enough, so a water type overrides an explicit false. Example:
        // explicit=false, waterTyped=true gives canBreatheUnderwater=true.
        boolean canBreatheUnderwater = Boolean.TRUE.equals(explicitUnderwaterCapability) || Boolean.TRUE.equals(waterTyped);
        // Flight must be explicitly FALSE, so an unreadable flight value (null) blocks the boost.
        // Example: baseSpeed=110 with canFly=null gives no boost here. Merging later coerces
        // canFly to false and may grant the boost.
        boolean canUseGroundedLandSpeedBoost = baseSpeed != null
                && baseSpeed >= 95
                && Boolean.FALSE.equals(canFly)
                && !canBreatheUnderwater;
        boolean canUseGroundTypeMiningHaste = Boolean.TRUE.equals(groundTyped);
        // The detail is left null. Callers either merge the result, which sets a "merged ..."
        // detail, or relabel it.
        return CapabilityResult.resolved(
                Boolean.TRUE.equals(canFly),
                canBreatheUnderwater,
                Boolean.TRUE.equals(canResistFire),
                canUseGroundedLandSpeedBoost,
                canUseGroundTypeMiningHaste,
                baseSpeed,
                baseAttack,
                null
        );
    }

    /**
     * First descends through getPokemon recursively, then tries the getSpecies and species
     * getters. The last step reads a field named species declared on the runtime class itself;
     * getDeclaredField does not see superclass fields. A setAccessible failure is caught and gives
     * null.
     */
    private static String extractSpeciesToken(Object source) {
        if (source == null) {
            return null;
        }

        Object pokemon = extractObjectChain(source, "getPokemon");
        // The identity check stops the recursion when getPokemon returns the object itself.
        if (pokemon != null && pokemon != source) {
            String nested = extractSpeciesToken(pokemon);
            if (nested != null) {
                return nested;
            }
        }

        for (String getter : new String[]{"getSpecies", "species"}) {
            try {
                Method method = source.getClass().getMethod(getter);
                Object value = method.invoke(source);
                String extracted = extractSpeciesTokenFromValue(value);
                if (extracted != null) {
                    return extracted;
                }
            } catch (Throwable ignored) {
                // Ignore and continue.
            }
        }

        try {
            Field field = source.getClass().getDeclaredField("species");
            field.setAccessible(true);
            Object value = field.get(source);
            return extractSpeciesTokenFromValue(value);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Tries in order: a plain string, a resource identifier (e.g. a namespaced
     * "cobblemon:pikachu"), the showdown id, the name, and finally toString. Because of the
     * toString fallback, any non-null value yields a token unless its text is blank.
     */
    private static String extractSpeciesTokenFromValue(Object value) {
        if (value == null) {
            return null;
        }

        if (value instanceof CharSequence sequence) {
            String out = sequence.toString().trim();
            return out.isEmpty() ? null : out;
        }

        Object resource = invokeZeroArg(value, "getResourceIdentifier");
        if (resource != null) {
            String namespaced = String.valueOf(resource).trim();
            if (!namespaced.isEmpty()) {
                return namespaced;
            }
        }

        for (String getter : new String[]{"getShowdownId", "getName"}) {
            Object extracted = invokeZeroArg(value, getter);
            if (extracted == null) {
                continue;
            }
            String out = String.valueOf(extracted).trim();
            if (!out.isEmpty()) {
                return out;
            }
        }

        String fallback = String.valueOf(value).trim();
        return fallback.isEmpty() ? null : fallback;
    }

    /**
     * Scans public methods for the name with exactly one parameter. It skips overloads whose
     * parameter type cannot take the value, treating boxed values as fitting matching primitives.
     * A null value reaches every overload; a rejected call is caught and the next is tried. It
     * returns true on the first call that completes.
     */
    private static boolean invokeSetter(Object target, String methodName, Object value) {
        if (target == null) {
            return false;
        }

        for (Method method : target.getClass().getMethods()) {
            if (!method.getName().equals(methodName) || method.getParameterCount() != 1) {
                continue;
            }
            Class<?> parameterType = method.getParameterTypes()[0];
            if (value != null && !parameterType.isInstance(value) && !(parameterType.isPrimitive() && isPrimitiveWrapperPair(parameterType, value.getClass()))) {
                continue;
            }
            try {
                method.invoke(target, value);
                return true;
            } catch (Throwable ignored) {
                // Try next overload candidate.
            }
        }
        return false;
    }

    /**
     * Covers boolean, int, float, double and long only. isInstance is always false for a primitive
     * class, so a short, byte or char parameter never matches a non-null value.
     */
    private static boolean isPrimitiveWrapperPair(Class<?> parameterType, Class<?> valueType) {
        if (!parameterType.isPrimitive()) {
            return false;
        }
        return (parameterType == boolean.class && valueType == Boolean.class)
                || (parameterType == int.class && valueType == Integer.class)
                || (parameterType == float.class && valueType == Float.class)
                || (parameterType == double.class && valueType == Double.class)
                || (parameterType == long.class && valueType == Long.class);
    }

    /**
     * Only public methods without parameters are found. A missing method or a thrown exception is
     * silently ignored.
     */
    private static void invokeNoArgByName(Object target, String methodName) {
        if (target == null) {
            return;
        }
        try {
            Method method = target.getClass().getMethod(methodName);
            method.invoke(target);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Returns null for a missing method, a thrown exception or a genuine null return alike, so
     * callers cannot tell these cases apart.
     */
    private static Object invokeZeroArg(Object target, String methodName) {
        if (target == null) {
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
     * Returns the first non-null argument. It returns null when every value is null or the array
     * itself is null.
     */
    private static Object firstNonNull(Object... values) {
        if (values == null) {
            return null;
        }
        for (Object value : values) {
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    /**
     * Changes the subject in place. The form goes to the object returned by getPokemon, or to the
     * subject itself when there is none. Callers run this just before extraction, so the
     * capabilities are read after the form call.
     */
    private static void applyFormOverrideIfPresent(Object subject, String species, String properties) {
        String requestedForm = ResolvedDisguiseProperties.from(properties).form();
        if (requestedForm == null || requestedForm.isBlank() || subject == null) {
            return;
        }

        Object pokemon = extractObjectChain(subject, "getPokemon");
        if (pokemon == null) {
            pokemon = subject;
        }
        CobblemonFormResolver.applyFormToPokemon(pokemon, species, requestedForm);
    }

    /**
     * With a world, it tries every public one-parameter createEntity whose parameter type accepts
     * that world and returns the first non-null result. Otherwise, or when none succeeds, it falls
     * back to a public no-arg create(). The parsed object must be non-null, because getClass is
     * called on it.
     */
    private static Object tryCreateSubject(Object parsed, Object world) {
        if (world != null) {
            for (Method method : parsed.getClass().getMethods()) {
                if (!method.getName().equals("createEntity") || method.getParameterCount() != 1) {
                    continue;
                }
                Class<?> param = method.getParameterTypes()[0];
                if (param.isInstance(world)) {
                    try {
                        Object result = method.invoke(parsed, world);
                        if (result != null) {
                            return result;
                        }
                    } catch (Throwable ignored) {
                        // Continue trying other methods.
                    }
                }
            }
        }

        try {
            Method create = parsed.getClass().getMethod("create");
            return create.invoke(parsed);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Three-state result. It is true when any behaviour chain reads true or a riding style is
     * air-like. It is false when some behaviour chain read false and riding found nothing. It is
     * null when nothing was readable, since riding never yields false.
     */
    private static Boolean extractFlightCapability(Object subject) {
        if (subject == null) {
            return null;
        }

        // The chains start at different depths, from an entity holding a Pokemon down to the bare
        // getCanFly getter, so one of them can reach the flag whatever object is passed in. The
        // getParent variants read through an extra parent step.
        Boolean behaviourFlight = extractAnyTrueBooleanChain(subject,
            new String[]{"getPokemon", "getForm", "getBehaviour", "getMoving", "getFly", "getCanFly"},
            new String[]{"getForm", "getBehaviour", "getMoving", "getFly", "getCanFly"},
            new String[]{"getPokemon", "getForm", "getBehaviour", "getParent", "getMoving", "getFly", "getCanFly"},
            new String[]{"getForm", "getBehaviour", "getParent", "getMoving", "getFly", "getCanFly"},
            new String[]{"getPokemon", "getSpecies", "getBehaviour", "getMoving", "getFly", "getCanFly"},
            new String[]{"getSpecies", "getBehaviour", "getMoving", "getFly", "getCanFly"},
            new String[]{"getBehaviour", "getMoving", "getFly", "getCanFly"},
            new String[]{"getMoving", "getFly", "getCanFly"},
            new String[]{"getFly", "getCanFly"},
            new String[]{"getCanFly"}
        );

        Boolean ridingFlight = extractAirRidingCapability(subject);
        if (Boolean.TRUE.equals(behaviourFlight) || Boolean.TRUE.equals(ridingFlight)) {
            return true;
        }

        if (behaviourFlight != null) {
            return behaviourFlight;
        }
        return ridingFlight;
    }

    /**
     * Returns TRUE on the first chain that reads true. It returns FALSE when at least one chain
     * read false and none read true, and null otherwise. Example: chains giving null, false, null
     * return FALSE.
     */
    private static Boolean extractAnyTrueBooleanChain(Object subject, String[]... chains) {
        boolean sawFalse = false;
        if (chains == null) {
            return null;
        }
        for (String[] chain : chains) {
            Boolean value = extractBooleanChain(subject, chain);
            if (Boolean.TRUE.equals(value)) {
                return true;
            }
            if (Boolean.FALSE.equals(value)) {
                sawFalse = true;
            }
        }
        return sawFalse ? Boolean.FALSE : null;
    }

    /**
     * Each chain that reaches a riding object is checked for air-like behaviours under either
     * spelling. It returns true on the first hit and null otherwise, never false.
     */
    private static Boolean extractAirRidingCapability(Object subject) {
        String[][] chains = new String[][]{
                new String[]{"getPokemon", "getForm", "getRiding"},
                new String[]{"getForm", "getRiding"},
                new String[]{"getPokemon", "getSpecies", "getRiding"},
            new String[]{"getSpecies", "getRiding"},
            new String[]{"getPokemon", "getSpecies", "getStandardForm", "getRiding"},
            new String[]{"getSpecies", "getStandardForm", "getRiding"},
                new String[]{"getRiding"}
        };
        for (String[] chain : chains) {
            Object riding = extractObjectChain(subject, chain);
            if (riding == null) {
                continue;
            }

            Object behaviours = firstNonNull(
                    invokeZeroArg(riding, "getBehaviours"),
                    invokeZeroArg(riding, "getBehaviors")
            );
            if (containsAirRidingBehaviour(behaviours)) {
                return true;
            }
        }
        return null;
    }

    /**
     * For a map, both keys and values are checked. Iterables and arrays are checked element by
     * element. Any other object is tested as a single token.
     */
    private static boolean containsAirRidingBehaviour(Object behaviours) {
        if (behaviours == null) {
            return false;
        }

        if (behaviours instanceof Map<?, ?> map) {
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                if (isAirRidingToken(entry.getKey()) || isAirRidingToken(entry.getValue())) {
                    return true;
                }
            }
            return false;
        }

        if (behaviours instanceof Iterable<?> iterable) {
            for (Object value : iterable) {
                if (isAirRidingToken(value)) {
                    return true;
                }
            }
            return false;
        }

        if (behaviours.getClass().isArray()) {
            int length = java.lang.reflect.Array.getLength(behaviours);
            for (int i = 0; i < length; i++) {
                if (isAirRidingToken(java.lang.reflect.Array.get(behaviours, i))) {
                    return true;
                }
            }
            return false;
        }

        return isAirRidingToken(behaviours);
    }

    /**
     * Checks the class name first, matching a package containing ".riding." together with ".air."
     * or a name ending in "airstyle". It then checks text from several naming getters, and finally
     * the object's toString.
     */
    private static boolean isAirRidingToken(Object value) {
        if (value == null) {
            return false;
        }

        String className = value.getClass().getName().toLowerCase(Locale.ROOT);
        if (className.contains(".riding.") && (className.contains(".air.") || className.endsWith("airstyle"))) {
            return true;
        }

        for (String getter : new String[]{"name", "getName", "getSerializedName", "getKey", "getIdentifier"}) {
            Object token = invokeZeroArg(value, getter);
            if (token == null) {
                continue;
            }
            if (isAirRidingText(String.valueOf(token))) {
                return true;
            }
        }

        return isAirRidingText(String.valueOf(value));
    }

    /**
     * The text is trimmed and lowercased first. Examples: "air" and "cobblemon:air" match,
     * "land/horse" does not, "AIR/jet" matches through "air/".
     */
    private static boolean isAirRidingText(String raw) {
        if (raw == null) {
            return false;
        }

        String text = raw.trim().toLowerCase(Locale.ROOT);
        return text.equals("air")
                || text.endsWith(":air")
                || text.endsWith(".air")
            || text.contains("air/")
            || text.contains("/air")
            || text.contains("air/bird")
            || text.contains("air/glider")
            || text.contains("air/hover")
            || text.contains("air/helicopter")
            || text.contains("air/jet")
            || text.contains("air/rocket");
    }

    /**
     * Prefers a swim behaviour object and its three flags. Without a decisive answer there, it
     * falls back to direct breathing getters at several depths. It returns null when none of them
     * yields a Boolean.
     */
    private static Boolean extractExplicitUnderwaterCapability(Object subject) {
        if (subject == null) {
            return null;
        }

        // All five chains are evaluated before firstNonNull picks one. The deepest chain that
        // reaches a swim object wins.
        Object swimBehaviour = firstNonNull(
                extractObjectChain(subject, "getPokemon", "getForm", "getBehaviour", "getMoving", "getSwim"),
                extractObjectChain(subject, "getForm", "getBehaviour", "getMoving", "getSwim"),
                extractObjectChain(subject, "getBehaviour", "getMoving", "getSwim"),
                extractObjectChain(subject, "getMoving", "getSwim"),
                extractObjectChain(subject, "getSwim")
        );

        if (swimBehaviour != null) {
            Boolean avoidsWater = extractBooleanChain(swimBehaviour, "getAvoidsWater");
            Boolean canSwimInWater = extractBooleanChain(swimBehaviour, "getCanSwimInWater");
            Boolean canBreatheUnderwater = extractBooleanChain(swimBehaviour, "getCanBreatheUnderwater");

            // This exact combination (avoids water, cannot swim, but flagged as breathing
            // underwater) returns false, overriding the breathing flag.
            if (Boolean.TRUE.equals(avoidsWater) && Boolean.FALSE.equals(canSwimInWater) && Boolean.TRUE.equals(canBreatheUnderwater)) {
                return false;
            }

            if (canBreatheUnderwater != null) {
                return canBreatheUnderwater;
            }

            // Reached only when the breathing flag is unreadable. Example: canSwimInWater=true
            // with avoidsWater=null gives true.
            if (Boolean.TRUE.equals(canSwimInWater) && !Boolean.TRUE.equals(avoidsWater)) {
                return true;
            }
        }

        // The first chain that yields a Boolean decides, even when that Boolean is false, so later
        // chains are not consulted.
        for (String[] chain : new String[][]{
                new String[]{"getPokemon", "getForm", "getBehaviour", "getMoving", "getCanBreatheUnderwater"},
            new String[]{"getPokemon", "getForm", "getBehaviour", "getCanBreatheUnderwater"},
            new String[]{"getPokemon", "getForm", "getCanBreatheUnderwater"},
                new String[]{"getForm", "getBehaviour", "getMoving", "getCanBreatheUnderwater"},
                new String[]{"getForm", "getBehaviour", "getCanBreatheUnderwater"},
                new String[]{"getForm", "getCanBreatheUnderwater"},
                new String[]{"getPokemon", "getCanBreatheUnderwater"},
                new String[]{"getCanBreatheUnderwater"},
                new String[]{"canBreatheUnderwater"},
                new String[]{"isUnderwater"}
        }) {
            Boolean resolved = extractBooleanChain(subject, chain);
            if (resolved != null) {
                return resolved;
            }
        }
        return null;
    }

    /**
     * Checks primary and secondary types at several depths, then type collections at the same
     * depths. It returns true on any water match. For a non-null subject it returns false, never
     * null, even when nothing was readable.
     */
    private static Boolean extractWaterCapability(Object subject) {
        if (subject == null) {
            return null;
        }

        for (String[] chain : new String[][]{
                new String[]{"getPokemon", "getForm", "getPrimaryType"},
                new String[]{"getPokemon", "getForm", "getSecondaryType"},
                new String[]{"getForm", "getPrimaryType"},
                new String[]{"getForm", "getSecondaryType"},
                new String[]{"getPokemon", "getPrimaryType"},
                new String[]{"getPokemon", "getSecondaryType"},
                new String[]{"getPrimaryType"},
                new String[]{"getSecondaryType"}
        }) {
            Object type = extractObjectChain(subject, chain);
            if (isWaterType(type)) {
                return true;
            }
        }

        Object types = extractObjectChain(subject, "getPokemon", "getForm", "getTypes");
        if (containsWaterType(types)) {
            return true;
        }

        types = extractObjectChain(subject, "getForm", "getTypes");
        if (containsWaterType(types)) {
            return true;
        }

        types = extractObjectChain(subject, "getPokemon", "getTypes");
        if (containsWaterType(types)) {
            return true;
        }

        types = extractObjectChain(subject, "getTypes");
        if (containsWaterType(types)) {
            return true;
        }

        return false;
    }

    /**
     * Same lookup order as the water check, using the ground matcher. A true here is the only
     * source of ground mining haste.
     */
    private static Boolean extractGroundCapability(Object subject) {
        if (subject == null) {
            return null;
        }

        for (String[] chain : new String[][]{
                new String[]{"getPokemon", "getForm", "getPrimaryType"},
                new String[]{"getPokemon", "getForm", "getSecondaryType"},
                new String[]{"getForm", "getPrimaryType"},
                new String[]{"getForm", "getSecondaryType"},
                new String[]{"getPokemon", "getPrimaryType"},
                new String[]{"getPokemon", "getSecondaryType"},
                new String[]{"getPrimaryType"},
                new String[]{"getSecondaryType"}
        }) {
            Object type = extractObjectChain(subject, chain);
            if (isGroundType(type)) {
                return true;
            }
        }

        Object types = extractObjectChain(subject, "getPokemon", "getForm", "getTypes");
        if (containsGroundType(types)) {
            return true;
        }

        types = extractObjectChain(subject, "getForm", "getTypes");
        if (containsGroundType(types)) {
            return true;
        }

        types = extractObjectChain(subject, "getPokemon", "getTypes");
        if (containsGroundType(types)) {
            return true;
        }

        types = extractObjectChain(subject, "getTypes");
        if (containsGroundType(types)) {
            return true;
        }

        return false;
    }

    /**
     * Same lookup order as the water check, using the fire matcher. A true here sets
     * canResistFire.
     */
    private static Boolean extractFireCapability(Object subject) {
        if (subject == null) {
            return null;
        }

        for (String[] chain : new String[][]{
                new String[]{"getPokemon", "getForm", "getPrimaryType"},
                new String[]{"getPokemon", "getForm", "getSecondaryType"},
                new String[]{"getForm", "getPrimaryType"},
                new String[]{"getForm", "getSecondaryType"},
                new String[]{"getPokemon", "getPrimaryType"},
                new String[]{"getPokemon", "getSecondaryType"},
                new String[]{"getPrimaryType"},
                new String[]{"getSecondaryType"}
        }) {
            Object type = extractObjectChain(subject, chain);
            if (isFireType(type)) {
                return true;
            }
        }

        Object types = extractObjectChain(subject, "getPokemon", "getForm", "getTypes");
        if (containsFireType(types)) {
            return true;
        }

        types = extractObjectChain(subject, "getForm", "getTypes");
        if (containsFireType(types)) {
            return true;
        }

        types = extractObjectChain(subject, "getPokemon", "getTypes");
        if (containsFireType(types)) {
            return true;
        }

        types = extractObjectChain(subject, "getTypes");
        if (containsFireType(types)) {
            return true;
        }

        return false;
    }

    private static Integer extractBaseSpeed(Object subject) {
        return extractBaseStat(subject, "speed");
    }

    private static Integer extractBaseAttack(Object subject) {
        return extractBaseStat(subject, "attack");
    }

    /**
     * Tries each getter chain in order and returns the stat from the first chain that yields a map
     * containing a matching, readable entry. The names are used literally, including
     * get_baseStats$common.
     */
    private static Integer extractBaseStat(Object subject, String statName) {
        if (subject == null || statName == null || statName.isBlank()) {
            return null;
        }

        for (String[] chain : new String[][]{
                new String[]{"getBaseStats"},
                new String[]{"get_baseStats$common"},
                new String[]{"getPokemon", "getForm", "getBaseStats"},
                new String[]{"getPokemon", "getForm", "get_baseStats$common"},
                new String[]{"getForm", "getBaseStats"},
                new String[]{"getForm", "get_baseStats$common"},
            new String[]{"getStandardForm", "getBaseStats"},
            new String[]{"getStandardForm", "get_baseStats$common"},
                new String[]{"getPokemon", "getSpecies", "getStandardForm", "getBaseStats"},
            new String[]{"getPokemon", "getSpecies", "getStandardForm", "get_baseStats$common"}
        }) {
            Integer resolved = extractBaseStatFromMap(extractObjectChain(subject, chain), statName);
            if (resolved != null) {
                return resolved;
            }
        }
        return null;
    }

    /**
     * Only Map values are read. A Number value is truncated with intValue (95.7 gives 95); any
     * other value is parsed from its text. The first matching key decides, so an unparseable value
     * returns null without trying later entries.
     */
    private static Integer extractBaseStatFromMap(Object baseStats, String statName) {
        if (!(baseStats instanceof Map<?, ?> map)) {
            return null;
        }
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            if (!isNamedStat(entry.getKey(), statName)) {
                continue;
            }
            Object value = entry.getValue();
            if (value instanceof Number number) {
                return number.intValue();
            }
            try {
                return Integer.parseInt(String.valueOf(value));
            } catch (Throwable ignored) {
                return null;
            }
        }
        return null;
    }

    /**
     * The key's showdown id, name and getName results are tried before the key's own text.
     * Example: a key named SPEED matches "speed", while SPECIAL_ATTACK does not match "attack",
     * because matching is by whole token or suffix after ':' or '.'.
     */
    private static boolean isNamedStat(Object value, String statName) {
        if (value == null || statName == null || statName.isBlank()) {
            return false;
        }

        String normalizedTarget = statName.trim().toLowerCase(Locale.ROOT);
        for (String getter : new String[]{"getShowdownId", "name", "getName"}) {
            try {
                Method method = value.getClass().getMethod(getter);
                Object result = method.invoke(value);
                if (matchesStatToken(result, normalizedTarget)) {
                    return true;
                }
            } catch (Throwable ignored) {
            }
        }
        return matchesStatToken(value, normalizedTarget);
    }

    /**
     * Example: "cobblemon:speed" and "stats.speed" both match "speed"; "speedy" does not.
     */
    private static boolean matchesStatToken(Object value, String normalizedTarget) {
        if (value == null || normalizedTarget == null || normalizedTarget.isBlank()) {
            return false;
        }
        String normalized = String.valueOf(value).trim().toLowerCase(Locale.ROOT);
        return normalized.equals(normalizedTarget)
                || normalized.endsWith(":" + normalizedTarget)
                || normalized.endsWith("." + normalizedTarget);
    }

    /**
     * Calls each named public zero-arg method in turn on the previous result. A null partway, a
     * missing method or any exception gives null. With no names it returns start unchanged.
     */
    private static Object extractObjectChain(Object start, String... methods) {
        Object current = start;
        try {
            for (String methodName : methods) {
                if (current == null) {
                    return null;
                }
                Method method = current.getClass().getMethod(methodName);
                current = method.invoke(current);
            }
            return current;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Iterables and arrays are scanned element by element. The whole object is then tested as
     * well, so a collection whose text contains "water" also matches.
     */
    private static boolean containsWaterType(Object types) {
        if (types == null) {
            return false;
        }

        if (types instanceof Iterable<?> iterable) {
            for (Object value : iterable) {
                if (isWaterType(value)) {
                    return true;
                }
            }
        }

        if (types.getClass().isArray()) {
            int len = java.lang.reflect.Array.getLength(types);
            for (int i = 0; i < len; i++) {
                if (isWaterType(java.lang.reflect.Array.get(types, i))) {
                    return true;
                }
            }
        }

        return isWaterType(types);
    }

    /**
     * An exact, case-insensitive name from getName, name or getSerializedName matches. Otherwise
     * any text containing "water" matches, so the fallback is a substring test.
     */
    private static boolean isWaterType(Object value) {
        if (value == null) {
            return false;
        }

        for (String getter : new String[]{"getName", "name", "getSerializedName"}) {
            try {
                Method method = value.getClass().getMethod(getter);
                Object result = method.invoke(value);
                if (result != null && String.valueOf(result).equalsIgnoreCase("water")) {
                    return true;
                }
            } catch (Throwable ignored) {
            }
        }

        String text = String.valueOf(value);
        return text != null && text.toLowerCase(java.util.Locale.ROOT).contains("water");
    }

    /**
     * Same scan as containsWaterType, using the ground matcher.
     */
    private static boolean containsGroundType(Object types) {
        if (types == null) {
            return false;
        }

        if (types instanceof Iterable<?> iterable) {
            for (Object value : iterable) {
                if (isGroundType(value)) {
                    return true;
                }
            }
        }

        if (types.getClass().isArray()) {
            int len = java.lang.reflect.Array.getLength(types);
            for (int i = 0; i < len; i++) {
                if (isGroundType(java.lang.reflect.Array.get(types, i))) {
                    return true;
                }
            }
        }

        return isGroundType(types);
    }

    /**
     * Exact, case-insensitive "ground" from a naming getter, else a substring test on the object's
     * text.
     */
    private static boolean isGroundType(Object value) {
        if (value == null) {
            return false;
        }

        for (String getter : new String[]{"getName", "name", "getSerializedName"}) {
            try {
                Method method = value.getClass().getMethod(getter);
                Object result = method.invoke(value);
                if (result != null && String.valueOf(result).equalsIgnoreCase("ground")) {
                    return true;
                }
            } catch (Throwable ignored) {
            }
        }

        String text = String.valueOf(value);
        return text != null && text.toLowerCase(java.util.Locale.ROOT).contains("ground");
    }

    /**
     * Same scan as containsWaterType, using the fire matcher.
     */
    private static boolean containsFireType(Object types) {
        if (types == null) {
            return false;
        }

        if (types instanceof Iterable<?> iterable) {
            for (Object value : iterable) {
                if (isFireType(value)) {
                    return true;
                }
            }
        }

        if (types.getClass().isArray()) {
            int len = java.lang.reflect.Array.getLength(types);
            for (int i = 0; i < len; i++) {
                if (isFireType(java.lang.reflect.Array.get(types, i))) {
                    return true;
                }
            }
        }

        return isFireType(types);
    }

    /**
     * Exact, case-insensitive "fire" from a naming getter, else a substring test on the object's
     * text.
     */
    private static boolean isFireType(Object value) {
        if (value == null) {
            return false;
        }

        for (String getter : new String[]{"getName", "name", "getSerializedName"}) {
            try {
                Method method = value.getClass().getMethod(getter);
                Object result = method.invoke(value);
                if (result != null && String.valueOf(result).equalsIgnoreCase("fire")) {
                    return true;
                }
            } catch (Throwable ignored) {
            }
        }

        String text = String.valueOf(value);
        return text != null && text.toLowerCase(java.util.Locale.ROOT).contains("fire");
    }

    /**
     * Walks the chain like extractObjectChain but returns only a Boolean end value, so a
     * non-Boolean result gives null. Primitive boolean getters come back boxed from invoke, so
     * they count.
     */
    private static Boolean extractBooleanChain(Object start, String... methods) {
        Object current = start;
        try {
            for (String methodName : methods) {
                if (current == null) {
                    return null;
                }
                Method method = current.getClass().getMethod(methodName);
                current = method.invoke(current);
            }

            if (current instanceof Boolean b) {
                return b;
            }
        } catch (Throwable ignored) {
            return null;
        }

        return null;
    }

    /**
     * Example: ("pikachu", " shiny ") gives "pikachu shiny". Null or blank properties give the
     * species alone, which may itself be null.
     */
    private static String buildCombined(String species, String properties) {
        String p = properties == null ? null : properties.trim();
        if (p == null || p.isEmpty()) {
            return species;
        }
        return species + " " + p;
    }

    /**
     * The resolved flag separates "looked up and found no capabilities" from "could not look up".
     * An unknown result has all flags false and both stats null.
     */
    public record CapabilityResult(
            boolean canFly,
            boolean canBreatheUnderwater,
            boolean canResistFire,
            boolean canUseGroundedLandSpeedBoost,
            boolean canUseGroundTypeMiningHaste,
            Integer baseSpeed,
            Integer baseAttack,
            boolean resolved,
            String detail
    ) {
        /**
         * Always marks the result resolved. Callers compute the land-speed flag themselves; it is
         * not derived here.
         */
        public static CapabilityResult resolved(
                boolean canFly,
                boolean canBreatheUnderwater,
                boolean canResistFire,
                boolean canUseGroundedLandSpeedBoost,
            boolean canUseGroundTypeMiningHaste,
                Integer baseSpeed,
                Integer baseAttack,
                String detail
        ) {
            return new CapabilityResult(
                    canFly,
                    canBreatheUnderwater,
                    canResistFire,
                    canUseGroundedLandSpeedBoost,
                    canUseGroundTypeMiningHaste,
                    baseSpeed,
                    baseAttack,
                    true,
                    detail
            );
        }

        /**
         * Every flag is false and both stats are null, so callers must check resolved() before
         * trusting any value.
         */
        public static CapabilityResult unknown(String detail) {
            return new CapabilityResult(false, false, false, false, false, null, null, false, detail);
        }

        /**
         * Returns "unknown" when unresolved and "none" when resolved without any flag or attack
         * stat. Example: fly, fire and baseAttack=84 give "fly, fire, base-attack(84)". The base
         * speed is shown only inside the land-speed entry.
         */
        public String describe() {
            if (!resolved) {
                return "unknown";
            }

            List<String> capabilities = new ArrayList<String>();
            if (canFly) {
                capabilities.add("fly");
            }
            if (canBreatheUnderwater) {
                capabilities.add("underwater");
            }
            if (canResistFire) {
                capabilities.add("fire");
            }
            if (canUseGroundedLandSpeedBoost) {
                capabilities.add(baseSpeed == null ? "land-speed" : "land-speed(" + baseSpeed + ")");
            }
            if (canUseGroundTypeMiningHaste) {
                capabilities.add("ground-haste");
            }
            if (baseAttack != null) {
                capabilities.add("base-attack(" + baseAttack + ")");
            }
            if (capabilities.isEmpty()) {
                return "none";
            }
            return String.join(", ", capabilities);
        }
    }
}
