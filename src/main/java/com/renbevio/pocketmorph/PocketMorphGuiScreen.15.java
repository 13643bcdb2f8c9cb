package com.renbevio.pocketmorph;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Random;

import net.minecraft.class_342;
import net.minecraft.class_437;

public final class PocketMorphGuiScreen extends class_437 {
    private static final Random GUI_RANDOM = new Random();


    private class_342 speciesSearchField;
    private class_342 formSearchField;

    private List<SpeciesSearchResult> matchingSpeciesResults = List.of();
    private List<FormSearchResult> matchingFormResults = List.of();

    private SpeciesCapabilityFilter activeSpeciesCapabilityFilter = SpeciesCapabilityFilter.ALL;

    private int speciesResultStart = 0;
    private int formResultStart = 0;

    private List<FavoriteTransform> favoriteTransforms = List.of();
    private List<CachedFavoriteTransform> cachedFavoriteTransforms = List.of();
    private java.util.Set<String> favoriteTargetKeySet = java.util.Set.of();
    private java.util.Set<String> favoriteSpeciesKeySet = java.util.Set.of();
    private java.util.Set<String> favoriteSpeciesFormKeySet = java.util.Set.of();
    private int favoriteResultStart = 0;
    private int favoriteCacheRevision = 0;



    private boolean randomIncludeForm = true;
    private boolean randomIncludeShiny = false;
    private boolean randomIncludeGender = false;
    private boolean randomIncludeScale = false;

    private int sectionBrowserY;
    private GuiTab activeTab = GuiTab.FORMS;

    private void rollRandomTarget() {
        List<SpeciesSearchResult> pool = computeSpeciesMatches("");
        if (pool == null || pool.isEmpty()) {
            setStatus("No available species to randomize", "Random");
            return;
        }

        SpeciesSearchResult chosen = pool.get(GUI_RANDOM.nextInt(pool.size()));
        String species = chosen.species();
        String properties = "";

        if (randomIncludeForm) {
            List<String> forms = getRandomAllowedForms(species);
            if (!forms.isEmpty()) {
                String form = forms.get(GUI_RANDOM.nextInt(forms.size()));
                if (!isDefaultFormSelection(form)) {
                    properties = replaceOrAddFormProperty(properties, form);
                }
            }
        }

        if (randomIncludeShiny && GUI_RANDOM.nextBoolean()) {
            String shinyProps = appendStandaloneProperty(properties, "shiny");
            if (canUseSpeciesPropertiesLocally(species, shinyProps)) {
                properties = shinyProps;
            }
        }

        if (randomIncludeGender && GUI_RANDOM.nextBoolean()) {
            List<String> allowed = CobblemonPropertiesResolver.allowedGenderTokens(species, properties);
            List<String> usable = new ArrayList<>();
            for (String token : allowed) {
                String clean = cleanGenderToken(token);
                if (!clean.isBlank()) {
                    usable.add(clean);
                }
            }
            if (!usable.isEmpty()) {
                properties = appendStandaloneProperty(removeGenderAppearanceProperties(properties), usable.get(GUI_RANDOM.nextInt(usable.size())));
            }
        }

        if (randomIncludeScale && GUI_RANDOM.nextBoolean()) {
            String scale = randomValidScaleValue();
            if (!scale.isBlank()) {
                properties = replaceOrAddKeyedProperty(properties, "scale", scale);
            }
        }

        String target = joinSpeciesAndProperties(species, properties);
        setCanonicalTargetText(target);

        if (speciesSearchField != null) {
            speciesSearchField.method_1852("");
        }
        if (formSearchField != null) {
            formSearchField.method_1852("");
        }

        updateSpeciesResults(true);
        updateFormResults(true);
        updateAvailabilityHint(true);
        updateCachedPreviewLines();
        updateButtonStates();
        setStatus("Random target selected.", "Random");
    }

