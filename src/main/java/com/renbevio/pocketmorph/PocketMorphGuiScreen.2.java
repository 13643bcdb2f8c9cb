package com.renbevio.pocketmorph;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/**
 * PocketMorph disguise GUI.
 * 1200x810 layout with left species browser and right workspace.
 */
public final class PocketMorphGuiScreen extends class_437 {
    private enum GuiTab {
        FORMS,
        PROPERTIES,
        FAVORITES,
        RANDOM
    }

    private record CachedSpeciesFilterTraits(
            boolean resolved,
            boolean canFly,
            boolean canSwim,
            boolean lavaSafe,
            boolean fastLand,
            boolean slowLand,
            boolean groundMining
    ) {
    }

    private record JsonFlightDebugInfo(
            boolean rootFlightIgnored,
            boolean visibleFormFlight,
            boolean hiddenFormFlight,
            boolean anyFormResolved
    ) {
    }

    /**
     * /disguise debugselector support: applies the GUI's species filter decisions
     * and returns them as plain chat/log lines.
     */
    public static List<String> buildSelectorFilterDebugReport(String filterToken, boolean includeList) {
        PocketMorphGuiScreen screen = new PocketMorphGuiScreen(null);
        try {
            screen.field_22787 = class_310.method_1551();
        } catch (Throwable ignored) {
            // The client instance may be unavailable; the report continues without it.
        }
        SpeciesCapabilityFilter filter = SpeciesCapabilityFilter.fromDebugToken(filterToken);
        screen.activeSpeciesCapabilityFilter = filter;
        screen.allSpeciesNames = screen.loadSpeciesNamesForBrowser();
        PreviewCapabilityClientCache.requestSelectorSnapshot(screen.allSpeciesNames);

        screen.favoriteTransforms = loadFavoriteTransforms();
        screen.rebuildFavoriteIndexes();

        List<String> matches = new ArrayList<>();
        List<String> unresolved = new ArrayList<>();
        int visible = 0;
        int hidden = 0;
        int registeredResolved = 0;
        int previewCachedResolved = 0;
        int selectorSnapshotResolved = 0;
        int jsonRootResolved = 0;
        int jsonFormResolved = 0;
        int rootJsonFlightIgnored = 0;
        int formJsonFlightVisible = 0;
        int formJsonFlightHidden = 0;

        for (String species : screen.allSpeciesNames) {
            if (species == null || species.isBlank()) {
                continue;
            }
            if (!screen.shouldDisplayBaseSpeciesInFinalSelector(species)) {
                hidden++;
                continue;
            }
            visible++;
            CachedSpeciesFilterTraits traits = screen.getCachedSpeciesFilterTraits(species);
            if (traits != null && traits.resolved()) {
                if (screen.traitsMatchFilter(traits, filter)
                        || filter == SpeciesCapabilityFilter.ALL
                        || filter == SpeciesCapabilityFilter.FAVORITES && screen.hasFavoriteForSpecies(species)) {
                    matches.add(species);
                }
            } else {
                unresolved.add(species);
            }

            if (screen.hasRegisteredResolvedVariantForDebug(species)) {
                registeredResolved++;
            }
            if (screen.hasPreviewCachedResolvedVariantForDebug(species)) {
                previewCachedResolved++;
            }
            PreviewCapabilityClientCache.SelectorSnapshotResult selectorSnapshot = PreviewCapabilityClientCache.peekSelectorSnapshot(species);
            if (selectorSnapshot != null && selectorSnapshot.resolved()) {
                selectorSnapshotResolved++;
            }
            CachedSpeciesFilterTraits rootJson = screen.getJsonSpeciesFilterTraits(species, PocketMorphConfig.getEffectiveGroundMovementNeutralBaseSpeed());
            if (rootJson != null && rootJson.resolved()) {
                jsonRootResolved++;
            }
            JsonFlightDebugInfo jsonInfo = screen.jsonFlightDebugInfo(species, PocketMorphConfig.getEffectiveGroundMovementNeutralBaseSpeed());
            if (jsonInfo.rootFlightIgnored()) {
                rootJsonFlightIgnored++;
            }
            if (jsonInfo.visibleFormFlight()) {
                formJsonFlightVisible++;
            }
            if (jsonInfo.hiddenFormFlight()) {
                formJsonFlightHidden++;
            }
            if (jsonInfo.anyFormResolved()) {
                jsonFormResolved++;
            }
        }
        matches.sort(Comparator.comparing(PocketMorphGuiScreen::normalizeSearch, String.CASE_INSENSITIVE_ORDER));
        unresolved.sort(Comparator.comparing(PocketMorphGuiScreen::normalizeSearch, String.CASE_INSENSITIVE_ORDER));

        String requested = filterToken == null || filterToken.isBlank() ? filter.label() : filterToken;
        List<String> lines = new ArrayList<>();
        lines.add("[PocketMorph] selector debug: requested=" + requested + ", resolvedFilter=" + filter.label());
        lines.add("[PocketMorph] selector debug: visibleBase=" + visible
                + ", matches=" + matches.size()
                + ", hiddenByRules=" + hidden
                + ", unresolved=" + unresolved.size());
        lines.add("[PocketMorph] selector debug: sources registered=" + registeredResolved
                + ", previewCache=" + previewCachedResolved
                + ", selectorSnapshot=" + selectorSnapshotResolved
                + ", jsonRoot=" + jsonRootResolved
                + ", jsonForms=" + jsonFormResolved);
        lines.add("[PocketMorph] selector debug: authoritativeSnapshot=" + PreviewCapabilityClientCache.selectorSnapshotStatus());
        if (filter == SpeciesCapabilityFilter.CAN_FLY) {
            lines.add("[PocketMorph] selector debug: flight JSON root hints ignored="
                    + rootJsonFlightIgnored
                    + ", visible form hints=" + formJsonFlightVisible
                    + ", hidden form hints=" + formJsonFlightHidden);
        }
        if (includeList) {
            lines.add("[PocketMorph] selector debug matches: " + joinDebugNames(matches));
            if (!unresolved.isEmpty()) {
                lines.add("[PocketMorph] selector debug unresolved: " + joinDebugNames(unresolved));
            }
        } else {
            lines.add("[PocketMorph] selector debug: add 'list' to print matching names, e.g. /disguise debugselector "
                    + normalizeSearch(filter.label()) + " list");
        }
        PocketMorph.LOGGER.info(
                "[{}] selector debug filter={} visibleBase={} matches={} hiddenByRules={} unresolved={} matches=[{}]",
                "PocketMorph",
                filter.label(),
                visible,
                matches.size(),
                hidden,
                unresolved.size(),
                String.join(", ", matches)
        );
        return lines;
    }

