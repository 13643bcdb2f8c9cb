package com.renbevio.pocketmorph;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_437;

public final class PocketMorphGuiScreen extends class_437 {
    private static final class_2960 POCKETMORPH_ABILITY_ICONS_TEXTURE = class_2960.method_60655("pocketmorph", "textures/gui/live_preview_ability_icons.png");
    private List<PreviewBadge> cachedPreviewBadges = List.of();
    private String cachedPreviewSpecies = "";
    private boolean cachedPreviewShinySelected = false;
    private boolean cachedPreviewShinyToggleActive = false;
    private boolean cachedPreviewGenderToggleActive = false;
    private String cachedPreviewGender = "";
    private String cachedPreviewGenderIcon = "♂";
    private float livePreviewYawDegrees = 0.0f;
    private float livePreviewPitchDegrees = 0.0f;
    private float livePreviewZoom = 1.0f;
    private float livePreviewPanX = 0.0f;
    private float livePreviewPanY = 0.0f;
    private boolean livePreviewDragging = false;
    private boolean livePreviewPanning = false;
    private double livePreviewLastDragX = 0.0;
    private double livePreviewLastDragY = 0.0;
    private String livePreviewInteractionTargetKey = "";
    private boolean cachedCanFavoriteCurrentTarget = false;
    private boolean cachedCurrentTargetFavorited = false;
    private int sectionFormsY;

    private int cobblemonTypeIconIndex(String type) {
        String clean = type == null ? "" : type.trim().toLowerCase(Locale.ROOT).replace("_", "-").replace(" ", "-");
        return switch (clean) {
            case "normal" -> 0;
            case "fire" -> 1;
            case "water" -> 2;
            case "grass" -> 3;
            case "electric" -> 4;
            case "ice" -> 5;
            case "fighting" -> 6;
            case "poison" -> 7;
            case "ground" -> 8;
            case "flying" -> 9;
            case "psychic" -> 10;
            case "bug" -> 11;
            case "rock" -> 12;
            case "ghost" -> 13;
            case "dragon" -> 14;
            case "dark" -> 15;
            case "steel" -> 16;
            case "fairy" -> 17;
            default -> -1;
        };
    }

    private void drawLivePreviewAbilityStatsPanel(class_332 context, int previewBoxX, int previewBoxY, int previewBoxW, int previewBoxH) {
        List<PreviewBadge> badges = this.cachedPreviewBadges == null ? List.of() : this.cachedPreviewBadges;
        if (badges.isEmpty()) {
            return;
        }
        int panelW = this.getLivePreviewRightPanelWidth(previewBoxW);
        int panelX = this.getLivePreviewRightPanelX(previewBoxX, previewBoxW, panelW);
        int panelY = this.getLivePreviewRightPanelTop(previewBoxY);
        int maxBottom = previewBoxY + previewBoxH - this.scaled(26);
        List<PreviewBadge> abilities = this.previewAbilityBadges(badges);
        String atk = this.previewStatValue(badges, "atk");
        String spd = this.previewStatValue(badges, "spd");
        boolean hasStats = atk != null || spd != null;
        if (abilities.isEmpty() && !hasStats) {
            return;
        }
        int iconSize = this.getAbilityIconSize();
        int gap = this.scaled(4);
        int headerH = this.getPreviewPanelHeaderHeight();
        int statsY = panelY;
        if (!abilities.isEmpty()) {
            int iconY = this.drawPreviewPanelHeader(context, "ABILITIES", panelX, panelY, panelW);
            int rowW = iconSize * 2 + gap;
            int baseX = panelX + Math.max(0, (panelW - rowW) / 2);
            int drawn = 0;
            int drawnLimit = Math.min(4, abilities.size());
            for (PreviewBadge badge : abilities) {
                if (drawn >= drawnLimit) {
                    break;
                }
                int row = drawn / 2;
                int col = drawn % 2;
                int x = baseX + col * (iconSize + gap);
                int y = iconY + row * (iconSize + gap);
                if (y + iconSize <= maxBottom) {
                    this.drawPreviewAbilityIconBadge(context, badge, x, y, iconSize);
                }
                ++drawn;
            }
            int rows = Math.max(1, (drawnLimit + 1) / 2);
            statsY = iconY + rows * iconSize + Math.max(0, rows - 1) * gap + this.scaled(9);
        }
        if (!hasStats || statsY + headerH + this.getPreviewStatBlockHeight(atk, spd, panelW) > maxBottom + this.scaled(4)) {
            return;
        }
        int y = this.drawPreviewPanelHeader(context, "STATS", panelX, statsY, panelW);
        this.drawPreviewStatRow(context, panelX, y, panelW, atk, spd);
    }

