package com.renbevio.pocketmorph;

import com.mojang.blaze3d.systems.RenderSystem;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

public final class PocketMorphGuiScreen extends class_437 {
    private class_342 speciesSearchField;
    private class_342 targetField;
    private class_342 formSearchField;
    private class_342 scaleValueField;
    private class_342 nicknameField;
    private class_342 displayedLevelField;
    private boolean widgetLayoutDirty = true;

    private class_4185 transformButton;
    private class_4185 toggleShinyButton;
    private class_4185 genderCycleButton;
    private class_4185 scaleDownButton;
    private class_4185 scaleUpButton;
    private ScaleSliderWidget scaleSlider;
    private class_4185 scaleDefaultButton;
    private class_4185 clearPropertiesButton;

    private class_4185 clearTransformButton;
    private class_4185 rebuildPreviewButton;
    private class_4185 useCurrentButton;
    private class_4185 clearSpeciesSearchButton;
    private class_4185 speciesCapabilityFilterButton;

    private class_4185 clearPreviewDraftButton;
    private final List<class_4185> formResultButtons = new ArrayList<>();

    private List<String> allSpeciesNames = List.of();
    private List<SpeciesSearchResult> matchingSpeciesResults = List.of();
    private List<FormSearchResult> matchingFormResults = List.of();

    private SpeciesCapabilityFilter activeSpeciesCapabilityFilter = SpeciesCapabilityFilter.ALL;
    private int speciesResultStart = 0;
    private int formResultStart = 0;
    private int favoriteResultStart = 0;
    private int hiddenBaseSpeciesCount = 0;
    private int lockedFormResultCount = 0;

    private AvailabilityHint currentAvailabilityHint = AvailabilityHint.neutral("Availability: enter a target");

    private int left;

    private enum GuiTab {
        FORMS,
        PROPERTIES,
        FAVORITES,
        RANDOM
    }

    private class_4185 formsTabButton;
    private class_4185 propertiesTabButton;
    private class_4185 favoritesTabButton;
    private class_4185 randomTabButton;

    private GuiTab activeTab = GuiTab.FORMS;

    private record SpeciesSearchResult(String species, String matchedForm) {
        boolean hasMatchedForm() {
            return matchedForm != null && !matchedForm.isBlank();
        }

