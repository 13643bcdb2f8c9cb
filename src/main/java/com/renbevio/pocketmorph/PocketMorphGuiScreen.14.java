package com.renbevio.pocketmorph;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_342;
import net.minecraft.class_437;

public final class PocketMorphGuiScreen extends class_437 {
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

    private static String replaceOrAddKeyedProperty(String properties, String key, String value) {
        if (key == null || key.isBlank() || value == null || value.isBlank()) return properties == null ? "" : properties.trim();
        String normalizedKey = key.trim();
        String newToken = normalizedKey.toLowerCase(Locale.ROOT) + "=" + value.trim();
        if (properties == null || properties.isBlank()) return newToken;

        List<String> parts = new ArrayList<>();
        boolean replaced = false;
        for (String part : properties.trim().split("\\s+")) {
            int equals = part.indexOf('=');
            if (equals > 0) {
                String existingKey = part.substring(0, equals).trim();
                if (existingKey.equalsIgnoreCase(key)) {
                    if (!replaced) {
                        parts.add(newToken);
                        replaced = true;
                    }
                    continue;
                }
            }
            parts.add(part);
        }
        if (!replaced) parts.add(newToken);
        return String.join(" ", parts);
    }

    private static boolean looksLikePropertyToken(String value) {
        if (value == null || value.isBlank()) return false;
        String lower = value.toLowerCase(Locale.ROOT);
        return lower.contains("=")
            || lower.equals("shiny")
            || lower.equals("male")
            || lower.equals("female")
            || lower.equals("genderless")
            || lower.startsWith("scale")
            || lower.startsWith("cosmetic")
            || lower.startsWith("aspect");
    }

    private List<String> loadSpeciesNamesForBrowser() {
        List<String> cached = cachedSpeciesNamesForBrowser;
        if (cached != null) return cached;

        try {
            List<String> names = new ArrayList<>(CobblemonSpeciesResolver.listKnownSpeciesNamesForGui());
            names.removeIf(value -> value == null || value.isBlank());
            names.sort(Comparator.comparing(PocketMorphGuiScreen::normalizeSearch, String.CASE_INSENSITIVE_ORDER));
            List<String> immutable = Collections.unmodifiableList(names);
            cachedSpeciesNamesForBrowser = immutable;
            return immutable;
        } catch (Throwable t) {
            PocketMorph.LOGGER.debug("[{}] GUI species browser cache unavailable: {}", "PocketMorph", t.toString());
            return List.of();
        }
    }

    private static String normalizeSearch(String input) {
        if (input == null) return "";
        String cleaned = input.trim().toLowerCase(Locale.ROOT);
        int namespace = cleaned.indexOf(':');
        if (namespace >= 0 && namespace + 1 < cleaned.length()) {
            cleaned = cleaned.substring(namespace + 1);
        }
        return cleaned.replace(" ", "")
            .replace("-", "")
            .replace("_", "")
            .replace("'", "")
            .replace("’", "")
            .replace(".", "");
    }

    private void setActive(class_339 widget, boolean active) {
        if (widget != null) widget.field_22763 = active;
    }

    private class_342 targetField;
    private class_342 formSearchField;

    private class_342 nicknameField;

    private static List<String> cachedSpeciesNamesForBrowser = null;

    private List<FavoriteTransform> favoriteTransforms = List.of();
    private Set<String> favoriteTargetKeySet = Set.of();

    private int favoriteResultStart = 0;
    private String lastFinalizedFavoriteTarget = "";
    private String lastFinalizedFavoriteNickname = "";
    private String lastFinalizedFavoriteKey = "";
    private int favoriteCacheRevision = 0;
    private int lastObservedFavoriteLivePreviewRevision = Integer.MIN_VALUE;
    private String lastObservedFavoriteLivePreviewTarget = null;
    private String lastObservedFavoriteLivePreviewNickname = null;
    private String lastObservedFavoriteLivePreviewFinalizedKey = null;
    private boolean cachedCanFavoriteCurrentTarget = false;
    private boolean cachedCurrentTargetFavorited = false;

    private boolean randomIncludeForm = true;
    private boolean randomIncludeShiny = false;
    private boolean randomIncludeGender = false;
    private boolean randomIncludeScale = false;

    private int sectionFormsY;
    private GuiTab activeTab = GuiTab.FORMS;

