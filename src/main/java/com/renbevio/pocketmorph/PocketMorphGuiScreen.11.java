package com.renbevio.pocketmorph;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import net.minecraft.class_2561;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

public final class PocketMorphGuiScreen extends class_437 {
    private class_342 speciesSearchField;
    private class_342 targetField;
    private class_342 formSearchField;
    private class_4185 formPreviousButton;
    private class_4185 formNextButton;

    private static final Map<String, List<String>> GLOBAL_FORM_NAMES_BY_SPECIES_CACHE = new HashMap<>();

    private List<SpeciesSearchResult> matchingSpeciesResults = List.of();
    private List<SpeciesSearchResult> currentSpeciesResults = List.of();
    private List<FormSearchResult> matchingFormResults = List.of();
    private List<FormSearchResult> currentFormResults = List.of();
    private final Map<String, List<String>> formNamesBySpeciesCache = new HashMap<>();
    private String lastFormSpecies = null;
    private String lastFormFilter = null;
    private int speciesResultStart = 0;
    private int formResultStart = 0;
    private int lockedFormResultCount = 0;

    private record NamedMutableJsonSpeciesFilterTraits(String formName, MutableJsonSpeciesFilterTraits traits) {
    }

    private static final class MutableJsonSpeciesFilterTraits {
        boolean resolved;
        boolean canFly;
        boolean canSwim;
        boolean lavaSafe;
        boolean groundMining;
        final List<Integer> baseSpeeds = new ArrayList<>();
    }

    private Set<String> speciesJsonKeys(String sourceName, JsonObject root) {
        HashSet<String> keys = new HashSet<>();
        addSpeciesJsonKey(keys, jsonString(root, "name"));
        addSpeciesJsonKey(keys, jsonString(root, "speciesId"));
        if (sourceName != null) {
            String cleaned = sourceName.replace('\\', '/');
            int slash = cleaned.lastIndexOf('/');
            String file = slash >= 0 ? cleaned.substring(slash + 1) : cleaned;
            if (file.endsWith(".json")) file = file.substring(0, file.length() - ".json".length());
            addSpeciesJsonKey(keys, file);
        }
        return keys;
    }

    private void addSpeciesJsonKey(Set<String> keys, String raw) {
        String key = normalizeSearch(raw);
        if (!key.isBlank()) keys.add(key);
    }

    private MutableJsonSpeciesFilterTraits parseSpeciesJsonTraits(JsonObject root) {
        MutableJsonSpeciesFilterTraits out = new MutableJsonSpeciesFilterTraits();
        mergeSingleSpeciesJsonForm(out, root, false);
        return out.resolved ? out : null;
    }

    private List<NamedMutableJsonSpeciesFilterTraits> parseSpeciesJsonFormTraits(JsonObject root) {
        if (root == null) return List.of();
        JsonElement forms = root.get("forms");
        if (forms == null || !forms.isJsonArray()) return List.of();

        List<NamedMutableJsonSpeciesFilterTraits> out = new ArrayList<>();
        for (JsonElement entry : forms.getAsJsonArray()) {
            if (entry == null || !entry.isJsonObject()) continue;
            JsonObject form = entry.getAsJsonObject();
            String formName = jsonString(form, "name");
            if (formName == null || formName.isBlank()) continue;
            MutableJsonSpeciesFilterTraits traits = new MutableJsonSpeciesFilterTraits();
            mergeSingleSpeciesJsonForm(traits, form, true);
            out.add(new NamedMutableJsonSpeciesFilterTraits(formName, traits));
        }
        return out.isEmpty() ? List.of() : out;
    }