    private int getLivePreviewRightPanelWidth(int previewBoxW) {
        return Math.max(this.scaled(86), Math.min(this.scaled(104), previewBoxW / 6));
    }

    private int getLivePreviewRightPanelX(int previewBoxX, int previewBoxW, int panelW) {
        int iconButtonSize = this.getPreviewIconSize();
        int gap = this.scaled(6);
        int iconClusterRight = previewBoxX + previewBoxW - this.scaled(8);
        int iconClusterW = iconButtonSize * 2 + gap;
        int iconClusterCenter = iconClusterRight - iconClusterW / 2;
        int x = iconClusterCenter - panelW / 2;
        int minX = previewBoxX + this.scaled(8);
        int maxX = previewBoxX + previewBoxW - panelW - this.scaled(8);
        return Math.max(minX, Math.min(maxX, x));
    }

    private int getLivePreviewRightPanelTop(int previewBoxY) {
        return previewBoxY + this.scaled(8) + this.getPreviewIconSize() + this.scaled(7);
    }

    private int getAbilityIconSize() {
        return 20;
    }

    private int getPreviewPanelHeaderHeight() {
        return this.scaled(18);
    }

    private int drawPreviewPanelHeader(class_332 context, String label, int x, int y, int width) {
        int h = this.getPreviewPanelHeaderHeight();
        int textW = this.cachedGuiTextWidth(label);
        int textX = x + Math.max(2, (width - textW) / 2);
        context.method_27535(this.field_22793, class_2561.method_43470(label), textX, y + this.scaled(1), 12446719);
        int underlineY = y + this.scaled(15);
        context.method_25294(x + this.scaled(8), underlineY, x + width - this.scaled(8), underlineY + this.scaled(1), -2141669121);
        return y + h;
    }

    private int getPreviewStatBlockHeight(String atk, String spd, int width) {
        int h = this.scaled(17);
        int gap = this.scaled(2);
        if (atk != null && spd != null) {
            String combined = "ATK: " + atk + " | SPE: " + spd;
            if (this.cachedGuiTextWidth(combined) <= width - this.scaled(12)) {
                return h;
            }
            return h * 2 + gap;
        }
        return h;
    }

    private void drawPreviewStatRow(class_332 context, int x, int y, int width, String atk, String spd) {
        int h = this.scaled(17);
        if (atk != null && spd != null) {
            String combined = "ATK: " + atk + " | SPE: " + spd;
            if (this.cachedGuiTextWidth(combined) <= width - this.scaled(12)) {
                this.drawPreviewStatPill(context, x, y, width, h, combined);
            } else {
                this.drawPreviewStatPill(context, x, y, width, h, "ATK: " + atk);
                this.drawPreviewStatPill(context, x, y + h + this.scaled(2), width, h, "SPE: " + spd);
            }
        } else if (atk != null) {
            this.drawPreviewStatPill(context, x, y, width, h, "ATK: " + atk);
        } else if (spd != null) {
            this.drawPreviewStatPill(context, x, y, width, h, "SPE: " + spd);
        }
    }

