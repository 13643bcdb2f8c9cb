package com.renbevio.pocketmorph;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_357;
import net.minecraft.class_437;
import org.lwjgl.glfw.GLFW;

public final class PocketMorphGuiScreen extends class_437 {
    private final class_437 parent;

    private class_342 speciesSearchField;
    private class_342 targetField;
    private class_342 formSearchField;
    private class_342 scaleValueField;
    private class_342 nicknameField;
    private class_342 displayedLevelField;

    private String statusLine = "Ready";
    private String lastActionLine = "No GUI action yet";
    private String lastPartyOverlayFailure = "";

    private boolean livePreviewDragging = false;
    private boolean livePreviewPanning = false;

    private int scrollOffset = 0;
    private boolean draggingScrollbar = false;
    private enum LocalScrollDragMode { NONE, SPECIES, FORMS, FAVORITES }
    private LocalScrollDragMode localScrollDragMode = LocalScrollDragMode.NONE;
    private List<SpeciesSearchResult> matchingSpeciesResults = List.of();
    private List<SpeciesSearchResult> currentSpeciesResults = List.of();
    private List<FormSearchResult> matchingFormResults = List.of();
    private List<FormSearchResult> currentFormResults = List.of();
    private int speciesResultStart = 0;
    private int formResultStart = 0;
    private String lastFinalizedFavoriteTarget = "";
    private String lastFinalizedFavoriteNickname = "";
    private String lastFinalizedFavoriteKey = "";
    private AvailabilityHint currentAvailabilityHint = AvailabilityHint.neutral("Availability: enter a target");
    private GuiTab activeTab = GuiTab.FORMS;

