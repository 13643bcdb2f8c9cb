package com.renbevio.pocketmorph;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import net.minecraft.class_2561;
import net.minecraft.class_4185;
import net.minecraft.class_437;

public final class PocketMorphGuiScreen extends class_437 {
    private class_4185 speciesPreviousButton;
    private class_4185 speciesNextButton;
    private static Map<String, CachedSpeciesFilterTraits> GLOBAL_AUTHORITATIVE_SPECIES_FILTER_TRAITS = Map.of();
    private static String GLOBAL_AUTHORITATIVE_SPECIES_FILTER_IDENTITY = "";

    private List<String> allSpeciesNames = List.of();
    private List<SpeciesSearchResult> matchingSpeciesResults = List.of();
    private List<SpeciesSearchResult> currentSpeciesResults = List.of();
    private String lastSpeciesFilter = null;
    private String lastSpeciesCapabilityFilterKey = null;
    private SpeciesCapabilityFilter activeSpeciesCapabilityFilter = SpeciesCapabilityFilter.ALL;
    private Map<String, CachedSpeciesFilterTraits> speciesFilterTraitCache = new HashMap<>();
    private final Map<String, CachedSpeciesFilterTraits> pendingAuthoritativeSpeciesFilterTraits = new HashMap<>();
    private final ArrayDeque<String> authoritativeSpeciesFilterQueue = new ArrayDeque<>();
    private final Set<String> authoritativeSpeciesFilterQueuedKeys = new HashSet<>();
    private String authoritativeSpeciesFilterIdentity = "";
    private boolean authoritativeSpeciesFilterCatalogComplete = false;
    private SpeciesCapabilityFilter deferredSpeciesCapabilityFilter = null;
    private int speciesFilterWarmupIndex = 0;
    private boolean speciesFilterWarmupChanged = false;
    private int speciesResultStart = 0;
    private int hiddenBaseSpeciesCount = 0;

    private record CachedSpeciesFilterTraits(
        boolean resolved,
        boolean canFly,
        boolean canSwim,
        boolean lavaSafe,
        boolean fastLand,
        boolean slowLand,
        boolean groundMining
    ) {}

    private record SpeciesSearchResult(String species, String matchedForm) {
        boolean hasMatchedForm() { return matchedForm != null && !matchedForm.isBlank(); }
        String displayLabel() { return !hasMatchedForm() ? (species == null ? "" : species) : ((species == null ? "" : species) + " / " + matchedForm); }
    }

    private record FormSearchResult(String form, boolean defaultForm, boolean locallyLocked, String lockDetail) {
        String displayLabel() {
            if (locallyLocked) return defaultForm ? "Locked default form" : "Locked form";
            return form == null || form.isBlank() ? "Default" : form;
        }
    }

    private String genderGateIssue(String species, String properties) {
        CobblemonPropertiesResolver.ValidationResult validation = CobblemonPropertiesResolver.validate(species, properties);
        if (validation != null && !validation.valid()) {
            return validation.detail() == null || validation.detail().isBlank() ? "Gender is not valid for this target" : validation.detail();
        }
        PocketMorphConfig.TransformationOptions effective = PocketMorphConfig.getEffectiveServerTransformations();
        boolean creativeBypass = this.field_22787 != null && this.field_22787.field_1724 != null && this.field_22787.field_1724.method_7337();
        CobblemonPokedexResolver.GateResult gate = CobblemonPokedexResolver.canUseSpecies(species, properties, effective, creativeBypass);
        if (gate != null && !gate.allowed()) {
            return gate.detail() == null || gate.detail().isBlank() ? "Gender is locked for this target" : gate.detail();
        }
        return null;
    }

