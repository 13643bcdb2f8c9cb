package com.renbevio.pocketmorph;

import java.util.ArrayList;
import java.util.List;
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

    private String lastObservedTargetText = null;
    private String lastObservedSpeciesSearchText = null;
    private String lastObservedFormSearchText = null;
    private String lastObservedNicknameText = null;
    private GuiTab lastObservedActiveTab = null;
    private int scrollOffset = 0;
    private int contentBottomY = 0;
    private boolean draggingScrollbar = false;
    private LocalScrollDragMode localScrollDragMode = LocalScrollDragMode.NONE;

    private class_4185 transformButton;
    private ScaleSliderWidget scaleSlider;
    private class_4185 scaleDefaultButton;
    private class_4185 clearPropertiesButton;
    private class_4185 clearTransformButton;
    private class_4185 useCurrentButton;
    private class_4185 clearSpeciesSearchButton;
    private class_4185 speciesCapabilityFilterButton;
    private class_4185 clearPreviewDraftButton;

    private final List<class_4185> speciesResultButtons = new ArrayList<>();
    private final List<class_4185> formResultButtons = new ArrayList<>();
    private int speciesResultStart = 0;
    private int formResultStart = 0;
    private int lastSelectorSpriteSpeciesStart = Integer.MIN_VALUE;
    private int lastSelectorSpriteFormStart = Integer.MIN_VALUE;
    private int lastSelectorSpriteFavoriteStart = Integer.MIN_VALUE;
    private int favoriteResultStart = 0;

    private AvailabilityHint currentAvailabilityHint =
            AvailabilityHint.neutral("Availability: enter a target");

    private int left;
    private int sectionBrowserY;
    private int sectionFormsY;
    private int sectionTransformY;
    private class_4185 formsTabButton;
    private class_4185 propertiesTabButton;
    private class_4185 favoritesTabButton;
    private class_4185 randomTabButton;
    private GuiTab activeTab = GuiTab.FORMS;

    private enum GuiTab {
        FORMS,
        PROPERTIES,
        FAVORITES,
        RANDOM
    }

    private enum LocalScrollDragMode {
        NONE,
        SPECIES,
        FORMS,
        FAVORITES
    }

    private void updateScrollableWidgetPositions() {
        // Moves the existing widgets to the current layout positions without recreating them.
        getPanelTop();
        sectionBrowserY = getSpeciesBrowserY();

        final int partyX = getLeftPanelX();
        final int detailX = getRightPanelX();
        getPanelBottom();
        if (speciesSearchField != null) {
            speciesSearchField.method_46421(partyX + scaled(12));
            speciesSearchField.method_46419(getSpeciesSearchY());
        }
        moveButton(clearSpeciesSearchButton, partyX + getLeftPanelWidth() - scaled(42), getSpeciesSearchY());
        moveButton(speciesCapabilityFilterButton, getSpeciesFilterButtonX(), getSpeciesFilterButtonY());
        if (speciesCapabilityFilterButton != null) {
            speciesCapabilityFilterButton.method_25358(getSpeciesFilterButtonWidth());
        }

        int targetPanelX = getAdvancedPanelX();
        int targetPanelW = getAdvancedPanelW();
        if (targetField != null) {
            targetField.method_46421(targetPanelX + scaled(12));
            targetField.method_46419(getAdvancedTargetFieldY());
            targetField.method_25358(targetPanelW - scaled(58));
        }
        moveButton(clearPreviewDraftButton, targetPanelX + targetPanelW - scaled(42), getAdvancedTargetFieldY());

        for (int i = 0; i < 4; i++) {
            int y = sectionBrowserY + i * (getSpeciesCardHeight() + getScaledGap());
            int left = i * 2;
            int right = left + 1;
            if (left < speciesResultButtons.size()) {
                moveButton(speciesResultButtons.get(left), partyX + scaled(12), y);
            }
            if (right < speciesResultButtons.size()) {
                moveButton(speciesResultButtons.get(right),
                        partyX + scaled(12) + getSpeciesCardWidth() + getScaledGap(),
                        y);
            }
        }

        int tabY = sectionFormsY;
        int tabWidth = getTabWidth();
        int tabGap = getScaledGap();
        moveButton(formsTabButton, detailX + scaled(12), tabY);
        moveButton(propertiesTabButton, detailX + scaled(12) + tabWidth + tabGap, tabY);
        moveButton(favoritesTabButton, detailX + scaled(12) + (tabWidth + tabGap) * 2, tabY);
        moveButton(randomTabButton, detailX + scaled(12) + (tabWidth + tabGap) * 3, tabY);

        if (formSearchField != null) {
            formSearchField.method_46421(detailX + scaled(16));
            formSearchField.method_46419(getWorkspaceSearchY());
            formSearchField.method_25358(getWorkspaceInnerWidth());
        }

        int formY = getWorkspaceCardsY();
        for (int r = 0; r < 0; r++) {
            for (int c = 0; c < 4; c++) {
                int idx = r * 4 + c;
                if (idx < formResultButtons.size()) {
                    moveButton(formResultButtons.get(idx),
                            detailX + scaled(12) + c * (getFormCardWidth() + getScaledGap()),
                            formY + r * (getFormCardHeight() + getScaledGap()));
                }
            }
        }

        int propertiesX = detailX + scaled(16);
        int propertiesY = getWorkspaceControlsY();
        int halfW = (getWorkspaceInnerWidth() - getScaledGap()) / 2;
        moveButton(scaleSlider, propertiesX, propertiesY);
        if (scaleSlider != null) {
            scaleSlider.method_25358(getWorkspaceInnerWidth());
        }
        propertiesY += getButtonHeight() + getScaledGap();
        moveTextField(scaleValueField, propertiesX, propertiesY);
        if (scaleValueField != null) {
            scaleValueField.method_25358(halfW);
        }
        moveButton(scaleDefaultButton, propertiesX + halfW + getScaledGap(), propertiesY);

        propertiesY += getButtonHeight() + getScaledGap();
        moveTextField(nicknameField, propertiesX, propertiesY);
        if (nicknameField != null) {
            nicknameField.method_25358(halfW);
        }
        moveTextField(displayedLevelField, propertiesX + halfW + getScaledGap(), propertiesY);
        if (displayedLevelField != null) {
            displayedLevelField.method_25358(halfW);
        }

        propertiesY += getButtonHeight() + getScaledGap();
        moveButton(clearPropertiesButton, propertiesX, propertiesY);
        if (clearPropertiesButton != null) {
            clearPropertiesButton.method_25358(getWorkspaceInnerWidth());
        }

        getActionButtonWidth();
        moveButton(transformButton, getActionButtonX(0), sectionTransformY);
        moveButton(useCurrentButton, getActionButtonX(1), sectionTransformY);
        moveButton(clearTransformButton, getActionButtonX(2), sectionTransformY);

    }

    private void moveButton(class_339 button, int x, int y) {
        if (button != null) {
            button.method_46421(x);
            button.method_46419(y);
        }
    }

    private void moveTextField(class_342 field, int x, int y) {
        if (field != null) {
            field.method_46421(x);
            field.method_46419(y);
        }
    }

    private void clampScrollOffset() {
        int maxScroll = getMaxScrollOffset();

        if (scrollOffset < 0) {
            scrollOffset = 0;
        } else if (scrollOffset > maxScroll) {
            scrollOffset = maxScroll;
        }
    }

    private int getViewportHeight() {
        return Math.max(80, this.field_22790 - 10);
    }

    private int getMaxScrollOffset() {
        return Math.max(0, contentBottomY - getViewportHeight());
    }

    private int getScrollbarX() {
        return left + getPanelWidth() + scaled(6);
    }

    private int getScrollbarTrackTop() {
        return 28;
    }

    private int getScrollbarTrackBottom() {
        return Math.max(getScrollbarTrackTop() + 32, this.field_22790 - 10);
    }

    private int getScrollbarTrackHeight() {
        return Math.max(32, getScrollbarTrackBottom() - getScrollbarTrackTop());
    }

    private int getScrollbarThumbHeight() {
        int viewport = getViewportHeight();
        int content = Math.max(1, contentBottomY);
        return Math.max(18, getScrollbarTrackHeight() * viewport / content);
    }

    private int getScrollbarThumbTop() {
        int maxScroll = getMaxScrollOffset();

        if (maxScroll <= 0) {
            return getScrollbarTrackTop();
        }

        int track = getScrollbarTrackHeight();
        int thumb = getScrollbarThumbHeight();
        int available = Math.max(1, track - thumb);
        return getScrollbarTrackTop() + available * scrollOffset / maxScroll;
    }

    private boolean isMouseOverScrollbar(double mouseX, double mouseY) {
        if (getMaxScrollOffset() <= 0) {
            return false;
        }

        int x = getScrollbarX();
        return mouseX >= x - 6
                && mouseX <= x + 9
                && mouseY >= getScrollbarTrackTop()
                && mouseY <= getScrollbarTrackBottom();
    }

    private void scrollToMouseY(double mouseY) {
        int maxScroll = getMaxScrollOffset();

        if (maxScroll <= 0) {
            scrollOffset = 0;
            return;
        }

        int thumb = getScrollbarThumbHeight();
        int available = Math.max(1, getScrollbarTrackHeight() - thumb);
        double centeredY = mouseY - getScrollbarTrackTop() - thumb / 2.0;
        int next = (int) Math.round(centeredY * maxScroll / available);

        scrollOffset = next;
        clampScrollOffset();
        updateScrollableWidgetPositions();
    }

    private void drawScrollIndicator(class_332 context) {
        if (getMaxScrollOffset() <= 0) {
            return;
        }

        int x = getScrollbarX();
        int trackTop = getScrollbarTrackTop();
        int trackBottom = getScrollbarTrackBottom();
        int thumbTop = getScrollbarThumbTop();
        int thumbBottom = thumbTop + getScrollbarThumbHeight();

        context.method_25294(x, trackTop, x + 3, trackBottom, 0x70303030);
        context.method_25294(x, thumbTop, x + 3, thumbBottom, draggingScrollbar ? 0xE0B8B8B8 : 0xC0A0A0A0);
    }

    // The screen paints its own background in method_25394.
    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {}

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        long renderTotalStartNanos = PerfDebugProfiler.begin();
        try {
            refreshScrollableWidgetPositionsIfNeeded();
            flushPendingLivePreviewIconRefreshIfReady();
            refreshGuiStateIfNeeded();
            processAuthoritativeSpeciesFilterAggregation();
            processSpeciesFilterWarmup();
            markSelectorSpriteScrollActivityIfNeeded();
            PocketMorphSelectorSpriteRenderer.beginFrame();

            long backgroundStartNanos = PerfDebugProfiler.begin();
            context.method_25294(0, 0, this.field_22789, this.field_22790, 0xC0101010);
            PerfDebugProfiler.record(PerfDebugProfiler.GUI_DRAW_BACKGROUND, backgroundStartNanos);

            long shellStartNanos = PerfDebugProfiler.begin();
            drawAccurateDeviceShell(context);
            PerfDebugProfiler.record(PerfDebugProfiler.GUI_DRAW_SHELL, shellStartNanos);

            long basePanelStartNanos = PerfDebugProfiler.begin();
            drawBasePokemonPanel(context);
            PerfDebugProfiler.record(PerfDebugProfiler.GUI_DRAW_BASE_PANEL, basePanelStartNanos);

            long previewPanelStartNanos = PerfDebugProfiler.begin();
            drawPreviewAndDetailsPanel(context);
            PerfDebugProfiler.record(PerfDebugProfiler.GUI_DRAW_PREVIEW_PANEL, previewPanelStartNanos);

            long workspaceStartNanos = PerfDebugProfiler.begin();
            drawWorkspacePanel(context);
            PerfDebugProfiler.record(PerfDebugProfiler.GUI_DRAW_WORKSPACE_PANEL, workspaceStartNanos);

            long speciesCardsStartNanos = PerfDebugProfiler.begin();
            drawVirtualSpeciesCards(context);
            PerfDebugProfiler.record(PerfDebugProfiler.GUI_DRAW_SPECIES_CARDS, speciesCardsStartNanos);

            if (activeTab == GuiTab.FORMS) {
                long formCardsStartNanos = PerfDebugProfiler.begin();
                drawVirtualFormCards(context);
                PerfDebugProfiler.record(PerfDebugProfiler.GUI_DRAW_FORM_CARDS, formCardsStartNanos);
            }

            long advancedStartNanos = PerfDebugProfiler.begin();
            drawAdvancedTargetPanel(context);
            PerfDebugProfiler.record(PerfDebugProfiler.GUI_DRAW_ADVANCED_PANEL, advancedStartNanos);

            long actionButtonsStartNanos = PerfDebugProfiler.begin();
            drawCustomActionButtons(context, mouseX, mouseY);
            PerfDebugProfiler.record(PerfDebugProfiler.GUI_DRAW_ACTION_BUTTONS, actionButtonsStartNanos);

            long footerStartNanos = PerfDebugProfiler.begin();
            drawStatusFooter(context);
            PerfDebugProfiler.record(PerfDebugProfiler.GUI_DRAW_STATUS_FOOTER, footerStartNanos);

            long widgetsStartNanos = PerfDebugProfiler.begin();
            super.method_25394(context, mouseX, mouseY, delta);
            PerfDebugProfiler.record(PerfDebugProfiler.GUI_RENDER_WIDGETS, widgetsStartNanos);

            long postWidgetsStartNanos = PerfDebugProfiler.begin();
            drawPropertyFieldPlaceholders(context);
            drawTabSelectionPolish(context);
            drawSpeciesLocalScrollbar(context);

            if (activeTab == GuiTab.FORMS) {
                drawFormLocalScrollbar(context);
            } else if (activeTab == GuiTab.FAVORITES) {
                drawFavoritesLocalScrollbar(context);
            }
            PocketMorphSelectorSpriteRenderer.processVisibleQueue(1);
            PerfDebugProfiler.record(PerfDebugProfiler.GUI_DRAW_POST_WIDGETS, postWidgetsStartNanos);

            long tooltipStartNanos = PerfDebugProfiler.begin();
            drawLivePreviewHoverTooltip(context, mouseX, mouseY);
            PerfDebugProfiler.record(PerfDebugProfiler.GUI_DRAW_TOOLTIP, tooltipStartNanos);
        } finally {
            PerfDebugProfiler.record(PerfDebugProfiler.GUI_RENDER_TOTAL, renderTotalStartNanos);
        }
    }

    private void markSelectorSpriteScrollActivityIfNeeded() {
        boolean speciesScrolled = speciesResultStart != lastSelectorSpriteSpeciesStart;
        boolean formScrolled = formResultStart != lastSelectorSpriteFormStart;
        boolean favoriteScrolled = favoriteResultStart != lastSelectorSpriteFavoriteStart;
        if (speciesScrolled || formScrolled || favoriteScrolled || localScrollDragMode == LocalScrollDragMode.SPECIES
                || localScrollDragMode == LocalScrollDragMode.FORMS
                || localScrollDragMode == LocalScrollDragMode.FAVORITES) {
            PocketMorphSelectorSpriteRenderer.markFastScrollActivity();
        }
        lastSelectorSpriteSpeciesStart = speciesResultStart;
        lastSelectorSpriteFormStart = formResultStart;
        lastSelectorSpriteFavoriteStart = favoriteResultStart;
    }

    private void refreshGuiStateIfNeeded() {
        // Compares the text fields and active tab with the last observed values and only refreshes what changed.
        String target = targetField == null ? "" : targetField.method_1882();
        String speciesSearch = speciesSearchField == null ? "" : speciesSearchField.method_1882();
        String formSearch = formSearchField == null ? "" : formSearchField.method_1882();
        String nickname = nicknameField == null ? "" : nicknameField.method_1882();

        boolean targetChanged = !target.equals(lastObservedTargetText);
        boolean speciesSearchChanged = !speciesSearch.equals(lastObservedSpeciesSearchText);
        boolean formSearchChanged = !formSearch.equals(lastObservedFormSearchText);
        boolean nicknameChanged = !nickname.equals(lastObservedNicknameText);
        boolean tabChanged = activeTab != lastObservedActiveTab;

        if (!targetChanged && !speciesSearchChanged && !formSearchChanged && !nicknameChanged && !tabChanged) {
            refreshFavoriteLivePreviewStateIfNeeded();
            return;
        }

        lastObservedTargetText = target;
        lastObservedSpeciesSearchText = speciesSearch;
        lastObservedFormSearchText = formSearch;
        lastObservedNicknameText = nickname;
        lastObservedActiveTab = activeTab;

        long startNanos = PerfDebugProfiler.begin();

        if (targetChanged) {
            updateButtonStates();
            updateCachedPreviewLines();
        } else {
            if (speciesSearchChanged) {
                updateSpeciesResults(false);
                setActive(clearSpeciesSearchButton, speciesSearchField != null && !speciesSearchField.method_1882().trim().isEmpty());
            }

            if (formSearchChanged) {
                updateFormResults(false);
                updateAvailabilityHint(true);
                boolean playerReady = hasActivePlayer();
                boolean typedTarget = targetField != null && !targetField.method_1882().trim().isEmpty();
                boolean targetBlockedByRules = currentAvailabilityHint != null && currentAvailabilityHint.blocksTransform();
                setActive(transformButton, playerReady && typedTarget && !targetBlockedByRules);
            }

            if (nicknameChanged) {
                refreshFavoriteLivePreviewStateIfNeeded();
            }

            if (tabChanged) {
                updateWidgetVisibilityForActiveTab();
                updateButtonStates();
            }
        }

        refreshFavoriteLivePreviewStateIfNeeded();
        PerfDebugProfiler.record(PerfDebugProfiler.GUI_REFRESH_STATE, startNanos);
    }

}
