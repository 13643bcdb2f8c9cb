package com.renbevio.pocketmorph;
import com.mojang.blaze3d.systems.RenderSystem;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

public final class PocketMorphGuiScreen extends class_437 {
    private class_342 targetField;

    private class_342 displayedLevelField;

    private class_342 nicknameField;

    private class_4185 transformButton;

    private class_4185 clearTransformButton;

    private class_4185 useCurrentButton;

    private AvailabilityHint currentAvailabilityHint = AvailabilityHint.neutral("Availability: enter a target");

    private void updateCachedPreviewLines() {
        Optional<CobblemonSpeciesResolver.ParsedDisguise> parsed = parseCurrentTarget();
        if (parsed.isEmpty()) {
            cachedPreviewTitle = "NO POKÉMON SELECTED";
            cachedPreviewFormLine = "Form: Default";
            cachedPreviewPropertiesLine = "Properties: default";
            cachedPreviewTraitsLine = "PocketMorph traits: unchecked";
            cachedPreviewPropertiesLines = java.util.List.of(cachedPreviewPropertiesLine);
            cachedPreviewTraitLines = java.util.List.of(cachedPreviewTraitsLine);
            cachedPreviewAvailabilityLines = java.util.List.of("Availability: enter a target");
            cachedPreviewAvailabilityLine = "Availability: enter a target";
            cachedPreviewAvailabilityColor = 11057368;
            cachedPreviewBadges = java.util.List.of();
            cachedPreviewTypeNames = java.util.List.of();
            cachedPreviewMainLine = "Choose a base Pokémon";

            cachedPreviewSpecies = "";
            cachedPreviewProperties = "";
            cachedPreviewShinySelected = false;
            cachedPreviewShinyToggleActive = false;
            cachedPreviewGenderToggleActive = false;
            cachedPreviewGender = "";
            cachedPreviewGenderIcon = "♂";
            cachedSelectedSpeciesKey = "";
            cachedSelectedFormKey = "";
            resetLivePreviewViewForTarget("");
            return;
        }

        String species = parsed.get().species();
        String properties = parsed.get().properties();
        resetLivePreviewViewForTarget(livePreviewInteractionKey(species, properties));
        String form = describeSelectedFormForHeader(properties);
        cachedPreviewSpecies = species == null ? "" : species;
        cachedPreviewProperties = properties == null ? "" : properties;
        cachedPreviewTitle = species == null || species.isBlank() ? "NO POKÉMON SELECTED" : species.toUpperCase(Locale.ROOT);
        cachedPreviewFormLine = "Form: " + form;
        String previewProperties = summarizePreviewProperties(properties);
        cachedPreviewPropertiesLine = "Properties: " + previewProperties;
        cachedPreviewTraitsLine = describePocketMorphTraitSummary(species, properties);

        cachedPreviewPropertiesLines = wrapToWidth(cachedPreviewPropertiesLine, getPreviewDetailWrapWidth(), 2);
        cachedPreviewTraitLines = wrapToWidth(cachedPreviewTraitsLine, getPreviewDetailWrapWidth(), 2);
        cachedSelectedSpeciesKey = normalizeSearch(species);
        cachedSelectedFormKey = normalizeSearch(extractFormFilter(properties));

        AvailabilityHint hint = currentAvailabilityHint == null ? AvailabilityHint.neutral("Availability: unchecked") : currentAvailabilityHint;
        cachedPreviewAvailabilityLines = wrapToWidth(hint.message(), getPreviewDetailWrapWidth(), 3);
        cachedPreviewAvailabilityLine = hint.message();
        cachedPreviewAvailabilityColor = hint.color();
        cachedPreviewTypeNames = resolveTypeNamesForBadges(species, properties);
        cachedPreviewBadges = buildLivePreviewBadges(species, properties, hint);
        cachedPreviewMainLine = species + " / " + form;

        java.util.Optional<CobblemonSpeciesResolver.ParsedDisguise> currentParsed = java.util.Optional.of(parsed.get());
        cachedPreviewShinySelected = hasStandaloneProperty(properties, "shiny");
        cachedPreviewShinyToggleActive = hasActivePlayer() && canToggleShinyForCurrentTarget(currentParsed);
        cachedPreviewGender = detectGenderProperty(properties);
        cachedPreviewGenderToggleActive = hasActivePlayer() && canCycleGenderForCurrentTarget(currentParsed);
        cachedPreviewGenderIcon = genderIconFor(species, properties, cachedPreviewGender);
    }