    private void mergeSingleSpeciesJsonForm(MutableJsonSpeciesFilterTraits out, JsonObject object, boolean includeFlight) {
        if (out == null || object == null) return;
        boolean hasAny = false;

        if (includeFlight) {
            if (jsonBoolean(object, "behaviour", "moving", "fly", "canFly")) {
                out.canFly = true;
                hasAny = true;
            }
        }

        Boolean explicitSwim = jsonNullableBoolean(object, "behaviour", "moving", "swim", "canBreatheUnderwater");
        Boolean canSwimInWater = jsonNullableBoolean(object, "behaviour", "moving", "swim", "canSwimInWater");
        Boolean avoidsWater = jsonNullableBoolean(object, "behaviour", "moving", "swim", "avoidsWater");
        if (Boolean.TRUE.equals(avoidsWater) && Boolean.FALSE.equals(canSwimInWater) && Boolean.TRUE.equals(explicitSwim)) {
            // canBreatheUnderwater=true + canSwimInWater=false + avoidsWater=true is not counted as swimming.
        } else if (Boolean.TRUE.equals(explicitSwim)) {
            out.canSwim = true;
            hasAny = true;
        } else if (Boolean.TRUE.equals(canSwimInWater) && !Boolean.TRUE.equals(avoidsWater)) {
            out.canSwim = true;
            hasAny = true;
        } else if (jsonHasType(object, "water")) {
            out.canSwim = true;
            hasAny = true;
        }

        if (jsonHasType(object, "fire")) {
            out.lavaSafe = true;
            hasAny = true;
        }
        if (jsonHasType(object, "ground")) {
            out.groundMining = true;
            hasAny = true;
        }

        Integer speed = jsonBaseSpeed(object);
        if (speed != null) {
            out.baseSpeeds.add(speed);
            hasAny = true;
        }

        out.resolved |= hasAny;
    }

    private boolean jsonHasType(JsonObject object, String target) {
        if (object == null || target == null) return false;
        if (jsonTypeEquals(object.get("primaryType"), target) || jsonTypeEquals(object.get("secondaryType"), target)) return true;
        JsonElement types = object.get("types");
        if (types != null && types.isJsonArray()) {
            for (JsonElement entry : types.getAsJsonArray()) {
                if (jsonTypeEquals(entry, target)) return true;
            }
        }
        return false;
    }

    private boolean jsonTypeEquals(JsonElement element, String target) {
        if (element == null || element.isJsonNull() || target == null) return false;
        String text = element.isJsonPrimitive() ? element.getAsString() : String.valueOf(element);
        String normalized = normalizeSearch(text);
        return normalized.equals(normalizeSearch(target)) || normalized.endsWith(normalizeSearch(target));
    }

    private Integer jsonBaseSpeed(JsonObject object) {
        JsonElement stats = object == null ? null : object.get("baseStats");
        if (stats == null || !stats.isJsonObject()) return null;
        JsonElement speed = stats.getAsJsonObject().get("speed");
        if (speed == null || !speed.isJsonPrimitive()) return null;
        try {
            return speed.getAsInt();
        } catch (Throwable ignored) {
            return null;
        }
    }

    private String jsonString(JsonObject object, String key) {
        if (object == null || key == null) return null;
        JsonElement value = object.get(key);
        if (value == null || !value.isJsonPrimitive()) return null;
        try {
            return value.getAsString();
        } catch (Throwable ignored) {
            return null;
        }
    }

    private boolean jsonBoolean(JsonObject object, String... path) {
        return Boolean.TRUE.equals(jsonNullableBoolean(object, path));
    }

    private Boolean jsonNullableBoolean(JsonObject object, String... path) {
        JsonElement current = object;
        if (path == null) return null;
        for (String segment : path) {
            if (current == null || !current.isJsonObject()) return null;
            current = current.getAsJsonObject().get(segment);
        }
        if (current == null || !current.isJsonPrimitive()) return null;
        try {
            return current.getAsBoolean();
        } catch (Throwable ignored) {
            return null;
        }
    }

    private boolean shouldDisplayBaseSpeciesInFinalSelector(String species) {
        if (species == null || species.isBlank()) return false;
        try {
            boolean creativeBypass = field_22787 != null && field_22787.field_1724 != null && field_22787.field_1724.method_7337();
            PocketMorphConfig.TransformationOptions effective = PocketMorphConfig.getEffectiveServerTransformations();

            CobblemonPokedexResolver.GateResult gate = CobblemonPokedexResolver.canUseSpecies(species, "", effective, creativeBypass);
            if (gate.allowed()) return true;

            String detail = gate.detail() == null ? "" : gate.detail().toLowerCase(Locale.ROOT);

            return detail.contains("unavailable");
        } catch (Throwable ignored) {
            // Fail open.
            return true;
        }
    }

