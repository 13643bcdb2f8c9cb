/*
 * Checks a species name plus a whitespace-separated property string by finding Cobblemon's
 * PokemonProperties parser through reflection and calling it with several spellings of the
 * species. A result that parses is then checked again in a fixed order: the parsed species must
 * match, each token must be on a whitelist, a requested form is swapped for its canonical name, a
 * requested gender must suit the species, and cosmetic properties are checked against a preview
 * Pokémon. If the parser class or a usable parse method is missing, the input is still accepted
 * with mode UNKNOWN instead of failing.
 */
package com.renbevio.pocketmorph;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

public final class CobblemonPropertiesResolver {

    /**
     * Looked up by name at runtime, so nothing here links to the parser type directly; if the
     * lookup throws, validate falls through to its UNKNOWN result.
     */
    private static final String POKEMON_PROPERTIES_CLASS = "com.cobblemon.mod.common.api.pokemon.PokemonProperties";
    /**
     * Tokens without '=' are compared against this set after lowercasing, so "Shiny" passes but
     * "shiny2" does not.
     */
    private static final Set<String> ALLOWED_STANDALONE_PROPERTIES = new HashSet<>(Arrays.asList(
        "shiny", "male", "female", "genderless"
    ));
    /**
     * Keys before '=' are lowercased and checked against this set; cosmetic keys that
     * CosmeticDisguisePropertyResolver recognises are accepted even when they are not listed here.
     */
    private static final Set<String> ALLOWED_KEYED_PROPERTIES = new HashSet<>(Arrays.asList(
        "level", "form", "gender", "ability", "nature", "aspect", "aspects", "ball", "pokeball",
        "palette", "texture", "scale", "cosmetic", "cosmetic_item", "cosmeticitem", "cosmetic_slot", "cosmeticslot"
    ));

    private CobblemonPropertiesResolver() {
    }

    /**
     * The first valid result from any candidate is returned at once; a failure is kept only until
     * a later candidate succeeds, so the result is the last decided failure, or an UNKNOWN pass
     * when nothing decided.
     */
    public static ValidationResult validate(String species, String rawProperties) {
        // Null or whitespace-only input becomes null here, giving a valid NONE result with no
        // properties.
        String props = clean(rawProperties);
        if (props == null) {
            return ValidationResult.valid(null, ValidationMode.NONE, null);
        }

        // The parser sees only the non-cosmetic part, while props keeps the full string for the
        // strict token check and the cosmetic check later in interpretParsedResult.
        String parserProps = CosmeticDisguisePropertyResolver.withoutCosmeticProperties(props);

        try {
            Class<?> propertiesClass = Class.forName(POKEMON_PROPERTIES_CLASS);
            // Starts undecided, so if no method ever decides, the loop ends without returning a
            // failure.
            ValidationResult lastFailure = ValidationResult.undecided();
            for (String combined : buildCandidateSpeciesInputs(species, parserProps)) {
                // Public static parse methods are tried first; the Companion object is tried only
                // for this same candidate string, and only if the static attempt did not return
                // valid.
                ValidationResult direct = tryParseOnClass(propertiesClass, combined, species, props);
                if (direct.decided()) {
                    if (direct.valid()) {
                        return direct;
                    }
                    lastFailure = direct;
                }

                ValidationResult companion = tryParseOnCompanion(propertiesClass, combined, species, props);
                if (companion.decided()) {
                    if (companion.valid()) {
                        return companion;
                    }
                    lastFailure = companion;
                }
            }

            if (lastFailure.decided()) {
                return lastFailure;
            }
        } catch (Throwable ignored) {
            // Fall through to non-fatal behavior if the parser API is unavailable.
        }

        // The properties come back trimmed but otherwise unchanged, with no form canonicalisation
        // and no gender or cosmetic checks.
        return ValidationResult.valid(props, ValidationMode.UNKNOWN, "properties parser not available for this Cobblemon version");
    }