    private enum GuiTab {
        FORMS,
        PROPERTIES,
        FAVORITES,
        RANDOM
    }

    private static final class_2960 MAIN_SHELL_TEXTURE = class_2960.method_60655("pocketmorph",
            "textures/gui/main_selector_shell.png");
    private String cachedPreviewTitle = "NO POKÉMON SELECTED";
    private String cachedPreviewFormLine = "Form: Default";
    private String cachedPreviewPropertiesLine = "Properties: default";
    private String cachedPreviewTraitsLine = "PocketMorph traits: unchecked";
    private java.util.List<String> cachedPreviewPropertiesLines = java.util.List.of("Properties: default");
    private java.util.List<String> cachedPreviewTraitLines = java.util.List.of("PocketMorph traits: unchecked");
    private java.util.List<String> cachedPreviewAvailabilityLines = java.util.List.of("Availability: enter a target");
    private String cachedPreviewAvailabilityLine = "Availability: enter a target";
    private int cachedPreviewAvailabilityColor = 0xA8B8D8;
    private java.util.List<PreviewBadge> cachedPreviewBadges = java.util.List.of();

    private java.util.List<String> cachedPreviewTypeNames = java.util.List.of();
    private String cachedPreviewMainLine = "Choose a base Pokémon";
    private String cachedPreviewSpecies = "";
    private String cachedPreviewProperties = "";
    private boolean cachedPreviewShinySelected = false;
    private boolean cachedPreviewShinyToggleActive = false;
    private float livePreviewZoom = 1.0F;
    private float livePreviewPanX = 0.0F;
    private float livePreviewPanY = 0.0F;
    private boolean cachedPreviewGenderToggleActive = false;
    private String cachedPreviewGender = "";
    private String cachedPreviewGenderIcon = "♂";