    private static String joinDebugNames(List<String> values) {
        if (values == null || values.isEmpty()) {
            return "(none)";
        }
        int limit = 1600;
        StringBuilder out = new StringBuilder();
        for (String value : values) {
            if (value == null || value.isBlank()) {
                continue;
            }
            String next = (out.isEmpty() ? "" : ", ") + value;
            if (out.length() + next.length() > limit) {
                out.append(", ...+").append(Math.max(0, values.size() - out.toString().split(", ").length)).append(" more; full list in latest.log");
                break;
            }
            out.append(next);
        }
        return out.isEmpty() ? "(none)" : out.toString();
    }

    private class_342 speciesSearchField, targetField;
    private class_342 formSearchField, scaleValueField, nicknameField, displayedLevelField;

    private int scrollOffset = 0;
    private boolean widgetLayoutDirty = true;
    private int lastWidgetLayoutSignature = Integer.MIN_VALUE;

    // Responsive layout scale. Base layout is 1200x810; shrink only when the actual window is small.
    private double layoutScale = 1.0;
    private int contentBottomY = 0;

    private class_4185 transformButton;
    private class_4185 toggleShinyButton;
    private class_4185 genderCycleButton;
    private class_4185 scaleDownButton, scaleUpButton;
    private ScaleSliderWidget scaleSlider;
    private class_4185 scaleDefaultButton, clearPropertiesButton, clearTransformButton, rebuildPreviewButton;
    private class_4185 useCurrentButton, clearSpeciesSearchButton, speciesCapabilityFilterButton, clearPreviewDraftButton, doneButton;
    private class_4185 speciesPreviousButton, speciesNextButton, formPreviousButton, formNextButton;
    private final List<class_4185> speciesResultButtons = new ArrayList<>();
    private final List<class_4185> formResultButtons = new ArrayList<>();
    private List<String> allSpeciesNames = List.of();
    private String lastSpeciesFilter = null;
    private SpeciesCapabilityFilter activeSpeciesCapabilityFilter = SpeciesCapabilityFilter.ALL;
    private String lastFormSpecies = null;
    private String lastFormFilter = null;
    private List<FavoriteTransform> favoriteTransforms = List.of();

    // layout fields rebuilt on init based on layoutScale
    private int left;
    private int sectionBrowserY;
    private int sectionFormsY;
    private int sectionDetailsY;
    private int sectionTransformY;
    private int sectionFooterY;