    private void updateSpeciesResults(boolean force) {
        String filter = normalizeSearch(searchFilterFromSpeciesSearchText());
        String capabilityFilterKey = activeSpeciesCapabilityFilter == null ? SpeciesCapabilityFilter.ALL.name() : activeSpeciesCapabilityFilter.name();
        boolean filterChanged = !filter.equals(lastSpeciesFilter);
        boolean capabilityFilterChanged = !capabilityFilterKey.equals(lastSpeciesCapabilityFilterKey);
        if (!force && !filterChanged && !capabilityFilterChanged) {
            updateSpeciesPagerButtons();
            return;
        }
        lastSpeciesFilter = filter;
        lastSpeciesCapabilityFilterKey = capabilityFilterKey;
        if (filterChanged || capabilityFilterChanged) speciesResultStart = 0;
        matchingSpeciesResults = computeSpeciesMatches(filter);
        clampSpeciesResultStart();
        currentSpeciesResults = pageSpeciesMatches(matchingSpeciesResults, speciesResultStart, 8);
        updateSpeciesPagerButtons();
    }

    private String visualSpeciesCardLabel(SpeciesSearchResult result, int displayIndex) {
        if (result == null) return "";
        boolean current = isCurrentTargetSpecies(result.species());
        if (current) return result.displayLabel();
        String prefix = displayIndex + ". ";
        String suffix = result.hasMatchedForm() ? "  ›" : "";
        return prefix + result.displayLabel() + suffix;
    }

    private String visualFormCardLabel(FormSearchResult result, int displayIndex, boolean selected) {
        if (result == null) return "";
        if (selected) return result.displayLabel();
        String prefix = result.locallyLocked() ? "■ " : (displayIndex + ". ");
        String suffix = result.locallyLocked() ? "  locked" : "";
        return prefix + result.displayLabel() + suffix;
    }

    private boolean isCurrentTargetSpecies(String species) {
        if (species == null || species.isBlank()) return false;
        Optional<CobblemonSpeciesResolver.ParsedDisguise> parsed = parseCurrentTarget();
        return parsed.isPresent() && normalizeSearch(parsed.get().species()).equals(normalizeSearch(species));
    }

    private List<SpeciesSearchResult> computeSpeciesMatches(String normalizedFilter) {
        if (allSpeciesNames.isEmpty()) { hiddenBaseSpeciesCount = 0; return List.of(); }
        List<SpeciesSearchResult> starts = new ArrayList<>();
        List<SpeciesSearchResult> contains = new ArrayList<>();
        int hidden = 0;
        boolean empty = normalizedFilter == null || normalizedFilter.isBlank();
        for (String species : allSpeciesNames) {
            if (species == null || species.isBlank()) continue;
            String normalizedSpecies = normalizeSearch(species);
            boolean speciesMatches = empty || normalizedSpecies.startsWith(normalizedFilter) || normalizedSpecies.contains(normalizedFilter);
            if (!speciesMatches) continue;
            if (!shouldDisplayBaseSpeciesInFinalSelector(species)) { hidden++; continue; }
            if (!matchesActiveSpeciesCapabilityFilter(species)) continue;
            SpeciesSearchResult result = new SpeciesSearchResult(species, null);
            if (empty || normalizedSpecies.startsWith(normalizedFilter)) starts.add(result);
            else contains.add(result);
        }
        hiddenBaseSpeciesCount = hidden;
        List<SpeciesSearchResult> out = new ArrayList<>(starts.size() + contains.size());
        out.addAll(starts); out.addAll(contains);
        return out;
    }

    private List<SpeciesSearchResult> pageSpeciesMatches(List<SpeciesSearchResult> matches, int start, int count) {
        if (matches == null || matches.isEmpty() || count <= 0) return List.of();
        int from = Math.max(0, Math.min(start, matches.size()));
        int to = Math.max(from, Math.min(matches.size(), from + count));
        return List.copyOf(matches.subList(from, to));
    }

    private void clampSpeciesResultStart() {
        int total = matchingSpeciesResults == null ? 0 : matchingSpeciesResults.size();
        if (total <= 8) speciesResultStart = 0;
        else {
            int maxStart = Math.max(0, total - 8);
            if (speciesResultStart < 0) speciesResultStart = 0;
            else if (speciesResultStart > maxStart) speciesResultStart = maxStart;
        }
    }