        String displayLabel() {
            if (!hasMatchedForm()) {
                return species == null ? "" : species;
            }

            return (species == null ? "" : species) + " / " + matchedForm;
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

    private void drawSpeciesSelectorSpriteCard(
            class_332 context,
            SpeciesSearchResult result,
            int x,
            int y,
            int w,
            int h,
            boolean selected
    ) {
        if (result == null) {
            return;
        }

        int pad = scaled(4);
        int labelH = scaled(14);
        int spriteX = x + pad;
        int spriteY = y;
        int spriteW = Math.max(32, w - pad * 2);
        int spriteH = Math.max(34, h - labelH + scaled(5));

        boolean drawn = PocketMorphSelectorSpriteRenderer.drawOrQueue(
                context,
                result.species(),
                "",
                spriteX,
                spriteY,
                spriteW,
                spriteH,
                false
        );

        if (!drawn) {
            drawSelectorSpritePlaceholder(context, spriteX, spriteY, spriteW, spriteH, selected ? "…" : "");
        }

        String label = result.displayLabel() + (result.hasMatchedForm() ? "  ›" : "");
        drawBottomCardText(context, label, x + scaled(3), y + h - labelH, w - scaled(6), labelH, selected ? 0xFFFFFF : 0xF0F0F0);

        if (hasFavoriteForSpecies(result.species())) {
            drawFavoriteCornerBadge(context, x, y, w);
        }
    }

    private void drawFormSelectorSpriteCard(
            class_332 context,
            FormSearchResult result,
            String species,
            String properties,
            int x,
            int y,
            int w,
            int h,
            boolean selected
    ) {
        if (result == null || species == null || species.isBlank()) {
            return;
        }

        int pad = scaled(4);
        int labelH = scaled(14);
        int spriteX = x + pad;
        int spriteY = y;
        int spriteW = Math.max(36, w - pad * 2);
        int spriteH = Math.max(36, h - labelH + scaled(5));

        long spriteStart = PerfDebugProfiler.begin();
        boolean drawn = !result.locallyLocked() && PocketMorphSelectorSpriteRenderer.drawOrQueue(
                context,
                species,
                properties,
                spriteX,
                spriteY,
                spriteW,
                spriteH,
                true
        );

        if (!drawn) {
            drawSelectorSpritePlaceholder(context, spriteX, spriteY, spriteW, spriteH, result.locallyLocked() ? "×" : "…");
        }
        PerfDebugProfiler.record(PerfDebugProfiler.GUI_DRAW_FORM_CARD_SPRITE, spriteStart);

        String label = result.displayLabel();
        long labelStart = PerfDebugProfiler.begin();
        drawBottomCardText(context, label, x + scaled(3), y + h - labelH, w - scaled(6), labelH, result.locallyLocked() ? 0xA8A8A8 : selected ? 0xFFFFFF : 0xF0F0F0);
        PerfDebugProfiler.record(PerfDebugProfiler.GUI_DRAW_FORM_CARD_LABEL, labelStart);

        if (!result.locallyLocked() && hasFavoriteForForm(species, result)) {
            drawFavoriteCornerBadge(context, x, y, w);
        }
    }

    private String buildFormSelectorSpriteProperties(String currentProperties, FormSearchResult result) {
        if (result == null) {
            return currentProperties == null ? "" : currentProperties;
        }

        String properties = currentProperties == null ? "" : currentProperties;
        return result.defaultForm() ? removeFormLikeProperties(properties) : replaceOrAddFormProperty(properties, result.form());
    }

    private void drawSelectorSpritePlaceholder(class_332 context, int x, int y, int w, int h, String mark) {
        PerfDebugProfiler.count(PerfDebugProfiler.SELECTOR_SPRITE_PLACEHOLDER);
        int edge = 0x707A8EB8;
        context.method_25294(x, y, x + w, y + h, 0x44203044);
        context.method_25294(x, y, x + w, y + 1, edge);
        context.method_25294(x, y + h - 1, x + w, y + h, 0x55303050);
        context.method_25294(x, y, x + 1, y + h, edge);
        context.method_25294(x + w - 1, y, x + w, y + h, 0x55303050);
        if (mark != null && !mark.isBlank()) {
            int tw = cachedGuiTextWidth(mark);
            context.method_27535(this.field_22793, class_2561.method_43470(mark), x + Math.max(2, (w - tw) / 2), y + Math.max(2, (h - 8) / 2), 0xA8B8D8);
        }
    }

    private void drawBottomCardText(class_332 context, String label, int x, int y, int w, int h, int color) {
        String safe = label == null ? "" : label.trim();
        if (safe.isBlank()) {
            return;
        }

        float textScale = 0.74F;

        // Label strip background and top edge.
        context.method_25294(x, y, x + w, y + h, 0x98202230);
        context.method_25294(x, y, x + w, y + 1, 0x7068C8FF);

        clearSelectorNameDepthForText();
        int available = Math.max(12, w - scaled(6));
        int availableRaw = Math.max(8, (int) Math.floor(available / textScale));
        int textWidth = cachedGuiTextWidth(safe);
        int renderedTextHeight = Math.max(1, Math.round(8.0F * textScale));
        int textY = y + Math.max(1, (h - renderedTextHeight) / 2);
        int clipX1 = x + scaled(3);
        int clipX2 = x + w - scaled(3);

        context.method_44379(clipX1, y, clipX2, y + h);
        try {
            if (textWidth <= availableRaw) {
                int textX = x + Math.max(scaled(3), Math.round((w - textWidth * textScale) / 2.0F));
                drawScaledTextWithShadow(context, safe, textX, textY, textScale, color);
            } else {
                // Too wide: scroll the label, pausing at both ends.
                int travel = Math.max(1, textWidth - availableRaw + scaled(18));
                int pause = 34;
                int frame = (int) ((System.currentTimeMillis() / 40L) % (travel + pause * 2L));
                int offsetRaw = frame < pause ? 0 : Math.min(travel, frame - pause);
                drawScaledTextWithShadow(context, safe, clipX1 - Math.round(offsetRaw * textScale), textY, textScale, color);
            }
        } finally {
            context.method_44380();
        }
    }

    private void drawScaledTextWithShadow(class_332 context, String text, int screenX, int screenY, float scale, int color) {
        if (context == null || text == null || text.isBlank() || scale <= 0.0F) {
            return;
        }

        context.method_51448().method_22903();
        try {
            // Lift the label above the card contents, then scale it.
            context.method_51448().method_46416(0.0F, 0.0F, 240.0F);
            context.method_51448().method_22905(scale, scale, 1.0F);
            context.method_27535(
                    this.field_22793,
                    class_2561.method_43470(text),
                    Math.round(screenX / scale),
                    Math.round(screenY / scale),
                    color
            );
        } finally {
            context.method_51448().method_22909();
        }
    }

    private static void clearSelectorNameDepthForText() {
        /*
         * Clear the depth buffer and turn depth testing and writing off so the
         * following label text is drawn over the selector sprites.
         */
        try {
            RenderSystem.depthMask(true);

            RenderSystem.clear(256, false);

            RenderSystem.disableDepthTest();

            RenderSystem.depthMask(false);
        } catch (Throwable ignored) {
        }
    }

    private void drawSideCardText(class_332 context, String label, int textX1, int cardY1, int textX2, int cardY2, int color) {
        String safe = label == null ? "" : label.trim();
        if (safe.isBlank()) {
            return;
        }

        int available = Math.max(12, textX2 - textX1);
        int textWidth = cachedGuiTextWidth(safe);
        int textY = cardY1 + Math.max(4, ((cardY2 - cardY1) - 8) / 2);

        context.method_44379(textX1, cardY1 + scaled(3), textX2, cardY2 - scaled(3));
        try {
            if (textWidth <= available) {
                context.method_27535(this.field_22793, class_2561.method_43470(safe), textX1, textY, color);
            } else {
                int travel = Math.max(1, textWidth - available + scaled(18));
                int pause = 34;
                int frame = (int) ((System.currentTimeMillis() / 40L) % (travel + pause * 2L));
                int offset = frame < pause ? 0 : Math.min(travel, frame - pause);
                context.method_27535(this.field_22793, class_2561.method_43470(safe), textX1 - offset, textY, color);
            }
        } finally {
            context.method_44380();
        }
    }

    private void drawSelectedCardOutlines(class_332 context) {
        // Intentionally blank.
    }

    private void drawOutline(class_332 context, int x, int y, int w, int h, int color) {
        context.method_25294(x, y, x + w, y + 1, color);
        context.method_25294(x, y + h - 1, x + w, y + h, color);
        context.method_25294(x, y, x + 1, y + h, color);
        context.method_25294(x + w - 1, y, x + w, y + h, color);
    }

    private void drawSpeciesLocalScrollbar(class_332 context) {
        drawLocalResultScrollbar(context, getSpeciesScrollbarX(), getSpeciesScrollbarY(), getSpeciesScrollbarHeight(), 8, speciesResultStart, matchingSpeciesResults == null ? 0 : matchingSpeciesResults.size());
    }

    private void drawFormLocalScrollbar(class_332 context) {
        drawHorizontalLocalResultScrollbar(context, getFormScrollbarX(), getFormScrollbarY(), getFormScrollbarWidth(), 3, formResultStart, matchingFormResults == null ? 0 : matchingFormResults.size());
    }

    private void drawFavoritesLocalScrollbar(class_332 context) {
        drawLocalResultScrollbar(context, getFavoriteScrollbarX(), getFavoriteScrollbarY(), getFavoriteScrollbarHeight(), 3, favoriteResultStart, getCachedFavoriteTransforms().size());
    }

    private void drawLocalResultScrollbar(class_332 context, int x, int y, int height, int visibleCount, int start, int total) {
        if (total <= visibleCount || visibleCount <= 0) {
            return;
        }

        context.method_25294(x, y, x + 4, y + height, 0x80405068);

        int thumbH = Math.max(16, height * visibleCount / Math.max(1, total));
        int maxStart = Math.max(1, total - visibleCount);
        int usable = Math.max(1, height - thumbH);
        int thumbY = y + (usable * Math.max(0, Math.min(start, maxStart)) / maxStart);
        context.method_25294(x, thumbY, x + 4, thumbY + thumbH, 0xD08B58FF);
    }

    private void drawHorizontalLocalResultScrollbar(class_332 context, int x, int y, int width, int visibleCount, int start, int total) {
        if (total <= visibleCount || visibleCount <= 0) {
            return;
        }

        context.method_25294(x, y, x + width, y + scaled(4), 0x80405068);

        int thumbW = Math.max(16, width * visibleCount / Math.max(1, total));
        int maxStart = Math.max(1, total - visibleCount);
        int usable = Math.max(1, width - thumbW);
        int thumbX = x + (usable * Math.max(0, Math.min(start, maxStart)) / maxStart);
        context.method_25294(thumbX, y, thumbX + thumbW, y + scaled(4), 0xD08B58FF);
    }

    private void setActiveTab(GuiTab tab) {
        if (tab == null) {
            return;
        }

        this.activeTab = tab;
        this.widgetLayoutDirty = true;
        updateWidgetVisibilityForActiveTab();
        updateButtonStates();
        setStatus("Ready", "PocketMorph GUI");
    }

    private void updateWidgetVisibilityForActiveTab() {
        boolean forms = this.activeTab == GuiTab.FORMS;
        boolean properties = this.activeTab == GuiTab.PROPERTIES;

        setWidgetVisible(formSearchField, forms);

        if (!forms) {
            for (class_4185 button : formResultButtons) {
                setWidgetVisible(button, false);
            }
        } else {
            // Force a refresh of the form results when the Forms tab is shown.
            this.updateFormResults(true);
        }

        // Shiny and gender have no dedicated controls; their buttons stay hidden.
        setWidgetVisible(toggleShinyButton, false);
        setWidgetVisible(genderCycleButton, false);

        setWidgetVisible(scaleDownButton, properties);
        setWidgetVisible(scaleUpButton, properties);
        setWidgetVisible(scaleSlider, properties);
        setWidgetVisible(scaleValueField, properties);
        setWidgetVisible(scaleDefaultButton, properties);
        setWidgetVisible(nicknameField, properties);
        setWidgetVisible(displayedLevelField, properties);
        setWidgetVisible(clearPropertiesButton, properties);

        // Tab switching never shows the transformation buttons.
        setWidgetVisible(transformButton, false);
        setWidgetVisible(useCurrentButton, false);
        setWidgetVisible(clearTransformButton, false);
    }

    private void setWidgetVisible(class_339 widget, boolean visible) {
        if (widget != null) {
            widget.field_22764 = visible;
        }
    }

    private String speciesBrowserDetail() {
        int total = matchingSpeciesResults == null ? 0 : matchingSpeciesResults.size();
        if (allSpeciesNames.isEmpty()) {
            return "Species list unavailable.";
        }
        if (total <= 0) {
            return hiddenBaseSpeciesCount > 0
                    ? "No visible matches; " + hiddenBaseSpeciesCount + " hidden by rules."
                    : "No visible matches.";
        }

        int from = Math.min(total, speciesResultStart + 1);
        int to = Math.min(total, speciesResultStart + 8);
        String hidden = hiddenBaseSpeciesCount > 0 ? "; hidden " + hiddenBaseSpeciesCount : "";
        return "Showing " + from + "-" + to + " of " + total + hidden;
    }

    private String formsBrowserDetail() {
        Optional<CobblemonSpeciesResolver.ParsedDisguise> parsed = parseCurrentTarget();
        if (parsed.isEmpty()) {
            return "Select a base Pokémon first.";
        }

        int total = matchingFormResults == null ? 0 : matchingFormResults.size();
        if (total <= 0) {
            return "No form matches listed.";
        }

        int from = Math.min(total, formResultStart + 1);
        int to = Math.min(total, formResultStart + 3);
        String locked = lockedFormResultCount > 0 ? "; locked " + lockedFormResultCount : "";
        String current = describeSelectedFormForHeader(parsed.get().properties());
        String filter = getFormSearchText();
        String filterNote = filter.isBlank() ? "" : "; filter: " + abbreviate(filter, 14);
        return parsed.get().species() + ": " + from + "-" + to + " of " + total + "; current " + current + locked + filterNote;
    }

    private String describeSelectedFormForHeader(String properties) {
        String selected = extractFormFilter(properties);
        return selected == null || selected.isBlank() ? "Default" : selected;
    }

    private void drawSectionHeader(class_332 context, int y, String title, String detail) {
        String safeTitle = title == null ? "" : title;
        String safeDetail = detail == null ? "" : detail;

        context.method_27535(this.field_22793, class_2561.method_43470(safeTitle), left, y, 0xF0F0F0);

        if (!safeDetail.isBlank()) {
            // The detail is right-aligned and clipped to the space right of the title.
            int titleRight = left + cachedGuiTextWidth(safeTitle) + 12;
            int panelRight = left + getPanelWidth() - 4;
            int available = Math.max(0, panelRight - titleRight);
            String clippedDetail = abbreviateToWidth(safeDetail, available);

            if (!clippedDetail.isBlank()) {
                int detailX = Math.max(titleRight, panelRight - cachedGuiTextWidth(clippedDetail));
                context.method_27535(this.field_22793, class_2561.method_43470(clippedDetail), detailX, y, 0x909090);
            }
        }
    }

    private void updateButtonStates() {
        updateSpeciesResults(false);
        updateFormResults(false);
        updateWidgetVisibilityForActiveTab();

        boolean playerReady = hasActivePlayer();
        boolean hasTarget = targetField != null && !targetField.method_1882().trim().isEmpty();
        boolean hasDisguise = PocketMorph.DISGUISE_STATE.hasDisguise();

        Optional<CobblemonSpeciesResolver.ParsedDisguise> parsedTarget = parseCurrentTarget();
        String targetProperties = parsedTarget.map(CobblemonSpeciesResolver.ParsedDisguise::properties).orElse(null);
        boolean hasParsedTarget = parsedTarget.isPresent();
        boolean hasProperties = targetProperties != null && !targetProperties.isBlank();

        if (formSearchField != null) {
            formSearchField.field_22763 = this.activeTab == GuiTab.FORMS && playerReady && hasParsedTarget;
        }
        updateAvailabilityHint(false);
        boolean targetHardBlocked = currentAvailabilityHint != null && currentAvailabilityHint.blocksTransform();
        updatePropertyControlLabels(parsedTarget);

        boolean propertiesTabActive = this.activeTab == GuiTab.PROPERTIES;
        setActive(toggleShinyButton, false);
        setActive(genderCycleButton, false);

        setActive(scaleDownButton, propertiesTabActive && playerReady && hasParsedTarget);
        setActive(scaleUpButton, propertiesTabActive && playerReady && hasParsedTarget);
        setActive(scaleSlider, propertiesTabActive && playerReady && hasParsedTarget);
        setActive(scaleDefaultButton, propertiesTabActive && playerReady && hasParsedTarget);
        if (scaleValueField != null) {
            scaleValueField.field_22763 = propertiesTabActive && playerReady && hasParsedTarget;
        }
        if (nicknameField != null) {
            nicknameField.field_22763 = propertiesTabActive && playerReady && hasParsedTarget;
        }
        if (displayedLevelField != null) {
            displayedLevelField.field_22763 = propertiesTabActive && playerReady && hasParsedTarget;
        }
        setActive(clearPropertiesButton, propertiesTabActive && playerReady && hasParsedTarget && hasProperties);

        setActive(transformButton, playerReady && hasTarget && !targetHardBlocked);
        setActive(clearTransformButton, playerReady && hasDisguise);
        setActive(clearSpeciesSearchButton, speciesSearchField != null && !speciesSearchField.method_1882().trim().isEmpty());
        setActive(speciesCapabilityFilterButton, !allSpeciesNames.isEmpty());
        setButtonLabel(speciesCapabilityFilterButton, "Filter: " + (activeSpeciesCapabilityFilter == null ? SpeciesCapabilityFilter.ALL.label() : activeSpeciesCapabilityFilter.label()));
        setActive(clearPreviewDraftButton, targetField != null && !targetField.method_1882().trim().isEmpty());
        setActive(rebuildPreviewButton, playerReady && hasDisguise);
        setActive(useCurrentButton, hasDisguise);

        setButtonLabel(formsTabButton, "Forms");
        setButtonLabel(propertiesTabButton, "Properties");
        setButtonLabel(favoritesTabButton, "Favorites");
        setButtonLabel(randomTabButton, "Random");
    }

    private boolean canToggleShinyForCurrentTarget(Optional<CobblemonSpeciesResolver.ParsedDisguise> parsedTarget) {
        if (parsedTarget == null || parsedTarget.isEmpty()) {
            return false;
        }

        String properties = parsedTarget.get().properties();
        if (hasStandaloneProperty(properties, "shiny")) {
            return true;
        }

        // Without an active Pokédex shiny restriction the toggle is always allowed.
        PocketMorphConfig.TransformationOptions effective = PocketMorphConfig.getEffectiveServerTransformations();
        if (effective == null
                || !effective.enforcePokedexShinyRestrictions
                || effective.dexRequirement == null
                || effective.dexRequirement == PocketMorphConfig.TransformationDexRequirement.OFF) {
            return true;
        }

        boolean creativeBypass = field_22787 != null && field_22787.field_1724 != null && field_22787.field_1724.method_7337();
        String shinyProperties = appendStandaloneProperty(properties, "shiny");
        CobblemonPokedexResolver.GateResult gate =
                CobblemonPokedexResolver.canUseSpecies(
                        parsedTarget.get().species(),
                        shinyProperties,
                        effective,
                        creativeBypass
                );
        if (gate.allowed()) {
            return true;
        }

        String detail = gate.detail() == null ? "" : gate.detail().toLowerCase(Locale.ROOT);
        return detail.contains("unavailable");
    }

    private boolean canCycleGenderForCurrentTarget(Optional<CobblemonSpeciesResolver.ParsedDisguise> parsedTarget) {
        if (parsedTarget == null || parsedTarget.isEmpty()) {
            return false;
        }

        List<String> allowed = CobblemonPropertiesResolver.allowedGenderTokens(
                parsedTarget.get().species(),
                parsedTarget.get().properties()
        );
        return allowed.contains("male") && allowed.contains("female");
    }

}