    private class_4185 formsTabButton, propertiesTabButton, favoritesTabButton, randomTabButton;
    private GuiTab activeTab = GuiTab.FORMS;

    @Override
    protected void method_25426() {
        layoutScale = computeLayoutScale();
        left = Math.max(8, (this.field_22789 - getPanelWidth()) / 2);

        allSpeciesNames = loadSpeciesNamesForBrowser();
        PreviewCapabilityClientCache.requestSelectorSnapshot(allSpeciesNames);
        seedAuthoritativeSpeciesFilterCache();
        if (PreviewCapabilityClientCache.isSelectorSnapshotUsable()) {
            queueAuthoritativeSpeciesFilterAggregation(allSpeciesNames, true);
        }
        favoriteTransforms = loadFavoriteTransforms();
        rebuildFavoriteIndexes();
        lastSpeciesFilter = null;
        lastFormSpecies = null;
        lastFormFilter = null;
        scrollOffset = 0;

        int top = getPanelTop();
        sectionBrowserY = getSpeciesBrowserY();
        int leftPanelX = getLeftPanelX();
        int rightX = getRightPanelX();
        int bottomY = getPanelBottom();

        speciesSearchField = new class_342(this.field_22793, leftPanelX + scaled(12), getSpeciesSearchY(), getLeftPanelWidth() - scaled(62), getButtonHeight(), class_2561.method_43470("Search base Pokémon"));
        speciesSearchField.method_1880(128);
        speciesSearchField.method_1852(buildInitialSpeciesSearchText());
        this.method_37063(speciesSearchField);
        clearSpeciesSearchButton = addButton(leftPanelX + getLeftPanelWidth() - scaled(42), getSpeciesSearchY(), scaled(30), "×", button -> {
            clearSpeciesSearchDraft();
        });
        speciesCapabilityFilterButton = addButton(getSpeciesFilterButtonX(), getSpeciesFilterButtonY(), getSpeciesFilterButtonWidth(), getSpeciesFilterButtonHeight(), "Filter: All", button -> cycleSpeciesCapabilityFilter());
        this.method_25395(speciesSearchField);

        targetField = new class_342(this.field_22793, getAdvancedPanelX() + scaled(12), getAdvancedTargetFieldY(), getAdvancedPanelW() - scaled(58), getButtonHeight(), class_2561.method_43470("Advanced Target Preview"));
        targetField.method_1880(256);
        setCanonicalTargetText(buildInitialTargetText());
        this.method_37063(targetField);
        clearPreviewDraftButton = addButton(getAdvancedPanelX() + getAdvancedPanelW() - scaled(42), getAdvancedTargetFieldY(), scaled(32), "×", button -> {
            clearPreviewDraft();
        });

        sectionBrowserY = getSpeciesBrowserY();
        speciesResultButtons.clear();
        speciesPreviousButton = null;
        speciesNextButton = null;

        sectionFormsY = top + scaled(410);
        int tabWidth = getTabWidth();
        int tabGap = getScaledGap();
        formsTabButton = addButton(rightX + scaled(12), sectionFormsY, tabWidth, "Forms", button -> setActiveTab(GuiTab.FORMS));
        propertiesTabButton = addButton(rightX + scaled(12) + tabWidth + tabGap, sectionFormsY, tabWidth, "Properties", button -> setActiveTab(GuiTab.PROPERTIES));
        favoritesTabButton = addButton(rightX + scaled(12) + (tabWidth + tabGap) * 2, sectionFormsY, tabWidth, "Favorites", button -> setActiveTab(GuiTab.FAVORITES));
        randomTabButton = addButton(rightX + scaled(12) + (tabWidth + tabGap) * 3, sectionFormsY, tabWidth, "Random", button -> setActiveTab(GuiTab.RANDOM));

        formSearchField = new class_342(this.field_22793, rightX + scaled(16), getWorkspaceSearchY(), getWorkspaceInnerWidth(), getButtonHeight(), class_2561.method_43470("Search forms"));
        formSearchField.method_1880(128);
        formSearchField.method_1852(buildInitialFormSearchText());
        this.method_37063(formSearchField);
        formResultButtons.clear();
        formPreviousButton = null;
        formNextButton = null;

        sectionDetailsY = sectionFormsY + scaled(36);
        int propX = rightX + scaled(16);
        int propY = getWorkspaceControlsY();
        int propHalf = (getWorkspaceInnerWidth() - getScaledGap()) / 2;
        toggleShinyButton = null;
        genderCycleButton = null;
        scaleDownButton = null;
        scaleUpButton = null;

        scaleSlider = new ScaleSliderWidget(propX, propY, getWorkspaceInnerWidth(), getButtonHeight());
        scaleSlider.syncFromProperties(parseCurrentTarget().map(CobblemonSpeciesResolver.ParsedDisguise::properties).orElse(""));
        this.method_37063(scaleSlider);
        propY += getButtonHeight() + getScaledGap();

        scaleValueField = new class_342(this.field_22793, propX, propY, propHalf, getButtonHeight(), class_2561.method_43470("Scale value"));
        scaleValueField.method_1880(8);
        scaleValueField.method_1852(describeScaleProperty(parseCurrentTarget().map(CobblemonSpeciesResolver.ParsedDisguise::properties).orElse("")));
        this.method_37063(scaleValueField);
        scaleDefaultButton = addButton(propX + propHalf + getScaledGap(), propY, propHalf, "Scale → 1.0", button -> {
            setScaleDefaultProperty();
        });
        propY += getButtonHeight() + getScaledGap();

        nicknameField = new class_342(this.field_22793, propX, propY, propHalf, getButtonHeight(), class_2561.method_43470("Nickname (optional)"));
        nicknameField.method_1880(64);
        nicknameField.method_1852(PocketMorph.DISGUISE_STATE.getCustomDisplayName() == null ? "" : PocketMorph.DISGUISE_STATE.getCustomDisplayName());
        this.method_37063(nicknameField);

        displayedLevelField = new class_342(this.field_22793, propX + propHalf + getScaledGap(), propY, propHalf, getButtonHeight(), class_2561.method_43470("Displayed Level"));
        displayedLevelField.method_1880(3);
        displayedLevelField.method_1852(describeLevelProperty(parseCurrentTarget().map(CobblemonSpeciesResolver.ParsedDisguise::properties).orElse("")));
        this.method_37063(displayedLevelField);
        propY += getButtonHeight() + getScaledGap();

        clearPropertiesButton = addButton(propX, propY, getWorkspaceInnerWidth(), "Clear Properties", button -> {
            clearTargetProperties();
        });

        sectionTransformY = getActionButtonY();
        int actionW = getActionButtonWidth();
        transformButton = addButton(getActionButtonX(0), sectionTransformY, actionW, "Transform", button -> {
            applyTransform();
        });
        useCurrentButton = addButton(getActionButtonX(1), sectionTransformY, actionW, "Use Current Target", button -> {
            useCurrentTarget();
        });
        clearTransformButton = addButton(getActionButtonX(2), sectionTransformY, actionW, "Clear Transform", button -> {
            clearTransform();
        });
        // Action buttons start hidden.
        transformButton.field_22764 = false;
        useCurrentButton.field_22764 = false;
        clearTransformButton.field_22764 = false;
        rebuildPreviewButton = null;
        doneButton = null;

        sectionFooterY = bottomY - scaled(124);
        contentBottomY = getViewportHeight();

        updateWidgetVisibilityForActiveTab();
        updateSpeciesResults(true);
        updateFormResults(true);
        updateButtonStates();
    }