    private void refreshFavoriteLivePreviewStateIfNeeded() {
        String targetText = targetField == null ? "" : targetField.method_1882();
        String nicknameText = readNicknameFieldForTransform();
        String finalizedKey = lastFinalizedFavoriteKey == null ? "" : lastFinalizedFavoriteKey;
        int revision = favoriteCacheRevision;

        if (revision == lastObservedFavoriteLivePreviewRevision
            && Objects.equals(targetText, lastObservedFavoriteLivePreviewTarget)
            && Objects.equals(nicknameText, lastObservedFavoriteLivePreviewNickname)
            && Objects.equals(finalizedKey, lastObservedFavoriteLivePreviewFinalizedKey)) {
            return;
        }

        lastObservedFavoriteLivePreviewRevision = revision;
        lastObservedFavoriteLivePreviewTarget = targetText;
        lastObservedFavoriteLivePreviewNickname = nicknameText;
        lastObservedFavoriteLivePreviewFinalizedKey = finalizedKey;

        if (finalizedKey.isBlank() || targetField == null) {
            cachedCanFavoriteCurrentTarget = false;
            cachedCurrentTargetFavorited = false;
            return;
        }

        String canonicalCurrentTarget = canonicalizeCurrentTargetText(targetText);
        String currentKey = favoriteKeyFromCanonical(canonicalCurrentTarget, nicknameText);
        cachedCanFavoriteCurrentTarget = !currentKey.isBlank() && currentKey.equals(finalizedKey);
        cachedCurrentTargetFavorited = cachedCanFavoriteCurrentTarget && favoriteTargetKeySet != null && favoriteTargetKeySet.contains(finalizedKey);
    }

    private String canonicalizeCurrentTargetText(String targetText) {
        if (targetText == null || targetText.isBlank()) return "";
        if (targetField != null && targetText.equals(targetField.method_1882())) {
            Optional<CobblemonSpeciesResolver.ParsedDisguise> parsed = parseCurrentTarget();
            if (parsed.isPresent()) {
                return joinSpeciesAndProperties(
                    parsed.get().species(),
                    canonicalizeGenderAppearanceProperties(parsed.get().properties())
                );
            }
        }
        return normalizeTargetGenderAppearance(targetText);
    }

    private static String favoriteKeyFromCanonical(String canonicalTarget, String nickname) {
        String cleanTarget = canonicalTarget == null ? "" : canonicalTarget.trim();
        if (cleanTarget.isBlank()) return "";
        return cleanTarget.toLowerCase(Locale.ROOT) + "|" + (nickname == null ? "" : nickname.trim().toLowerCase(Locale.ROOT));
    }

    private void drawFavoriteLivePreviewButton(class_332 context, int previewBoxX, int previewBoxY, int previewBoxW, int previewBoxH) {
        int size = getPreviewIconSize();
        int x = getFavoriteLivePreviewButtonX(previewBoxX, previewBoxY, previewBoxW, previewBoxH);
        int y = getFavoriteLivePreviewButtonY(previewBoxX, previewBoxY, previewBoxW, previewBoxH);
        refreshFavoriteLivePreviewStateIfNeeded();
        boolean enabled = cachedCanFavoriteCurrentTarget;
        boolean favored = enabled && cachedCurrentTargetFavorited;
        drawLivePreviewIconButton(context, x, y, size, favored ? "★" : "☆", favored, enabled, favored ? 0xFFFFD86B : 0xFFC9B8F8);
    }

    private int getFavoriteLivePreviewButtonX(int previewBoxX, int previewBoxY, int previewBoxW, int previewBoxH) {
        int size = getPreviewIconSize();
        int gap = scaled(6);
        int shinyX = previewBoxX + previewBoxW - size - scaled(8);
        int genderX = shinyX - size - gap;
        int scaleX = genderX - size - gap;
        return Math.max(previewBoxX + scaled(8), scaleX);
    }

    private int getFavoriteLivePreviewButtonY(int previewBoxX, int previewBoxY, int previewBoxW, int previewBoxH) {
        return previewBoxY + scaled(8);
    }

    private boolean isMouseOverFavoriteLivePreviewButton(double mouseX, double mouseY) {
        int px = getPreviewX() + scaled(12);
        int py = getPreviewY() + scaled(12);
        int pw = Math.max(160, getPreviewW() - scaled(24));
        int ph = Math.max(110, Math.max(getPreviewH(), sectionFormsY - scaled(10) - getPreviewY()) - scaled(24));
        int size = getPreviewIconSize();
        int x = getFavoriteLivePreviewButtonX(px, py, pw, ph);
        int y = getFavoriteLivePreviewButtonY(px, py, pw, ph);
        return mouseX >= x && mouseX <= x + size && mouseY >= y && mouseY <= y + size;
    }