    private List<String> getCachedFormNamesForSpecies(String species) {
        if (species == null || species.isBlank()) return List.of();
        List<String> local = formNamesBySpeciesCache.get(species);
        if (local != null) return local;
        List<String> global = GLOBAL_FORM_NAMES_BY_SPECIES_CACHE.get(species);
        if (global != null) {
            formNamesBySpeciesCache.put(species, global);
            return global;
        }
        try {
            List<String> forms = new ArrayList<>(CobblemonFormResolver.getCanonicalFormNames(species));
            forms.removeIf(entry -> entry == null || entry.isBlank());
            forms.sort(Comparator.comparing(PocketMorphGuiScreen::normalizeSearch, String.CASE_INSENSITIVE_ORDER));
            List<String> immutable = Collections.unmodifiableList(forms);
            GLOBAL_FORM_NAMES_BY_SPECIES_CACHE.put(species, immutable);
            formNamesBySpeciesCache.put(species, immutable);
            return immutable;
        } catch (Throwable t) {
            GLOBAL_FORM_NAMES_BY_SPECIES_CACHE.put(species, List.of());
            formNamesBySpeciesCache.put(species, List.of());
            return List.of();
        }
    }

    private void updateFormResults(boolean force) {
        if (targetField == null) return;
        Optional<CobblemonSpeciesResolver.ParsedDisguise> parsed = CobblemonSpeciesResolver.parseSpeciesAndProperties(targetField.method_1882());
        String species = parsed.map(CobblemonSpeciesResolver.ParsedDisguise::species).orElse("");
        String formFilter = normalizeSearch(formSearchFilterForCurrentTarget(parsed.map(CobblemonSpeciesResolver.ParsedDisguise::properties).orElse(null)));
        boolean filterChanged = !species.equals(lastFormSpecies) || !formFilter.equals(lastFormFilter);
        if (!force && !filterChanged) {
            updateFormPagerButtons();
            return;
        }

        lastFormSpecies = species;
        lastFormFilter = formFilter;
        if (filterChanged) formResultStart = 0;
        matchingFormResults = computeFormMatches(species, formFilter);
        clampFormResultStart();
        currentFormResults = pageFormMatches(matchingFormResults, formResultStart, 3);
        updateFormPagerButtons();
    }

    private List<FormSearchResult> computeFormMatches(String species, String normalizedFormFilter) {
        lockedFormResultCount = 0;
        if (species == null || species.isBlank()) return List.of();
        List<String> forms = getCachedFormNamesForSpecies(species);
        List<FormSearchResult> starts = new ArrayList<>();
        List<FormSearchResult> contains = new ArrayList<>();
        boolean empty = normalizedFormFilter == null || normalizedFormFilter.isBlank();

        FormSearchResult defaultResult = formResultForSelector(species, "Default", true);
        starts.add(defaultResult);

        for (String form : forms) {
            String normalized = normalizeSearch(form);
            if (isDefaultFormSelection(form)) continue;
            if (empty || normalized.startsWith(normalizedFormFilter)) {
                starts.add(formResultForSelector(species, form, false));
            } else if (normalized.contains(normalizedFormFilter)) {
                contains.add(formResultForSelector(species, form, false));
            }
        }

        List<FormSearchResult> out = new ArrayList<>(starts.size() + contains.size());
        out.addAll(starts);
        out.addAll(contains);
        return out;
    }

    private FormSearchResult formResultForSelector(String species, String form, boolean defaultForm) {
        FormLockState lock = resolveFormLockState(species, form, defaultForm);
        if (lock.locked()) lockedFormResultCount++;
        return new FormSearchResult(form, defaultForm, lock.locked(), lock.detail());
    }

    private record FormLockState(boolean locked, String detail) {
    }

    private FormLockState resolveFormLockState(String species, String form, boolean defaultForm) {
        try {
            boolean creativeBypass = field_22787 != null && field_22787.field_1724 != null && field_22787.field_1724.method_7337();
            PocketMorphConfig.TransformationOptions effective = PocketMorphConfig.getEffectiveServerTransformations();
            String properties = defaultForm ? "" : "form=" + form;
            CobblemonPokedexResolver.GateResult gate = CobblemonPokedexResolver.canUseSpecies(species, properties, effective, creativeBypass);
            if (gate.allowed()) return new FormLockState(false, "allowed");

            String detail = gate.detail() == null ? "" : gate.detail();
            String lower = detail.toLowerCase(Locale.ROOT);
            if (lower.contains("unavailable")) return new FormLockState(false, detail);

            return new FormLockState(true, detail);
        } catch (Throwable ignored) {
            return new FormLockState(false, "unresolved locally");
        }
    }