    private List<String> getRandomAllowedForms(String species) {
        List<String> out = new ArrayList<>();
        out.add("Default");
        for (String form : getCachedFormNamesForSpecies(species)) {
            if (form == null || form.isBlank() || isDefaultFormSelection(form)) {
                continue;
            }
            FormLockState lock = resolveFormLockState(species, form, false);
            if (!lock.locked()) {
                out.add(form);
            }
        }
        return out;
    }


    private boolean canUseSpeciesPropertiesLocally(String species, String properties) {
        try {
            boolean creativeBypass = this.field_22787 != null && this.field_22787.field_1724 != null && this.field_22787.field_1724.method_7337();
            PocketMorphConfig.TransformationOptions effective = PocketMorphConfig.getEffectiveServerTransformations();
            CobblemonPokedexResolver.GateResult gate = CobblemonPokedexResolver.canUseSpecies(species, properties == null ? "" : properties, effective, creativeBypass);
            if (gate.allowed()) return true;
            // A species that is merely unavailable locally is still accepted; the server decides.
            String detail = gate.detail() == null ? "" : gate.detail().toLowerCase(java.util.Locale.ROOT);
            return detail.contains("unavailable");
        } catch (Throwable ignored) {
            return true;
        }
    }

    private String randomValidScaleValue() {
        PocketMorphConfig.TransformationOptions effective = PocketMorphConfig.getEffectiveServerTransformations();
        float min = getScaleSliderMin();
        float max = getScaleSliderMax();
        // Scale candidates are tried in steps of 0.1 between the slider bounds.
        int minStep = Math.max(1, (int) Math.ceil((min * 10.0f) - 0.0001f));
        int maxStep = Math.max(minStep, (int) Math.floor((max * 10.0f) + 0.0001f));
        List<String> valid = new ArrayList<>();
        for (int step = minStep; step <= maxStep; step++) {
            float candidate = step / 10.0f;
            String issue = PocketMorphConfig.validateRequestedScale(candidate, effective);
            if (issue == null) valid.add(formatScaleValue(candidate));
        }
        if (valid.isEmpty()) return "";
        return valid.get(GUI_RANDOM.nextInt(valid.size()));
    }


    private boolean isActiveBaseFavoritesFilter() {
        SpeciesCapabilityFilter filter = activeSpeciesCapabilityFilter == null ? SpeciesCapabilityFilter.ALL : activeSpeciesCapabilityFilter;
        return filter == SpeciesCapabilityFilter.FAVORITES;
    }

    private FavoriteTransform firstFavoriteForSpecies(String species) {
        String speciesKey = normalizeSearch(species);
        if (speciesKey.isBlank()) return null;
        for (CachedFavoriteTransform cached : getCachedFavoriteTransforms()) {
            if (cached != null && normalizeSearch(cached.species()).equals(speciesKey)) {
                return cached.favorite();
            }
        }
        return null;
    }


    private boolean hasFavoriteForSpecies(String species) {
        String speciesKey = normalizeSearch(species);
        return !speciesKey.isBlank() && favoriteSpeciesKeySet != null && favoriteSpeciesKeySet.contains(speciesKey);
    }

    private boolean hasFavoriteForForm(String species, FormSearchResult result) {
        if (species == null || result == null) return false;
        String speciesKey = normalizeSearch(species);
        String formKey = result.defaultForm() ? "" : normalizeSearch(result.form());
        return favoriteSpeciesFormKeySet != null && favoriteSpeciesFormKeySet.contains(favoriteSpeciesFormKey(speciesKey, formKey));
    }

    private boolean isFavoriteTarget(String target, String nickname) {
        String key = favoriteKey(target, nickname);
        return !key.isBlank() && favoriteTargetKeySet != null && favoriteTargetKeySet.contains(key);
    }