    private boolean canFavoriteCurrentFinalizedTarget() {
        refreshFavoriteLivePreviewStateIfNeeded();
        return cachedCanFavoriteCurrentTarget;
    }

    private void toggleFavoriteForFinalizedTarget() {
        if (!canFavoriteCurrentFinalizedTarget()) {
            setStatus("Press Transform first.", "Favorites");
            return;
        }
        FavoriteTransform entry = new FavoriteTransform(lastFinalizedFavoriteTarget.trim(), lastFinalizedFavoriteNickname == null ? "" : lastFinalizedFavoriteNickname.trim());
        if (isFavoriteTarget(entry.target(), entry.nickname())) {
            removeFavoriteTarget(entry.target(), entry.nickname());
            setStatus("Favorite removed.", "Favorites");
        } else {
            addFavoriteTarget(entry);
            setStatus("Favorite saved.", "Favorites");
        }
        saveFavoriteTransforms(favoriteTransforms);
        updateButtonStates();
    }

    private void drawFavoriteCornerBadge(class_332 context, int x, int y, int w) {
        final long badgeStart = PerfDebugProfiler.begin();
        int s = scaled(30);
        context.method_51448().method_22903();
        context.method_51448().method_46416(0.0F, 0.0F, 800.0F);
        try {
            // Triangular corner badge: each row one pixel shorter than the one above.
            for (int i = 0; i < s; i++) {
                context.method_25294(x, y + i, x + Math.max(1, s - i), y + i + 1, 0xF0A45CFF);
            }
            context.method_27535(field_22793, class_2561.method_43470("★"), x + scaled(3), y + scaled(2), 0xFFFFF0A0);
        } finally {
            context.method_51448().method_22909();
            PerfDebugProfiler.record(PerfDebugProfiler.GUI_DRAW_FAVORITE_BADGES, badgeStart);
        }
    }

    private void drawFavoritesTabContent(class_332 context) {
        final long favoritesTabStart = PerfDebugProfiler.begin();
        try {
            int x = getRightPanelX() + scaled(16);
        int y = getWorkspaceCardsY();
        int w = getFormCardWidth();
        int h = getFormCardHeight();
        List<CachedFavoriteTransform> entries = getCachedFavoriteTransforms();
        if (entries.isEmpty()) {
            drawWrappedPanelHint(context, getRightPanelX() + scaled(22), getWorkspaceCardsY() + scaled(14),
                getWorkspaceInnerWidth() - scaled(44),
                "Transform first, then use the ★ button in Live Preview to save favorites.", 3);
            return;
        }
        int total = entries.size();
        clampFavoriteResultStart();
        int visible = Math.min(3, Math.max(0, total - favoriteResultStart));
        int clipX1 = getFormCardX(0) - scaled(4);
        int clipY1 = y - scaled(6);
        int clipX2 = Math.min(getRightPanelX() + getPreviewW() - scaled(22), getFormCardX(0) + getFavoriteGridWidth() + scaled(4));
        int clipY2 = getFavoriteCardsBottomY() + scaled(6);
        context.method_44379(clipX1, clipY1, clipX2, clipY2);
        try {
            for (int i = 0; i < visible; i++) {
                int index = favoriteResultStart + i;
                if (index >= total) break;

                CachedFavoriteTransform fav = entries.get(index);
                int cx = getFavoriteCardX(i);
                int cy = getFavoriteCardY(i);
                drawVirtualCard(context, cx, cy, w, h, false, false);
                drawFavoriteCardContent(context, fav, cx, cy, w, h);
            }
        } finally {
            context.method_44380();
        }
        int from = Math.min(total, favoriteResultStart + 1);
        int to = Math.min(total, favoriteResultStart + 3);
        drawTextClippedToWidth(context, "Favorites: " + from + "-" + to + " of " + total, x, getFavoriteCardsBottomY() + scaled(10), getWorkspaceInnerWidth(), 0xA8B8D8);
        } finally {
            PerfDebugProfiler.record(PerfDebugProfiler.GUI_DRAW_FAVORITES_TAB, favoritesTabStart);
        }
    }