    private List<FormSearchResult> pageFormMatches(List<FormSearchResult> matches, int start, int count) {
        if (matches == null || matches.isEmpty() || count <= 0) return List.of();
        int from = Math.max(0, Math.min(start, matches.size()));
        int to = Math.max(from, Math.min(matches.size(), from + count));
        return List.copyOf(matches.subList(from, to));
    }

    private void clampFormResultStart() {
        int total = matchingFormResults == null ? 0 : matchingFormResults.size();
        if (total <= 3) {
            formResultStart = 0;
            return;
        }
        int maxStart = Math.max(0, total - 3);
        if (formResultStart < 0) formResultStart = 0;
        else if (formResultStart > maxStart) formResultStart = maxStart;
    }

    private void pageFormResults(int delta) {
        updateFormResults(false);
        formResultStart += delta;
        clampFormResultStart();
        updateFormResults(true);
    }

    private void updateFormPagerButtons() {
        int total = matchingFormResults == null ? 0 : matchingFormResults.size();
        setActive(formPreviousButton, false);
        setActive(formNextButton, false);
        if (formPreviousButton != null) formPreviousButton.method_25355(class_2561.method_43470("◀ Previous Forms"));
        if (formNextButton != null) formNextButton.method_25355(class_2561.method_43470("More Forms ▶"));
    }

    private static boolean isDefaultFormSelection(String form) {
        if (form == null || form.isBlank()) return false;
        String normalized = normalizeSearch(form);
        return normalized.equals("default")
                || normalized.equals("base")
                || normalized.equals("regular")
                || normalized.equals("normal")
                || normalized.equals("none");
    }

    private static String extractFormFilter(String properties) {
        if (properties == null || properties.isBlank()) return "";
        for (String token : properties.trim().split("\\s+")) {
            int eq = token.indexOf('=');
            if (eq <= 0 || eq >= token.length() - 1) continue;
            String key = token.substring(0, eq).trim();
            if (key.equalsIgnoreCase("form")) return token.substring(eq + 1).trim();
        }
        return "";
    }

    private static String extractFormFilterForCurrentTarget(String properties) {
        String keyed = extractFormFilter(properties);
        if (!keyed.isBlank()) return keyed;

        // Fall back to loose, unkeyed text left in the properties.
        return extractInlineFormDraftFilter(properties);
    }

    private String formSearchFilterForCurrentTarget(String properties) {
        String dedicated = getFormSearchText();
        if (!dedicated.isBlank()) return dedicated;
        return extractInlineFormDraftFilter(properties);
    }

    private String getFormSearchText() {
        if (formSearchField == null) return "";
        String text = formSearchField.method_1882();
        return text == null ? "" : text.trim();
    }

    private boolean hasUnappliedFormSearchDraft(Optional<CobblemonSpeciesResolver.ParsedDisguise> parsed) {
        if (parsed == null || parsed.isEmpty()) return false;
        String dedicated = getFormSearchText();
        if (dedicated.isBlank()) return false;

        String normalizedDedicated = normalizeSearch(dedicated);
        if (normalizedDedicated.isBlank()) return false;

        String selectedForm = extractFormFilter(parsed.get().properties());
        if (selectedForm.isBlank() && isDefaultFormSelection(dedicated)) return false;

        if (!selectedForm.isBlank()) {
            String normalizedSelected = normalizeSearch(selectedForm);
            if (normalizedSelected.equals(normalizedDedicated)
                    || normalizedSelected.contains(normalizedDedicated)
                    || normalizedDedicated.contains(normalizedSelected)) {
                return false;
            }
        }
        return true;
    }