    private enum GuiTab { FORMS, PROPERTIES, FAVORITES, RANDOM }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
            applyTransform();
            return true;
        }

        if (keyCode == GLFW.GLFW_KEY_PAGE_DOWN) {
            if (activeTab == GuiTab.FAVORITES && getCachedFavoriteTransforms().size() > 3) {
                pageFavoriteResults(1);
            } else if (activeTab == GuiTab.FORMS && matchingFormResults != null && matchingFormResults.size() > 3) {
                pageFormResults(1);
            } else if (matchingSpeciesResults != null && matchingSpeciesResults.size() > 8) {
                pageSpeciesResults(2);
            } else {
                scrollBy(72);
            }
            return true;
        }

        if (keyCode == GLFW.GLFW_KEY_PAGE_UP) {
            if (activeTab == GuiTab.FAVORITES && getCachedFavoriteTransforms().size() > 3) {
                pageFavoriteResults(-1);
            } else if (activeTab == GuiTab.FORMS && matchingFormResults != null && matchingFormResults.size() > 3) {
                pageFormResults(-1);
            } else if (matchingSpeciesResults != null && matchingSpeciesResults.size() > 8) {
                pageSpeciesResults(-2);
            } else {
                scrollBy(-72);
            }
            return true;
        }

        if (keyCode == GLFW.GLFW_KEY_HOME && (modifiers & GLFW.GLFW_MOD_CONTROL) != 0) {
            scrollOffset = 0;
            updateScrollableWidgetPositions();
            return true;
        }

        if (keyCode == GLFW.GLFW_KEY_END && (modifiers & GLFW.GLFW_MOD_CONTROL) != 0) {
            scrollOffset = getMaxScrollOffset();
            updateScrollableWidgetPositions();
            return true;
        }

        return super.method_25404(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        if (button == 0 && isMouseOverSpeciesScrollbar(mouseX, mouseY)) {
            localScrollDragMode = LocalScrollDragMode.SPECIES;
            scrollSpeciesToMouseY(mouseY);
            return true;
        }
        if (button == 0 && isMouseOverFormScrollbar(mouseX, mouseY)) {
            localScrollDragMode = LocalScrollDragMode.FORMS;
            scrollFormToMouseX(mouseX);
            return true;
        }
        if (button == 0 && isMouseOverFavoriteScrollbar(mouseX, mouseY)) {
            localScrollDragMode = LocalScrollDragMode.FAVORITES;
            scrollFavoriteToMouseY(mouseY);
            return true;
        }
        if (button == 0 && isMouseOverLivePreviewIcon(mouseX, mouseY, false)) {
            toggleShinyProperty();
            return true;
        }
        if (button == 0 && isMouseOverLivePreviewIcon(mouseX, mouseY, true)) {
            cycleGenderProperty();
            return true;
        }
        if (button == 0 && isMouseOverFavoriteLivePreviewButton(mouseX, mouseY)) {
            toggleFavoriteForFinalizedTarget();
            return true;
        }
        if (button == 2 && isMouseOverLivePreviewBox(mouseX, mouseY)) {
            resetLivePreviewView();
            setStatus("Preview view reset", "Live Preview");
            return true;
        }
        if (button == 1 && isMouseOverLivePreviewBox(mouseX, mouseY)) {
            beginLivePreviewPan(mouseX, mouseY);
            return true;
        }
        if (button == 0 && isMouseOverLivePreviewBox(mouseX, mouseY)) {
            beginLivePreviewDrag(mouseX, mouseY);
            return true;
        }
        if (button == 0 && handleCustomActionClick(mouseX, mouseY)) {
            return true;
        }
        if (button == 0 && handleFavoriteRandomTabClick(mouseX, mouseY)) {
            return true;
        }
        if (button == 0 && handleVirtualCardClick(mouseX, mouseY)) {
            return true;
        }
        if (button == 0 && isMouseOverScrollbar(mouseX, mouseY)) {
            draggingScrollbar = true;
            scrollToMouseY(mouseY);
            return true;
        }
        return super.method_25402(mouseX, mouseY, button);
    }

    private boolean handleVirtualCardClick(double mouseX, double mouseY) {
        for (int i = 0; i < currentSpeciesResults.size() && i < 8; i++) {
            int x = getSpeciesCardX(i), y = getSpeciesCardY(i);
            if (mouseX >= x && mouseX <= x + getSpeciesCardWidth() && mouseY >= y && mouseY <= y + getSpeciesCardHeight()) {
                selectSpeciesResult(i);
                return true;
            }
        }
        if (activeTab == GuiTab.FORMS) {
            for (int i = 0; i < currentFormResults.size() && i < 3; i++) {
                int x = getFormCardX(i), y = getFormCardY(i);
                if (mouseX >= x && mouseX <= x + getFormCardWidth() && mouseY >= y && mouseY <= y + getFormCardHeight()) {
                    selectFormResult(i);
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean method_25403(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        if (localScrollDragMode == LocalScrollDragMode.SPECIES && button == 0) {
            scrollSpeciesToMouseY(mouseY);
            return true;
        }
        if (localScrollDragMode == LocalScrollDragMode.FORMS && button == 0) {
            scrollFormToMouseX(mouseX);
            return true;
        }
        if (localScrollDragMode == LocalScrollDragMode.FAVORITES && button == 0) {
            scrollFavoriteToMouseY(mouseY);
            return true;
        }
        if (draggingScrollbar && button == 0) {
            scrollToMouseY(mouseY);
            return true;
        }
        if (livePreviewDragging && button == 0) {
            dragLivePreview(mouseX, mouseY, deltaX, deltaY);
            return true;
        }
        if (livePreviewPanning && button == 1) {
            panLivePreview(mouseX, mouseY, deltaX, deltaY);
            return true;
        }
        return super.method_25403(mouseX, mouseY, button, deltaX, deltaY);
    }

    @Override
    public boolean method_25406(double mouseX, double mouseY, int button) {
        if (localScrollDragMode != LocalScrollDragMode.NONE && button == 0) {
            localScrollDragMode = LocalScrollDragMode.NONE;
            flushPendingScaleSliderRefresh();
            return true;
        }
        if (draggingScrollbar && button == 0) {
            draggingScrollbar = false;
            flushPendingScaleSliderRefresh();
            return true;
        }
        if (livePreviewDragging && button == 0) {
            livePreviewDragging = false;
            return true;
        }
        if (livePreviewPanning && button == 1) {
            livePreviewPanning = false;
            return true;
        }
        boolean handled = super.method_25406(mouseX, mouseY, button);
        if (button == 0) {
            flushPendingScaleSliderRefresh();
        }
        return handled;
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        if (verticalAmount != 0.0D && isMouseOverLivePreviewBox(mouseX, mouseY) && zoomLivePreview(verticalAmount)) {
            return true;
        }
        if (verticalAmount != 0.0D) {
            if (isMouseOverSpeciesCards(mouseX, mouseY) && scrollSpeciesCards(verticalAmount)) return true;
            if (isMouseOverFormCards(mouseX, mouseY) && scrollFormCards(verticalAmount)) return true;
            if (isMouseOverFavoriteCards(mouseX, mouseY) && scrollFavoriteCards(verticalAmount)) return true;
        }

        int max = getMaxScrollOffset();
        if (max > 0) {
            scrollBy((int) Math.round(-verticalAmount * 18.0D));
            return true;
        }

        return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    private void scrollBy(int amount) {
        scrollOffset += amount;
        clampScrollOffset();
        updateScrollableWidgetPositions();
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    @Override
    public void method_25419() {
        flushPendingScaleSliderRefresh();
        class_310 client = field_22787;
        if (client != null) {
            client.method_1507(parent);
        }
    }

    private boolean applyScaleFieldToTargetIfValid() {
        if (scaleValueField == null || targetField == null) return true;
        Optional<CobblemonSpeciesResolver.ParsedDisguise> parsed = parseCurrentTarget();
        if (parsed.isEmpty()) return true;
        String raw = scaleValueField.method_1882() == null ? "" : scaleValueField.method_1882().trim();
        if (raw.isBlank()) return true;
        try {
            float requested = roundToTenthStep(Float.parseFloat(raw));
            String scaleIssue = PocketMorphConfig.validateRequestedScale(
                    requested,
                    PocketMorphConfig.getEffectiveServerTransformations()
            );
            if (scaleIssue != null) {
                setStatus("Scale blocked: " + scaleIssue, "Scale");
                return false;
            }
            String nextProperties = replaceOrAddKeyedProperty(parsed.get().properties(), "scale", formatScaleValue(requested));
            setCanonicalTargetText(joinSpeciesAndProperties(parsed.get().species(), nextProperties));
            scaleValueField.method_1852(formatScaleValue(requested));
            return true;
        } catch (NumberFormatException ignored) {
            setStatus("Scale field must be numeric", "Scale");
            return false;
        }
    }

    private String readNicknameFieldForTransform() {
        if (nicknameField == null) {
            return "";
        }
        return nicknameField.method_1882() == null ? "" : nicknameField.method_1882().trim();
    }

    private void applyTransform() {
        class_310 client = field_22787;
        if (client == null) {
            setStatus("No player found.", "Transform blocked");
            return;
        }

        if (targetField == null || targetField.method_1882().trim().isEmpty()) {
            setStatus("Enter a Pokémon first.", "Transform blocked");
            return;
        }

        if (!applyScaleFieldToTargetIfValid()) {
            return;
        }
        if (!applyDisplayedLevelFieldToTargetIfValid()) {
            return;
        }

        updateAvailabilityHint(true);
        if (currentAvailabilityHint != null && currentAvailabilityHint.blocksTransform()) {
            setStatus(currentAvailabilityHint.message(), "Transform blocked");
            return;
        }

        String finalTarget = targetField.method_1882().trim();
        String finalNickname = readNicknameFieldForTransform();
        lastFinalizedFavoriteTarget = finalTarget;
        lastFinalizedFavoriteNickname = finalNickname;
        lastFinalizedFavoriteKey = favoriteKey(finalTarget, finalNickname);
        refreshFavoriteLivePreviewStateIfNeeded();

        setStatus("Transforming…", "Transform");
        PocketMorphClient.applyDisguiseTarget(client, client.field_1724, this::feedback, finalTarget, "GUI", finalNickname);
    }

    private void clearTransform() {
        setStatus("Clearing transformation…", "Clear Transform");
        PocketMorphClient.clearDisguiseFromGui(field_22787, this::feedback);
    }

    private void rebuildPreview() {
        setStatus("Rebuilding preview…", "Rebuild Preview");
        PocketMorphClient.rebuildPreviewFromGui(field_22787, this::feedback);
    }

    private void useCurrentTarget() {
        String current = buildInitialTargetText();

        if (current == null || current.isBlank()) {
            setStatus("No current target to load.", "Use Current Target");
            return;
        }

        if (targetField == null) {
            setStatus("Target field is unavailable", "Use Current Target");
            return;
        }

        String previous = targetField.method_1882() == null ? "" : targetField.method_1882().trim();
        setCanonicalTargetText(current);

        if (nicknameField != null) {
            nicknameField.method_1852(PocketMorph.DISGUISE_STATE.getCustomDisplayName() == null ? "" : PocketMorph.DISGUISE_STATE.getCustomDisplayName());
        }

        if (displayedLevelField != null) {
            displayedLevelField.method_1852(parseCurrentTarget().map(CobblemonSpeciesResolver.ParsedDisguise::properties).map(PocketMorphGuiScreen::describeLevelProperty).orElse(""));
        }

        if (speciesSearchField != null) {
            speciesSearchField.method_1852("");
        }

        if (formSearchField != null) {
            formSearchField.method_1852("");
        }

        speciesResultStart = 0;
        formResultStart = 0;
        updateSpeciesResults(true);
        updateFormResults(true);

        if (current.equals(previous)) {
            setStatus("Current target already loaded.", "Use Current Target");
        } else {
            setStatus("Loaded current target.", "Use Current Target");
        }
    }


    private void feedback(class_2561 text) {
        if (text == null) return;
        setStatus(text.getString(), lastActionLine);
        updateButtonStates();
    }

    private void setStatus(String status, String lastAction) {
        statusLine = status == null || status.isBlank() ? "Ready" : status;
        if (lastAction != null && !lastAction.isBlank()) {
            lastActionLine = lastAction;
        }
    }

    private boolean hasActivePlayer() {
        return field_22787 != null && field_22787.field_1724 != null;
    }


    private void renderCobblemonPartyOverlayIfSafe(class_332 context) {
        class_310 client = field_22787;
        if (client == null || client.field_1724 == null || context == null) {
            return;
        }

        // The party overlay is not drawn while a Cobblemon battle is active.
        if (isCobblemonBattleActiveForOverlay()) {
            return;
        }

        try {
            Class<?> cobblemonClientClass = Class.forName("com.cobblemon.mod.common.client.CobblemonClient");
            Object instance = cobblemonClientClass.getField("INSTANCE").get(null);
            Object overlay = cobblemonClientClass.getMethod("getOverlay").invoke(instance);
            if (overlay == null) {
                return;
            }

            Object tickCounter = client.method_60646();
            Method renderMethod = findOverlayRenderMethod(overlay.getClass(), context, tickCounter);
            if (renderMethod != null) {
                renderMethod.setAccessible(true);
                renderMethod.invoke(overlay, context, tickCounter);
            }
        } catch (Throwable t) {
            String key = t.getClass().getName() + ":" + t.getMessage();
            if (!key.equals(lastPartyOverlayFailure)) {
                lastPartyOverlayFailure = key;
                PocketMorph.LOGGER.debug("[{}] Cobblemon party overlay draw skipped inside PocketMorph GUI: {}", "PocketMorph", key);
            }
        }
    }

    private static Method findOverlayRenderMethod(Class<?> overlayClass, Object context, Object tickCounter) {
        if (overlayClass == null || context == null || tickCounter == null) {
            return null;
        }

        for (Method method : overlayClass.getMethods()) {
            if (!method.getName().equals("render") && !method.getName().equals("method_1753")) {
                continue;
            }

            Class<?>[] params = method.getParameterTypes();
            if (params.length != 2) {
                continue;
            }

            if (params[0].isInstance(context) && params[1].isInstance(tickCounter)) {
                return method;
            }
        }

        return null;
    }

    /**
     * Reads CobblemonClient.INSTANCE's current battle through reflection; false when
     * there is none or the lookup fails.
     */
    public static boolean isCobblemonBattleActiveForOverlay() {
        try {
            Class<?> cobblemonClientClass = Class.forName("com.cobblemon.mod.common.client.CobblemonClient");
            Object instance = cobblemonClientClass.getField("INSTANCE").get(null);
            Object battle = cobblemonClientClass.getMethod("getBattle").invoke(instance);
            return battle != null;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static String buildInitialSpeciesSearchText() {
        return "";
    }


    private static String buildInitialFormSearchText() {
        return "";
    }

    private static String buildInitialTargetText() {
        String species = PocketMorph.DISGUISE_STATE.getSpecies();
        String properties = initialGuiProperties(species, PocketMorph.DISGUISE_STATE.getProperties());
        if (species == null || species.isBlank()) return "";
        if (properties == null || properties.isBlank()) return species;
        return species + " " + properties;
    }

    /**
     * Build the GUI's editable target properties, preferring the local render
     * properties or the preview-enriched properties when they are richer than
     * the current-state properties, which remain the fallback.
     */
    private static String initialGuiProperties(String species, String rawProperties) {
        String properties = rawProperties == null ? "" : rawProperties.trim();

        try {
            String renderProperties = ClientDisguiseSyncManager.effectiveLocalRenderProperties(species, properties);
            if (renderProperties != null && !renderProperties.trim().isBlank() && richerInitialProperties(renderProperties, properties)) {
                return renderProperties.trim();
            }
        } catch (Throwable ignored) {
        }

        try {
            Object preview = PocketMorph.VISUAL_PREVIEW_STATE.getPreviewEntity();
            String enriched = CobblemonVisualResolver.enrichSyncedPropertiesForViewer(species, properties, preview);
            if (enriched != null && !enriched.trim().isBlank() && richerInitialProperties(enriched, properties)) {
                return enriched.trim();
            }
        } catch (Throwable ignored) {
        }

        return properties;
    }

    private static boolean richerInitialProperties(String candidate, String current) {
        String c = candidate == null ? "" : candidate.trim();
        String base = current == null ? "" : current.trim();
        if (c.equals(base)) return false;
        if (base.isBlank()) return true;

        String lowerCandidate = c.toLowerCase(Locale.ROOT);
        String lowerBase = base.toLowerCase(Locale.ROOT);

        /*
         * Prefer the candidate when it exposes form/aspect details the current
         * string omitted, or is simply longer.
         */
        return (!lowerBase.contains("form=") && lowerCandidate.contains("form="))
                || (!lowerBase.contains("aspect=") && lowerCandidate.contains("aspect="))
                || (!lowerBase.contains("aspects=") && lowerCandidate.contains("aspects="))
                || c.length() > base.length();
    }

    private String abbreviateToWidth(String input, int maxWidth) {
        if (input == null || input.isBlank() || maxWidth <= 0) return "";
        if (cachedGuiTextWidth(input) <= maxWidth) return input;

        String ellipsis = "...";
        int ellipsisWidth = cachedGuiTextWidth(ellipsis);
        if (ellipsisWidth > maxWidth) return "";

        for (int end = input.length(); end > 0; end--) {
            String candidate = input.substring(0, end).trim() + ellipsis;
            if (cachedGuiTextWidth(candidate) <= maxWidth) {
                return candidate;
            }
        }

        return "";
    }


    private static String abbreviate(String input, int maxChars) {
        if (input == null) return "";
        if (maxChars < 4 || input.length() <= maxChars) {
            return input;
        }

        return input.substring(0, maxChars - 3) + "...";
    }


    private record AvailabilityHint(String message, int color, boolean blocksTransform) {
        static AvailabilityHint allowed(String message) {
            return new AvailabilityHint(message, 0x90E090, false);
        }

        static AvailabilityHint warning(String message) {
            return new AvailabilityHint(message, 0xE0C070, false);
        }

        static AvailabilityHint blocked(String message) {
            return new AvailabilityHint(message, 0xFFB0B0, true);
        }

        static AvailabilityHint neutral(String message) {
            return new AvailabilityHint(message, 0xA0A0A0, false);
        }
    }

    private final class ScaleSliderWidget extends class_357 {
        private ScaleSliderWidget(int x, int y, int width, int height) {
            super(x, y, width, height, class_2561.method_43470("Scale slider"), PocketMorphGuiScreen.this.sliderValueForScale(1.0F));
            method_25346();
        }

        private void syncFromProperties(String properties) {
            float current = extractScaleValue(properties).orElse(1.0F);
            this.field_22753 = PocketMorphGuiScreen.this.sliderValueForScale(current);
            method_25346();
        }

        @Override
        protected void method_25346() {
            float current = PocketMorphGuiScreen.this.scaleFromSliderValue(this.field_22753);
            this.method_25355(class_2561.method_43470(
                    "Scale slider: "
                            + formatScaleValue(current)
                            + " ("
                            + formatScaleValue(PocketMorphGuiScreen.this.getScaleSliderMin())
                            + "-"
                            + formatScaleValue(PocketMorphGuiScreen.this.getScaleSliderMax())
                            + ")"
            ));
        }

        @Override
        protected void method_25344() {
            PocketMorphGuiScreen.this.applyScaleSliderValue(this.field_22753);
        }
    }
}