    private void addFavoriteTarget(FavoriteTransform entry) {
        if (entry == null || entry.target() == null || entry.target().isBlank()) return;
        List<FavoriteTransform> list = new ArrayList<>(this.favoriteTransforms == null ? List.of() : this.favoriteTransforms);
        String key = favoriteKey(entry.target(), entry.nickname());
        list.removeIf(fav -> favoriteKey(fav.target(), fav.nickname()).equals(key));
        list.add(0, entry);
        while (list.size() > 96) {
            list.remove(list.size() - 1);
        }
        this.favoriteTransforms = java.util.Collections.unmodifiableList(list);
        rebuildFavoriteIndexes();
    }

    private void removeFavoriteTarget(String target, String nickname) {
        String key = favoriteKey(target, nickname);
        List<FavoriteTransform> list = new ArrayList<>(this.favoriteTransforms == null ? List.of() : this.favoriteTransforms);
        list.removeIf(fav -> favoriteKey(fav.target(), fav.nickname()).equals(key));
        this.favoriteTransforms = java.util.Collections.unmodifiableList(list);
        rebuildFavoriteIndexes();
    }

    private List<CachedFavoriteTransform> getCachedFavoriteTransforms() {
        if (this.cachedFavoriteTransforms == null) {
            rebuildFavoriteIndexes();
        }
        return this.cachedFavoriteTransforms == null ? List.of() : this.cachedFavoriteTransforms;
    }

    private void rebuildFavoriteIndexes() {
        List<FavoriteTransform> source = this.favoriteTransforms == null ? List.of() : this.favoriteTransforms;
        java.util.Set<String> targetKeys = new java.util.HashSet<>();
        java.util.Set<String> speciesKeys = new java.util.HashSet<>();
        java.util.Set<String> speciesFormKeys = new java.util.HashSet<>();
        List<CachedFavoriteTransform> cached = new ArrayList<>();
        for (FavoriteTransform fav : source) {
            if (fav == null || fav.target() == null || fav.target().isBlank()) continue;
            String targetKey = favoriteKey(fav.target(), fav.nickname());
            if (!targetKey.isBlank()) targetKeys.add(targetKey);

            String species = "";
            String properties = "";
            String displayName = fav.target();
            java.util.Optional<CobblemonSpeciesResolver.ParsedDisguise> parsed = CobblemonSpeciesResolver.parseSpeciesAndProperties(fav.target());
            if (parsed.isPresent()) {
                species = parsed.get().species();
                properties = parsed.get().properties();
                String speciesKey = normalizeSearch(species);
                String formKey = normalizeSearch(extractFormFilter(properties));
                if (!speciesKey.isBlank()) {
                    speciesKeys.add(speciesKey);
                    speciesFormKeys.add(favoriteSpeciesFormKey(speciesKey, formKey));
                }
                String form = describeFormLikeProperty(properties);
                displayName = species;
                if (!form.equalsIgnoreCase("Default") && !form.isBlank()) displayName += " / " + form;
            }
            cached.add(new CachedFavoriteTransform(fav, species, properties, displayName));
        }
        this.favoriteTargetKeySet = java.util.Collections.unmodifiableSet(targetKeys);
        this.favoriteSpeciesKeySet = java.util.Collections.unmodifiableSet(speciesKeys);
        this.favoriteSpeciesFormKeySet = java.util.Collections.unmodifiableSet(speciesFormKeys);
        this.cachedFavoriteTransforms = java.util.Collections.unmodifiableList(cached);
        this.favoriteCacheRevision++;
        clampFavoriteResultStart();
    }

    private static String favoriteSpeciesFormKey(String speciesKey, String formKey) {
        return (speciesKey == null ? "" : speciesKey) + "|" + (formKey == null ? "" : formKey);
    }

    private static String favoriteKey(String target, String nickname) {
        String cleanTarget = normalizeTargetGenderAppearance(target == null ? "" : target.trim());
        if (cleanTarget.isBlank()) return "";
        return cleanTarget.toLowerCase(java.util.Locale.ROOT) + "|" + (nickname == null ? "" : nickname.trim().toLowerCase(java.util.Locale.ROOT));
    }