    /**
     * getMethods lists only public methods, inherited ones included; the first method whose result
     * is decided wins, even if that result is a failure.
     */
    private static ValidationResult tryParseOnClass(Class<?> propertiesClass, String combined, String species, String originalProps) {
        for (Method method : propertiesClass.getMethods()) {
            if (!Modifier.isStatic(method.getModifiers())) {
                continue;
            }

            ValidationResult result = tryParseMethod(null, method, combined, species, originalProps);
            if (result.decided()) {
                return result;
            }
        }

        return ValidationResult.undecided();
    }

    /**
     * Reads the public static Companion field, where a Kotlin companion object is exposed, and
     * tries every public method on it, static or not.
     */
    private static ValidationResult tryParseOnCompanion(Class<?> propertiesClass, String combined, String species, String originalProps) {
        try {
            Field companionField = propertiesClass.getField("Companion");
            Object companion = companionField.get(null);
            if (companion == null) {
                return ValidationResult.undecided();
            }

            for (Method method : companion.getClass().getMethods()) {
                ValidationResult result = tryParseMethod(companion, method, combined, species, originalProps);
                if (result.decided()) {
                    return result;
                }
            }
        } catch (NoSuchFieldException ignored) {
            return ValidationResult.undecided();
        } catch (Throwable failure) {
            String message = rootMessage(failure);
            if (message != null) {
                return ValidationResult.invalid(message);
            }
        }

        return ValidationResult.undecided();
    }

    /**
     * A method is used only if its name contains "parse" in any case and it takes exactly one
     * String; every other method is undecided, so the callers keep scanning.
     */
    private static ValidationResult tryParseMethod(Object target, Method method, String combined, String species, String originalProps) {
        String lowerName = method.getName().toLowerCase(Locale.ROOT);
        if (!lowerName.contains("parse")) {
            return ValidationResult.undecided();
        }

        Class<?>[] params = method.getParameterTypes();
        if (params.length != 1 || params[0] != String.class) {
            return ValidationResult.undecided();
        }

        try {
            Object parsed = method.invoke(target, combined);
            return interpretParsedResult(parsed, species, originalProps);
        } catch (Throwable failure) {
            String message = rootMessage(failure);
            return message == null
                ? ValidationResult.invalid("invalid properties")
                : ValidationResult.invalid(message);
        }
    }