    private void pageSpeciesResults(int delta) { updateSpeciesResults(false); speciesResultStart += delta; clampSpeciesResultStart(); updateSpeciesResults(true); }

    private void updateSpeciesPagerButtons() {
        int total = matchingSpeciesResults == null ? 0 : matchingSpeciesResults.size();
        setActive(speciesPreviousButton, false);
        setActive(speciesNextButton, false);
        if (speciesPreviousButton != null) speciesPreviousButton.method_25355(class_2561.method_43470("◀ Previous Species"));
        if (speciesNextButton != null) speciesNextButton.method_25355(class_2561.method_43470("More Species ▶"));
    }


    private void cycleSpeciesCapabilityFilter() {
        SpeciesCapabilityFilter current = activeSpeciesCapabilityFilter == null ? SpeciesCapabilityFilter.ALL : activeSpeciesCapabilityFilter;
        SpeciesCapabilityFilter next = current.next();
        if (next == SpeciesCapabilityFilter.ALL || next == SpeciesCapabilityFilter.FAVORITES
            || !PreviewCapabilityClientCache.isSelectorSnapshotUsable()
            || !isAuthoritativeSpeciesFilterAggregationPending()
            || speciesFilterTraitCache.size() >= allSpeciesNames.size()) {
            deferredSpeciesCapabilityFilter = null;
            activeSpeciesCapabilityFilter = next;
            speciesResultStart = 0;
            updateSpeciesResults(true);
            updateButtonStates();
            setStatus("Filter: " + activeSpeciesCapabilityFilter.label(), "Selector filter");
            return;
        }
        // Trait aggregation still running: apply the filter once it is promoted
        deferredSpeciesCapabilityFilter = next;
        setStatus("Preparing filter: " + next.label(), "Selector filter");
    }

    private boolean traitsMatchFilter(CachedSpeciesFilterTraits traits, SpeciesCapabilityFilter filter) {
        if (traits == null || filter == null) return false;
        return switch (filter) {
            case ALL -> true;
            case FAVORITES -> false;
            case CAN_FLY -> traits.canFly();
            case CAN_SWIM -> traits.canSwim();
            case LAVA_SAFE -> traits.lavaSafe();
            case FAST_LAND -> traits.fastLand();
            case SLOW_LAND -> traits.slowLand();
            case GROUND_MINING -> traits.groundMining();
        };
    }

    private boolean matchesActiveSpeciesCapabilityFilter(String species) {
        SpeciesCapabilityFilter filter = activeSpeciesCapabilityFilter == null ? SpeciesCapabilityFilter.ALL : activeSpeciesCapabilityFilter;
        if (filter == SpeciesCapabilityFilter.ALL) return true;
        if (filter == SpeciesCapabilityFilter.FAVORITES) return hasFavoriteForSpecies(species);
        CachedSpeciesFilterTraits traits = peekCachedSpeciesFilterTraits(species);
        if (traits == null && PreviewCapabilityClientCache.isSelectorSnapshotUsable() && !isAuthoritativeSpeciesFilterAggregationPending()) {
            traits = getCachedSpeciesFilterTraits(species);
        }
        if (traits == null) { speciesFilterWarmupChanged = true; return false; }
        return traits.resolved() && traitsMatchFilter(traits, filter);
    }

    private CachedSpeciesFilterTraits peekCachedSpeciesFilterTraits(String species) {
        String key = normalizeSearch(species);
        return key.isBlank() ? new CachedSpeciesFilterTraits(false, false, false, false, false, false, false) : speciesFilterTraitCache.get(key);
    }

    private CachedSpeciesFilterTraits getCachedSpeciesFilterTraits(String species) {
        String key = normalizeSearch(species);
        if (key.isBlank()) return new CachedSpeciesFilterTraits(false, false, false, false, false, false, false);
        CachedSpeciesFilterTraits cached = speciesFilterTraitCache.get(key);
        if (cached != null) return cached;
        CachedSpeciesFilterTraits computed = computeSpeciesFilterTraits(species);
        speciesFilterTraitCache.put(key, computed);
        speciesFilterWarmupChanged = true;
        return computed;
    }