    private net.minecraft.class_4185 addButton(int x, int y, String label, net.minecraft.class_4185.class_4241 action) {
        return addButton(x, y, 202, label, action);
    }

    private net.minecraft.class_4185 addButton(int x, int y, int width, String label, net.minecraft.class_4185.class_4241 action) {
        return addButton(x, y, width, getButtonHeight(), label, action);
    }

    private net.minecraft.class_4185 addButton(int x, int y, int width, int height, String label, net.minecraft.class_4185.class_4241 action) {
        net.minecraft.class_4185 button = net.minecraft.class_4185.method_46430(class_2561.method_43470(label), action)
                .method_46434(x, y, width, height)
                .method_46431();
        this.method_37063(button);
        return button;
    }

    private double computeLayoutScale() {
        double widthScale = (this.field_22789 - 24.0) / 1200.0;
        double heightScale = (this.field_22790 - 36.0) / 810.0;
        double scale = Math.min(1.0, Math.min(widthScale, heightScale));
        return Math.max(0.45, scale);
    }

    private int scaled(int value) {
        return Math.max(1, (int) Math.round(value * layoutScale));
    }

    private int getPanelWidth() {
        return scaled(1200);
    }

    private int getPanelHeight() {
        return scaled(810);
    }

    private int getLeftPanelWidth() {
        return Math.max(220, scaled(350));
    }

    private int getRightPanelWidth() {
        return Math.max(260, getPanelWidth() - getLeftPanelWidth() - scaled(26));
    }