    /**
     * Checks run in order and the first problem found is returned; only input that passes every
     * check is reported VALIDATED, with the possibly normalised properties.
     */
    private static ValidationResult interpretParsedResult(Object parsed, String species, String originalProps) {
        if (parsed == null) {
            return ValidationResult.invalid("parser returned no result");
        }

        // Optional results are unwrapped recursively, so an Optional holding a value gets the same
        // checks as a plain value.
        if (parsed instanceof Optional<?> optional) {
            if (optional.isEmpty()) {
                return ValidationResult.invalid("parser returned an empty result");
            }
            return interpretParsedResult(optional.get(), species, originalProps);
        }

        // A text heuristic: if the result's string form mentions invalid, error or unknown in any
        // case, that string is the failure detail.
        String rendered = clean(String.valueOf(parsed));
        if (rendered != null) {
            String lower = rendered.toLowerCase(Locale.ROOT);
            if (lower.contains("invalid") || lower.contains("error") || lower.contains("unknown")) {
                return ValidationResult.invalid(rendered);
            }
        }

        // create() is called only to see whether it throws; the object it returns is ignored here.
        try {
            Method create = parsed.getClass().getMethod("create");
            create.invoke(parsed);
        } catch (NoSuchMethodException ignored) {
            // Some parser result variants do not expose create(); treat parse success as sufficient.
        } catch (Throwable failure) {
            String message = rootMessage(failure);
            return message == null
                ? ValidationResult.invalid("invalid properties")
                : ValidationResult.invalid(message);
        }

        // Runs before the token whitelist, so a species mismatch is reported even when the
        // properties also contain an unknown key.
        String speciesIssue = ensureParsedSpeciesMatches(parsed, species);
        if (speciesIssue != null) {
            return ValidationResult.invalid(speciesIssue);
        }

        String strictIssue = strictTokenValidation(originalProps);
        if (strictIssue != null) {
            return ValidationResult.invalid(strictIssue);
        }

        // Stays equal to the original unless a form is requested and resolved, in which case the
        // form token is replaced by its canonical name.
        String normalizedProps = originalProps;
        Optional<String> requestedForm = CobblemonFormResolver.extractRequestedForm(originalProps);
        if (requestedForm.isPresent()) {
            Optional<CobblemonFormResolver.FormMatch> formMatch = CobblemonFormResolver.resolveFormMatch(species, requestedForm.get());
            if (formMatch.isEmpty()) {
                return ValidationResult.invalid("unknown form '" + requestedForm.get() + "' for " + species);
            }
            normalizedProps = CobblemonFormResolver.normalizePropertiesWithCanonicalForm(originalProps, formMatch.get().canonicalName());
        }

        // Uses the normalised string, so the gender preview is built with the canonical form.
        String genderIssue = validateRequestedGenderForSpecies(species, normalizedProps);
        if (genderIssue != null) {
            return ValidationResult.invalid(genderIssue);
        }

        if (CosmeticDisguisePropertyResolver.hasCosmeticProperty(normalizedProps)) {
            // The preview is built without cosmetic properties, so the cosmetic being checked
            // cannot affect the Pokémon it is checked against.
            Object cosmeticPreviewPokemon = CobblemonVisualResolver.buildCanonicalPokemonForState(
                species,
                CosmeticDisguisePropertyResolver.withoutCosmeticProperties(normalizedProps)
            );
            String cosmeticIssue = CosmeticDisguisePropertyResolver.validateCosmeticPropertyForPokemon(cosmeticPreviewPokemon, normalizedProps);
            if (cosmeticIssue != null) {
                return ValidationResult.invalid(cosmeticIssue);
            }
        }

        return ValidationResult.valid(normalizedProps, ValidationMode.VALIDATED, null);
    }

    /**
     * Candidates are built in this order: the species as given, its normalised identifier, that
     * identifier with a "species=" prefix, and the display name if it differs. Duplicates are
     * dropped, so the list can be shorter than four.
     */
    private static List<String> buildCandidateSpeciesInputs(String species, String props) {
        List<String> candidates = new ArrayList<>();

        addCandidate(candidates, species, props);

        String normalizedIdentifier = CobblemonSpeciesResolver.normalizeSpeciesIdentifier(species).orElse(null);
        if (normalizedIdentifier != null) {
            addCandidate(candidates, normalizedIdentifier, props);
            addCandidate(candidates, "species=" + normalizedIdentifier, props);
        }

        String normalizedDisplay = CobblemonSpeciesResolver.normalizeSpecies(species).orElse(null);
        if (normalizedDisplay != null && !normalizedDisplay.equals(species)) {
            addCandidate(candidates, normalizedDisplay, props);
        }

        return candidates;
    }

    /**
     * Because buildCombinedSpeciesInput normalises the species again, the raw and identifier
     * candidates often produce the same string; the contains check keeps only the first.
     */
    private static void addCandidate(List<String> candidates, String species, String props) {
        String combined = buildCombinedSpeciesInput(species, props);
        if (!combined.isBlank() && !candidates.contains(combined)) {
            candidates.add(combined);
        }
    }

    private static String buildCombinedSpeciesInput(String species, String props) {
        String normalizedSpecies = CobblemonSpeciesResolver.normalizeSpeciesIdentifier(species).orElse(species);
        // props may be blank after cosmetic stripping, for example when every token was cosmetic;
        // then only the species is passed to the parser.
        if (props == null || props.isBlank()) {
            return normalizedSpecies;
        }
        return normalizedSpecies + " " + props;
    }