    private static String extractInlineFormDraftFilter(String properties) {
        if (properties == null || properties.isBlank()) return "";
        StringBuilder draft = new StringBuilder();
        for (String token : properties.trim().split("\\s+")) {
            if (token == null || token.isBlank()) continue;
            if (looksLikePropertyToken(token)) continue;
            if (safeSpeciesSelectionProperty(token) != null) continue;
            if (!draft.isEmpty()) draft.append(' ');
            draft.append(token.trim());
        }
        return draft.toString();
    }

    private void selectSpeciesResult(int index) {
        if (index < 0 || index >= currentSpeciesResults.size() || targetField == null) {
            setStatus("No species result available for that slot", "Species Search");
            return;
        }
        SpeciesSearchResult result = currentSpeciesResults.get(index);
        String species = result.species();

        // With the favorites filter active, a click loads the first favorite saved for the species.
        if (isActiveBaseFavoritesFilter()) {
            FavoriteTransform favorite = firstFavoriteForSpecies(species);
            if (favorite != null) {
                loadFavoriteTarget(favorite);
                return;
            }
        }

        String properties = preserveCurrentPropertiesForSelectedSpecies();
        if (result.hasMatchedForm()) {
            properties = replaceOrAddFormProperty(properties, result.matchedForm());
        }
        String nextTarget = properties == null || properties.isBlank() ? species : species + " " + properties;

        int previousStart = speciesResultStart;
        String previousFilter = normalizeSearch(searchFilterFromSpeciesSearchText());
        if (speciesSearchField != null) speciesSearchField.method_1852("");
        if (formSearchField != null) formSearchField.method_1852("");
        setCanonicalTargetText(nextTarget);
        setStatus(result.hasMatchedForm() ? "Selected species and form." : "Selected species.", "Species Search");
        updateSpeciesResults(true);
        restoreSpeciesBrowserPositionAfterSelection(species, previousFilter, previousStart);
        updateFormResults(true);
        updateAvailabilityHint(true);
    }

    private void restoreSpeciesBrowserPositionAfterSelection(String selectedSpecies, String previousFilter, int previousStart) {
        if (selectedSpecies == null || selectedSpecies.isBlank()) return;
        String activeFilter = normalizeSearch(searchFilterFromSpeciesSearchText());
        if (!activeFilter.isBlank()) return;

        int total = matchingSpeciesResults == null ? 0 : matchingSpeciesResults.size();
        if (total <= 8) return;

        int selectedIndex = findSpeciesResultIndex(selectedSpecies);
        if (selectedIndex < 0) return;

        int maxStart = Math.max(0, total - 8);
        int nextStart;
        if (previousFilter == null || previousFilter.isBlank()) {
            nextStart = Math.max(0, Math.min(previousStart, maxStart));
        } else {
            nextStart = Math.max(0, Math.min(selectedIndex, maxStart));
            int rowAligned = nextStart - (nextStart % Math.max(1, 2));
            if (selectedIndex >= rowAligned && selectedIndex < rowAligned + 8) {
                nextStart = rowAligned;
            }
        }
        speciesResultStart = nextStart;
        clampSpeciesResultStart();
        currentSpeciesResults = pageSpeciesMatches(matchingSpeciesResults, speciesResultStart, 8);
        updateSpeciesPagerButtons();
    }

    private int findSpeciesResultIndex(String species) {
        if (species == null || matchingSpeciesResults == null || matchingSpeciesResults.isEmpty()) return -1;
        String needle = normalizeSearch(species);
        for (int i = 0; i < matchingSpeciesResults.size(); i++) {
            SpeciesSearchResult result = matchingSpeciesResults.get(i);
            if (result != null && normalizeSearch(result.species()).equals(needle)) return i;
        }
        return -1;
    }

    private record SpeciesSearchResult(String species, String matchedForm) {
        boolean hasMatchedForm() {
            return matchedForm != null && !matchedForm.isBlank();
        }

        String displayLabel() {
            if (!hasMatchedForm()) return species == null ? "" : species;
            return (species == null ? "" : species) + " / " + matchedForm;
        }
    }

    private record FormSearchResult(String form, boolean defaultForm, boolean locallyLocked, String lockDetail) {
        String displayLabel() {
            if (locallyLocked) return defaultForm ? "Locked default form" : "Locked form";
            return form == null || form.isBlank() ? "Default" : form;
        }
    }

    private record FavoriteTransform(String target, String nickname) {
    }

}