    private record PreviewBadge(String label, int fillColor, int borderColor, int textColor, String iconKey,
            String tooltipText) {
        private PreviewBadge(String label, int fillColor, int borderColor, int textColor) {
            this(label, fillColor, borderColor, textColor, null, null);
        }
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
            return new AvailabilityHint(message, 0x00A0A0A0, false);
        }
    }
    private String cachedSelectedSpeciesKey = "";
    private String cachedSelectedFormKey = "";

    private float livePreviewYawDegrees = 0.0F;
    private float livePreviewPitchDegrees = 0.0F;

    private class_4185 formsTabButton;

    private GuiTab activeTab = GuiTab.FORMS;
    private class_4185 propertiesTabButton;

    private class_4185 favoritesTabButton;

    private class_4185 randomTabButton;

    private int left;

    private int sectionFormsY;

    private void drawAccurateDeviceShell(class_332 context) {
        int top = getPanelTop();
        int frameX = left;
        int panelW = getPanelWidth();
        int panelH = getPanelHeight();
        context.method_25290(MAIN_SHELL_TEXTURE, frameX, top, 0.0F, 0.0F, panelW, panelH, 512, 512);

        int dividerX = left + getLeftPanelWidth() + scaled(18);
        context.method_25294(dividerX, getPreviewY(), dividerX + scaled(2), getAdvancedPanelY() - scaled(8), 0x804080D8);
    }

    private void drawBasePokemonPanel(class_332 context) {

        getPanelTop();
        int x = getLeftPanelX();
        int panelY = getPreviewY();
        int panelW = getLeftPanelWidth();
        int panelH = getAdvancedPanelY() - panelY - scaled(10);

        drawPanelBox(context, x, panelY, panelW, panelH, 0xC00D1422, 0x804080D8);
        context.method_27535(field_22793, class_2561.method_43470("BASE POKÉMON"), x + scaled(12), panelY + scaled(5), 0xDCEBFF);

        context.method_27535(field_22793, class_2561.method_43470(speciesBrowserDetail()), x + scaled(12), panelY + panelH - scaled(22), 0x9AACD0);
    }

    private void drawPreviewAndDetailsPanel(class_332 context) {
        int px = getPreviewX();
        int py = getPreviewY();
        int pw = getPreviewW();
        int ph = Math.max(getPreviewH(), sectionFormsY - scaled(10) - py);

        drawPanelBox(context, px, py, pw, ph, 0xC00B1220, 0x704080D8);

        int previewBoxX = px + scaled(12);
        int previewBoxY = py + scaled(12);
        int previewBoxW = Math.max(160, pw - scaled(24));
        int previewBoxH = Math.max(110, ph - scaled(24));
        context.method_25294(previewBoxX, previewBoxY, previewBoxX + previewBoxW, previewBoxY + previewBoxH, 0xA00A1B30);
        drawOutline(context, previewBoxX, previewBoxY, previewBoxW, previewBoxH, 0x5058B8FF);

        context.method_25294(previewBoxX + scaled(8), previewBoxY + previewBoxH - scaled(31), previewBoxX + previewBoxW - scaled(8), previewBoxY + previewBoxH - scaled(29), 0x8063C8FF);
        context.method_25294(previewBoxX + scaled(40), previewBoxY + previewBoxH - scaled(46), previewBoxX + previewBoxW - scaled(40), previewBoxY + previewBoxH - scaled(44), 0x5063C8FF);

        flushDrawContextForLivePreview(context);
        boolean livePreviewDrawn = PocketMorphLivePreviewRenderer.draw(context, cachedPreviewSpecies, cachedPreviewProperties, previewBoxX, previewBoxY, previewBoxW, previewBoxH, livePreviewYawDegrees, livePreviewPitchDegrees, livePreviewZoom, livePreviewPanX, livePreviewPanY);
        clearLivePreviewDepthBufferAfterModel();
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);

        if (!livePreviewDrawn) {
            drawTextClippedToWidth(context, cachedPreviewMainLine, previewBoxX + scaled(18), previewBoxY + (previewBoxH / 2) - scaled(6), Math.max(90, previewBoxW - scaled(36)), 0xFFFFFF);
            drawTextClippedToWidth(context, "Visual preview target", previewBoxX + scaled(18), previewBoxY + (previewBoxH / 2) + scaled(10), Math.max(90, previewBoxW - scaled(36)), 0x8098C0);
        }

        // Overlays are pushed forward so they render above the model.
        context.method_51448().method_22903();
        context.method_51448().method_46416(0.0F, 0.0F, 420.0F);
        try {
            long overlayStart = PerfDebugProfiler.begin();
            RenderSystem.disableDepthTest();

            drawLivePreviewOverlayHeader(context, previewBoxX, previewBoxY, previewBoxW, previewBoxH);
            drawLivePreviewTypeIcons(context, previewBoxX, previewBoxY, previewBoxW, previewBoxH);
            drawLivePreviewPropertyIcons(context, previewBoxX, previewBoxY, previewBoxW, previewBoxH);


            drawLivePreviewAbilityStatsPanel(context, previewBoxX, previewBoxY, previewBoxW, previewBoxH);
            drawLivePreviewFormOverlay(context, previewBoxX, previewBoxY, previewBoxW, previewBoxH);
            PerfDebugProfiler.record(PerfDebugProfiler.GUI_DRAW_PREVIEW_OVERLAYS, overlayStart);
        } finally {
            RenderSystem.depthMask(true);
            RenderSystem.disableDepthTest();
            context.method_51448().method_22909();
        }
    }

    private static volatile java.lang.reflect.Method drawContextDrawMethod;

    private static volatile boolean drawContextDrawLookupDone;

    // Flushes pending draw calls via a reflectively looked-up "draw" method, if the context has one.
    private static void flushDrawContextForLivePreview(class_332 context) {
        if (context == null) {
            return;
        }

        if (!drawContextDrawLookupDone) {
            drawContextDrawLookupDone = true;
            try {
                java.lang.reflect.Method found = null;
                try {
                    found = class_332.class.getMethod("draw");
                    found.setAccessible(true);
                } catch (Throwable ignored) {
                    found = class_332.class.getDeclaredMethod("draw");
                    found.setAccessible(true);
                }
                drawContextDrawMethod = found;
            } catch (Throwable ignored) {
                drawContextDrawMethod = null;
            }
        }

        java.lang.reflect.Method method = drawContextDrawMethod;
        if (method == null) {
            return;
        }
        try {
            method.invoke(context);
        } catch (Throwable ignored) {
        }
    }

    // Clears the depth buffer so the model does not occlude the overlays drawn after it.
    private static void clearLivePreviewDepthBufferAfterModel() {
        try {
            RenderSystem.depthMask(true);
            RenderSystem.clear(com.mojang.blaze3d.platform.GlConst.GL_DEPTH_BUFFER_BIT, false);
        } catch (Throwable ignored) {
        } finally {

            RenderSystem.disableDepthTest();
            RenderSystem.depthMask(false);
        }
    }

    private void drawWorkspacePanel(class_332 context) {

        int x = getRightPanelX();
        int y = sectionFormsY - scaled(10);
        int w = getPreviewW();
        int h = getAdvancedPanelY() - scaled(10) - y;
        drawPanelBox(context, x, y, w, h, 0xB00D1422, 0x604080D8);
        drawTabBackground(context, formsTabButton, activeTab == GuiTab.FORMS);
        drawTabBackground(context, propertiesTabButton, activeTab == GuiTab.PROPERTIES);
        drawTabBackground(context, favoritesTabButton, activeTab == GuiTab.FAVORITES);
        drawTabBackground(context, randomTabButton, activeTab == GuiTab.RANDOM);
        int titleY = getWorkspaceTitleY();
        if (activeTab == GuiTab.FORMS) {
            context.method_27535(field_22793, class_2561.method_43470("Search Forms"), x + scaled(16), titleY, 0xDCEBFF);

        } else if (activeTab != GuiTab.PROPERTIES) {
            if (activeTab == GuiTab.FAVORITES) {
                drawFavoritesTabContent(context);
            } else {
                drawRandomTabContent(context);
            }
        }

    }

    private void drawCompactPropertiesStatus(class_332 context, int x, int y, int width) {
        Optional<CobblemonSpeciesResolver.ParsedDisguise> parsed = parseCurrentTarget();
        AvailabilityHint hint = currentAvailabilityHint == null ? AvailabilityHint.neutral("Availability: unchecked") : currentAvailabilityHint;
        if (parsed.isPresent()) {
            String species = parsed.get().species();
            String form = describeFormLikeProperty(parsed.get().properties());
            drawTextClippedToWidth(context, "Target: " + species + " / " + form, x, y, width, 0xB8D8FF);
        } else {
            drawTextClippedToWidth(context, "Target: none selected", x, y, width, 0xB8B8B8);
        }
        drawTextClippedToWidth(context, hint.message(), x, y + 13, width, hint.color());
    }

    private void drawTargetDetailsInBox(class_332 context, int x, int y, int width) {
        Optional<CobblemonSpeciesResolver.ParsedDisguise> parsed = parseCurrentTarget();
        AvailabilityHint hint = currentAvailabilityHint == null ? AvailabilityHint.neutral("Availability: unchecked") : currentAvailabilityHint;
        if (parsed.isEmpty()) {
            String raw = targetField == null ? "" : targetField.method_1882().trim();
            String message = raw.isBlank()
                    ? "Species: none selected"
                    : "Species: unresolved - server validates on Transform";
            drawTextClippedToWidth(context, message, x, y, width, 0xB8B8B8);
            drawTextClippedToWidth(context, "Properties: n/a", x, y + 13, width, 0x808080);
            drawTextClippedToWidth(context, hint.message(), x, y + 26, width, hint.color());
            return;
        }
        String species = parsed.get().species();
        String properties = parsed.get().properties();
        String form = describeFormLikeProperty(properties);
        drawTextClippedToWidth(context, "Species: " + species + " | Form: " + form, x, y, width, 0xB8D8FF);
        drawTextClippedToWidth(context, "Properties: " + summarizeProperties(properties), x, y + 13, width, 0xA0A8C8);
        drawTextClippedToWidth(context, describePocketMorphTraitSummary(species, properties), x, y + 26, width, 0x9090C8);
        drawTextClippedToWidth(context, hint.message(), x, y + 39, width, hint.color());
    }

    private void drawAdvancedTargetPanel(class_332 context) {
        int y = getAdvancedPanelY();
        drawPanelBox(context, getAdvancedPanelX(), y, getAdvancedPanelW(), scaled(128), 0xB00A101C, 0x604080D8);
        context.method_27535(field_22793, class_2561.method_43470("ADVANCED TARGET PREVIEW"), getAdvancedPanelX() + scaled(12), y + scaled(8), 0xB8D8FF);
    }

    private void drawCustomActionButtons(class_332 context, int mouseX, int mouseY) {
        drawCustomActionButton(context, mouseX, mouseY, 0, "Transform", transformButton == null || transformButton.field_22763);
        drawCustomActionButton(context, mouseX, mouseY, 1, "Use Current Target", useCurrentButton == null || useCurrentButton.field_22763);
        drawCustomActionButton(context, mouseX, mouseY, 2, "Clear Transform", clearTransformButton == null || clearTransformButton.field_22763);
    }

    private void drawCustomActionButton(class_332 context, int mouseX, int mouseY, int index, String label, boolean active) {
        int x = getActionButtonX(index);
        int y = getActionButtonY();
        int w = getActionButtonWidth();
        int h = getButtonHeight();
        boolean hovered = mouseX >= x && mouseX <= x + w && mouseY >= y && mouseY <= y + h;
        int bg = !active ? 0x90505058 : hovered ? 0xD06A55A8 : 0xC0314268;
        int edge = !active ? 0x80708090 : hovered ? 0xFFD18BFF : 0xC063C8FF;
        context.method_25294(x, y, x + w, y + h, bg);
        drawOutline(context, x, y, w, h, edge);
        context.method_25294(x + 2, y + h - 3, x + w - 2, y + h - 1, active ? 0xCC8E4DFF : 0x70708090);
        context.method_27534(field_22793, class_2561.method_43470(label), x + (w / 2), y + Math.max(5, (h - 8) / 2), active ? 0xFFFFFF : 0xB8B8B8);
    }

    private boolean handleCustomActionClick(double mouseX, double mouseY) {
        int y = getActionButtonY();
        int h = getButtonHeight();
        if (mouseY < y || mouseY > y + h) {
            return false;
        }
        for (int i = 0; i < 3; i++) {
            int x = getActionButtonX(i);
            int w = getActionButtonWidth();
            if (mouseX >= x && mouseX <= x + w) {
                if (i == 0 && (transformButton == null || transformButton.field_22763)) {
                    applyTransform();
                } else if (i == 1 && (useCurrentButton == null || useCurrentButton.field_22763)) {
                    useCurrentTarget();
                } else if (i == 2 && (clearTransformButton == null || clearTransformButton.field_22763)) {
                    clearTransform();
                }
                return true;
            }
        }
        return false;
    }

    private void drawPropertyFieldPlaceholders(class_332 context) {
        drawTextFieldPlaceholder(context, nicknameField, "Nickname");
        drawTextFieldPlaceholder(context, displayedLevelField, "Displayed Level");
    }

    private void drawTextFieldPlaceholder(class_332 context, class_342 field, String label) {
        if (activeTab != GuiTab.PROPERTIES || field == null || !field.field_22764) {
            return;
        }
        String text = field.method_1882();
        if (text == null || text.isBlank()) {
            context.method_27535(field_22793, class_2561.method_43470(label == null ? "" : label), field.method_46426() + scaled(5), field.method_46427() + Math.max(5, (field.method_25364() - 8) / 2), 0x7088B0);
        }
    }

    private int getLivePreviewBadgeRailWidth() {
        return Math.max(94, Math.min(scaled(152), (getPreviewW() / 5) + scaled(8)));
    }

    private void drawLivePreviewBadges(class_332 context, int x, int y, int width, int height) {
        int labelY = y + scaled(7);
        drawTextClippedToWidth(context, "Badges", x + scaled(7), labelY, Math.max(60, width - scaled(14)), 0xDCEBFF);

        int badgeY = y + scaled(23);
        int badgeH = Math.max(15, scaled(17));
        int gap = Math.max(2, scaled(3));
        int maxBottom = y + height - scaled(7);
        java.util.List<PreviewBadge> badges = cachedPreviewBadges == null ? java.util.List.of() : cachedPreviewBadges;
        if (badges.isEmpty()) {
            drawPreviewBadge(context, new PreviewBadge("No data", 0x70304050, 0x805B6478, 0xFF9AA8C0), x + scaled(6), badgeY, width - scaled(12), badgeH);
            return;
        }

        int drawn = 0;
        for (PreviewBadge badge : badges) {
            if (badge == null) {
                continue;
            }
            if (badgeY + badgeH <= maxBottom) {
                drawPreviewBadge(context, badge, x + scaled(6), badgeY, width - scaled(12), badgeH);
                badgeY += badgeH + gap;
                drawn++;
            } else {
                // Out of room: show how many badges were left out.
                int remaining = badges.size() - drawn;
                if (remaining > 0) {
                    drawPreviewBadge(context, new PreviewBadge("+" + remaining, 0x70404870, 0xA07A8DFF, 0xFFC8D4FF), x + scaled(6), badgeY, width - scaled(12), badgeH);
                }
                break;
            }
        }
    }

    private void drawPreviewBadge(class_332 context, PreviewBadge badge, int x, int y, int width, int height) {
        context.method_25294(x, y, x + width, y + height, badge.fillColor());
        drawOutline(context, x, y, width, height, badge.borderColor());
        drawTextClippedToWidth(context, badge.label(), x + scaled(5), y + Math.max(3, (height - 8) / 2), Math.max(24, width - scaled(10)), badge.textColor());
    }
}
