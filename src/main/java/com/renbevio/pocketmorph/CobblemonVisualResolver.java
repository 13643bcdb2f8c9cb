/*
 * Builds and maintains client-side preview objects for a disguise given as a species name plus a
 * space-separated property string, working entirely through reflection against the
 * PokemonProperties class and the entity and pokemon objects it yields. buildPreview first builds
 * a properties object directly through setters, then falls back to string parsing through static
 * or Companion parse methods, and returns the first ready PreviewResult or the last attempted
 * failure. Once an entity or pokemon exists, installCanonicalPokemon, refreshPreviewEntity and the
 * forceRenderBinding paths push species, shiny, level, scale, gender, form and aspect hints into
 * the pokemon, the entity's tracked data and its render delegate. A weak-keyed cache lets
 * forceRenderBinding skip repeat work for the same entity and state within a short age window, and
 * deactivatePreviewEntity tears down throwaway preview entities. Nearly every reflective step
 * swallows its own failure, so a missing method only skips that step.
 */
package com.renbevio.pocketmorph;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.class_1297;
import net.minecraft.class_1799;
import net.minecraft.class_243;

import org.jetbrains.annotations.Nullable;

/**
 * Static-only helper; the private constructor below keeps it from being instantiated.
 */
public final class CobblemonVisualResolver {
    /**
     * Loaded by name through Class.forName, so when the class is absent the ClassNotFoundException
     * is caught by the callers' Throwable handlers and turns into an unavailable result or a null.
     */
    private static final String POKEMON_PROPERTIES_CLASS = "com.cobblemon.mod.common.api.pokemon.PokemonProperties";

    /**
     * Keys are preview entities held weakly, so an entry goes away once nothing else references
     * its entity. WeakHashMap is not thread-safe, so every read and write synchronizes on this
     * map.
     */
    private static final WeakHashMap<Object, RenderBindingCacheEntry> RENDER_BINDING_CACHE = new WeakHashMap<>();
    /**
     * Default window for reusing a cached binding: a binding is redone once the entity's age has
     * advanced this many units since it was last recorded.
     */
    private static final int RENDER_BINDING_REFRESH_TICKS = 20;

    private CobblemonVisualResolver() {}

    /**
     * Public entry point; the profiler sample is recorded in finally so slow or failing builds are
     * still timed.
     */
    public static PreviewResult buildPreview(String species, String properties, Object world) {
        long perfStart = PerfDebugProfiler.begin();
        try {
            return buildPreviewInternal(species, properties, world);
        } finally {
            PerfDebugProfiler.record(PerfDebugProfiler.VISUAL_BUILD_PREVIEW, perfStart);
        }
    }

    /**
     * Direct construction is tried before any string parsing; the parse loop runs only when direct
     * construction produced nothing ready.
     */
    private static PreviewResult buildPreviewInternal(String species, String properties, Object world) {
        // Entity creation needs a world, so a null world is reported as an attempted failure
        // without touching reflection.
        if (world == null) {
            return PreviewResult.unavailable("client world unavailable");
        }
        try {
            Class<?> propertiesClass = Class.forName(POKEMON_PROPERTIES_CLASS);

            PreviewResult directConstruction = tryBuildDirectPropertiesPreview(propertiesClass, species, properties, world);
            if (directConstruction.ready()) {
                return directConstruction;
            }

            // A not-attempted direct result is replaced by a neutral notAttempted so that only
            // real failures are carried forward as the reported reason.
            PreviewResult lastFailure = directConstruction.attempted()
                    ? directConstruction
                    : PreviewResult.notAttempted();

            // Cosmetic properties are removed from the parse input only; the full property string
            // is still passed to the parse helpers, so cosmetic hints are applied later by
            // applyCanonicalPropertyOverrides.
            for (String combined : buildCandidateSpeciesInputs(
                    species,
                    CosmeticDisguisePropertyResolver.withoutCosmeticProperties(properties)
            )) {
                // Each candidate is tried first against static parse methods on the class and then
                // against the Companion object; the first ready result wins and any attempted
                // failure becomes the reported reason.
                PreviewResult direct = tryParseOnClass(propertiesClass, combined, species, properties, world);
                if (direct.ready()) return direct;
                if (direct.attempted()) lastFailure = direct;

                PreviewResult companion = tryParseOnCompanion(propertiesClass, combined, species, properties, world);
                if (companion.ready()) return companion;
                if (companion.attempted()) lastFailure = companion;
            }

            // A specific failure message from any attempt is preferred over the generic message
            // below.
            if (lastFailure.attempted()) return lastFailure;
        } catch (Throwable ignored) {
            // keep robust fallback behavior
        }
        return PreviewResult.unavailable("preview parser unavailable");
    }

    /**
     * Scans public static methods; the first one that tryParseMethod actually attempts decides the
     * outcome, even when it fails, so later parse methods on the class are not tried for this
     * candidate.
     */
    private static PreviewResult tryParseOnClass(Class<?> propertiesClass, String combined, String species, String properties, Object world) {
        for (Method method : propertiesClass.getMethods()) {
            if (!Modifier.isStatic(method.getModifiers())) continue;
            PreviewResult result = tryParseMethod(null, method, combined, species, properties, world);
            if (result.attempted()) return result;
        }
        return PreviewResult.notAttempted();
    }

    /**
     * Reads the public static Companion field and scans all public methods of its runtime class,
     * instance methods included; a missing field or null companion yields notAttempted.
     */
    private static PreviewResult tryParseOnCompanion(Class<?> propertiesClass, String combined, String species, String properties, Object world) {
        try {
            Field companionField = propertiesClass.getField("Companion");
            Object companion = companionField.get(null);
            if (companion == null) return PreviewResult.notAttempted();
            for (Method method : companion.getClass().getMethods()) {
                PreviewResult result = tryParseMethod(companion, method, combined, species, properties, world);
                if (result.attempted()) return result;
            }
        } catch (Throwable ignored) {}
        return PreviewResult.notAttempted();
    }

    /**
     * Only methods whose lowercased name contains "parse" and that take exactly one String are
     * used. A thrown exception counts as an attempted "parse failed", which stops the caller's
     * scan at this method.
     */
    private static PreviewResult tryParseMethod(Object target, Method method, String combined, String species, String properties, Object world) {
        String lower = method.getName().toLowerCase(Locale.ROOT);
        if (!lower.contains("parse")) {
            return PreviewResult.notAttempted();
        }
        Class<?>[] params = method.getParameterTypes();
        if (params.length != 1 || params[0] != String.class) {
            return PreviewResult.notAttempted();
        }
        try {
            Object parsed = method.invoke(target, combined);
            return inspectParsed(parsed, species, properties, world);
        } catch (Throwable ignored) {
            return PreviewResult.unavailable("parse failed");
        }
    }

    /**
     * Each species spelling gets a fresh no-arg properties object, because the setters mutate it.
     * A candidate whose species cannot be set is skipped, any exception moves on to the next
     * candidate, and the last attempted failure is returned if none is ready.
     */
    private static PreviewResult tryBuildDirectPropertiesPreview(
            Class<?> propertiesClass,
            String species,
            String properties,
            Object world
    ) {
        PreviewResult lastFailure = PreviewResult.notAttempted();
        for (String candidateSpecies : buildDirectSpeciesValues(species)) {
            try {
                // Requires a public no-arg constructor; without one, getConstructor throws and
                // every candidate is skipped, leaving notAttempted.
                Object directProperties = propertiesClass.getConstructor().newInstance();
                if (!applyDirectProperties(directProperties, candidateSpecies, species, properties)) {
                    continue;
                }
                PreviewResult inspected = inspectDirectProperties(directProperties, species, properties, world);
                if (inspected.ready()) {
                    return inspected;
                }
                if (inspected.attempted()) {
                    lastFailure = inspected;
                }
            } catch (Throwable ignored) {
                // try next candidate species
            }
        }
        return lastFailure;
    }

    /**
     * Unlike inspectParsed, an entity whose species does not match does not end the check here:
     * the code falls back to the standalone canonical pokemon, and only then reports which kind of
     * failure occurred.
     */
    private static PreviewResult inspectDirectProperties(
            Object directProperties,
            String species,
            String properties,
            Object world
    ) {
        if (directProperties == null) {
            return PreviewResult.unavailable("direct properties unavailable");
        }

        Object canonicalPokemon = buildCanonicalPokemon(directProperties, species, properties);
        // The properties object's own apply runs after the overrides that buildCanonicalPokemon
        // already applied, so values held by the properties object are written last.
        invokeApplyToPokemon(directProperties, canonicalPokemon);

        Object created = tryCreateEntity(directProperties, world);
        if (created != null) {
            // apply is called on the entity before installCanonicalPokemon, so the install step
            // sees the entity as the properties object left it.
            invokeApplyToEntity(directProperties, created);
            installCanonicalPokemon(created, canonicalPokemon, species, properties);
            if (speciesMatchesPreviewEntity(created, species)) {
                return PreviewResult.ready(created, created.getClass().getName());
            }
            Object createdPokemon = invokeZeroArg(created, "getPokemon");
            if (speciesMatchesObject(createdPokemon, species)) {
                return PreviewResult.ready(created, created.getClass().getName());
            }
        }

        if (canonicalPokemon != null) {
            if (speciesMatchesObject(canonicalPokemon, species)) {
                return PreviewResult.ready(canonicalPokemon, canonicalPokemon.getClass().getName());
            }
        }

        // Distinguishes the two failure messages: the properties carried the right species but
        // produced no usable entity or pokemon, versus the species itself not matching.
        String directSpecies = extractSpeciesToken(directProperties);
        if (directSpecies != null && CobblemonSpeciesResolver.speciesMatchesExactly(species, directSpecies)) {
            return PreviewResult.unavailable("direct properties created no preview entity for " + species);
        }

        return PreviewResult.unavailable("direct properties did not resolve an exact species for " + species);
    }

    /**
     * Candidate order is: normalized identifier, normalized display name, the raw input, then
     * lowercase with spaces turned into underscores, then lowercase with spaces removed. For
     * example "Big Cat" adds "Big Cat", "big_cat" and "bigcat" after whatever the resolver
     * returns. Duplicates and blanks are dropped.
     */
    private static List<String> buildDirectSpeciesValues(String species) {
        List<String> candidates = new ArrayList<>();
        addDirectSpeciesCandidate(candidates, CobblemonSpeciesResolver.normalizeSpeciesIdentifier(species).orElse(null));
        addDirectSpeciesCandidate(candidates, CobblemonSpeciesResolver.normalizeSpecies(species).orElse(null));
        addDirectSpeciesCandidate(candidates, species);

        if (species != null) {
            addDirectSpeciesCandidate(candidates, species.toLowerCase(Locale.ROOT).replace(" ", "_"));
            addDirectSpeciesCandidate(candidates, species.toLowerCase(Locale.ROOT).replace(" ", ""));
        }
        return candidates;
    }