    private void drawFavoriteCardContent(class_332 context, CachedFavoriteTransform cached, int x, int y, int w, int h) {
        final long favoriteCardStart = PerfDebugProfiler.begin();
        try {
            if (cached == null) return;
        String species = cached.species() == null ? "" : cached.species();
        String properties = cached.properties() == null ? "" : cached.properties();
        int labelH = scaled(14);
        boolean drawn = !species.isBlank() && PocketMorphSelectorSpriteRenderer.drawOrQueue(context, species, properties,
            x + scaled(4), y, Math.max(36, w - scaled(8)), Math.max(36, h - labelH + scaled(5)), true);
        if (!drawn) drawSelectorSpritePlaceholder(context, x + scaled(4), y, Math.max(36, w - scaled(8)), Math.max(36, h - labelH + scaled(5)), "★");
        drawBottomCardText(context, cached.displayName(), x + scaled(3), y + h - labelH, w - scaled(24), labelH, 0xFFFFFF);
        drawFavoriteCornerBadge(context, x, y, w);
        drawSmallRemoveButton(context, getFavoriteRemoveButtonX(x, w), getFavoriteRemoveButtonY(y), getFavoriteRemoveButtonSize());
        } finally {
            PerfDebugProfiler.record(PerfDebugProfiler.GUI_DRAW_FAVORITE_CARDS, favoriteCardStart);
        }
    }

    private void drawSmallRemoveButton(class_332 context, int x, int y, int s) {
        context.method_51448().method_22903();
        context.method_51448().method_46416(0.0F, 0.0F, 810.0F);
        try {
            context.method_25294(x, y, x + s, y + s, 0xF0A01828);
            drawOutline(context, x, y, s, s, 0xFFFFD0D8);
            int textY = y + Math.max(1, (s - field_22793.field_2000) / 2);
            context.method_27534(field_22793, class_2561.method_43470("×"), x + s / 2, textY, 0xFFFFFFFF);
        } finally {
            context.method_51448().method_22909();
        }
    }

    private int getFavoriteRemoveButtonSize() {
        return scaled(16);
    }

    private int getFavoriteRemoveButtonX(int cardX, int cardW) {
        int s = getFavoriteRemoveButtonSize();
        return cardX + cardW - s - scaled(3);
    }

    private int getFavoriteRemoveButtonY(int cardY) {
        return cardY + scaled(3);
    }

    private String favoriteDisplayName(FavoriteTransform fav) {
        if (fav == null || fav.target() == null || fav.target().isBlank()) return "Favorite";
        Optional<CobblemonSpeciesResolver.ParsedDisguise> parsed = CobblemonSpeciesResolver.parseSpeciesAndProperties(fav.target());
        if (parsed.isEmpty()) return fav.target();
        String form = describeFormLikeProperty(parsed.get().properties());
        String label = parsed.get().species();
        if (!form.equalsIgnoreCase("Default") && !form.isBlank()) label += " / " + form;
        return label;
    }

    private void drawRandomTabContent(class_332 context) {
        final long randomTabStart = PerfDebugProfiler.begin();
        try {
            int x = getRightPanelX() + scaled(18);
        int y = getWorkspaceCardsY() - scaled(12);
        int lineH = scaled(22);
        int boxW = getWorkspaceInnerWidth();

        int buttonW = scaled(116);
        int buttonX = x;
        int buttonY = y;
        int toggleX = x;
        int firstToggleY = buttonY + getButtonHeight() + scaled(12);

        drawVirtualActionButton(context, buttonX, buttonY, buttonW, getButtonHeight(), "Randomize", true);
        drawRandomToggle(context, toggleX, firstToggleY, "Forms", randomIncludeForm);
        drawRandomToggle(context, toggleX, firstToggleY + lineH, "Shiny", randomIncludeShiny);
        drawRandomToggle(context, toggleX, firstToggleY + lineH * 2, "Gender", randomIncludeGender);
        drawRandomToggle(context, toggleX, firstToggleY + lineH * 3, "Scale", randomIncludeScale);

        int infoX = x + scaled(164);
        int infoY = buttonY + scaled(1);
        int infoW = Math.max(scaled(220), x + boxW - infoX - scaled(16));
        int infoH = Math.max(scaled(72), getFormCardHeight() - scaled(12));
        context.method_25294(infoX - scaled(6), infoY - scaled(4), infoX + infoW + scaled(6), infoY + infoH, 0x50061020);
        drawOutline(context, infoX - scaled(6), infoY - scaled(4), infoW + scaled(12), infoH + scaled(4), 0x506FC8FF);
        drawWrappedText(context, "Uses visible/allowed species and existing server-side validation rules.", infoX, infoY, infoW, 4, 0x9AACD0);
        } finally {
            PerfDebugProfiler.record(PerfDebugProfiler.GUI_DRAW_RANDOM_TAB, randomTabStart);
        }
    }

