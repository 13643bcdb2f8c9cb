package com.renbevio.pocketmorph;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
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
    private static final int SPECIES_MAX_VISIBLE = 8, FORMS_PER_ROW = 3;

    private enum GuiTab {
        FORMS, PROPERTIES, FAVORITES, RANDOM
    }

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

    private class_342 targetField;
    private String lastObservedTargetText = null;
    private boolean cachedPreviewShinySelected = false, cachedPreviewShinyToggleActive = false,
            cachedPreviewGenderToggleActive = false;
    private String cachedPreviewGender = "", cachedPreviewGenderIcon = "♂";
    private String cachedSelectedSpeciesKey = "";
    private String cachedSelectedFormKey = "";
    private boolean pendingScaleSliderRefresh = false;
    private String pendingScaleSliderTarget = "";
    private long nextLivePreviewIconRefreshMillis = 0L;
    private boolean pendingLivePreviewIconRefresh = false;
    private String pendingLivePreviewIconTarget = "";
    private List<String> allSpeciesNames = List.of();
    private List<SpeciesSearchResult> currentSpeciesResults = List.of();
    private List<FormSearchResult> currentFormResults = List.of();
    private int formResultStart = 0;
    private String cachedFormSpritePropertiesSignature = "";
    private List<String> cachedFormSpritePropertiesForCards = List.of();
    private int sectionBrowserY;
    private class_4185 formsTabButton;
    private class_4185 propertiesTabButton;
    private class_4185 favoritesTabButton;
    private class_4185 randomTabButton;
    private GuiTab activeTab = GuiTab.FORMS;

    private record PreviewBadge(String label, int fillColor, int borderColor, int textColor, String iconKey,
            String tooltipText) {
        private PreviewBadge(String label, int fillColor, int borderColor, int textColor) {
            this(label, fillColor, borderColor, textColor, null, null);
        }
    }

    private String livePreviewAbilityTooltipAt(double mouseX, double mouseY, int previewBoxX, int previewBoxY,
            int previewBoxW, int previewBoxH, List<PreviewBadge> badges) {
        List<PreviewBadge> abilities = previewAbilityBadges(badges);
        if (abilities.isEmpty())
            return "";
        int panelW = getLivePreviewRightPanelWidth(previewBoxW);
        int panelX = getLivePreviewRightPanelX(previewBoxX, previewBoxW, panelW);
        int iconY = getLivePreviewRightPanelTop(previewBoxY) + getPreviewPanelHeaderHeight();
        int iconSize = getAbilityIconSize();
        int gap = scaled(4);
        int rowW = iconSize * 2 + gap;
        int baseX = panelX + Math.max(0, (panelW - rowW) / 2);
        int drawn = 0;
        // Ability icons are laid out in a 2x2 grid
        for (PreviewBadge badge : abilities) {
            if (drawn >= 4)
                break;
            int row = drawn / 2;
            int col = drawn % 2;
            int x = baseX + col * (iconSize + gap);
            int y = iconY + row * (iconSize + gap);
            if (mouseX >= x && mouseX <= x + iconSize && mouseY >= y && mouseY <= y + iconSize) {
                return abilityTooltip(badge);
            }
            drawn++;
        }
        return "";
    }

    private void drawMiniTooltip(class_332 context, String text, int x, int y) {
        if (text == null || text.isBlank())
            return;
        List<String> lines = Arrays.stream(text.split("\n", -1)).map(String::stripTrailing).filter(line -> !line.isBlank()).toList();
        if (lines.isEmpty())
            return;
        int padX = scaled(6), padY = scaled(4), lineHeight = 9;
        int contentW = 0;
        for (String line : lines) contentW = Math.max(contentW, cachedGuiTextWidth(line));
        int w = contentW + padX * 2;
        int h = Math.max(scaled(20), lines.size() * lineHeight + padY * 2 + Math.max(0, lines.size() - 1) * scaled(2));
        int tx = Math.min(Math.max(2, x), Math.max(2, field_22789 - w - 2));
        int ty = Math.min(Math.max(2, y), Math.max(2, field_22790 - h - 2));
        context.method_25294(tx, ty, tx + w, ty + h, 0xF0061020);
        drawOutline(context, tx, ty, w, h, 0xD06FC8FF);
        int textY = ty + padY;
        for (String line : lines) {
            context.method_27535(field_22793, class_2561.method_43470(line), tx + padX, textY, 0x00EAF6FF);
            textY += lineHeight + scaled(2);
        }
    }

    // Defers the expensive preview refresh so rapid icon clicks are batched
    private void scheduleLivePreviewIconRefresh(String canonicalTarget) {
        PerfDebugProfiler.count(PerfDebugProfiler.LIVE_PREVIEW_ICON_DEFERRED);
        pendingLivePreviewIconRefresh = true;
        pendingLivePreviewIconTarget = canonicalTarget == null ? "" : canonicalTarget;
        nextLivePreviewIconRefreshMillis = System.currentTimeMillis() + 250L;
    }

    private void cancelPendingLivePreviewIconRefresh() {
        pendingLivePreviewIconRefresh = false;
        pendingLivePreviewIconTarget = "";
        nextLivePreviewIconRefreshMillis = 0L;
    }

    private void flushPendingLivePreviewIconRefreshIfReady() {
        if (!pendingLivePreviewIconRefresh)
            return;
        long now = System.currentTimeMillis();
        if (now < nextLivePreviewIconRefreshMillis)
            return;
        pendingLivePreviewIconRefresh = false;
        PerfDebugProfiler.count(PerfDebugProfiler.LIVE_PREVIEW_ICON_FLUSH);
        String target = targetField == null ? "" : targetField.method_1882();
        pendingLivePreviewIconTarget = target;
        updateAvailabilityHint(true);
        updateCachedPreviewLines();
        updateButtonStates();
        lastObservedTargetText = target;
    }

    private void updateLivePreviewIconCachedState(String canonicalTarget) {
        Optional<CobblemonSpeciesResolver.ParsedDisguise> parsed = CobblemonSpeciesResolver.parseSpeciesAndProperties(
                canonicalTarget == null ? "" : canonicalTarget);
        if (parsed.isEmpty())
            return;
        String species = parsed.get().species();
        String properties = parsed.get().properties();
        cachedPreviewShinySelected = hasStandaloneProperty(properties, "shiny");
        cachedPreviewGender = detectGenderProperty(properties);
        cachedPreviewGenderIcon = genderIconFor(species, properties, cachedPreviewGender);
        cachedPreviewShinyToggleActive = hasActivePlayer() && canToggleShinyForCurrentTarget(parsed);
        cachedPreviewGenderToggleActive = hasActivePlayer() && canCycleGenderForCurrentTarget(parsed);
    }

    private void setTargetTextFromLivePreviewIcon(String nextTarget, String status, String action) {
        PerfDebugProfiler.count(PerfDebugProfiler.LIVE_PREVIEW_ICON_CLICK);
        pendingScaleSliderRefresh = false;
        pendingScaleSliderTarget = "";
        if (targetField == null) {
            setStatus("Target field is unavailable", action);
            return;
        }
        String canonicalTarget = setCanonicalTargetText(nextTarget);
        lastObservedTargetText = canonicalTarget;
        updateLivePreviewIconCachedState(canonicalTarget);
        scheduleLivePreviewIconRefresh(canonicalTarget);
        setStatus(status, action);
    }

    private static int genderColor(String gender) {
        String clean = gender == null ? "" : gender.trim().toLowerCase(Locale.ROOT);
        if (clean.equals("male"))
            return 0xFF63C8FF;
        if (clean.equals("female"))
            return 0xFFFF8BD1;
        if (clean.equals("genderless"))
            return 0xFFD0D0D0;
        return 0xFFD8E6FF;
    }

    private static String genderIconFor(String species, String properties, String gender) {
        String clean = gender == null ? "" : gender.trim().toLowerCase(Locale.ROOT);
        if (clean.equals("male"))
            return "♂";
        if (clean.equals("female"))
            return "♀";
        if (clean.equals("genderless"))
            return "—";
        List<String> allowed = CobblemonPropertiesResolver.allowedGenderTokens(species, properties);
        if (allowed.size() == 1 && allowed.contains("genderless"))
            return "—";
        return "♂";
    }

    private void drawStatusFooter(class_332 context) {
    }

    private void drawPanelBox(class_332 context, int x, int y, int w, int h, int bg, int border) {
        context.method_25294(x, y, x + w, y + h, bg);
        context.method_25294(x, y, x + w, y + 1, border);
        context.method_25294(x, y + h - 1, x + w, y + h, border);
        context.method_25294(x, y, x + 1, y + h, border);
        context.method_25294(x + w - 1, y, x + w, y + h, border);
    }

    private void drawTabBackground(class_332 context, class_339 widget, boolean active) {
        if (widget == null)
            return;
        int x = widget.method_46426();
        int y = widget.method_46427();
        int w = widget.method_25368();
        int bg = active ? 0xC05E31B8 : 0x90172034;
        int line = active ? 0xE09D65FF : 0x705C74A0;
        context.method_25294(x, y, x + w, y + getButtonHeight(), bg);
        context.method_25294(x, y + getButtonHeight() - 2, x + w, y + getButtonHeight(), line);
    }

    private void drawTabSelectionPolish(class_332 context) {
        drawTabSelectionPolish(context, formsTabButton, activeTab == GuiTab.FORMS, "Forms");
        drawTabSelectionPolish(context, propertiesTabButton, activeTab == GuiTab.PROPERTIES, "Properties");
        drawTabSelectionPolish(context, favoritesTabButton, activeTab == GuiTab.FAVORITES, "Favorites");
        drawTabSelectionPolish(context, randomTabButton, activeTab == GuiTab.RANDOM, "Random");
    }

    private void drawTabSelectionPolish(class_332 context, class_339 widget, boolean active, String label) {
        if (widget == null || !widget.field_22764)
            return;
        int x = widget.method_46426();
        int y = widget.method_46427();
        int w = widget.method_25368();
        int h = widget.method_25364();
        if (active) {
            context.method_25294(x + 1, y + 1, x + w - 1, y + h - 1, 0xB05F2BE0);
            drawOutline(context, x - 1, y - 1, w + 2, h + 2, 0xFFD18BFF);
            context.method_25294(x + 2, y + h - 3, x + w - 2, y + h - 1, 0xFF63C8FF);
        } else {
            context.method_25294(x + 1, y + h - 2, x + w - 1, y + h - 1, 0x80556B95);
        }
        String clipped = abbreviateToWidth(label, Math.max(8, w - 8));
        context.method_27534(field_22793, class_2561.method_43470(clipped), x + w / 2,
                y + Math.max(5, (h - 8) / 2), active ? 0x00FFFFFF : 0x00D8D8E8);
    }

    private void drawCenteredPanelHint(class_332 context, int x, int y, int w, String text) {
        String clipped = abbreviateToWidth(text, w - 24);
        context.method_27534(field_22793, class_2561.method_43470(clipped), x + w / 2, y + scaled(52), 0x00A8B8D8);
    }

    private void drawWrappedPanelHint(class_332 context, int x, int y, int w, String text, int maxLines) {
        List<String> lines = wrapToWidth(text, Math.max(40, w), maxLines);
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            int lineW = cachedGuiTextWidth(line);
            int lineX = x + Math.max(0, (w - lineW) / 2);
            context.method_27535(field_22793, class_2561.method_43470(line), lineX, y + i * 13, 0x00A8B8D8);
        }
    }

    private int getSpeciesCardX(int index) {
        int col = index % 2;
        return getLeftPanelX() + scaled(12) + col * (getSpeciesCardWidth() + getScaledGap());
    }

    private int getSpeciesCardY(int index) {
        int row = index / 2;
        return sectionBrowserY + row * (getSpeciesCardHeight() + getScaledGap());
    }

    private int getFormCardX(int index) {
        return getRightPanelX() + scaled(16) + index * (getFormCardWidth() + getScaledGap());
    }

    private int getFormCardY(int index) {
        return getWorkspaceCardsY();
    }

    private int getFavoriteCardX(int index) {
        int col = Math.max(0, index) % FORMS_PER_ROW;
        return getFormCardX(col);
    }

    private int getFavoriteCardY(int index) {
        int row = Math.max(0, index) / FORMS_PER_ROW;
        return getWorkspaceCardsY() + row * (getFormCardHeight() + getScaledGap());
    }

    private int getFavoriteGridWidth() {
        return getFormCardWidth() * FORMS_PER_ROW + getScaledGap() * Math.max(0, FORMS_PER_ROW - 1);
    }

    // The favorites grid shows a single row
    private int getFavoriteCardsBottomY() {
        return getWorkspaceCardsY() + getFormCardHeight();
    }

    private int getFavoriteScrollbarX() {
        return Math.min(getRightPanelX() + getPreviewW() - scaled(18),
                getFormCardX(0) + getFavoriteGridWidth() + scaled(8));
    }

    private int getFavoriteScrollbarY() {
        return getWorkspaceCardsY();
    }

    private int getFavoriteScrollbarHeight() {
        return Math.max(1, getFavoriteCardsBottomY() - getWorkspaceCardsY());
    }

    private void drawVirtualSpeciesCards(class_332 context) {
        if (currentSpeciesResults == null || currentSpeciesResults.isEmpty()) {
            String message = allSpeciesNames.isEmpty() ? "Species list unavailable" : "No available matches";
            drawTextClippedToWidth(context, message, getLeftPanelX() + scaled(16), sectionBrowserY + scaled(16),
                    getLeftPanelWidth() - scaled(40), 0x00B8B8B8);
            return;
        }
        String selectedSpecies = cachedSelectedSpeciesKey == null ? "" : cachedSelectedSpeciesKey;
        int clipX1 = getLeftPanelX() + scaled(10);
        int clipY1 = sectionBrowserY - scaled(4);
        int clipX2 = getLeftPanelX() + getLeftPanelWidth() - scaled(20);
        int clipY2 = getSpeciesScrollbarY() + getSpeciesScrollbarHeight() + scaled(6);
        context.method_44379(clipX1, clipY1, clipX2, clipY2);
        try {
            for (int i = 0; i < currentSpeciesResults.size() && i < SPECIES_MAX_VISIBLE; i++) {
                SpeciesSearchResult result = currentSpeciesResults.get(i);
                boolean selected = result != null
                        && normalizeSearch(result.species()).equals(selectedSpecies);
                int x = getSpeciesCardX(i);
                int y = getSpeciesCardY(i);
                int w = getSpeciesCardWidth();
                int h = getSpeciesCardHeight();
                drawVirtualCard(context, x, y, w, h, selected, false);
                drawSpeciesSelectorSpriteCard(context, result, x, y, w, h, selected);
            }
        } finally {
            context.method_44380();
        }
    }

    private void drawVirtualFormCards(class_332 context) {
        if (targetField == null || targetField.method_1882().trim().isEmpty()) {
            drawTextClippedToWidth(context, "Select a species first", getRightPanelX() + scaled(16),
                    getWorkspaceCardsY() + scaled(16), getRightPanelWidth() - scaled(48), 0x00B8B8B8);
            return;
        }
        if (currentFormResults == null || currentFormResults.isEmpty()) {
            drawTextClippedToWidth(context, "No forms listed", getRightPanelX() + scaled(16),
                    getWorkspaceCardsY() + scaled(16), getRightPanelWidth() - scaled(48), 0x00B8B8B8);
            return;
        }
        long setupStart = PerfDebugProfiler.begin();
        String formSpriteSpecies;
        String formSpriteBaseProperties;
        String selectedForm;
        List<String> spritePropertiesForCards;
        int clipX1;
        int clipY1;
        int clipX2;
        int clipY2;
        try {
            Optional<CobblemonSpeciesResolver.ParsedDisguise> parsedTarget = parseCurrentTarget();
            if (parsedTarget.isEmpty()) {
                drawTextClippedToWidth(context, "Select a species first", getRightPanelX() + scaled(16),
                        getWorkspaceCardsY() + scaled(16), getRightPanelWidth() - scaled(48), 0x00B8B8B8);
                return;
            }
            formSpriteSpecies = parsedTarget.get().species();
            formSpriteBaseProperties = parsedTarget.get().properties();
            selectedForm = cachedSelectedFormKey == null ? "" : cachedSelectedFormKey;
            spritePropertiesForCards = getCachedFormSpritePropertiesForCards(formSpriteSpecies, formSpriteBaseProperties);
            clipX1 = getFormCardX(0) - scaled(4);
            clipY1 = getWorkspaceCardsY() - scaled(6);
            clipX2 = Math.min(getRightPanelX() + getPreviewW() - scaled(18),
                    getFormCardX(0) + getFormScrollbarWidth() + scaled(4));
            clipY2 = getFormScrollbarY() + scaled(10);
        } finally {
            PerfDebugProfiler.record(PerfDebugProfiler.GUI_DRAW_FORM_SETUP, setupStart);
        }
        context.method_44379(clipX1, clipY1, clipX2, clipY2);
        int i = 0;
        try {
            for (; i < currentFormResults.size() && i < FORMS_PER_ROW; i++) {
                FormSearchResult result = currentFormResults.get(i);
                boolean selected = result.defaultForm()
                        ? selectedForm.isBlank()
                        : normalizeSearch(result.form()).equals(normalizeSearch(selectedForm));
                int x = getFormCardX(i);
                int y = getFormCardY(i);
                int w = getFormCardWidth();
                int h = getFormCardHeight();
                long cardStart = PerfDebugProfiler.begin();
                drawVirtualCard(context, x, y, w, h, selected, result.locallyLocked());
                PerfDebugProfiler.record(PerfDebugProfiler.GUI_DRAW_FORM_CARD_UI, cardStart);
                String properties = i < spritePropertiesForCards.size() ? spritePropertiesForCards.get(i) : formSpriteBaseProperties;
                drawFormSelectorSpriteCard(context, result, formSpriteSpecies, properties, x, y, w, h, selected);
            }
        } finally {
            context.method_44380();
        }
    }

    // Recomputes sprite properties only when the species, base properties or visible forms change
    private List<String> getCachedFormSpritePropertiesForCards(String species, String baseProperties) {
        StringBuilder signature = new StringBuilder();
        signature.append(species == null ? "" : species).append('|').append(baseProperties == null ? "" : baseProperties)
                .append('|').append(formResultStart).append('|');
        if (currentFormResults != null) {
            for (int i = 0; i < currentFormResults.size() && i < FORMS_PER_ROW; i++) {
                FormSearchResult result = currentFormResults.get(i);
                if (result != null) {
                    signature.append(result.form()).append(':').append(result.defaultForm()).append(':')
                            .append(result.locallyLocked()).append(';');
                }
            }
        }
        String key = signature.toString();
        if (key.equals(cachedFormSpritePropertiesSignature) && cachedFormSpritePropertiesForCards != null) {
            return cachedFormSpritePropertiesForCards;
        }
        long propsStart = PerfDebugProfiler.begin();
        try {
            List<String> computed = new ArrayList<>();
            if (currentFormResults != null) {
                for (int i = 0; i < currentFormResults.size() && i < FORMS_PER_ROW; i++) {
                    computed.add(buildFormSelectorSpriteProperties(baseProperties, currentFormResults.get(i)));
                }
            }
            cachedFormSpritePropertiesSignature = key;
            cachedFormSpritePropertiesForCards = Collections.unmodifiableList(computed);
            return cachedFormSpritePropertiesForCards;
        } finally {
            PerfDebugProfiler.record(PerfDebugProfiler.GUI_DRAW_FORM_PROPS, propsStart);
        }
    }

    private void drawVirtualCard(class_332 context, int x, int y, int w, int h, boolean selected, boolean locked) {
        int bg = locked ? 0x70323236 : (selected ? 0x665A536F : 0x463C3E48);
        int edge = selected ? 0xFFE0E0E0 : 0x997A8EB8;
        context.method_25294(x, y, x + w, y + h, bg);
        context.method_25294(x, y, x + w, y + 1, edge);
        context.method_25294(x, y + h - 1, x + w, y + h, 0x88263240);
        context.method_25294(x, y, x + 1, y + h, edge);
        context.method_25294(x + w - 1, y, x + w, y + h, 0x88263240);
        if (selected) {
            drawOutline(context, x - 2, y - 2, w + 4, h + 4, 0xFF9D65FF);
            drawOutline(context, x - 4, y - 4, w + 8, h + 8, 0xAA4EC8FF);
        } else if (locked) {
            drawOutline(context, x - 1, y - 1, w + 2, h + 2, 0x88707070);
        }
    }

    private void drawCenteredCardText(class_332 context, String label, int x, int y, int w, int h, int color) {
        String safe = label == null ? "" : label.trim();
        int pad = scaled(10), available = Math.max(12, w - pad * 2), textWidth = cachedGuiTextWidth(safe);
        int textY = y + Math.max(4, (h - 8) / 2);
        int clipX1 = x + pad, clipX2 = x + w - pad, clipY1 = y + scaled(3), clipY2 = y + h - scaled(3);
        context.method_44379(clipX1, clipY1, clipX2, clipY2);
        try {
            if (textWidth <= available) {
                int textX = x + Math.max(4, (w - textWidth) / 2);
                context.method_27535(field_22793, class_2561.method_43470(safe), textX, textY, color);
                return;
            }
            // Text too wide: scroll it as a marquee, pausing at both ends
            int travel = Math.max(1, textWidth - available + scaled(24));
            int pause = 34;
            int frame = (int) ((System.currentTimeMillis() / 40L) % (travel + pause * 2L));
            int offset;
            if (frame < pause)
                offset = 0;
            else if (frame < pause + travel)
                offset = frame - pause;
            else
                offset = travel;
            context.method_27535(field_22793, class_2561.method_43470(safe), clipX1 - offset, textY, color);
        } finally {
            context.method_44380();
        }
    }

}