    private static Path favoritesFilePath() {
        try {
            return net.fabricmc.loader.api.FabricLoader.getInstance().getConfigDir().resolve("pocketmorph_favorites.txt");
        } catch (Throwable ignored) {
            return java.nio.file.Path.of("pocketmorph_favorites.txt");
        }
    }

    // Each line holds the Base64 target and, after a tab, the Base64 nickname.
    private static List<FavoriteTransform> loadFavoriteTransforms() {
        Path path = favoritesFilePath();
        if (!java.nio.file.Files.exists(path)) return List.of();
        try {
            List<FavoriteTransform> out = new ArrayList<>();
            for (String line : java.nio.file.Files.readAllLines(path, StandardCharsets.UTF_8)) {
                if (line == null || line.isBlank()) continue;
                String[] parts = line.split("\\t", 2);
                String target = decodeFavoritePart(parts[0]);
                String nickname = parts.length > 1 ? decodeFavoritePart(parts[1]) : "";
                if (!target.isBlank()) out.add(new FavoriteTransform(target, nickname));
            }
            return java.util.Collections.unmodifiableList(out);
        } catch (Throwable t) {
            PocketMorph.LOGGER.debug("[{}] Could not load GUI favorites: {}", "PocketMorph", t.toString());
            return List.of();
        }
    }

    private static void saveFavoriteTransforms(List<FavoriteTransform> favorites) {
        try {
            Path path = favoritesFilePath();
            if (path.getParent() != null) java.nio.file.Files.createDirectories(path.getParent());
            List<String> lines = new ArrayList<>();
            if (favorites != null) {
                for (FavoriteTransform fav : favorites) {
                    if (fav == null || fav.target() == null || fav.target().isBlank()) continue;
                    lines.add(encodeFavoritePart(fav.target()) + "\t" + encodeFavoritePart(fav.nickname() == null ? "" : fav.nickname()));
                }
            }
            java.nio.file.Files.write(path, lines, StandardCharsets.UTF_8);
        } catch (Throwable t) {
            PocketMorph.LOGGER.debug("[{}] Could not save GUI favorites: {}", "PocketMorph", t.toString());
        }
    }

    private static String encodeFavoritePart(String value) {
        return Base64.getEncoder().encodeToString((value == null ? "" : value).getBytes(StandardCharsets.UTF_8));
    }

    private static String decodeFavoritePart(String value) {
        try {
            return new String(Base64.getDecoder().decode(value == null ? "" : value), StandardCharsets.UTF_8);
        } catch (Throwable ignored) {
            return "";
        }
    }

    private boolean isMouseOverSpeciesCards(double mouseX, double mouseY) {
        int x1 = getLeftPanelX() + scaled(12);
        int x2 = getLeftPanelX() + getLeftPanelWidth() - scaled(18);
        int y1 = this.sectionBrowserY;
        int y2 = y1 + (Math.max(1, 4) * (getSpeciesCardHeight() + getScaledGap()));
        return mouseX >= x1 && mouseX <= x2 && mouseY >= y1 && mouseY <= y2;
    }


    private boolean isMouseOverFormCards(double mouseX, double mouseY) {
        if (this.activeTab != GuiTab.FORMS) {
            return false;
        }
        int x1 = getRightPanelX() + scaled(12);
        int x2 = getRightPanelX() + getRightPanelWidth() - scaled(32);
        int y1 = getWorkspaceCardsY();
        int y2 = y1 + getFormCardHeight();
        return mouseX >= x1 && mouseX <= x2 && mouseY >= y1 && mouseY <= y2;
    }