    /**
     * Returns null when the species matches and an error message otherwise. When the parsed result
     * exposes no species, a created Pokémon is asked instead, and any failure in that attempt is
     * ignored.
     */
    private static String ensureParsedSpeciesMatches(Object parsed, String species) {
        String parsedSpecies = extractSpeciesToken(parsed);
        if ((parsedSpecies == null || parsedSpecies.isBlank()) && parsed != null) {
            try {
                Method create = parsed.getClass().getMethod("create");
                Object pokemon = create.invoke(parsed);
                parsedSpecies = extractSpeciesToken(pokemon);
            } catch (Throwable ignored) {
            }
        }

        if (parsedSpecies == null || parsedSpecies.isBlank()) {
            return "species parser did not resolve an exact species for '" + species + "'";
        }

        if (!CobblemonSpeciesResolver.speciesMatchesExactly(species, parsedSpecies)) {
            return "species parser resolved '" + species + "' as '" + parsedSpecies + "'";
        }

        return null;
    }

    private static String extractParsedSpecies(Object parsed) {
        return extractSpeciesToken(parsed);
    }

    /**
     * Tries the public getSpecies() and species() methods in turn, moving on when one is missing,
     * throws or gives nothing usable. After that it reads a field named species declared on the
     * runtime class itself; superclass fields are not searched.
     */
    private static String extractSpeciesToken(Object source) {
        if (source == null) {
            return null;
        }

        for (String getter : new String[] {"getSpecies", "species"}) {
            try {
                Method method = source.getClass().getMethod(getter);
                Object value = method.invoke(source);
                String extracted = extractSpeciesTokenFromValue(value);
                if (extracted == null) {
                    continue;
                }

                return extracted;
            } catch (Throwable ignored) {
                // try next option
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
     * Turns a species value into text: strings are trimmed, other objects are asked for an
     * identifier, Showdown id or name in that order, and toString is the last resort. An empty
     * result becomes null.
     */
    private static String extractSpeciesTokenFromValue(Object value) {
        if (value == null) {
            return null;
        }

        if (value instanceof CharSequence sequence) {
            String out = sequence.toString().trim();
            return out.isEmpty() ? null : out;
        }

        for (String getter : new String[] {"getResourceIdentifier", "getShowdownId", "getName"}) {
            try {
                Method method = value.getClass().getMethod(getter);
                Object extracted = method.invoke(value);
                if (extracted == null) {
                    continue;
                }

                String out = String.valueOf(extracted).trim();
                if (!out.isEmpty()) {
                    return out;
                }
            } catch (Throwable ignored) {
                // try next option
            }
        }

        String fallback = String.valueOf(value).trim();
        return fallback.isEmpty() ? null : fallback;
    }

    /**
     * Returns the message for the first bad token, or null if all tokens pass. Only the first '='
     * splits a token, so "aspect=a=b" has key aspect and value "a=b". Example: "shiny level=50"
     * passes, "level=" is malformed and "foo" gives "unknown property: foo".
     */
    private static String strictTokenValidation(String originalProps) {
        String props = clean(originalProps);
        if (props == null) {
            return null;
        }

        for (String token : props.split("\\s+")) {
            String cleanedToken = clean(token);
            if (cleanedToken == null) {
                continue;
            }

            int eq = cleanedToken.indexOf('=');
            if (eq >= 0) {
                String key = cleanedToken.substring(0, eq).trim().toLowerCase(Locale.ROOT);
                String value = cleanedToken.substring(eq + 1).trim();
                if (key.isEmpty() || value.isEmpty()) {
                    return "malformed property token: " + cleanedToken;
                }

                if (!ALLOWED_KEYED_PROPERTIES.contains(key) && !CosmeticDisguisePropertyResolver.isCosmeticPropertyKey(key)) {
                    return "unknown property: " + key;
                }
            } else {
                String normalized = cleanedToken.toLowerCase(Locale.ROOT);
                if (!ALLOWED_STANDALONE_PROPERTIES.contains(normalized)) {
                    return "unknown property: " + cleanedToken;
                }
            }
        }

        return null;
    }

    /**
     * When the species cannot be resolved, all three genders are returned rather than an empty
     * list.
     */
    public static List<String> allowedGenderTokens(String species, String rawProperties) {
        Optional<List<String>> resolved = resolveAllowedGenderTokens(species, rawProperties);
        return resolved.orElseGet(() -> List.of("male", "female", "genderless"));
    }

    /**
     * Returns null when no gender is requested or when the allowed list cannot be found, leaving
     * the decision to the parser's own result.
     */
    private static String validateRequestedGenderForSpecies(String species, String rawProperties) {
        String requested = extractRequestedGender(rawProperties);
        if (requested.isBlank()) {
            return null;
        }

        Optional<List<String>> allowed = resolveAllowedGenderTokens(species, rawProperties);
        if (allowed.isEmpty() || allowed.get().isEmpty()) {
            // Compatibility fallback: if species metadata is unavailable, let parser decide.
            return null;
        }

        return allowed.get().contains(requested)
            ? null
            : "gender '" + requested + "' is not allowed for " + species + "; allowed: " + String.join(", ", allowed.get());
    }

    /**
     * Gender tokens are removed before the preview is built, so the allowed list comes from the
     * species and its other properties, not from the gender being checked. Any exception yields
     * empty.
     */
    private static Optional<List<String>> resolveAllowedGenderTokens(String species, String rawProperties) {
        if (species == null || species.isBlank()) {
            return Optional.empty();
        }

        try {
            String previewProperties = withoutGenderProperties(rawProperties);
            Object pokemon = CobblemonVisualResolver.buildCanonicalPokemonForState(
                species,
                CosmeticDisguisePropertyResolver.withoutCosmeticProperties(previewProperties)
            );
            if (pokemon == null) {
                return Optional.empty();
            }

            Object speciesObject = invokeNoArg(pokemon, "getSpecies");
            Object possible = invokeNoArg(speciesObject, "getPossibleGenders");
            // invokeNoArg returns null on any failure, so a missing getter anywhere in the chain
            // ends up here and gives empty.
            if (!(possible instanceof Iterable<?> values)) {
                return Optional.empty();
            }

            List<String> found = new ArrayList<>();
            for (Object value : values) {
                String normalized = normalizeGenderObject(value);
                if (!normalized.isBlank() && !found.contains(normalized)) {
                    found.add(normalized);
                }
            }

            if (found.isEmpty()) {
                return Optional.empty();
            }

            // Puts male, female and genderless first, in that fixed order, whatever order the
            // species reported them in.
            List<String> ordered = new ArrayList<>();
            for (String candidate : List.of("male", "female", "genderless")) {
                if (found.contains(candidate)) {
                    ordered.add(candidate);
                }
            }
            for (String candidate : found) {
                if (!ordered.contains(candidate)) {
                    ordered.add(candidate);
                }
            }
            return Optional.of(ordered);
        } catch (Throwable ignored) {
            return Optional.empty();
        }
    }

    /**
     * Returns null for a null target, a blank name, a missing method or a throwing call, so
     * callers can chain calls without checks.
     */
    private static Object invokeNoArg(Object target, String methodName) {
        if (target == null || methodName == null || methodName.isBlank()) {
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
     * Returns the first gender found, or "" if there is none. A bare alias counts, so "M" gives
     * male. For "level=5 gender=F", the token "gender=f" is not a bare gender; its key is gender
     * and its value "f" maps to female.
     */
    static String extractRequestedGender(String properties) {
        String props = clean(properties);
        if (props == null) {
            return "";
        }

        for (String token : props.split("\\s+")) {
            String cleanedToken = clean(token);
            if (cleanedToken == null) {
                continue;
            }

            String lower = cleanedToken.toLowerCase(Locale.ROOT);
            String standalone = cleanGenderToken(lower);
            if (!standalone.isBlank()) {
                return standalone;
            }

            int eq = lower.indexOf('=');
            // Skips tokens with a leading '=' (empty key) or a trailing '=' (empty value).
            if (eq <= 0 || eq >= lower.length() - 1) {
                continue;
            }

            String key = lower.substring(0, eq).trim();
            if (!key.equals("gender")) {
                continue;
            }

            String keyed = cleanGenderToken(lower.substring(eq + 1).trim());
            if (!keyed.isBlank()) {
                return keyed;
            }
        }

        return "";
    }

    /**
     * Drops bare gender aliases and any gender=... token, even one with an empty value; all other
     * tokens keep their original case and are joined by single spaces.
     */
    private static String withoutGenderProperties(String properties) {
        String props = clean(properties);
        if (props == null) {
            return "";
        }

        List<String> rebuilt = new ArrayList<>();
        for (String token : props.split("\\s+")) {
            String cleanedToken = clean(token);
            if (cleanedToken == null) {
                continue;
            }

            String lower = cleanedToken.toLowerCase(Locale.ROOT);
            if (!cleanGenderToken(lower).isBlank()) {
                continue;
            }

            int eq = lower.indexOf('=');
            if (eq > 0) {
                String key = lower.substring(0, eq).trim();
                if (key.equals("gender")) {
                    continue;
                }
            }

            rebuilt.add(cleanedToken);
        }

        return String.join(" ", rebuilt);
    }

    private static String normalizeGenderObject(Object value) {
        if (value == null) {
            return "";
        }

        // For enums, name() is used so that a custom toString cannot change the token.
        if (value instanceof Enum<?> enumValue) {
            return cleanGenderToken(enumValue.name());
        }

        return cleanGenderToken(String.valueOf(value));
    }

    /**
     * Lowercases, strips a "gender." prefix and maps aliases: m to male, f to female, and none,
     * neutral or unknown to genderless. Anything else gives "", which callers read as "not a
     * gender".
     */
    private static String cleanGenderToken(String value) {
        if (value == null) {
            return "";
        }

        String normalized = value.trim().toLowerCase(Locale.ROOT);
        if (normalized.startsWith("gender.")) {
            normalized = normalized.substring("gender.".length());
        }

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

    /**
     * Walks to the deepest cause and uses its message, falling back to the outer exception's
     * message; it returns null when neither has text.
     */
    private static String rootMessage(Throwable throwable) {
        Throwable current = throwable;
        // The self-reference check stops at an exception that names itself as its cause.
        while (current.getCause() != null && current.getCause() != current) {
            current = current.getCause();
        }

        String message = current.getMessage();
        if (message == null || message.isBlank()) {
            message = throwable.getMessage();
        }

        return message == null || message.isBlank() ? null : message;
    }

    /**
     * Trims the input and returns null for null or whitespace-only text, so callers test only for
     * null.
     */
    private static String clean(String input) {
        if (input == null) {
            return null;
        }

        String trimmed = input.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    /**
     * NONE means no properties were given, VALIDATED means the parser gave a verdict, and UNKNOWN
     * means the parser could not be used.
     */
    public enum ValidationMode {
        NONE,
        VALIDATED,
        UNKNOWN
    }

    /**
     * valid and mode together separate a real pass (VALIDATED), a pass with no checks (NONE or
     * UNKNOWN) and a rejection; detail holds the reason for a rejection.
     */
    public record ValidationResult(boolean valid, String normalizedProperties, ValidationMode mode, String detail) {

        static ValidationResult valid(String normalizedProperties, ValidationMode mode, String detail) {
            return new ValidationResult(true, normalizedProperties, mode, detail);
        }

        static ValidationResult invalid(String detail) {
            // Rejections always get a non-null detail, which is what makes decided() true for
            // them.
            return new ValidationResult(false, null, ValidationMode.VALIDATED, detail == null ? "invalid properties" : detail);
        }

        static ValidationResult undecided() {
            return new ValidationResult(false, null, ValidationMode.UNKNOWN, null);
        }

        /**
         * Only undecided() builds a result that is both not valid and without detail, so this is
         * false only for results that mean "try the next method".
         */
        boolean decided() {
            return this.valid || this.detail != null;
        }
    }
}