    /**
     * Trims the value and keeps first-seen order; null, blank and already-present values are
     * ignored, which keeps the constructor loop from repeating a spelling.
     */
    private static void addDirectSpeciesCandidate(List<String> candidates, String species) {
        if (species == null) {
            return;
        }
        String cleaned = species.trim();
        if (!cleaned.isEmpty() && !candidates.contains(cleaned)) {
            candidates.add(cleaned);
        }
    }

    /**
     * Returns false only when no species could be set. Every later setter is best-effort and its
     * failure is ignored, so a true result means the species was applied and nothing more.
     */
    private static boolean applyDirectProperties(
            Object propertiesObject,
            String directSpecies,
            String requestedSpecies,
            String rawProperties
    ) {
        if (propertiesObject == null || directSpecies == null || directSpecies.isBlank()) {
            return false;
        }

        boolean speciesApplied = false;
        // The species handle is resolved from the originally requested name first and only then
        // from this candidate spelling; if no handle resolves or setSpecies rejects it, the plain
        // string is tried.
        Object speciesHandle = CobblemonSpeciesResolver.resolveSpeciesHandle(requestedSpecies)
                .or(() -> CobblemonSpeciesResolver.resolveSpeciesHandle(directSpecies))
                .orElse(null);
        if (speciesHandle != null) {
            speciesApplied = invokeSetter(propertiesObject, "setSpecies", speciesHandle);
        }
        if (!speciesApplied) {
            speciesApplied = invokeSetter(propertiesObject, "setSpecies", directSpecies);
        }
        if (!speciesApplied) {
            return false;
        }

        ResolvedDisguiseProperties hints = ResolvedDisguiseProperties.from(rawProperties);
        // setShiny is always called with the hint's boolean, so a non-shiny request explicitly
        // writes false rather than leaving the default.
        invokeSetter(propertiesObject, "setShiny", hints.shiny());
        if (hints.level() != null) {
            invokeSetter(propertiesObject, "setLevel", hints.level());
        }
        if (hints.scale() != null) {
            invokeSetter(propertiesObject, "setScaleModifier", hints.scale());
        }
        // The raw gender hint is normalized and turned into the Gender enum; unknown tokens yield
        // null and the setter is skipped.
        Object requestedGender = resolveCobblemonGender(hints.gender());
        if (requestedGender != null) {
            invokeSetter(propertiesObject, "setGender", requestedGender);
        }
        if (hints.form() != null) {
            // The requested form is replaced by the resolver's canonical name when one matches the
            // species; otherwise the raw hint is passed through unchanged.
            String canonicalForm = CobblemonFormResolver.resolveFormMatch(requestedSpecies, hints.form())
                    .map(CobblemonFormResolver.FormMatch::canonicalName)
                    .orElse(hints.form());
            invokeSetter(propertiesObject, "setForm", canonicalForm);
        }
        // Called after all setters so that aspects derived from the new values are recomputed
        // before the object is used.
        invokeNoArgByName(propertiesObject, "updateAspects");
        return true;
    }

    /**
     * Optional results are unwrapped recursively, so an Optional holding an Optional is unwrapped
     * twice. The species check runs before anything is built, and unlike the direct path, an
     * entity whose species does not match is a hard failure.
     */
    private static PreviewResult inspectParsed(Object parsed, String species, String properties, Object world) {
        if (parsed == null) {
            return PreviewResult.unavailable("parsed disguise was null");
        }

        if (parsed instanceof Optional<?> optional) {
            if (optional.isPresent()) {
                return inspectParsed(optional.get(), species, properties, world);
            }
            return PreviewResult.unavailable("parsed disguise was empty");
        }

        if (!parsedSpeciesMatches(parsed, species)) {
            return PreviewResult.unavailable("preview parser did not resolve an exact species for " + species);
        }

        Object pokemon = buildCanonicalPokemon(parsed, species, properties);
        invokeApplyToPokemon(parsed, pokemon);
        // A null pokemon is not a failure here; only a built pokemon of the wrong species stops
        // the check.
        if (pokemon != null) {
            if (!speciesMatchesObject(pokemon, species)) {
                return PreviewResult.unavailable("canonical pokemon did not resolve an exact species for " + species);
            }
        }

        Object created = tryCreateEntity(parsed, world);
        if (created != null) {
            invokeApplyToEntity(parsed, created);
            installCanonicalPokemon(created, pokemon, species, properties);
            if (speciesMatchesPreviewEntity(created, species)) {
                return PreviewResult.ready(created, created.getClass().getName());
            }
            // Reads the species actually carried by the created entity so the failure message
            // shows both names.
            String actualSpecies = extractSpeciesToken(invokeZeroArg(created, "getPokemon"));
            return PreviewResult.unavailable(
                    "created preview entity species mismatch for " + species + " -> " + actualSpecies
            );
        }

        // When no entity could be created, a matching standalone pokemon is returned as the
        // preview object instead.
        if (pokemon != null) {
            return PreviewResult.ready(pokemon, pokemon.getClass().getName());
        }

        return PreviewResult.unavailable("createEntity/create unavailable");
    }

    /**
     * Tries each public one-argument createEntity overload whose parameter accepts the world; the
     * first non-null result wins and a throwing overload just moves on. With a null world,
     * isInstance returns false, so no overload is ever called.
     */
    private static Object tryCreateEntity(Object parsed, Object world) {
        for (Method method : parsed.getClass().getMethods()) {
            if (!method.getName().equals("createEntity")) continue;
            if (method.getParameterCount() != 1) continue;
            Class<?> param = method.getParameterTypes()[0];
            if (!param.isInstance(world)) continue;
            try {
                Object result = method.invoke(parsed, world);
                if (result != null) return result;
            } catch (Throwable ignored) {}
        }
        return null;
    }