    private void seedAuthoritativeSpeciesFilterCache() {
        String identity = PreviewCapabilityClientCache.selectorSnapshotIdentity();
        if (!identity.isBlank() && identity.equals(GLOBAL_AUTHORITATIVE_SPECIES_FILTER_IDENTITY)
            && !GLOBAL_AUTHORITATIVE_SPECIES_FILTER_TRAITS.isEmpty()) {
            speciesFilterTraitCache = new HashMap<>(GLOBAL_AUTHORITATIVE_SPECIES_FILTER_TRAITS);
        }
    }

    private void queueAuthoritativeSpeciesFilterAggregation(List<String> species, boolean complete) {
        String identity = PreviewCapabilityClientCache.selectorSnapshotIdentity();
        if (identity.isBlank()) return;
        if (!identity.equals(authoritativeSpeciesFilterIdentity)) {
            authoritativeSpeciesFilterIdentity = identity;
            pendingAuthoritativeSpeciesFilterTraits.clear();
            authoritativeSpeciesFilterQueue.clear();
            authoritativeSpeciesFilterQueuedKeys.clear();
            authoritativeSpeciesFilterCatalogComplete = false;
        }
        if (species != null) {
            for (String value : species) enqueueAuthoritativeSpeciesFilter(value);
        }
        if (complete) {
            authoritativeSpeciesFilterCatalogComplete = true;
            for (String value : allSpeciesNames) enqueueAuthoritativeSpeciesFilter(value);
        }
    }

    private void enqueueAuthoritativeSpeciesFilter(String species) {
        String key = normalizeSearch(species);
        if (key.isBlank() || !authoritativeSpeciesFilterQueuedKeys.add(key)) return;
        authoritativeSpeciesFilterQueue.addLast(species.trim());
    }

    private void processAuthoritativeSpeciesFilterAggregation() {
        if (authoritativeSpeciesFilterQueue.isEmpty()) {
            promoteAuthoritativeSpeciesFilterAggregationIfReady();
            return;
        }
        long startNanos = System.nanoTime();
        int processed = 0;
        while (processed < 48 && !authoritativeSpeciesFilterQueue.isEmpty() && System.nanoTime() - startNanos < 3_000_000L) {
            String species = authoritativeSpeciesFilterQueue.removeFirst();
            String key = normalizeSearch(species);
            authoritativeSpeciesFilterQueuedKeys.remove(key);
            if (key.isBlank()) continue;
            pendingAuthoritativeSpeciesFilterTraits.put(key, computeAuthoritativeSpeciesFilterTraits(species));
            processed++;
        }
        promoteAuthoritativeSpeciesFilterAggregationIfReady();
    }

    private boolean isAuthoritativeSpeciesFilterAggregationPending() {
        return !authoritativeSpeciesFilterIdentity.isBlank()
            && (authoritativeSpeciesFilterCatalogComplete || !authoritativeSpeciesFilterQueue.isEmpty());
    }