    private void drawPreviewStatPill(class_332 context, int x, int y, int width, int height, String text) {
        context.method_25294(x, y, x + width, y + height, -804909024);
        this.drawOutline(context, x, y, width, height, -1871722241);
        this.drawTextClippedCentered(context, text, x + this.scaled(4), y, Math.max(28, width - this.scaled(8)), height, 14216447);
    }

    private List<PreviewBadge> previewAbilityBadges(List<PreviewBadge> badges) {
        if (badges == null || badges.isEmpty()) {
            return List.of();
        }
        ArrayList<PreviewBadge> out = new ArrayList<PreviewBadge>();
        for (PreviewBadge badge : badges) {
            String lower = badge == null || badge.label() == null ? "" : badge.label().trim().toLowerCase(Locale.ROOT);
            String iconKey = badge == null || badge.iconKey() == null ? "" : badge.iconKey().trim().toLowerCase(Locale.ROOT);
            if (!lower.equals("fly") && !lower.equals("water") && !lower.equals("fire") && !lower.equals("lava") && !lower.equals("mine") && !lower.equals("speed") && !iconKey.equals("speed_up") && !iconKey.equals("speed_down")) continue;
            out.add(badge);
        }
        return out;
    }

    private String previewStatValue(List<PreviewBadge> badges, String stat) {
        if (badges == null || stat == null) {
            return null;
        }
        String prefix = stat.trim().toLowerCase(Locale.ROOT);
        for (PreviewBadge badge : badges) {
            String label = badge == null || badge.label() == null ? "" : badge.label().trim();
            String lower = label.toLowerCase(Locale.ROOT);
            if (!lower.startsWith(prefix + " ")) continue;
            return label.substring(label.indexOf(32) + 1).trim();
        }
        return null;
    }

    private void drawPreviewAbilityIconBadge(class_332 context, PreviewBadge badge, int x, int y, int size) {
        int index = this.abilityIconIndex(badge);
        if (index >= 0) {
            context.method_25290(POCKETMORPH_ABILITY_ICONS_TEXTURE, x, y, index * 20, 0.0f, size, size, 120, 20);
        } else {
            this.drawPreviewIconBase(context, x, y, size, -1339013024, -1063601921);
            context.method_27534(this.field_22793, class_2561.method_43470("?"), x + size / 2, y + Math.max(5, (size - 8) / 2), -1379585);
        }
    }

    // Column of the badge's icon in the ability icon sheet, or -1 if it has none.
    private int abilityIconIndex(PreviewBadge badge) {
        String key = badge == null ? "" : (badge.iconKey() == null || badge.iconKey().isBlank() ? badge.label() : badge.iconKey());
        String lower = key == null ? "" : key.trim().toLowerCase(Locale.ROOT);
        return switch (lower) {
            case "fly" -> 0;
            case "water" -> 1;
            case "fire", "lava" -> 2;
            case "mine" -> 3;
            case "speed", "speed_up" -> 4;
            case "speed_down" -> 5;
            default -> -1;
        };
    }

    private String abilityTooltip(PreviewBadge badge) {
        if (badge != null && badge.tooltipText() != null && !badge.tooltipText().isBlank()) {
            return badge.tooltipText();
        }
        String lower = badge == null || badge.label() == null ? "" : badge.label().trim().toLowerCase(Locale.ROOT);
        return switch (lower) {
            case "fly" -> "Ability: Flight";
            case "water" -> "Ability: Water Travel";
            case "fire", "lava" -> "Ability: Fire/Lava";
            case "mine" -> "Ability: Mining";
            case "speed" -> PocketMorphConfig.getEffectiveGroundMovementSpeedMode() == PocketMorphConfig.GroundMovementSpeedMode.ALL_BY_BASE_STAT ? "Ability: Ground Speed Scaling" : "Ability: Speed Boost";
            default -> "";
        };
    }

