/*
 * Resolves disguise form names against species objects from CobblemonSpeciesResolver, using
 * reflection only. Forms come from enumerateForms, and names from candidateNames in a fixed getter
 * order. Matching compares normalizeComparison keys, so case, spaces and punctuation are ignored.
 * applyFormToPokemon merges the form's aspects into the pokemon's forced aspects, then tries
 * several setter routes and runs refresh hooks after the first one that succeeds. Reflection
 * failures are swallowed and show up as empty results or false, never exceptions.
 */
package com.renbevio.pocketmorph;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

public final class CobblemonFormResolver {
    private CobblemonFormResolver() {
    }

    public record FormMatch(String requestedValue, String canonicalName, Object formHandle) {
    }

    /**
     * Scans whitespace-separated key=value tokens and returns the first value whose key is "form"
     * in any case. Example: "shiny Form=alola" gives "alola". Tokens such as "form=" or "=x" are
     * skipped.
     */
    public static Optional<String> extractRequestedForm(String properties) {
        if (properties == null || properties.isBlank()) {
            return Optional.empty();
        }
        for (String token : properties.trim().split("\\s+")) {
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
     * Entries are deduplicated by normalized name, keeping the first spelling seen in enumeration
     * order. For example, "Alola" and "alola" produce one entry, "Alola".
     */
    public static List<String> getCanonicalFormNames(String species) {
        Object speciesHandle = CobblemonSpeciesResolver.resolveSpeciesHandle(species).orElse(null);
        if (speciesHandle == null) {
            return List.of();
        }

        LinkedHashMap<String, String> deduped = new LinkedHashMap<>();
        for (Object form : enumerateForms(speciesHandle)) {
            String canonical = canonicalFormName(form);
            String normalized = normalizeComparison(canonical);
            if (normalized != null && !deduped.containsKey(normalized)) {
                deduped.put(normalized, canonical);
            }
        }
        return new ArrayList<>(deduped.values());
    }

    /**
     * Returns a new, mutable insertion-ordered set, empty when the form is blank, unresolved or
     * exposes no aspect collection.
     */
    public static Set<String> getRequiredForcedAspects(String species, String requestedForm) {
        if (requestedForm == null || requestedForm.isBlank()) {
            return new LinkedHashSet<>();
        }

        Optional<FormMatch> match = resolveFormMatch(species, requestedForm);
        if (match.isEmpty()) {
            return new LinkedHashSet<>();
        }

        LinkedHashSet<String> aspects = new LinkedHashSet<>();
        Object formHandle = match.get().formHandle();
        Object rawAspects = invokeZeroArg(formHandle, "getAspects");
        if (rawAspects instanceof Collection<?> collection) {
            for (Object entry : collection) {
                String cleaned = clean(safeString(entry));
                if (cleaned != null) {
                    aspects.add(cleaned);
                }
            }
        }
        return aspects;
    }

    /**
     * A form matches when any of its candidate names (name, showdown id, aspects and so on)
     * normalizes to the query. The first form in enumeration order wins, and the match carries
     * that form's first candidate as its canonical name.
     */
    public static Optional<FormMatch> resolveFormMatch(String species, String requestedForm) {
        String query = normalizeComparison(requestedForm);
        if (query == null) {
            return Optional.empty();
        }

        Object speciesHandle = CobblemonSpeciesResolver.resolveSpeciesHandle(species).orElse(null);
        if (speciesHandle == null) {
            return Optional.empty();
        }

        for (Object form : enumerateForms(speciesHandle)) {
            String canonical = canonicalFormName(form);
            for (String candidate : candidateNames(form)) {
                String normalized = normalizeComparison(candidate);
                if (normalized != null && normalized.equals(query)) {
                    return Optional.of(new FormMatch(requestedForm, canonical, form));
                }
            }
        }

        return Optional.empty();
    }

    public static boolean applyFormToPokemon(Object pokemon, String species, String requestedForm) {
        if (pokemon == null || requestedForm == null || requestedForm.isBlank()) {
            return false;
        }

        Optional<FormMatch> match = resolveFormMatch(species, requestedForm);
        if (match.isEmpty()) {
            return false;
        }

        Object formHandle = match.get().formHandle();
        String canonical = match.get().canonicalName();

        // The canonical name is used again as the lookup key. Forced aspects are merged before the
        // form is set, and their setter result is not checked.
        applyRequiredForcedAspects(pokemon, species, canonical);

        // Primary path: set actual form object/name via setForm/setFormName.
        if (invokeSetter(pokemon, "setForm", formHandle)) {
            refreshPokemonFormState(pokemon);
            return true;
        }
        if (invokeSetter(pokemon, "setForm", canonical)) {
            refreshPokemonFormState(pokemon);
            return true;
        }
        if (invokeSetter(pokemon, "setFormName", canonical)) {
            refreshPokemonFormState(pokemon);
            return true;
        }

        // Secondary paths: invoke by method name.
        if (invokeByName(pokemon, "setFormByName", canonical)) {
            refreshPokemonFormState(pokemon);
            return true;
        }
        if (invokeByName(pokemon, "setForm", canonical)) {
            refreshPokemonFormState(pokemon);
            return true;
        }

        return false;
    }

    /**
     * Existing forced aspects come first and required ones are appended, and the set drops
     * duplicates. The merged set is written even when nothing new was added.
     */
    private static void applyRequiredForcedAspects(Object pokemon, String species, String requestedForm) {
        Set<String> requiredAspects = getRequiredForcedAspects(species, requestedForm);
        if (requiredAspects.isEmpty()) {
            return;
        }

        LinkedHashSet<String> merged = new LinkedHashSet<>();
        Object existing = invokeZeroArg(pokemon, "getForcedAspects");
        if (existing instanceof Collection<?> collection) {
            for (Object entry : collection) {
                String cleaned = clean(safeString(entry));
                if (cleaned != null) {
                    merged.add(cleaned);
                }
            }
        }

        merged.addAll(requiredAspects);
        invokeSetter(pokemon, "setForcedAspects", merged);
    }

    /**
     * Replaces every "form" token and keeps other tokens, including malformed ones, in order. If
     * none is found, the form is appended. Example: "shiny form=alolan lvl=5" with "Alola" gives
     * "shiny form=Alola lvl=5". Whitespace runs collapse to single spaces, and blank input is
     * returned unchanged.
     */
    public static String normalizePropertiesWithCanonicalForm(String properties, String canonicalFormName) {
        if (properties == null || properties.isBlank() || canonicalFormName == null || canonicalFormName.isBlank()) {
            return properties;
        }

        List<String> rebuilt = new ArrayList<>();
        boolean replaced = false;
        for (String token : properties.trim().split("\\s+")) {
            int eq = token.indexOf('=');
            if (eq <= 0 || eq >= token.length() - 1) {
                rebuilt.add(token);
                continue;
            }
            String key = token.substring(0, eq).trim();
            if (key.equalsIgnoreCase("form")) {
                rebuilt.add("form=" + canonicalFormName);
                replaced = true;
            } else {
                rebuilt.add(token);
            }
        }
        if (!replaced) {
            rebuilt.add("form=" + canonicalFormName);
        }
        return String.join(" ", rebuilt);
    }

    /**
     * All three hooks are attempted in this order regardless of whether the earlier ones exist or
     * succeed.
     */
    private static void refreshPokemonFormState(Object pokemon) {
        // Optional refresh hooks; methods that are missing are skipped.
        invokeZeroArgByName(pokemon, "updateForm");
        invokeZeroArgByName(pokemon, "updateAspects");
        invokeZeroArgByName(pokemon, "initialize");
    }

    /**
     * Only public methods, inherited ones included, are considered. Primitive parameters are boxed
     * by wrap so that an Integer value can reach an int setter. An invocation that throws moves on
     * to the next overload instead of failing.
     */
    private static boolean invokeSetter(Object target, String setterName, Object value) {
        if (target == null || value == null) {
            return false;
        }

        for (Method method : target.getClass().getMethods()) {
            if (!method.getName().equals(setterName)) {
                continue;
            }
            if (method.getParameterCount() != 1) {
                continue;
            }

            Class<?> param = wrap(method.getParameterTypes()[0]);
            if (!param.isInstance(value)) {
                continue;
            }

            try {
                method.invoke(target, value);
                return true;
            } catch (Throwable ignored) {
            }
        }

        return false;
    }

    private static boolean invokeByName(Object target, String methodName, Object arg) {
        if (target == null || arg == null) {
            return false;
        }

        for (Method method : target.getClass().getMethods()) {
            if (!method.getName().equals(methodName)) {
                continue;
            }
            if (method.getParameterCount() != 1) {
                continue;
            }
            Class<?> param = wrap(method.getParameterTypes()[0]);
            if (!param.isInstance(arg)) {
                continue;
            }
            try {
                method.invoke(target, arg);
                return true;
            } catch (Throwable ignored) {
            }
        }

        return false;
    }

    /**
     * Runs the first public zero-argument method with this name. If that method throws, the loop
     * continues with any other match.
     */
    private static void invokeZeroArgByName(Object target, String methodName) {
        if (target == null) {
            return;
        }
        for (Method method : target.getClass().getMethods()) {
            if (!method.getName().equals(methodName)) {
                continue;
            }
            if (method.getParameterCount() != 0) {
                continue;
            }
            try {
                method.invoke(target);
                return;
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * The list comes from the first of the three accessors that yields anything, and later ones
     * are not consulted. The standard form is appended only when it is not already present as the
     * same instance, compared by identity and not equals.
     */
    private static List<Object> enumerateForms(Object speciesHandle) {
        List<Object> forms = new ArrayList<>();

        for (String methodName : List.of("getForms", "forms", "getFormList")) {
            Object raw = invokeZeroArg(speciesHandle, methodName);
            forms.addAll(asObjects(raw));
            if (!forms.isEmpty()) {
                break;
            }
        }

        Object standard = invokeZeroArg(speciesHandle, "getStandardForm");
        if (standard != null) {
            boolean exists = containsSameInstance(forms, standard);
            if (!exists) {
                forms.add(standard);
            }
        }

        return forms;
    }

    private static boolean containsSameInstance(List<Object> forms, Object target) {
        if (forms == null || target == null) {
            return false;
        }

        for (Object form : forms) {
            if (form == target) {
                return true;
            }
        }

        return false;
    }

    /**
     * Falls back to the class-and-identity-hash string when no getter gives a non-blank value.
     * candidateNames always includes that string too, so the result is one of the form's
     * candidates.
     */
    private static String canonicalFormName(Object form) {
        for (String candidate : candidateNames(form)) {
            String cleaned = clean(candidate);
            if (cleaned != null) {
                return cleaned;
            }
        }
        return safeObjectIdentity(form);
    }

    /**
     * Getter order sets priority, because canonicalFormName takes the first entry. Collection
     * results such as aspects are flattened, exact duplicate strings are dropped, and the identity
     * string is always added last.
     */
    private static List<String> candidateNames(Object form) {
        LinkedHashSet<String> names = new LinkedHashSet<>();
        if (form == null) {
            return List.of();
        }

        for (String getter : List.of("getName", "getShowdownId", "getFormOnlyShowdownId", "getIdentifier", "getAspects", "getVariant")) {
            Object value = invokeZeroArg(form, getter);
            if (value == null) {
                continue;
            }

            if (value instanceof Collection<?> collection) {
                for (Object entry : collection) {
                    String cleaned = clean(safeString(entry));
                    if (cleaned != null) {
                        names.add(cleaned);
                    }
                }
                continue;
            }

            String cleaned = clean(safeString(value));
            if (cleaned != null) {
                names.add(cleaned);
            }
        }

        String fallback = clean(safeObjectIdentity(form));
        if (fallback != null) {
            names.add(fallback);
        }

        return new ArrayList<>(names);
    }

    private static String safeString(Object value) {
        if (value == null) {
            return null;
        }

        // Plain value types are converted directly. Any other object's toString may throw, and
        // that case falls back to the identity string.
        if (value instanceof CharSequence || value instanceof Number || value instanceof Boolean || value instanceof Enum<?>) {
            return String.valueOf(value);
        }

        try {
            return String.valueOf(value);
        } catch (Throwable ignored) {
            return safeObjectIdentity(value);
        }
    }

    private static String safeObjectIdentity(Object value) {
        if (value == null) {
            return null;
        }

        try {
            // Example: an object of class a.B with identity hash 255 gives "a.B@ff".
            return value.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(value));
        } catch (Throwable ignored) {
            return "<unsafe-object>";
        }
    }

    /**
     * Optionals are unwrapped recursively, iterables and arrays are flattened one level with nulls
     * dropped, and any other object becomes a single entry. For example, Optional.of(list) yields
     * the list's elements.
     */
    private static List<Object> asObjects(Object raw) {
        List<Object> out = new ArrayList<>();
        if (raw == null) {
            return out;
        }
        if (raw instanceof Optional<?> optional) {
            optional.ifPresent(value -> out.addAll(asObjects(value)));
            return out;
        }
        if (raw instanceof Iterable<?> iterable) {
            for (Object entry : iterable) {
                if (entry != null) {
                    out.add(entry);
                }
            }
            return out;
        }
        if (raw.getClass().isArray()) {
            int len = Array.getLength(raw);
            for (int i = 0; i < len; i++) {
                Object entry = Array.get(raw, i);
                if (entry != null) {
                    out.add(entry);
                }
            }
            return out;
        }
        out.add(raw);
        return out;
    }

    /**
     * Public methods only. A missing method, a thrown exception and a genuine null return all come
     * back as null.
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
     * Only the five primitives listed are boxed. Other primitive types come back unchanged, so
     * isInstance rejects every value for such parameters.
     */
    private static Class<?> wrap(Class<?> type) {
        if (!type.isPrimitive()) {
            return type;
        }
        if (type == int.class) {
            return Integer.class;
        }
        if (type == double.class) {
            return Double.class;
        }
        if (type == float.class) {
            return Float.class;
        }
        if (type == long.class) {
            return Long.class;
        }
        if (type == boolean.class) {
            return Boolean.class;
        }
        return type;
    }

    private static String normalizeComparison(String value) {
        String cleaned = clean(value);
        if (cleaned == null) {
            return null;
        }
        // Example: "Mr. Mime" becomes "mrmime", and "Alola-Form" becomes "alolaform".
        return cleaned.toLowerCase(Locale.ROOT)
                .replace(" ", "")
                .replace("-", "")
                .replace("_", "")
                .replace("'", "")
                .replace("\u2019", "")
                .replace(".", "");
    }

    private static String clean(String value) {
        if (value == null) {
            return null;
        }
        // Blank or whitespace-only strings become null, so callers can treat "no usable name" with
        // a single null check.
        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }
}