    private void drawRandomToggle(class_332 context, int x, int y, String label, boolean checked) {
        int box = scaled(14);
        context.method_25294(x, y, x + box, y + box, checked ? 0xC05E31B8 : 0x90203044);
        drawOutline(context, x, y, box, box, checked ? 0xFFD18BFF : 0x907A8EB8);
        if (checked) {
            context.method_27535(field_22793, class_2561.method_43470("✓"), x + scaled(3), y - scaled(1), 0xFFFFFF);
        }
        context.method_27535(field_22793, class_2561.method_43470(label), x + box + scaled(8), y + scaled(2), 0xDCEBFF);
    }

    private void drawVirtualActionButton(class_332 context, int x, int y, int w, int h, String label, boolean active) {
        context.method_25294(x, y, x + w, y + h, active ? 0xB0354D76 : 0x80505050);
        drawOutline(context, x, y, w, h, active ? 0xC063C8FF : 0x80807F80);
        context.method_27534(field_22793, class_2561.method_43470(label), x + w / 2, y + Math.max(5, (h - 8) / 2), active ? 0xFFFFFF : 0xA0A0A0);
    }

    private boolean handleFavoriteRandomTabClick(double mouseX, double mouseY) {
        if (activeTab == GuiTab.FAVORITES) return handleFavoritesTabClick(mouseX, mouseY);
        if (activeTab == GuiTab.RANDOM) return handleRandomTabClick(mouseX, mouseY);
        return false;
    }

    private boolean handleFavoritesTabClick(double mouseX, double mouseY) {
        List<CachedFavoriteTransform> entries = getCachedFavoriteTransforms();
        if (entries.isEmpty()) return false;
        clampFavoriteResultStart();
        int w = getFormCardWidth();
        int h = getFormCardHeight();
        int visible = Math.min(3, Math.max(0, entries.size() - favoriteResultStart));
        for (int i = 0; i < visible; i++) {
            int index = favoriteResultStart + i;
            if (index >= entries.size()) break;

            int x = getFavoriteCardX(i);
            int y = getFavoriteCardY(i);

            int removeSize = getFavoriteRemoveButtonSize();
            int removeX = getFavoriteRemoveButtonX(x, w);
            int removeY = getFavoriteRemoveButtonY(y);
            if (mouseX >= removeX && mouseX <= removeX + removeSize && mouseY >= removeY && mouseY <= removeY + removeSize) {
                FavoriteTransform removed = entries.get(index).favorite();
                removeFavoriteTarget(removed.target(), removed.nickname());
                saveFavoriteTransforms(favoriteTransforms);
                setStatus("Favorite removed.", "Favorites");
                return true;
            }
            if (mouseX >= x && mouseX <= x + w && mouseY >= y && mouseY <= y + h) {
                loadFavoriteTarget(entries.get(index).favorite());
                return true;
            }
        }
        return false;
    }

    private void loadFavoriteTarget(FavoriteTransform fav) {
        if (fav == null || fav.target() == null || fav.target().isBlank() || targetField == null) return;
        setCanonicalTargetText(fav.target());
        if (nicknameField != null) nicknameField.method_1852(fav.nickname() == null ? "" : fav.nickname());
        if (formSearchField != null) formSearchField.method_1852("");
        updateSpeciesResults(true);
        updateFormResults(true);
        updateAvailabilityHint(true);
        updateCachedPreviewLines();
        updateButtonStates();
        setStatus("Favorite loaded.", "Favorites");
    }

    private boolean handleRandomTabClick(double mouseX, double mouseY) {
        int x = getRightPanelX() + scaled(18);
        int y = getWorkspaceCardsY() - scaled(12);
        int lineH = scaled(22);
        int buttonW = scaled(116);
        int buttonX = x;
        int buttonY = y;
        int firstToggleY = buttonY + getButtonHeight() + scaled(12);

        for (int i = 0; i < 4; i++) {
            int ty = firstToggleY + lineH * i;
            if (mouseX >= x && mouseX <= x + scaled(140) && mouseY >= ty - scaled(2) && mouseY <= ty + lineH) {
                if (i == 0) randomIncludeForm = !randomIncludeForm;
                if (i == 1) randomIncludeShiny = !randomIncludeShiny;
                if (i == 2) randomIncludeGender = !randomIncludeGender;
                if (i == 3) randomIncludeScale = !randomIncludeScale;
                setStatus("Updated random options", "Random");
                return true;
            }
        }
        if (mouseX >= buttonX && mouseX <= buttonX + buttonW && mouseY >= buttonY && mouseY <= buttonY + getButtonHeight()) {
            rollRandomTarget();
            return true;
        }
        return false;
    }

}