    private void drawPreviewIconBase(class_332 context, int x, int y, int size, int fill, int border) {
        context.method_25294(x, y, x + size, y + size, fill);
        this.drawOutline(context, x, y, size, size, border);
        context.method_25294(x + 2, y + 2, x + size - 2, y + Math.max(4, size / 3), 587202559);
        context.method_25294(x + 2, y + size - 3, x + size - 2, y + size - 2, 1426063360);
    }

    private void drawLivePreviewPropertyIcons(class_332 context, int previewBoxX, int previewBoxY, int previewBoxW, int previewBoxH) {
        if (this.cachedPreviewSpecies == null || this.cachedPreviewSpecies.isBlank()) {
            return;
        }
        boolean shiny = this.cachedPreviewShinySelected;
        boolean shinyActive = this.hasActivePlayer() && this.cachedPreviewShinyToggleActive;
        boolean genderActive = this.hasActivePlayer() && this.cachedPreviewGenderToggleActive;
        String gender = this.cachedPreviewGender == null ? "" : this.cachedPreviewGender;
        String genderIcon = this.cachedPreviewGenderIcon == null || this.cachedPreviewGenderIcon.isBlank() ? "♂" : this.cachedPreviewGenderIcon;
        int size = this.getPreviewIconSize();
        int gap = this.scaled(6);
        int shinyX = previewBoxX + previewBoxW - size - this.scaled(8);
        int genderX = shinyX - size - gap;
        int y = previewBoxY + this.scaled(8);
        this.drawLivePreviewIconButton(context, shinyX, y, size, "✦", shiny, shinyActive, shiny ? -10133 : -3557128);
        this.drawLivePreviewIconButton(context, genderX, y, size, genderIcon, !gender.isBlank(), genderActive, PocketMorphGuiScreen.genderColor(gender));
        this.drawFavoriteLivePreviewButton(context, previewBoxX, previewBoxY, previewBoxW, previewBoxH);
    }

    private void drawLivePreviewIconButton(class_332 context, int x, int y, int size, String icon, boolean selected, boolean active, int accentColor) {
        int bg = active ? (selected ? -802741680 : -1072686544) : -2143270824;
        int border = active ? (selected ? accentColor : -1064654632) : -2141494152;
        context.method_25294(x, y, x + size, y + size, bg);
        this.drawOutline(context, x, y, size, size, border);
        if (selected && active) {
            context.method_25294(x + 2, y + size - 3, x + size - 2, y + size - 1, accentColor);
        }
        int textColor = active ? accentColor : -7695704;
        String safeIcon = icon == null || icon.isBlank() ? "—" : icon;
        context.method_27534(this.field_22793, class_2561.method_43470(safeIcon), x + size / 2, y + Math.max(5, (size - 8) / 2), textColor);
    }

    private int getPreviewIconSize() {
        return Math.max(18, this.scaled(24));
    }

    private boolean isMouseOverLivePreviewIcon(double mouseX, double mouseY, boolean genderIcon) {
        if (this.cachedPreviewSpecies == null || this.cachedPreviewSpecies.isBlank()) {
            return false;
        }
        int px = this.getPreviewX();
        int py = this.getPreviewY();
        int pw = this.getPreviewW();
        int previewBoxX = px + this.scaled(12);
        int previewBoxY = py + this.scaled(12);
        int previewBoxW = Math.max(160, pw - this.scaled(24));
        int size = this.getPreviewIconSize();
        int gap = this.scaled(6);
        int shinyX = previewBoxX + previewBoxW - size - this.scaled(8);
        int x = genderIcon ? shinyX - size - gap : shinyX;
        int y = previewBoxY + this.scaled(8);
        return mouseX >= x && mouseX <= x + size && mouseY >= y && mouseY <= y + size;
    }