    private boolean isMouseOverFavoriteCards(double mouseX, double mouseY) {
        if (this.activeTab != GuiTab.FAVORITES) {
            return false;
        }
        int x1 = getFormCardX(0) - scaled(4);
        int x2 = getFormCardX(0) + getFavoriteGridWidth() + scaled(4);
        int y1 = getWorkspaceCardsY() - scaled(4);
        int y2 = getFavoriteCardsBottomY() + scaled(4);
        return mouseX >= x1 && mouseX <= x2 && mouseY >= y1 && mouseY <= y2;
    }

    private boolean scrollSpeciesCards(double verticalAmount) {
        int total = this.matchingSpeciesResults == null ? 0 : this.matchingSpeciesResults.size();
        if (total <= 8) {
            return false;
        }
        int delta = verticalAmount < 0.0D ? 2 : -2;
        pageSpeciesResults(delta);
        return true;
    }

    private boolean scrollFormCards(double verticalAmount) {
        int total = this.matchingFormResults == null ? 0 : this.matchingFormResults.size();
        if (total <= 3) {
            return false;
        }
        int delta = verticalAmount < 0.0D ? 1 : -1;
        pageFormResults(delta);
        return true;
    }

    private boolean scrollFavoriteCards(double verticalAmount) {
        int total = getCachedFavoriteTransforms().size();
        if (total <= 3) {
            return false;
        }
        pageFavoriteResults(verticalAmount < 0.0D ? 1 : -1);
        return true;
    }

    private void pageFavoriteResults(int rowDelta) {
        this.favoriteResultStart += rowDelta * getFavoriteScrollStep();
        clampFavoriteResultStart();
    }

    private int getFavoriteScrollStep() {
        return Math.max(1, 3);
    }

    private int getMaxFavoriteRowStart() {
        int total = getCachedFavoriteTransforms().size();
        if (total <= 3) {
            return 0;
        }
        return (Math.max(0, total - 1) / getFavoriteScrollStep()) * getFavoriteScrollStep();
    }

    private int getSpeciesScrollbarX() {
        return getLeftPanelX() + getLeftPanelWidth() - scaled(14);
    }

    private int getSpeciesScrollbarY() {
        return this.sectionBrowserY;
    }

    private int getSpeciesScrollbarHeight() {
        return Math.max(1, 4) * (getSpeciesCardHeight() + getScaledGap()) - getScaledGap();
    }

    private int getFormScrollbarX() {
        return getFormCardX(0);
    }

    private int getFormScrollbarY() {
        return getWorkspaceCardsY() + getFormCardHeight() + scaled(8);
    }

    private int getFormScrollbarWidth() {
        int visibleWidth = (getFormCardWidth() * 3) + (getScaledGap() * Math.max(0, 2));
        return Math.min(visibleWidth, getPreviewW() - scaled(44));
    }

    private int getFormScrollbarHeight() {
        return scaled(4);
    }

    private boolean isMouseOverSpeciesScrollbar(double mouseX, double mouseY) {
        int x = getSpeciesScrollbarX();
        int y = getSpeciesScrollbarY();
        int h = getSpeciesScrollbarHeight();
        return mouseX >= x - 3 && mouseX <= x + 7 && mouseY >= y && mouseY <= y + h;
    }

    private boolean isMouseOverFormScrollbar(double mouseX, double mouseY) {
        if (this.activeTab != GuiTab.FORMS) {
            return false;
        }
        int x = getFormScrollbarX();
        int y = getFormScrollbarY();
        int w = getFormScrollbarWidth();
        return mouseX >= x && mouseX <= x + w && mouseY >= y - scaled(4) && mouseY <= y + scaled(10);
    }

    private boolean isMouseOverFavoriteScrollbar(double mouseX, double mouseY) {
        if (this.activeTab != GuiTab.FAVORITES) {
            return false;
        }
        int x = getFavoriteScrollbarX();
        int y = getFavoriteScrollbarY();
        int h = getFavoriteScrollbarHeight();
        return mouseX >= x - scaled(3) && mouseX <= x + scaled(7) && mouseY >= y && mouseY <= y + h;
    }