    private void promoteAuthoritativeSpeciesFilterAggregationIfReady() {
        if (!authoritativeSpeciesFilterCatalogComplete || !authoritativeSpeciesFilterQueue.isEmpty() || authoritativeSpeciesFilterIdentity.isBlank()) return;
        HashMap<String, CachedSpeciesFilterTraits> completed = new HashMap<>(pendingAuthoritativeSpeciesFilterTraits);
        speciesFilterTraitCache = completed;
        GLOBAL_AUTHORITATIVE_SPECIES_FILTER_TRAITS = Map.copyOf(completed);
        GLOBAL_AUTHORITATIVE_SPECIES_FILTER_IDENTITY = authoritativeSpeciesFilterIdentity;
        authoritativeSpeciesFilterCatalogComplete = false;
        speciesFilterWarmupIndex = 0;
        speciesFilterWarmupChanged = false;
        if (deferredSpeciesCapabilityFilter != null) {
            activeSpeciesCapabilityFilter = deferredSpeciesCapabilityFilter;
            deferredSpeciesCapabilityFilter = null;
            speciesResultStart = 0;
            setStatus("Filter: " + activeSpeciesCapabilityFilter.label(), "Selector filter");
        }
        SpeciesCapabilityFilter filter = activeSpeciesCapabilityFilter == null ? SpeciesCapabilityFilter.ALL : activeSpeciesCapabilityFilter;
        if (filter != SpeciesCapabilityFilter.ALL && filter != SpeciesCapabilityFilter.FAVORITES) {
            updateSpeciesResults(true);
            updateButtonStates();
        }
        PocketMorph.LOGGER.debug("[{}] selector authoritative aggregate promoted: species={} identity={}",
            "PocketMorph", completed.size(), Integer.toHexString(authoritativeSpeciesFilterIdentity.hashCode()));
    }

    private CachedSpeciesFilterTraits computeAuthoritativeSpeciesFilterTraits(String species) {
        try {
            boolean resolved = false;
            boolean canFly = false; boolean canSwim = false; boolean lavaSafe = false;
            boolean fastLand = false; boolean slowLand = false; boolean groundMining = false;
            PreviewCapabilityClientCache.SelectorSnapshotResult base = PreviewCapabilityClientCache.peekSelectorSnapshot(species, "");
            if (base != null && base.resolved()) {
                resolved = true;
                canFly |= base.canFly(); canSwim |= base.canSwim(); lavaSafe |= base.lavaSafe();
                fastLand |= base.fastLand(); slowLand |= base.slowLand(); groundMining |= base.groundMining();
            }
            for (String formName : getCachedFormNamesForSpecies(species)) {
                if (formName == null || formName.isBlank() || !isSpeciesFilterFormVisible(species, formName)) continue;
                PreviewCapabilityClientCache.SelectorSnapshotResult form = PreviewCapabilityClientCache.peekSelectorSnapshot(species, "form=" + formName.trim());
                if (form == null || !form.resolved()) continue;
                resolved = true;
                canFly |= form.canFly(); canSwim |= form.canSwim(); lavaSafe |= form.lavaSafe();
                fastLand |= form.fastLand(); slowLand |= form.slowLand(); groundMining |= form.groundMining();
            }
            return new CachedSpeciesFilterTraits(resolved, canFly, canSwim, lavaSafe, fastLand, slowLand, groundMining);
        } catch (Throwable ignored) {
            return new CachedSpeciesFilterTraits(false, false, false, false, false, false, false);
        }
    }

    private void processSpeciesFilterWarmup() {
        if (allSpeciesNames == null || allSpeciesNames.isEmpty()) return;
        long startNanos = System.nanoTime();
        int processed = 0;
        int attempts = 0;
        int total = allSpeciesNames.size();
        while (processed < 6 && attempts < total && System.nanoTime() - startNanos < 2_000_000L) {
            int index = Math.floorMod(speciesFilterWarmupIndex++, total);
            attempts++;
            String species = allSpeciesNames.get(index);
            if (species == null || species.isBlank()) continue;
            String key = normalizeSearch(species);
            if (key.isBlank() || speciesFilterTraitCache.containsKey(key)) continue;
            getCachedSpeciesFilterTraits(species);
            processed++;
        }
        SpeciesCapabilityFilter filter = activeSpeciesCapabilityFilter == null ? SpeciesCapabilityFilter.ALL : activeSpeciesCapabilityFilter;
        if (speciesFilterWarmupChanged && filter != SpeciesCapabilityFilter.ALL && filter != SpeciesCapabilityFilter.FAVORITES) {
            speciesFilterWarmupChanged = false;
            updateSpeciesResults(true);
            updateButtonStates();
        } else if (processed > 0) {
            speciesFilterWarmupChanged = false;
        }
    }

}