    private boolean isMouseOverLivePreviewBox(double mouseX, double mouseY) {
        if (this.cachedPreviewSpecies == null || this.cachedPreviewSpecies.isBlank()) {
            return false;
        }
        int px = this.getPreviewX();
        int py = this.getPreviewY();
        int pw = this.getPreviewW();
        int ph = Math.max(this.getPreviewH(), this.sectionFormsY - this.scaled(10) - py);
        int previewBoxX = px + this.scaled(12);
        int previewBoxY = py + this.scaled(12);
        int previewBoxW = Math.max(160, pw - this.scaled(24));
        int previewBoxH = Math.max(110, ph - this.scaled(24));
        return mouseX >= previewBoxX && mouseX <= previewBoxX + previewBoxW && mouseY >= previewBoxY && mouseY <= previewBoxY + previewBoxH;
    }

    private String livePreviewInteractionKey(String species, String properties) {
        String speciesKey = PocketMorphGuiScreen.normalizeSearch(species == null ? "" : species);
        if (speciesKey.isBlank()) {
            return "";
        }
        String formKey = PocketMorphGuiScreen.normalizeSearch(this.describeSelectedFormForHeader(properties == null ? "" : properties));
        return speciesKey + "|" + formKey;
    }

    private void resetLivePreviewViewForTarget(String targetKey) {
        String key = targetKey == null ? "" : targetKey;
        if (key.equals(this.livePreviewInteractionTargetKey)) {
            return;
        }
        this.livePreviewInteractionTargetKey = key;
        this.resetLivePreviewView();
    }

    private void resetLivePreviewView() {
        this.livePreviewYawDegrees = 0.0f;
        this.livePreviewPitchDegrees = 0.0f;
        this.livePreviewZoom = 1.0f;
        this.livePreviewPanX = 0.0f;
        this.livePreviewPanY = 0.0f;
        this.livePreviewDragging = false;
        this.livePreviewPanning = false;
        this.livePreviewLastDragX = 0.0;
        this.livePreviewLastDragY = 0.0;
    }

    private void beginLivePreviewDrag(double mouseX, double mouseY) {
        this.livePreviewDragging = true;
        this.livePreviewPanning = false;
        this.livePreviewLastDragX = mouseX;
        this.livePreviewLastDragY = mouseY;
    }

    private void beginLivePreviewPan(double mouseX, double mouseY) {
        this.livePreviewPanning = true;
        this.livePreviewDragging = false;
        this.livePreviewLastDragX = mouseX;
        this.livePreviewLastDragY = mouseY;
    }

    private void dragLivePreview(double mouseX, double mouseY, double deltaX, double deltaY) {
        double dx = Double.isFinite(deltaX) ? deltaX : mouseX - this.livePreviewLastDragX;
        double dy = Double.isFinite(deltaY) ? deltaY : mouseY - this.livePreviewLastDragY;
        this.livePreviewYawDegrees = PocketMorphGuiScreen.wrapDegrees(this.livePreviewYawDegrees + (float)(dx * 0.65));
        this.livePreviewPitchDegrees = PocketMorphGuiScreen.clampFloat(this.livePreviewPitchDegrees - (float)(dy * 0.35), -18.0f, 18.0f);
        this.livePreviewLastDragX = mouseX;
        this.livePreviewLastDragY = mouseY;
    }

    private void panLivePreview(double mouseX, double mouseY, double deltaX, double deltaY) {
        double dx = Double.isFinite(deltaX) ? deltaX : mouseX - this.livePreviewLastDragX;
        double dy = Double.isFinite(deltaY) ? deltaY : mouseY - this.livePreviewLastDragY;
        int py = this.getPreviewY();
        int pw = this.getPreviewW();
        int ph = Math.max(this.getPreviewH(), this.sectionFormsY - this.scaled(10) - py);
        float maxPanX = Math.max(28.0f, Math.max(160, pw - this.scaled(24)) * 0.46f);
        float maxPanUp = Math.max(42.0f, Math.max(110, ph - this.scaled(24)) * 0.74f);
        float maxPanDown = Math.max(28.0f, Math.max(110, ph - this.scaled(24)) * 0.48f);
        this.livePreviewPanX = PocketMorphGuiScreen.clampFloat(this.livePreviewPanX + (float)dx, -maxPanX, maxPanX);
        this.livePreviewPanY = PocketMorphGuiScreen.clampFloat(this.livePreviewPanY + (float)dy, -maxPanUp, maxPanDown);
        this.livePreviewLastDragX = mouseX;
        this.livePreviewLastDragY = mouseY;
    }