    private int getButtonHeight() {
        return Math.max(18, scaled(20));
    }

    private int getScaledGap() {
        return Math.max(4, scaled(8));
    }

    private int getSpeciesSearchY() {
        return getPanelTop() + scaled(150);
    }

    private int getSpeciesFilterButtonX() {
        return getLeftPanelX() + scaled(18);
    }

    private int getSpeciesFilterButtonY() {
        return getPanelTop() + scaled(187);
    }

    private int getSpeciesFilterButtonWidth() {
        return Math.max(96, getLeftPanelWidth() - scaled(36));
    }

    private int getSpeciesFilterButtonHeight() {
        return Math.max(14, scaled(16));
    }

    private int getSpeciesBrowserY() {
        return getPanelTop() + scaled(216);
    }

    private int getSpeciesCardWidth() {
        return Math.max(96, (getLeftPanelWidth() - scaled(24) - getScaledGap()) / 2);
    }

    private int getSpeciesCardHeight() {
        return Math.max(48, scaled(56));
    }

    private int getFormCardWidth() {
        return Math.max(104, (getWorkspaceInnerWidth() - scaled(28) - getScaledGap() * 2) / 3);
    }

    private int getFormCardHeight() {
        return Math.max(56, scaled(66));
    }

    private int getTabWidth() {
        return Math.max(72, (getWorkspaceInnerWidth() - getScaledGap() * 3) / 4);
    }

    private int getDetailsTextMaxWidth() {
        return Math.max(140, getRightPanelWidth() - scaled(38));
    }

    private int getPreviewDetailWrapWidth() {
        return Math.max(160, Math.min(scaled(230), getPreviewW() / 4 + scaled(22)));
    }

    private int getWorkspaceInnerWidth() {
        return Math.max(220, getPreviewW() - scaled(36));
    }

    private int getWorkspaceTitleY() {
        return sectionFormsY + getButtonHeight() + scaled(8);
    }

    private int getWorkspaceSearchY() {
        return sectionFormsY + getButtonHeight() + scaled(38);
    }

    private int getWorkspaceCardsY() {
        return sectionFormsY + getButtonHeight() + scaled(82);
    }

    private int getWorkspaceControlsY() {
        return sectionFormsY + getButtonHeight() + scaled(34);
    }

    private int getAdvancedPanelX() {
        return left + scaled(14);
    }

    private int getAdvancedPanelW() {
        return Math.max(240, getPreviewX() + getPreviewW() - getAdvancedPanelX());
    }

    private int getAdvancedPanelY() {
        return getPanelBottom() - scaled(140);
    }

    private int getAdvancedTargetFieldY() {
        return getAdvancedPanelY() + scaled(36);
    }

    private int getActionButtonY() {
        return getAdvancedPanelY() + scaled(92);
    }

    private int getActionButtonWidth() {
        return (getAdvancedPanelW() - scaled(20) - getScaledGap() * 2) / 3;
    }

    private int getActionButtonX(int index) {
        int actionW = getActionButtonWidth();
        return getAdvancedPanelX() + scaled(10) + index * (actionW + getScaledGap());
    }

    private int getPanelTop() {
        return Math.max(8, (this.field_22790 - getPanelHeight()) / 2);
    }

    private int getPanelBottom() {
        return getPanelTop() + getPanelHeight();
    }

    private int getLeftPanelX() {
        return left + scaled(12);
    }

    private int getRightPanelX() {
        return left + getLeftPanelWidth() + scaled(26);
    }

    private int getPreviewX() {
        return getRightPanelX();
    }

    private int getPreviewY() {
        return getPanelTop() + scaled(126);
    }

    private int getPreviewW() {
        return getRightPanelWidth() - scaled(18);
    }

    private int getPreviewH() {
        return Math.max(132, scaled(224));
    }

    // Repositions scrollable widgets only when the layout inputs changed or a refresh was requested.
    private void refreshScrollableWidgetPositionsIfNeeded() {
        int signature = Objects.hash(this.field_22789, this.field_22790, left, layoutScale, activeTab, getPanelTop(), getPanelWidth(), getPanelHeight(), sectionFormsY, sectionTransformY);
        if (widgetLayoutDirty || signature != lastWidgetLayoutSignature) {
            long start = PerfDebugProfiler.begin();
            updateScrollableWidgetPositions();
            PerfDebugProfiler.record(PerfDebugProfiler.GUI_UPDATE_WIDGET_POSITIONS, start);
            widgetLayoutDirty = false;
            lastWidgetLayoutSignature = signature;
        }
    }

}