    private void scrollSpeciesToMouseY(double mouseY) {
        int total = this.matchingSpeciesResults == null ? 0 : this.matchingSpeciesResults.size();
        if (total <= 8) {
            return;
        }
        int height = getSpeciesScrollbarHeight();
        int visibleCount = 8;
        int thumbH = Math.max(16, height * visibleCount / Math.max(1, total));
        int usable = Math.max(1, height - thumbH);
        int maxStart = Math.max(1, total - visibleCount);
        double centered = mouseY - getSpeciesScrollbarY() - (thumbH / 2.0D);
        this.speciesResultStart = (int) Math.round(Math.max(0.0D, Math.min((double) usable, centered)) * maxStart / usable);
        clampSpeciesResultStart();
        updateSpeciesResults(true);
    }

    private void scrollFormToMouseX(double mouseX) {
        int total = this.matchingFormResults == null ? 0 : this.matchingFormResults.size();
        if (total <= 3) {
            return;
        }
        int width = getFormScrollbarWidth();
        int visibleCount = 3;
        int thumbW = Math.max(16, width * visibleCount / Math.max(1, total));
        int usable = Math.max(1, width - thumbW);
        int maxStart = Math.max(1, total - visibleCount);
        double centered = mouseX - getFormScrollbarX() - (thumbW / 2.0D);
        this.formResultStart = (int) Math.round(Math.max(0.0D, Math.min((double) usable, centered)) * maxStart / usable);
        clampFormResultStart();
        updateFormResults(true);
    }

    private void scrollFavoriteToMouseY(double mouseY) {
        int total = getCachedFavoriteTransforms().size();
        if (total <= 3) {
            return;
        }
        int height = getFavoriteScrollbarHeight();
        int visibleCount = 3;
        int thumbH = Math.max(16, height * visibleCount / Math.max(1, total));
        int usable = Math.max(1, height - thumbH);
        int maxStart = Math.max(1, getMaxFavoriteRowStart());
        double centered = mouseY - getFavoriteScrollbarY() - (thumbH / 2.0D);
        this.favoriteResultStart = (int) Math.round(Math.max(0.0D, Math.min((double) usable, centered)) * maxStart / usable);
        clampFavoriteResultStart();
    }

    private void clampFavoriteResultStart() {
        int maxStart = getMaxFavoriteRowStart();
        if (this.favoriteResultStart < 0) {
            this.favoriteResultStart = 0;
        } else if (this.favoriteResultStart > maxStart) {
            this.favoriteResultStart = maxStart;
        }
        // Snap the start to a whole row of the favorites grid.
        int step = getFavoriteScrollStep();
        if (step > 1) {
            this.favoriteResultStart = Math.round((float) this.favoriteResultStart / (float) step) * step;
            if (this.favoriteResultStart > maxStart) {
                this.favoriteResultStart = maxStart;
            }
        }
    }

    private record SpeciesSearchResult(String species, String matchedForm) {
        boolean hasMatchedForm() {
            return matchedForm != null && !matchedForm.isBlank();
        }

        String displayLabel() {
            return hasMatchedForm() ? (species == null ? "" : species) + " / " + matchedForm : (species == null ? "" : species);
        }
    }

    private record FormSearchResult(String form, boolean defaultForm, boolean locallyLocked, String lockDetail) {
        String displayLabel() {
            if (locallyLocked) {
                return defaultForm ? "Locked default form" : "Locked form";
            }
            return form == null || form.isBlank() ? "Default" : form;
        }
    }

    private enum GuiTab {
        FORMS,
        PROPERTIES,
        FAVORITES,
        RANDOM
    }

    private record FavoriteTransform(String target, String nickname) {
    }

    private record CachedFavoriteTransform(FavoriteTransform favorite, String species, String properties, String displayName) {
    }

    private record FormLockState(boolean locked, String detail) {
    }
}