    private boolean zoomLivePreview(double amount) {
        if (amount == 0.0 || !Double.isFinite(amount)) {
            return false;
        }
        float old = this.livePreviewZoom;
        this.livePreviewZoom = PocketMorphGuiScreen.clampFloat(this.livePreviewZoom + (float)(amount * 0.08), 0.7f, 2.2f);
        return Math.abs(old - this.livePreviewZoom) > 1.0E-4f;
    }

    private static float clampFloat(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    private static float wrapDegrees(float value) {
        float wrapped = value % 360.0f;
        if (wrapped > 180.0f) {
            wrapped -= 360.0f;
        } else if (wrapped < -180.0f) {
            wrapped += 360.0f;
        }
        return wrapped;
    }

    private void drawLivePreviewHoverTooltip(class_332 context, int mouseX, int mouseY) {
        String tooltip = this.livePreviewTooltipAt(mouseX, mouseY);
        if (tooltip == null || tooltip.isBlank()) {
            return;
        }
        context.method_51448().method_22903();
        context.method_51448().method_46416(0.0f, 0.0f, 960.0f);
        try {
            this.drawMiniTooltip(context, tooltip, mouseX + this.scaled(10), mouseY + this.scaled(10));
        } finally {
            context.method_51448().method_22909();
        }
    }

    private String livePreviewTooltipAt(double mouseX, double mouseY) {
        if (this.cachedPreviewSpecies == null || this.cachedPreviewSpecies.isBlank()) {
            return "";
        }
        int px = this.getPreviewX();
        int py = this.getPreviewY();
        int pw = this.getPreviewW();
        int ph = Math.max(this.getPreviewH(), this.sectionFormsY - this.scaled(10) - py);
        int previewBoxX = px + this.scaled(12);
        int previewBoxY = py + this.scaled(12);
        int previewBoxW = Math.max(160, pw - this.scaled(24));
        int previewBoxH = Math.max(110, ph - this.scaled(24));
        if (mouseX < previewBoxX || mouseX > previewBoxX + previewBoxW || mouseY < previewBoxY || mouseY > previewBoxY + previewBoxH) {
            return "";
        }
        if (this.isMouseOverFavoriteLivePreviewButton(mouseX, mouseY)) {
            this.refreshFavoriteLivePreviewStateIfNeeded();
            if (!this.cachedCanFavoriteCurrentTarget) {
                return "Press Transform first";
            }
            return this.cachedCurrentTargetFavorited ? "Remove favorite" : "Save favorite";
        }
        if (this.isMouseOverLivePreviewIcon(mouseX, mouseY, false)) {
            return "Toggle Shiny";
        }
        if (this.isMouseOverLivePreviewIcon(mouseX, mouseY, true)) {
            return "Change Gender";
        }
        List<PreviewBadge> badges = this.cachedPreviewBadges == null ? List.of() : this.cachedPreviewBadges;
        return this.livePreviewAbilityTooltipAt(mouseX, mouseY, previewBoxX, previewBoxY, previewBoxW, previewBoxH, badges);
    }

    private record PreviewBadge(String label, int fillColor, int borderColor, int textColor, String iconKey, String tooltipText) {
        private PreviewBadge(String label, int fillColor, int borderColor, int textColor) {
            this(label, fillColor, borderColor, textColor, null, null);
        }
    }
}