    /**
     * Uses the public no-arg create method; a missing method or any exception yields null.
     */
    private static Object tryCreatePokemon(Object parsed) {
        try {
            Method create = parsed.getClass().getMethod("create");
            return create.invoke(parsed);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * The entity's own pokemon is kept whenever it has one; the supplied pokemon is used only when
     * the entity has none. Overrides and the appearance refresh are skipped only when the existing
     * pokemon already matches the requested state and no explicit appearance hints were given,
     * while display state and label handling run whenever some pokemon is present.
     */
    private static void installCanonicalPokemon(Object entity, Object pokemon, String species, String properties) {
        if (entity == null) return;
        Object entityPokemon = invokeZeroArg(entity, "getPokemon");
        boolean entityAlreadyCanonical = entityPokemon != null
                && pokemonMatchesCanonicalState(entityPokemon, species, properties);
        Object activePokemon = entityAlreadyCanonical
                ? entityPokemon
                : entityPokemon != null ? entityPokemon : pokemon;
        boolean explicitAppearance = hasExplicitRenderableAppearanceHints(species, properties);
        if ((!entityAlreadyCanonical || explicitAppearance) && activePokemon != null) {
            applyCanonicalPropertyOverrides(activePokemon, species, properties);
        }
        // Covers an entity that exposes no pokemon: the supplied one gets the overrides and is
        // then installed below.
        if (activePokemon == null && pokemon != null) {
            activePokemon = pokemon;
            applyCanonicalPropertyOverrides(activePokemon, species, properties);
        }
        if (activePokemon != null) {
            // setPokemon is needed only when the active pokemon did not come from the entity
            // itself, that is, when the entity had none.
            if (!entityAlreadyCanonical && activePokemon != entityPokemon) {
                invokeSetPokemon(entity, activePokemon);
            }
            boolean needsAppearanceRefresh = !entityAlreadyCanonical || hasExplicitRenderableAppearanceHints(species, properties);
            if (needsAppearanceRefresh) {
                syncRenderableAspectsToEntity(entity, activePokemon, species, properties);
                syncDelegateAppearance(entity, activePokemon, species, properties);
                triggerAppearanceRefresh(entity, activePokemon);
            }
            forceEntityDisplayState(entity, species, properties);
        }
        applyFallbackLabel(entity, species, properties);
    }

    /**
     * Calls the first public one-argument apply whose parameter accepts the entity and stops after
     * the first call that does not throw; if none succeeds, nothing happens.
     */
    private static void invokeApplyToEntity(Object propertiesLike, Object entity) {
        if (propertiesLike == null || entity == null) return;
        for (Method method : propertiesLike.getClass().getMethods()) {
            if (!method.getName().equals("apply")) continue;
            if (method.getParameterCount() != 1) continue;
            if (!method.getParameterTypes()[0].isInstance(entity)) continue;
            try {
                method.invoke(propertiesLike, entity);
                return;
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Same search as invokeApplyToEntity, matching the parameter against the pokemon instead.
     */
    private static void invokeApplyToPokemon(Object propertiesLike, Object pokemon) {
        if (propertiesLike == null || pokemon == null) return;
        for (Method method : propertiesLike.getClass().getMethods()) {
            if (!method.getName().equals("apply")) continue;
            if (method.getParameterCount() != 1) continue;
            if (!method.getParameterTypes()[0].isInstance(pokemon)) continue;
            try {
                method.invoke(propertiesLike, pokemon);
                return;
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Matches methods whose lowercased name contains "setpokemon" and whose parameter accepts the
     * pokemon. If no such call succeeds, the value is written straight into a pokemon-named field.
     */
    private static boolean invokeSetPokemon(Object entity, Object pokemon) {
        boolean applied = false;
        for (Method method : entity.getClass().getMethods()) {
            String lower = method.getName().toLowerCase(Locale.ROOT);
            if (!lower.contains("setpokemon")) continue;
            if (method.getParameterCount() != 1) continue;
            if (!method.getParameterTypes()[0].isInstance(pokemon)) continue;
            try {
                method.invoke(entity, pokemon);
                applied = true;
                break;
            } catch (Throwable ignored) {
            }
        }
        if (!applied) {
            applied = forceSetPokemonField(entity, pokemon);
        }
        return applied;
    }

    /**
     * Creates a pokemon through the properties object's create method and, when one exists,
     * applies the requested overrides to it; returns null when create is unavailable.
     */
    private static Object buildCanonicalPokemon(Object parsed, String species, String properties) {
        Object pokemon = tryCreatePokemon(parsed);
        if (pokemon != null) {
            applyCanonicalPropertyOverrides(pokemon, species, properties);
        }
        return pokemon;
    }

    /**
     * Checks the species token on the parsed properties first; if that is missing or differs, a
     * throwaway pokemon is created just to read its species.
     */
    private static boolean parsedSpeciesMatches(Object parsed, String species) {
        String parsedSpecies = extractSpeciesToken(parsed);
        if (parsedSpecies != null && CobblemonSpeciesResolver.speciesMatchesExactly(species, parsedSpecies)) {
            return true;
        }

        Object pokemon = tryCreatePokemon(parsed);
        String pokemonSpecies = extractSpeciesToken(pokemon);
        return pokemonSpecies != null && CobblemonSpeciesResolver.speciesMatchesExactly(species, pokemonSpecies);
    }

    private static boolean speciesMatchesObject(Object source, String species) {
        String actualSpecies = extractSpeciesToken(source);
        return actualSpecies != null && CobblemonSpeciesResolver.speciesMatchesExactly(species, actualSpecies);
    }

    /**
     * Matches on the entity's pokemon, not on the entity, so an entity without getPokemon never
     * matches.
     */
    private static boolean speciesMatchesPreviewEntity(Object entity, String species) {
        if (entity == null) return false;
        Object pokemon = invokeZeroArg(entity, "getPokemon");
        return speciesMatchesObject(pokemon, species);
    }

    private static String extractParsedSpecies(Object parsed) {
        return extractSpeciesToken(parsed);
    }

    /**
     * Tries the getSpecies and then species accessors, falling through when either is missing,
     * throws or yields nothing usable. As a last resort it reads a field named species declared
     * directly on the runtime class; getDeclaredField does not search superclasses.
     */
    private static String extractSpeciesToken(Object source) {
        if (source == null) return null;

        for (String getter : new String[]{"getSpecies", "species"}) {
            try {
                Method method = source.getClass().getMethod(getter);
                Object value = method.invoke(source);
                String extracted = extractSpeciesTokenFromValue(value);
                if (extracted != null) return extracted;
            } catch (Throwable ignored) {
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
     * Turns a species value into text. CharSequences are trimmed, objects with
     * getResourceIdentifier give their namespaced id, then getShowdownId or getName, and finally
     * toString. Any blank result becomes null.
     */
    private static String extractSpeciesTokenFromValue(Object value) {
        if (value == null) return null;
        if (value instanceof CharSequence sequence) {
            String out = sequence.toString().trim();
            return out.isEmpty() ? null : out;
        }

        Object resource = invokeZeroArg(value, "getResourceIdentifier");
        if (resource != null) {
            String namespaced = String.valueOf(resource).trim();
            if (!namespaced.isEmpty()) return namespaced;
        }

        for (String getter : new String[]{"getShowdownId", "getName"}) {
            Object extracted = invokeZeroArg(value, getter);
            if (extracted != null) {
                String out = String.valueOf(extracted).trim();
                if (!out.isEmpty()) return out;
            }
        }

        String fallback = String.valueOf(value).trim();
        return fallback.isEmpty() ? null : fallback;
    }

    /**
     * Unlike applyDirectProperties, there is no string fallback here: when the name does not
     * resolve to a species handle, the pokemon's species is left untouched.
     */
    private static void applyCanonicalSpecies(Object pokemon, String species) {
        if (pokemon == null || species == null || species.isBlank()) return;
        Object speciesHandle = CobblemonSpeciesResolver.resolveSpeciesHandle(species).orElse(null);
        if (speciesHandle == null) return;
        invokeSetter(pokemon, "setSpecies", speciesHandle);
    }

    /**
     * Reads a public no-arg getter on the source and passes a non-null result to the first
     * same-named one-argument setter on the target that accepts it, wrappers included. Any failure
     * leaves the target unchanged; the label argument is not read.
     */
    private static void copyIfPossible(Object src, Object dst, String label, String getterName, String setterName) {
        try {
            Method getter = src.getClass().getMethod(getterName);
            Object value = getter.invoke(src);
            if (value == null) return;
            for (Method m : dst.getClass().getMethods()) {
                if (!m.getName().equals(setterName)) continue;
                if (m.getParameterCount() != 1) continue;
                Class<?> targetType = m.getParameterTypes()[0];
                if (targetType.isInstance(value) || isPrimitiveWrapperPair(targetType, value.getClass())) {
                    m.invoke(dst, value);
                    return;
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Applies species first, then shiny, level and scale. It collects the aspects the request
     * implies (gender, form, shiny, cosmetic and explicit aspect tokens), sets them as forced
     * aspects, and recomputes. If the pokemon still lacks some of them afterwards, they are
     * written into its fields directly.
     */
    private static void applyCanonicalPropertyOverrides(Object pokemon, String species, String properties) {
        if (pokemon == null) return;

        applyCanonicalSpecies(pokemon, species);
        ResolvedDisguiseProperties hints = ResolvedDisguiseProperties.from(properties);
        invokeSetter(pokemon, "setShiny", hints.shiny());
        // displayLevel rather than level is written, so a level reaches the pokemon even when none
        // was requested, if the hints supply a display value.
        invokeSetter(pokemon, "setLevel", hints.displayLevel());
        if (hints.scale() != null) {
            invokeSetter(pokemon, "setScaleModifier", hints.scale());
            // Both setter names are attempted because the target may expose either one; each call
            // succeeds or fails on its own.
            invokeSetter(pokemon, "setScale", hints.scale());
        }

        boolean genderApplied = applyRequestedGenderToPokemon(pokemon, hints.gender());
        LinkedHashSet<String> forcedAspects = new LinkedHashSet<>();
        // The gender becomes a forced aspect only when it was actually applied, so a gender the
        // species cannot have is not added as an aspect.
        if (genderApplied && hints.gender() != null) {
            forcedAspects.add(hints.gender());
        }
        if (hints.form() != null) {
            forcedAspects.addAll(CobblemonFormResolver.getRequiredForcedAspects(species, hints.form()));
            CobblemonFormResolver.applyFormToPokemon(pokemon, species, hints.form());
        }
        if (hints.shiny()) {
            forcedAspects.add("shiny");
        }
        CosmeticDisguisePropertyResolver.syncCosmeticItemToPokemon(pokemon, properties);
        forcedAspects.addAll(CosmeticDisguisePropertyResolver.resolveCosmeticAspects(pokemon, properties));
        forcedAspects.addAll(explicitPropertyAspectTokens(properties));

        // Each invokeSetter call is independent, so a missing setForcedAspects does not stop the
        // updates that follow or the fallback field write.
        invokeSetter(pokemon, "setForcedAspects", forcedAspects);
        invokeNoArgByName(pokemon, "updateAspects");
        invokeNoArgByName(pokemon, "updateForm");
        invokeNoArgByName(pokemon, "initialize");
        forcePokemonAspectStateIfMissing(pokemon, forcedAspects);
    }

    /**
     * Returns false for a blank token, an unknown gender, or a gender the species does not allow.
     * The final check is false only when the pokemon already had the requested gender and reads
     * back something else afterwards. Example: before MALE, request FEMALE gives true; before
     * MALE, request MALE, read back MALE gives true.
     */
    private static boolean applyRequestedGenderToPokemon(Object pokemon, String requestedGenderToken) {
        if (pokemon == null || requestedGenderToken == null || requestedGenderToken.isBlank()) {
            return false;
        }

        Object gender = resolveCobblemonGender(requestedGenderToken);
        if (gender == null || !pokemonAllowsGender(pokemon, gender)) {
            return false;
        }

        try {
            Object before = invokeZeroArg(pokemon, "getGender");
            boolean applied = invokeSetter(pokemon, "setGender", gender);
            if (!applied) {
                // Falls back to a setter whose parameter type is assignable from the enum's class,
                // which also gets an attempt at setAccessible.
                Method setter = findCompatibleMethod(pokemon.getClass(), "setGender", gender.getClass());
                if (setter != null) {
                    setter.invoke(pokemon, gender);
                    applied = true;
                }
            }
            if (!applied) return false;

            invokeNoArgByName(pokemon, "updateAspects");
            invokeNoArgByName(pokemon, "updateForm");
            return before == null || !before.equals(gender) || gender.equals(invokeZeroArg(pokemon, "getGender"));
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * A missing or unrecognized request counts as a match, and so does a pokemon with no readable
     * gender; only two known, differing genders fail.
     */
    private static boolean genderStateMatches(Object pokemon, String requestedGenderToken) {
        if (requestedGenderToken == null || requestedGenderToken.isBlank()) return true;
        Object requestedGender = resolveCobblemonGender(requestedGenderToken);
        if (requestedGender == null) return true;
        Object actualGender = invokeZeroArg(pokemon, "getGender");
        return actualGender == null || requestedGender.equals(actualGender);
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static Object resolveCobblemonGender(String value) {
        String normalized = cleanGenderToken(value);
        if (normalized.isBlank()) return null;
        try {
            Class<?> genderClass = Class.forName("com.cobblemon.mod.common.pokemon.Gender");
            Class enumClass = genderClass.asSubclass(Enum.class);
            return Enum.valueOf(enumClass, normalized.toUpperCase(Locale.ROOT));
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Allows the gender when the species' possible-genders value is an Iterable containing it, or
     * is an empty Iterable. A non-iterable value, a missing species or any exception also counts
     * as allowed, so only a non-empty list without the gender rejects it.
     */
    private static boolean pokemonAllowsGender(Object pokemon, Object gender) {
        if (pokemon == null || gender == null) return false;
        try {
            Object species = invokeZeroArg(pokemon, "getSpecies");
            Object possible = invokeZeroArg(species, "getPossibleGenders");
            if (possible instanceof Iterable<?> values) {
                boolean sawAny = false;
                for (Object value : values) {
                    sawAny = true;
                    if (gender.equals(value)) return true;
                }
                return !sawAny;
            }
        } catch (Throwable ignored) {
            return true;
        }
        return true;
    }

    /**
     * Lowercases, strips one pair of matching quotes, and maps aliases: "m" to male, "f" to
     * female, and none, neutral or unknown to genderless. Anything else becomes an empty string;
     * for example "'M'" becomes "male".
     */
    private static String cleanGenderToken(String value) {
        if (value == null) return "";
        String normalized = value.trim().toLowerCase(Locale.ROOT);
        if ((normalized.startsWith("\"") && normalized.endsWith("\""))
                || (normalized.startsWith("'") && normalized.endsWith("'"))) {
            normalized = normalized.substring(1, normalized.length() - 1).trim();
        }
        if (normalized.equals("m")) return "male";
        if (normalized.equals("f")) return "female";
        if (normalized.equals("none") || normalized.equals("neutral") || normalized.equals("unknown")) return "genderless";
        if (normalized.equals("male") || normalized.equals("female") || normalized.equals("genderless")) return normalized;
        return "";
    }

    /**
     * Returns the first public one-argument method of that name whose parameter accepts the
     * argument type; the setAccessible attempt may fail silently without affecting the result.
     */
    private static Method findCompatibleMethod(Class<?> type, String methodName, Class<?> argumentType) {
        if (type == null || methodName == null || argumentType == null) return null;
        for (Method method : type.getMethods()) {
            if (!method.getName().equals(methodName)) continue;
            if (method.getParameterCount() != 1) continue;
            Class<?> param = method.getParameterTypes()[0];
            if (!param.isAssignableFrom(argumentType) && !param.isInstance(argumentType)) continue;
            try {
                method.setAccessible(true);
            } catch (Throwable ignored) {
            }
            return method;
        }
        return null;
    }

    /**
     * The aspect set is written into the entity's ASPECTS tracked data only when the entity
     * exposes getDataTracker, followed by a notification so listeners see the change.
     */
    private static void syncRenderableAspectsToEntity(Object entity, Object pokemon, String species, String properties) {
        if (entity == null || pokemon == null) return;

        Set<String> aspects = resolveRenderableAspectStrings(pokemon, species, properties);

        Object dataTracker = invokeZeroArg(entity, "getDataTracker");
        if (dataTracker != null) {
            trySetTrackedData(entity, dataTracker, "ASPECTS", aspects);
            notifyTrackedDataUpdated(entity, "ASPECTS");
        }
    }

    /**
     * Builds an ordered set of aspects. It starts from the renderable view's aspects, or the
     * pokemon's own aspects when that set is empty, then adds explicit aspect tokens,
     * form-required aspects, shiny, the raw gender hint and cosmetic aspects. The LinkedHashSet
     * drops duplicates while keeping first-seen order.
     */
    private static Set<String> resolveRenderableAspectStrings(Object pokemon, String species, String properties) {
        LinkedHashSet<String> aspects = new LinkedHashSet<>();
        appendAspectStrings(aspects, invokeChain(pokemon, "asRenderablePokemon", "getAspects"));
        if (aspects.isEmpty()) {
            appendAspectStrings(aspects, invokeZeroArg(pokemon, "getAspects"));
        }
        appendExplicitPropertyAspects(aspects, properties);

        ResolvedDisguiseProperties resolved = ResolvedDisguiseProperties.from(properties);
        if (resolved.form() != null && species != null && !species.isBlank()) {
            aspects.addAll(CobblemonFormResolver.getRequiredForcedAspects(species, resolved.form()));
        }
        if (resolved.shiny()) {
            aspects.add("shiny");
        }
        if (resolved.gender() != null) {
            aspects.add(resolved.gender());
        }
        aspects.addAll(CosmeticDisguisePropertyResolver.resolveCosmeticAspects(pokemon, properties));
        return aspects;
    }

    /**
     * Package-visible wrapper over resolveRenderableAspectStrings, leaving the same aspect set
     * visible to other classes in the package.
     */
    static Set<String> resolveRenderableAspectsForPreviewState(Object pokemon, String species, String properties) {
        return resolveRenderableAspectStrings(pokemon, species, properties);
    }

    private static void appendExplicitPropertyAspects(Set<String> aspects, String properties) {
        if (aspects == null) return;
        aspects.addAll(explicitPropertyAspectTokens(properties));
    }

    /**
     * Collects values from aspect= or aspects= tokens; keys are case-insensitive and values split
     * on commas or pipes. Example: "shiny aspects=a,b|c level=5" yields a, b and c. Tokens with no
     * key or no value, such as "=x" or "aspect=", are skipped.
     */
    private static Set<String> explicitPropertyAspectTokens(String properties) {
        LinkedHashSet<String> out = new LinkedHashSet<>();
        if (properties == null || properties.isBlank()) return out;

        for (String token : properties.trim().split("\\s+")) {
            int eq = token.indexOf('=');
            if (eq <= 0 || eq >= token.length() - 1) continue;
            String key = token.substring(0, eq).trim().toLowerCase(Locale.ROOT);
            if (!key.equals("aspect") && !key.equals("aspects")) continue;
            String rawValue = token.substring(eq + 1).trim();
            if (rawValue.isBlank()) continue;
            for (String piece : rawValue.split("[,|]")) {
                String cleaned = cleanAspectToken(piece);
                if (cleaned != null) {
                    out.add(cleaned);
                }
            }
        }
        return out;
    }

    /**
     * Does nothing when the pokemon already reports every required aspect. Otherwise the current
     * and required aspects are merged and written through setForcedAspects and straight into the
     * forcedAspects and aspects fields, then updateForm is called.
     */
    private static void forcePokemonAspectStateIfMissing(Object pokemon, Set<String> requiredAspects) {
        if (pokemon == null || requiredAspects == null || requiredAspects.isEmpty()) return;

        LinkedHashSet<String> cleanedRequired = new LinkedHashSet<>();
        for (String aspect : requiredAspects) {
            String cleaned = cleanAspectToken(aspect);
            if (cleaned != null) {
                cleanedRequired.add(cleaned);
            }
        }
        if (cleanedRequired.isEmpty()) return;

        Set<String> currentAspects = readStringSet(invokeZeroArg(pokemon, "getAspects"));
        if (currentAspects.containsAll(cleanedRequired)) return;

        LinkedHashSet<String> merged = new LinkedHashSet<>(currentAspects);
        merged.addAll(cleanedRequired);
        invokeSetter(pokemon, "setForcedAspects", merged);
        forceSetStringSetField(pokemon, "forcedAspects", merged);
        forceSetStringSetField(pokemon, "aspects", merged);
        invokeNoArgByName(pokemon, "updateForm");
    }

    /**
     * Writes a fresh LinkedHashSet copy, so later changes to the caller's set do not reach the
     * target. The field is looked up through superclasses and must have a Set-assignable type.
     */
    private static boolean forceSetStringSetField(Object target, String fieldName, Set<String> aspects) {
        if (target == null || fieldName == null || aspects == null) return false;
        try {
            Field field = findField(target.getClass(), fieldName);
            if (field == null || !Set.class.isAssignableFrom(field.getType())) return false;
            field.setAccessible(true);
            field.set(target, new LinkedHashSet<>(aspects));
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    @Nullable
    public static String enrichSyncedPropertiesForViewer(
            String species,
            @Nullable String properties,
            @Nullable Object previewObject
    ) {
        String normalized = properties == null ? null : properties.trim();
        if (normalized != null && normalized.isEmpty()) {
            normalized = null;
        }
        if (species == null || species.isBlank() || previewObject == null) {
            return normalized;
        }

        ResolvedDisguiseProperties resolved = ResolvedDisguiseProperties.from(normalized);
        boolean shouldAugment = resolved.form() != null
                || resolved.gender() != null
                || hasExplicitRenderableAppearanceHints(species, normalized);
        if (!shouldAugment) {
            return normalized;
        }

        // A preview entity is read through its pokemon; a preview object without getPokemon is
        // treated as the pokemon itself.
        Object pokemon = previewObject;
        Object previewPokemon = invokeZeroArg(previewObject, "getPokemon");
        if (previewPokemon != null) {
            pokemon = previewPokemon;
        }

        Set<String> resolvedAspects = resolveRenderableAspectStrings(pokemon, species, normalized);
        if (resolvedAspects.isEmpty()) {
            return normalized;
        }

        ArrayList<String> rebuilt = new ArrayList<>();
        LinkedHashSet<String> mergedAspects = new LinkedHashSet<>();
        boolean hasShinyToken = false;

        if (normalized != null && !normalized.isBlank()) {
            for (String token : normalized.trim().split("\\s+")) {
                String trimmed = token == null ? "" : token.trim();
                if (trimmed.isEmpty()) continue;
                // A bare shiny word is kept in place exactly once, and shiny found among the
                // aspects is not kept there but recorded through the same flag.
                if (trimmed.equalsIgnoreCase("shiny")) {
                    hasShinyToken = true;
                    rebuilt.add("shiny");
                    continue;
                }
                int eq = trimmed.indexOf('=');
                if (eq > 0 && eq < trimmed.length() - 1) {
                    String key = trimmed.substring(0, eq).trim().toLowerCase(Locale.ROOT);
                    String value = trimmed.substring(eq + 1).trim();
                    if (key.equals("aspect") || key.equals("aspects")) {
                        // Only commas separate values here. Example, assuming no form, gender,
                        // shiny or cosmetic hints: "level=5 aspect=x" with a pokemon reporting
                        // aspect y becomes "level=5 aspects=x,y".
                        for (String piece : value.split(",")) {
                            String cleaned = cleanAspectToken(piece);
                            if (cleaned == null || cleaned.equals("shiny")) continue;
                            mergedAspects.add(cleaned);
                        }
                        continue;
                    }
                }
                rebuilt.add(trimmed);
            }
        }

        for (String aspect : resolvedAspects) {
            String cleaned = cleanAspectToken(aspect);
            if (cleaned == null) continue;
            if (cleaned.equals("shiny")) {
                hasShinyToken = true;
                continue;
            }
            mergedAspects.add(cleaned);
        }

        if (!mergedAspects.isEmpty()) {
            rebuilt.add("aspects=" + String.join(",", mergedAspects));
        }
        // Appends shiny only when it was requested or resolved and no shiny word has already been
        // rebuilt.
        if (hasShinyToken && rebuilt.stream().noneMatch(token -> token.equalsIgnoreCase("shiny"))) {
            rebuilt.add("shiny");
        }
        if (rebuilt.isEmpty()) {
            return normalized;
        }
        return String.join(" ", rebuilt);
    }

    /**
     * Trims, strips one surrounding pair of matching double or single quotes, and returns null for
     * anything left blank.
     */
    private static String cleanAspectToken(String value) {
        if (value == null) return null;
        String cleaned = value.trim();
        if ((cleaned.startsWith("\"") && cleaned.endsWith("\""))
                || (cleaned.startsWith("'") && cleaned.endsWith("'"))) {
            cleaned = cleaned.substring(1, cleaned.length() - 1).trim();
        }
        return cleaned.isEmpty() ? null : cleaned;
    }

    /**
     * True when the resolved hints carry shiny, form or gender, or when the lowercased raw string
     * contains aspect= or aspects= anywhere, even inside another token.
     */
    private static boolean hasExplicitRenderableAppearanceHints(String species, String properties) {
        ResolvedDisguiseProperties resolved = ResolvedDisguiseProperties.from(properties);
        if (resolved.shiny() || resolved.form() != null || resolved.gender() != null) {
            return true;
        }
        if (properties == null || properties.isBlank()) {
            return false;
        }
        String normalized = properties.toLowerCase(Locale.ROOT);
        return normalized.contains("aspect=") || normalized.contains("aspects=");
    }

    /**
     * Reads aspects from an Iterable or array into an ordered set; any other type, or null, gives
     * an empty set.
     */
    private static Set<String> readStringSet(Object raw) {
        LinkedHashSet<String> out = new LinkedHashSet<>();
        appendAspectStrings(out, raw);
        return out;
    }

    /**
     * Each entry is stringified and trimmed; nulls and blanks are skipped, and objects that are
     * neither Iterable nor array add nothing.
     */
    private static void appendAspectStrings(Set<String> out, Object raw) {
        if (out == null || raw == null) return;
        if (raw instanceof Iterable<?> iterable) {
            for (Object entry : iterable) {
                appendAspectString(out, entry);
            }
            return;
        }
        if (raw.getClass().isArray()) {
            int length = Array.getLength(raw);
            for (int i = 0; i < length; i++) {
                appendAspectString(out, Array.get(raw, i));
            }
        }
    }

    private static void appendAspectString(Set<String> out, Object raw) {
        if (out == null || raw == null) return;
        String cleaned = String.valueOf(raw).trim();
        if (!cleaned.isEmpty()) {
            out.add(cleaned);
        }
    }

    /**
     * Rebinds the entity's render delegate to the pokemon, sets its current aspects, and clears
     * shiny effects when shiny is not among them. It then asks the model repository for a poser
     * keyed by the species' resource identifier, with the delegate as the state, and installs it
     * before calling preRender.
     */
    private static void syncDelegateAppearance(Object entity, Object pokemon, String species, String properties) {
        if (entity == null || pokemon == null) return;
        Object delegate = invokeZeroArg(entity, "getDelegate");
        if (delegate == null) return;

        Set<String> aspects = resolveRenderableAspectStrings(pokemon, species, properties);

        rebindDelegatePokemon(delegate, entity, pokemon);
        invokeSingle(delegate, "setCurrentAspects", aspects);
        if (!aspects.contains("shiny")) {
            clearTransientShinyEffects(delegate);
        }

        Object resolvedSpecies = invokeZeroArg(pokemon, "getSpecies");
        if (resolvedSpecies == null) return;

        Object resource = invokeZeroArg(resolvedSpecies, "getResourceIdentifier");
        if (resource == null) return;

        try {
            // Every class here is loaded by name, so a missing class or a getPoser signature
            // mismatch only skips the model swap; the aspects set above stay applied.
            Class<?> repoClass = Class.forName("com.cobblemon.mod.common.client.render.models.blockbench.repository.VaryingModelRepository");
            Object repo = repoClass.getField("INSTANCE").get(null);
            Class<?> identifierClass = Class.forName("net.minecraft.class_2960");
            Class<?> posableStateClass = Class.forName("com.cobblemon.mod.common.client.render.models.blockbench.PosableState");
            Method getPoser = repoClass.getMethod("getPoser", identifierClass, posableStateClass);
            Object poser = getPoser.invoke(repo, resource, delegate);
            if (poser != null) {
                invokeSingle(delegate, "setCurrentModel", poser);
                invokeNoArgByName(delegate, "preRender");
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Cached pose, model and animation references are nulled and the animation, particle and
     * render lists emptied before the delegate is pointed at the entity and pokemon, so initialize
     * starts from empty state.
     */
    private static void rebindDelegatePokemon(Object delegate, Object entity, Object pokemon) {
        if (delegate == null) return;
        clearObjectFieldRecursive(
                delegate,
                "currentPose",
                "currentModel",
                "primaryAnimation",
                "currentAnimation",
                "secondaryAnimation",
                "blendAnimation",
                "animationState"
        );
        clearCollectionFieldRecursive(
                delegate,
                "activeAnimations",
                "poseParticles",
                "animationItems",
                "renderQueue",
                "renderMarkers"
        );
        invokeSingle(delegate, "setCurrentEntity", entity);
        invokeSingle(delegate, "changePokemon", pokemon);
        invokeSingle(delegate, "initialize", entity);
    }

    /**
     * Resolves the tracked-data key, then calls the first entity method taking that key whose
     * lowercased name is ontrackeddataset or contains tracked or data. Only when no entity method
     * succeeds is the delegate searched for one naming synced or data.
     */
    private static void notifyTrackedDataUpdated(Object entity, String trackedFieldName) {
        if (entity == null || trackedFieldName == null) return;
        try {
            Object key = resolveTrackedDataKey(entity, trackedFieldName);
            if (key == null) return;

            for (Method method : entity.getClass().getMethods()) {
                if (method.getParameterCount() != 1) continue;
                if (!method.getParameterTypes()[0].isInstance(key)) continue;
                String lower = method.getName().toLowerCase(Locale.ROOT);
                if (!lower.equals("ontrackeddataset") && !lower.contains("tracked") && !lower.contains("data")) continue;
                try {
                    method.invoke(entity, key);
                    return;
                } catch (Throwable ignored) {
                }
            }

            Object delegate = invokeZeroArg(entity, "getDelegate");
            if (delegate != null) {
                for (Method method : delegate.getClass().getMethods()) {
                    if (method.getParameterCount() != 1) continue;
                    if (!method.getParameterTypes()[0].isInstance(key)) continue;
                    String lower = method.getName().toLowerCase(Locale.ROOT);
                    if (!lower.equals("onsynceddataupdated") && !lower.contains("synced") && !lower.contains("data")) continue;
                    try {
                        method.invoke(delegate, key);
                        return;
                    } catch (Throwable ignored) {
                    }
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Writes label level, name rendering and scale into tracked data when a data tracker exists,
     * then sets scale through both setter names and turns off custom-name visibility on the
     * entity.
     */
    private static void forceEntityDisplayState(Object entity, String species, String properties) {
        if (entity == null) return;
        ResolvedDisguiseProperties hints = ResolvedDisguiseProperties.from(properties);

        Object dataTracker = invokeZeroArg(entity, "getDataTracker");
        if (dataTracker != null) {
            trySetTrackedData(entity, dataTracker, "LABEL_LEVEL", hints.displayLevel());
            trySetTrackedData(entity, dataTracker, "SHOULD_RENDER_NAME", true);
            trySetTrackedData(entity, dataTracker, "HIDE_LABEL", false);
            if (hints.scale() != null) {
                trySetTrackedData(entity, dataTracker, "SCALE_MODIFIER", hints.scale());
            }
        }
        if (hints.scale() != null) {
            invokeSetter(entity, "setScaleModifier", hints.scale());
            invokeSetter(entity, "setScale", hints.scale());
        }

        invokeSetter(entity, "setCustomNameVisible", false);
        invokeSetter(entity, "setNameVisible", false);
    }

    /**
     * Collects declared fields of every class from the given type up to Object, subclass fields
     * first.
     */
    private static List<Field> allFields(Class<?> type) {
        ArrayList<Field> out = new ArrayList<>();
        Class<?> current = type;
        while (current != null) {
            for (Field field : current.getDeclaredFields()) {
                out.add(field);
            }
            current = current.getSuperclass();
        }
        return out;
    }

    /**
     * Uses the default refresh window.
     */
    public static void forceRenderBinding(Object previewEntity, String species, String properties) {
        forceRenderBinding(previewEntity, species, properties, RENDER_BINDING_REFRESH_TICKS);
    }

    /**
     * When the cache says the same state was bound recently enough, only a cached-hit counter is
     * bumped; otherwise the full binding runs and its state and age are recorded afterwards. The
     * overall timing is recorded in finally.
     */
    public static void forceRenderBinding(Object previewEntity, String species, String properties, int refreshTicks) {
        long perfStart = PerfDebugProfiler.begin();
        try {
            if (canUseCachedRenderBinding(previewEntity, species, properties, refreshTicks)) {
                PerfDebugProfiler.count(PerfDebugProfiler.VISUAL_FORCE_BINDING_CACHED);
                return;
            }

            PerfDebugProfiler.count(PerfDebugProfiler.VISUAL_FORCE_BINDING_FULL);
            forceRenderBindingInternal(previewEntity, species, properties);
            rememberRenderBinding(previewEntity, species, properties);
        } finally {
            PerfDebugProfiler.record(PerfDebugProfiler.VISUAL_FORCE_BINDING, perfStart);
        }
    }

    /**
     * A refresh window below 1 is raised to 1. Reuse requires the same normalized key and an age
     * no earlier than the cached one. Example with cached age 100 and window 20: ages 100 through
     * 119 reuse the binding, 120 rebinds, and an age below 100 also rebinds.
     */
    private static boolean canUseCachedRenderBinding(Object previewEntity, String species, String properties, int refreshTicks) {
        if (previewEntity == null || species == null || species.isBlank()) {
            return false;
        }
        int safeRefreshTicks = Math.max(1, refreshTicks);
        String key = renderBindingKey(species, properties);
        int age = renderBindingAge(previewEntity);
        // The age is read before locking, so only the map access runs under the lock.
        synchronized (RENDER_BINDING_CACHE) {
            RenderBindingCacheEntry cached = RENDER_BINDING_CACHE.get(previewEntity);
            if (cached == null || !cached.key.equals(key)) {
                return false;
            }
            return age >= cached.age && age - cached.age < safeRefreshTicks;
        }
    }

    /**
     * Stored only after a full binding, so a failed or partial binding is still recorded as done
     * for the next window.
     */
    private static void rememberRenderBinding(Object previewEntity, String species, String properties) {
        if (previewEntity == null || species == null || species.isBlank()) {
            return;
        }
        synchronized (RENDER_BINDING_CACHE) {
            RENDER_BINDING_CACHE.put(
                    previewEntity,
                    new RenderBindingCacheEntry(renderBindingKey(species, properties), renderBindingAge(previewEntity))
            );
        }
    }

    /**
     * Instances of class_1297 supply field_6012. Anything else uses nanoTime divided by
     * 50,000,000, which advances 20 units per second, capped at Integer.MAX_VALUE.
     */
    private static int renderBindingAge(Object previewEntity) {
        if (previewEntity instanceof class_1297 entity) {
            return entity.field_6012;
        }
        return (int) Math.min(Integer.MAX_VALUE, System.nanoTime() / 50_000_000L);
    }

    /**
     * Species and properties are trimmed and lowercased, so " Pikachu " with "Shiny" keys as
     * "pikachu|shiny"; token order still matters, so "shiny level=5" and "level=5 shiny" are
     * different keys.
     */
    private static String renderBindingKey(String species, String properties) {
        String normalizedSpecies = species == null ? "" : species.trim().toLowerCase(Locale.ROOT);
        String normalizedProperties = properties == null ? "" : properties.trim().toLowerCase(Locale.ROOT);
        return normalizedSpecies + "|" + normalizedProperties;
    }

    /**
     * Cache value: the state key bound last and the entity age at that moment; a null key is
     * stored as an empty string so equals never sees null.
     */
    private static final class RenderBindingCacheEntry {
        private final String key;
        private final int age;

        private RenderBindingCacheEntry(String key, int age) {
            this.key = key == null ? "" : key;
            this.age = age;
        }
    }

    /**
     * If the entity has no pokemon yet, a refresh installs one and it is read again; with still
     * none, nothing is bound. Unlike installCanonicalPokemon, every sync step here runs
     * unconditionally, followed by a final preRender on the delegate.
     */
    private static void forceRenderBindingInternal(Object previewEntity, String species, String properties) {
        if (previewEntity == null) return;
        try {
            Object pokemon = invokeZeroArg(previewEntity, "getPokemon");
            if (pokemon == null) {
                refreshPreviewEntity(previewEntity, species, properties);
                pokemon = invokeZeroArg(previewEntity, "getPokemon");
            }
            if (pokemon == null) return;

            syncRenderableAspectsToEntity(previewEntity, pokemon, species, properties);
            syncDelegateAppearance(previewEntity, pokemon, species, properties);
            triggerAppearanceRefresh(previewEntity, pokemon);
            forceEntityDisplayState(previewEntity, species, properties);
            applyFallbackLabel(previewEntity, species, properties);

            Object delegate = invokeZeroArg(previewEntity, "getDelegate");
            if (delegate != null) {
                invokeNoArgByName(delegate, "preRender");
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Public entry point for copying appearance from a freshly built preview; timing is recorded
     * in finally.
     */
    public static void forceRenderBindingFromFreshPreview(Object targetEntity, String species, String properties) {
        long perfStart = PerfDebugProfiler.begin();
        try {
            forceRenderBindingFromFreshPreviewInternal(targetEntity, species, properties);
        } finally {
            PerfDebugProfiler.record(PerfDebugProfiler.VISUAL_FORCE_FRESH_BINDING, perfStart);
        }
    }

    /**
     * Only class_1297 targets are handled. A new preview is built in the target's own method_37908
     * world, its appearance is copied onto the target, and the preview is deactivated in finally
     * unless it is the target itself.
     */
    private static void forceRenderBindingFromFreshPreviewInternal(Object targetEntity, String species, String properties) {
        if (!(targetEntity instanceof class_1297 targetMcEntity)) {
            return;
        }
        PreviewResult preview = buildPreview(species, properties, targetMcEntity.method_37908());
        Object previewObject = preview.previewObject();
        if (previewObject == null) {
            return;
        }
        try {
            Object sourcePokemon = invokeZeroArg(previewObject, "getPokemon");
            // A preview that is a plain pokemon rather than a class_1297 is used as the source
            // pokemon directly.
            if (sourcePokemon == null && !(previewObject instanceof class_1297)) {
                sourcePokemon = previewObject;
            }
            if (sourcePokemon == null) {
                return;
            }
            syncRenderableAspectsToEntity(targetEntity, sourcePokemon, species, properties);
            syncDelegateAppearance(targetEntity, sourcePokemon, species, properties);
            transplantDelegateAppearanceFromPreview(targetEntity, previewObject, sourcePokemon, species, properties);
            triggerAppearanceRefresh(targetEntity, sourcePokemon);
            forceEntityDisplayState(targetEntity, species, properties);
            applyFallbackLabel(targetEntity, species, properties);

            Object delegate = invokeZeroArg(targetEntity, "getDelegate");
            if (delegate != null) {
                invokeNoArgByName(delegate, "preRender");
            }
        } catch (Throwable ignored) {
        } finally {
            if (previewObject != targetEntity) {
                deactivatePreviewEntity(previewObject);
            }
        }
    }

    /**
     * Rebinds the target's delegate to the target's own pokemon, or to the source pokemon when it
     * has none, and then copies aspects, model and pose from the preview's delegate. Each part is
     * copied only when found, so a missing model leaves the target's model unchanged.
     */
    private static void transplantDelegateAppearanceFromPreview(
            Object targetEntity,
            Object previewObject,
            Object sourcePokemon,
            String species,
            String properties
    ) {
        if (targetEntity == null || previewObject == null || sourcePokemon == null) return;
        Object targetDelegate = invokeZeroArg(targetEntity, "getDelegate");
        Object sourceDelegate = invokeZeroArg(previewObject, "getDelegate");
        if (targetDelegate == null || sourceDelegate == null) return;

        try {
            Object targetPokemon = firstNonNull(invokeZeroArg(targetEntity, "getPokemon"), sourcePokemon);
            rebindDelegatePokemon(targetDelegate, targetEntity, targetPokemon);

            Set<String> aspects = resolveRenderableAspectStrings(sourcePokemon, species, properties);
            if (!aspects.isEmpty()) {
                invokeSingle(targetDelegate, "setCurrentAspects", aspects);
            }

            // firstNonNull receives all four values already evaluated, so both getters and both
            // field reads run; the first non-null one is used.
            Object sourceModel = firstNonNull(
                    invokeZeroArg(sourceDelegate, "getCurrentModel"),
                    invokeZeroArg(sourceDelegate, "getModel"),
                    readFieldRecursive(sourceDelegate, "currentModel"),
                    readFieldRecursive(sourceDelegate, "model")
            );
            if (sourceModel != null) {
                invokeSingle(targetDelegate, "setCurrentModel", sourceModel);
            }

            Object sourcePose = firstNonNull(
                    invokeZeroArg(sourceDelegate, "getCurrentPose"),
                    readFieldRecursive(sourceDelegate, "currentPose")
            );
            if (sourcePose != null) {
                invokeSingle(targetDelegate, "setCurrentPose", sourcePose);
            }

            invokeNoArgByName(targetDelegate, "preRender");
        } catch (Throwable ignored) {
        }
    }

    /**
     * Clears shiny effect state on both the entity and its render delegate, because either may
     * hold it.
     */
    public static void clearTransientShinyEffectsForPreviewEntity(Object previewEntity) {
        if (previewEntity == null) return;
        clearTransientShinyEffects(previewEntity);
        Object delegate = invokeZeroArg(previewEntity, "getDelegate");
        if (delegate != null) {
            clearTransientShinyEffects(delegate);
        }
    }

    /**
     * A non-class_1297 object only gets its shiny effects cleared. For a class_1297, each call
     * runs in its own try so one failure does not skip the rest. A successful method_31472 ends
     * the method; otherwise removal is tried with DISCARDED, then KILLED, then kill.
     */
    public static void deactivatePreviewEntity(Object previewEntity) {
        if (previewEntity == null) return;

        clearTransientShinyEffectsForPreviewEntity(previewEntity);

        if (!(previewEntity instanceof class_1297 entity)) {
            return;
        }

        try {
            entity.method_5848();
        } catch (Throwable ignored) {
        }

        try {
            entity.method_5772();
        } catch (Throwable ignored) {
        }

        try {
            entity.method_18799(class_243.field_1353);
        } catch (Throwable ignored) {
        }

        try {
            entity.field_5960 = true;
            entity.method_5875(true);
        } catch (Throwable ignored) {
        }

        try {
            entity.method_31472();
            return;
        } catch (Throwable ignored) {
        }

        invokeRemovalReason(entity, "DISCARDED");
        invokeRemovalReason(entity, "KILLED");
        invokeNoArgByName(entity, "kill");
    }

    /**
     * Empties particle, animation and render lists, nulls animation references, and resets the
     * shined flag to false and lastShinyParticle to 0, so a non-shiny appearance does not keep
     * playing earlier shiny effects.
     */
    private static void clearTransientShinyEffects(Object target) {
        if (target == null) return;

        clearCollectionFieldRecursive(
                target,
                "poseParticles",
                "activeParticles",
                "particles",
                "activeAnimations",
                "renderQueue",
                "renderMarkers"
        );
        clearObjectFieldRecursive(
                target,
                "primaryAnimation",
                "currentAnimation",
                "secondaryAnimation",
                "blendAnimation",
                "animationState"
        );
        clearPrimitiveFieldRecursive(target, false, "shined");
        clearPrimitiveFieldRecursive(target, 0L, "lastShinyParticle");
    }

    /**
     * Nulls each named field found anywhere up the hierarchy; primitive fields are skipped because
     * they cannot hold null, and any failure moves on to the next name.
     */
    private static void clearObjectFieldRecursive(Object target, String... fieldNames) {
        if (target == null || fieldNames == null) return;
        for (String fieldName : fieldNames) {
            if (fieldName == null || fieldName.isBlank()) continue;
            try {
                Field field = findField(target.getClass(), fieldName);
                if (field == null) continue;
                if (field.getType().isPrimitive()) continue;
                field.setAccessible(true);
                field.set(target, null);
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Handles only boolean, long, int and float fields. A value whose type does not fit the field,
     * such as a Boolean for a long field, leaves the field unchanged, and a null value does
     * nothing at all.
     */
    private static void clearPrimitiveFieldRecursive(Object target, Object value, String... fieldNames) {
        if (target == null || fieldNames == null || value == null) return;
        for (String fieldName : fieldNames) {
            if (fieldName == null || fieldName.isBlank()) continue;
            try {
                Field field = findField(target.getClass(), fieldName);
                if (field == null || !field.getType().isPrimitive()) continue;
                field.setAccessible(true);
                if (field.getType() == boolean.class && value instanceof Boolean b) {
                    field.setBoolean(target, b);
                } else if (field.getType() == long.class && value instanceof Number longNumber) {
                    field.setLong(target, longNumber.longValue());
                } else if (field.getType() == int.class && value instanceof Number intNumber) {
                    field.setInt(target, intNumber.intValue());
                } else if (field.getType() == float.class && value instanceof Number floatNumber) {
                    field.setFloat(target, floatNumber.floatValue());
                }
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Clears collections and maps in place rather than replacing them, so other holders of the
     * same instance also see them empty; null or other values are left alone.
     */
    private static void clearCollectionFieldRecursive(Object target, String... fieldNames) {
        if (target == null || fieldNames == null) return;
        for (String fieldName : fieldNames) {
            if (fieldName == null || fieldName.isBlank()) continue;
            try {
                Field field = findField(target.getClass(), fieldName);
                if (field == null) continue;
                field.setAccessible(true);
                Object value = field.get(target);
                if (value instanceof Collection<?> collection) {
                    collection.clear();
                } else if (value instanceof Map<?, ?> map) {
                    map.clear();
                }
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Writes the pokemon into the first declared field, searching subclass first, whose lowercased
     * name contains pokemon and whose type accepts the value; returns false if no write succeeds.
     */
    private static boolean forceSetPokemonField(Object entity, Object pokemon) {
        if (entity == null || pokemon == null) return false;
        Class<?> current = entity.getClass();
        while (current != null) {
            for (Field field : current.getDeclaredFields()) {
                String lower = field.getName().toLowerCase(Locale.ROOT);
                if (!lower.contains("pokemon")) continue;
                if (!field.getType().isInstance(pokemon)) continue;
                try {
                    field.setAccessible(true);
                    field.set(entity, pokemon);
                    return true;
                } catch (Throwable ignored) {
                }
            }
            current = current.getSuperclass();
        }
        return false;
    }

    /**
     * Returns the nearest declared field with that name, searching the class and then each
     * superclass; null when none declares it.
     */
    private static Field findField(Class<?> type, String name) {
        Class<?> current = type;
        while (current != null) {
            try {
                return current.getDeclaredField(name);
            } catch (NoSuchFieldException ignored) {
            }
            current = current.getSuperclass();
        }
        return null;
    }

    /**
     * Returns the value of the first named field that exists and is non-null; inaccessible or
     * missing fields are skipped.
     */
    private static Object readFieldRecursive(Object target, String... names) {
        if (target == null || names == null) return null;
        for (String name : names) {
            if (name == null || name.isBlank()) continue;
            try {
                Field field = findField(target.getClass(), name);
                if (field == null) continue;
                field.setAccessible(true);
                Object value = field.get(target);
                if (value != null) {
                    return value;
                }
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    /**
     * Looks for a public one-argument remove whose parameter is an enum. Enum.valueOf throws when
     * that enum has no constant with the name, which is caught and the next overload is tried.
     */
    private static void invokeRemovalReason(Object target, String enumName) {
        if (target == null || enumName == null || enumName.isBlank()) return;
        for (Method method : target.getClass().getMethods()) {
            if (!method.getName().equals("remove")) continue;
            if (method.getParameterCount() != 1) continue;
            Class<?> parameter = method.getParameterTypes()[0];
            if (!parameter.isEnum()) continue;
            try {
                @SuppressWarnings({"rawtypes", "unchecked"})
                Object constant = Enum.valueOf((Class) parameter.asSubclass(Enum.class), enumName);
                method.invoke(target, constant);
                return;
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Invokes the first public no-arg method with this name that does not throw; a missing method
     * is silently skipped.
     */
    private static void invokeNoArgByName(Object target, String methodName) {
        if (target == null) return;
        for (Method method : target.getClass().getMethods()) {
            if (!method.getName().equals(methodName)) continue;
            if (method.getParameterCount() != 0) continue;
            try {
                method.invoke(target);
                return;
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Returns true after the first matching setter call that does not throw. A wrapper value fits
     * a primitive parameter through isPrimitiveWrapperPair, so Boolean reaches a boolean setter,
     * but there is no widening, so an Integer never reaches a float setter. A null value returns
     * false without searching.
     */
    private static boolean invokeSetter(Object target, String setterName, Object value) {
        if (target == null || value == null) return false;
        for (Method method : target.getClass().getMethods()) {
            if (!method.getName().equals(setterName)) continue;
            if (method.getParameterCount() != 1) continue;
            Class<?> param = method.getParameterTypes()[0];
            if (!param.isInstance(value) && !isPrimitiveWrapperPair(param, value.getClass())) continue;
            try {
                method.invoke(target, value);
                return true;
            } catch (Throwable ignored) {
            }
        }
        return false;
    }

    /**
     * Like invokeSetter but with no primitive-wrapper matching and no result, so setters taking
     * primitive parameters are never called through it.
     */
    private static void invokeSingle(Object target, String methodName, Object value) {
        if (target == null || value == null) return;
        for (Method method : target.getClass().getMethods()) {
            if (!method.getName().equals(methodName)) continue;
            if (method.getParameterCount() != 1) continue;
            Class<?> param = method.getParameterTypes()[0];
            if (!param.isInstance(value) && !param.isAssignableFrom(value.getClass())) continue;
            try {
                method.invoke(target, value);
                return;
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Calls each no-arg method on the previous result in turn and returns null as soon as any step
     * yields null.
     */
    private static Object invokeChain(Object target, String... methods) {
        Object current = target;
        if (current == null) return null;
        for (String method : methods) {
            current = invokeZeroArg(current, method);
            if (current == null) return null;
        }
        return current;
    }

    /**
     * Uses getMethod, so inherited public methods are found. A null target throws inside the try
     * and returns null, which lets callers nest calls such as invokeZeroArg(invokeZeroArg(x, a),
     * b) without null checks.
     */
    private static Object invokeZeroArg(Object target, String methodName) {
        try {
            Method method = target.getClass().getMethod(methodName);
            return method.invoke(target);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Java evaluates every argument before the call, so every getter passed in runs even when an
     * earlier one already returned a value.
     */
    private static Object firstNonNull(Object... values) {
        if (values == null) return null;
        for (Object value : values) {
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    /**
     * Covers int, float, boolean, double and long only; short, byte and char parameters never
     * match a wrapper.
     */
    private static boolean isPrimitiveWrapperPair(Class<?> targetType, Class<?> valueType) {
        return (targetType == int.class && valueType == Integer.class)
                || (targetType == float.class && valueType == Float.class)
                || (targetType == boolean.class && valueType == Boolean.class)
                || (targetType == double.class && valueType == Double.class)
                || (targetType == long.class && valueType == Long.class);
    }

    /**
     * Recomputes the entity first and then the pokemon; each call is skipped silently when the
     * method is missing.
     */
    private static void triggerAppearanceRefresh(Object entity, Object pokemon) {
        if (entity == null) return;
        invokeNoArgByName(entity, "updateAspects");
        invokeNoArgByName(entity, "updateForm");
        invokeNoArgByName(entity, "initialize");
        invokeNoArgByName(entity, "refreshDimensions");
        if (pokemon != null) {
            invokeNoArgByName(pokemon, "updateAspects");
            invokeNoArgByName(pokemon, "updateForm");
            invokeNoArgByName(pokemon, "initialize");
        }
    }

    /**
     * Hides custom-name and name visibility on the entity; species and properties are not read.
     */
    private static void applyFallbackLabel(Object entity, String species, String properties) {
        if (entity == null) return;
        invokeSetter(entity, "setCustomNameVisible", false);
        invokeSetter(entity, "setNameVisible", false);
    }

    /**
     * Looks up the static tracked-data key on the entity's class, then calls the first
     * two-argument tracker method whose first parameter accepts the key and whose second accepts
     * the value, is Object, or is the value's primitive type.
     */
    private static void trySetTrackedData(Object entity, Object dataTracker, String trackedFieldName, Object value) {
        if (entity == null || dataTracker == null || value == null) return;
        try {
            Object key = resolveTrackedDataKey(entity, trackedFieldName);
            if (key == null) return;

            for (Method m : dataTracker.getClass().getMethods()) {
                if (m.getParameterCount() != 2) continue;
                Class<?>[] params = m.getParameterTypes();
                if (!params[0].isInstance(key)) continue;
                if (params[1].isInstance(value) || params[1] == Object.class || isPrimitiveWrapperPair(params[1], value.getClass())) {
                    try {
                        m.invoke(dataTracker, key, value);
                        return;
                    } catch (Throwable ignored) {}
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Tries a public static no-arg getter named get plus the name, then the access$get…$cp form; a
     * non-static method or a null result moves on. The last resort reads a field of that name
     * statically, and reading an instance field with a null target throws, yielding null.
     */
    private static Object resolveTrackedDataKey(Object entity, String trackedFieldName) {
        if (entity == null || trackedFieldName == null || trackedFieldName.isBlank()) return null;

        String cleaned = trackedFieldName.trim();
        for (String methodName : new String[]{"get" + cleaned, "access$get" + cleaned + "$cp"}) {
            try {
                Method method = entity.getClass().getMethod(methodName);
                if (!Modifier.isStatic(method.getModifiers()) || method.getParameterCount() != 0) {
                    continue;
                }
                Object value = method.invoke(null);
                if (value != null) {
                    return value;
                }
            } catch (Throwable ignored) {
            }
        }

        try {
            Field tracked = findField(entity.getClass(), cleaned);
            if (tracked == null) return null;
            tracked.setAccessible(true);
            return tracked.get(null);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Example for species "Big Cat" with properties "shiny": "Big Cat shiny", then the normalized
     * identifier plus " shiny", then "species=" plus that identifier plus " shiny", then the
     * normalized display name when it differs from the input. Duplicates and blank results are
     * skipped.
     */
    private static List<String> buildCandidateSpeciesInputs(String species, String properties) {
        List<String> candidates = new ArrayList<>();

        addCandidate(candidates, species, properties);

        String normalizedIdentifier = CobblemonSpeciesResolver.normalizeSpeciesIdentifier(species).orElse(null);
        addCandidate(candidates, normalizedIdentifier, properties);
        if (normalizedIdentifier != null) {
            addCandidate(candidates, "species=" + normalizedIdentifier, properties);
        }

        String normalizedDisplay = CobblemonSpeciesResolver.normalizeSpecies(species).orElse(null);
        if (normalizedDisplay != null && !normalizedDisplay.equals(species)) {
            addCandidate(candidates, normalizedDisplay, properties);
        }

        return candidates;
    }

    private static void addCandidate(List<String> candidates, String species, String properties) {
        // Only non-blank, not-yet-present combinations are added, so the parse loop never retries
        // the same string.
        String combined = combine(species, properties);
        if (!combined.isBlank() && !candidates.contains(combined)) {
            candidates.add(combined);
        }
    }

    /**
     * Trims both parts; with empty properties the species alone is returned, so "Eevee" with null
     * properties gives "Eevee".
     */
    private static String combine(String species, String properties) {
        String s = species == null ? "" : species.trim();
        String p = properties == null ? "" : properties.trim();
        if (p.isEmpty()) return s;
        return s + " " + p;
    }

    @Nullable
    public static Object buildCanonicalPokemonForState(String species, String properties) {
        return buildCanonicalPokemonFromState(species, properties, null);
    }

    /**
     * The preview entity is passed where a world is normally expected, so createEntity runs only
     * when one of its parameters accepts that entity. Only ready results carry a preview object,
     * and any that are class_1297 instances are ignored, so the result is always a non-entity
     * object or null.
     */
    private static Object buildCanonicalPokemonFromState(String species, String properties, Object previewEntity) {
        try {
            Class<?> propertiesClass = Class.forName(POKEMON_PROPERTIES_CLASS);
            PreviewResult directConstruction = tryBuildDirectPropertiesPreview(propertiesClass, species, properties, previewEntity);
            if (directConstruction.previewObject() != null && !(directConstruction.previewObject() instanceof class_1297)) {
                return directConstruction.previewObject();
            }

            for (String combined : buildCandidateSpeciesInputs(
                    species,
                    CosmeticDisguisePropertyResolver.withoutCosmeticProperties(properties)
            )) {
                PreviewResult direct = tryParseOnClass(propertiesClass, combined, species, properties, previewEntity);
                if (direct.previewObject() != null && !(direct.previewObject() instanceof class_1297)) {
                    return direct.previewObject();
                }

                PreviewResult companion = tryParseOnCompanion(propertiesClass, combined, species, properties, previewEntity);
                if (companion.previewObject() != null && !(companion.previewObject() instanceof class_1297)) {
                    return companion.previewObject();
                }
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Public entry point for bringing an existing preview entity in line with the requested state;
     * timing is recorded in finally.
     */
    public static void refreshPreviewEntity(Object previewEntity, String species, String properties) {
        long perfStart = PerfDebugProfiler.begin();
        try {
            refreshPreviewEntityInternal(previewEntity, species, properties);
        } finally {
            PerfDebugProfiler.record(PerfDebugProfiler.VISUAL_REFRESH_PREVIEW, perfStart);
        }
    }

    /**
     * If the entity's pokemon already matches, it is re-synced only when explicit appearance hints
     * exist. Otherwise a canonical pokemon is built and installed; installCanonicalPokemon still
     * keeps the entity's existing pokemon if it has one and applies the overrides to that instead.
     */
    private static void refreshPreviewEntityInternal(Object previewEntity, String species, String properties) {
        if (previewEntity == null) return;
        if (previewEntityMatchesCanonicalState(previewEntity, species, properties)) {
            if (hasExplicitRenderableAppearanceHints(species, properties)) {
                Object pokemon = invokeZeroArg(previewEntity, "getPokemon");
                if (pokemon != null) {
                    applyCanonicalPropertyOverrides(pokemon, species, properties);
                    syncRenderableAspectsToEntity(previewEntity, pokemon, species, properties);
                    syncDelegateAppearance(previewEntity, pokemon, species, properties);
                    triggerAppearanceRefresh(previewEntity, pokemon);
                    forceEntityDisplayState(previewEntity, species, properties);
                    applyFallbackLabel(previewEntity, species, properties);
                }
            }
            return;
        }
        Object canonicalPokemon = buildCanonicalPokemonFromState(species, properties, previewEntity);
        installCanonicalPokemon(previewEntity, canonicalPokemon, species, properties);
    }

    private static boolean previewEntityMatchesCanonicalState(Object previewEntity, String species, String properties) {
        if (previewEntity == null || species == null || species.isBlank()) return false;
        Object pokemon = invokeZeroArg(previewEntity, "getPokemon");
        return pokemonMatchesCanonicalState(pokemon, species, properties);
    }

    /**
     * Requires an exact species match, then compares shiny only when a boolean is readable, level
     * only when requested, scale within 0.0001 (1.5 and 1.50005 match), gender, form and cosmetic
     * item. With no cosmetic requested, any non-blank cosmetic item on the pokemon fails the
     * match.
     */
    private static boolean pokemonMatchesCanonicalState(Object pokemon, String species, String properties) {
        if (pokemon == null || species == null || species.isBlank()) return false;

        String currentSpecies = extractSpeciesToken(pokemon);
        if (!CobblemonSpeciesResolver.speciesMatchesExactly(species, currentSpecies)) {
            return false;
        }

        ResolvedDisguiseProperties hints = ResolvedDisguiseProperties.from(properties);

        Object shinyValue = firstNonNull(invokeZeroArg(pokemon, "getShiny"), invokeZeroArg(pokemon, "isShiny"));
        if (shinyValue instanceof Boolean shiny && shiny != hints.shiny()) {
            return false;
        }

        if (hints.level() != null) {
            Object levelValue = invokeZeroArg(pokemon, "getLevel");
            if (levelValue instanceof Number number && number.intValue() != hints.level()) {
                return false;
            }
        }

        if (hints.scale() != null) {
            Object scaleValue = firstNonNull(
                    invokeZeroArg(pokemon, "getScaleModifier"),
                    invokeZeroArg(pokemon, "getScale")
            );
            if (scaleValue instanceof Number number && Math.abs(number.floatValue() - hints.scale()) > 0.0001F) {
                return false;
            }
        }

        if (!genderStateMatches(pokemon, hints.gender())) {
            return false;
        }

        if (!formStateMatches(pokemon, species, properties)) {
            return false;
        }

        String requestedCosmetic = hints.cosmeticItem();
        class_1799 actualCosmetic = getPokemonCosmeticItemStack(pokemon);
        String actualCosmeticId = CosmeticDisguisePropertyResolver.itemId(actualCosmetic);
        if (requestedCosmetic != null && !CosmeticDisguisePropertyResolver.itemMatchesProperty(actualCosmetic, requestedCosmetic)) {
            return false;
        }
        if (requestedCosmetic == null && actualCosmeticId != null && !actualCosmeticId.isBlank()) {
            return false;
        }

        return true;
    }

    /**
     * Reads the cosmetic item through either accessor; null, missing or non-class_1799 values fall
     * back to class_1799.field_8037.
     */
    private static class_1799 getPokemonCosmeticItemStack(Object pokemon) {
        if (pokemon == null) return class_1799.field_8037;
        Object value = firstNonNull(
                invokeZeroArg(pokemon, "getCosmeticItem"),
                invokeZeroArg(pokemon, "cosmeticItem")
        );
        if (value instanceof class_1799 stack) {
            return stack;
        }
        return class_1799.field_8037;
    }

    /**
     * With a requested form, the canonical form name must match after normalization, and the
     * pokemon must already report every aspect that form requires. With no form requested, the
     * current form must equal the species' standard form; a species with no resolvable handle or
     * standard form name counts as matching.
     */
    private static boolean formStateMatches(Object pokemon, String species, String properties) {
        ResolvedDisguiseProperties hints = ResolvedDisguiseProperties.from(properties);
        Object currentForm = invokeZeroArg(pokemon, "getForm");
        String currentFormName = extractCanonicalFormName(currentForm);

        String requestedForm = hints.form();
        if (requestedForm != null && !requestedForm.isBlank()) {
            String canonicalRequested = CobblemonFormResolver.resolveFormMatch(species, requestedForm)
                    .map(CobblemonFormResolver.FormMatch::canonicalName)
                    .orElse(requestedForm);
            if (!normalizedFormEquals(currentFormName, canonicalRequested)) {
                return false;
            }

            Set<String> currentAspects = readStringSet(
                    firstNonNull(
                            invokeZeroArg(invokeZeroArg(pokemon, "asRenderablePokemon"), "getAspects"),
                            invokeZeroArg(pokemon, "getAspects")
                    )
            );
            Set<String> requiredAspects = CobblemonFormResolver.getRequiredForcedAspects(species, canonicalRequested);
            if (!currentAspects.containsAll(requiredAspects)) {
                return false;
            }
            return true;
        }

        Object speciesHandle = CobblemonSpeciesResolver.resolveSpeciesHandle(species).orElse(null);
        String standardFormName = extractCanonicalFormName(invokeZeroArg(speciesHandle, "getStandardForm"));
        if (standardFormName == null) {
            return true;
        }
        return normalizedFormEquals(currentFormName, standardFormName);
    }

    /**
     * Two missing names are equal, but a missing name never equals a present one.
     */
    private static boolean normalizedFormEquals(String left, String right) {
        String normalizedLeft = normalizeFormComparison(left);
        String normalizedRight = normalizeFormComparison(right);
        if (normalizedLeft == null || normalizedRight == null) {
            return normalizedLeft == null && normalizedRight == null;
        }
        return normalizedLeft.equals(normalizedRight);
    }

    /**
     * Lowercases and strips spaces, hyphens, underscores, straight and curly apostrophes and dots,
     * so "Two-Word_Name's." and "twowordnames" compare equal; blank input becomes null.
     */
    private static String normalizeFormComparison(String value) {
        if (value == null) return null;
        String cleaned = value.trim();
        if (cleaned.isEmpty()) return null;
        return cleaned.toLowerCase(Locale.ROOT)
                .replace(" ", "")
                .replace("-", "")
                .replace("_", "")
                .replace("'", "")
                .replace("\u2019", "")
                .replace(".", "");
    }

    /**
     * The first non-blank text from the listed getters wins, and only CharSequence results count.
     * Next comes the first non-blank aspect, and finally the form's own toString.
     */
    private static String extractCanonicalFormName(Object form) {
        if (form == null) return null;
        for (String getter : new String[]{"getName", "getShowdownId", "getFormOnlyShowdownId", "getIdentifier", "getVariant"}) {
            Object value = invokeZeroArg(form, getter);
            if (value instanceof CharSequence sequence) {
                String cleaned = sequence.toString().trim();
                if (!cleaned.isEmpty()) {
                    return cleaned;
                }
            }
        }
        Object aspects = invokeZeroArg(form, "getAspects");
        if (aspects instanceof Iterable<?> iterable) {
            for (Object entry : iterable) {
                if (entry == null) continue;
                String cleaned = String.valueOf(entry).trim();
                if (!cleaned.isEmpty()) {
                    return cleaned;
                }
            }
        }
        String fallback = String.valueOf(form).trim();
        return fallback.isEmpty() ? null : fallback;
    }

    /**
     * attempted is true for both ready and unavailable results, and callers use it to stop
     * scanning further parse methods. Only ready results carry a preview object; notAttempted and
     * unavailable both leave it null.
     */
    public record PreviewResult(boolean attempted, boolean ready, String detail, Object previewObject) {
        public static PreviewResult notAttempted() {
            return new PreviewResult(false, false, "not attempted", null);
        }

        public static PreviewResult ready(Object previewObject, String detail) {
            return new PreviewResult(true, true, detail, previewObject);
        }

        public static PreviewResult unavailable(String detail) {
            return new PreviewResult(true, false, detail, null);
        }
    }
}
