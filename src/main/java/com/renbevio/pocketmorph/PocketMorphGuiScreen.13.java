package com.renbevio.pocketmorph;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Optional;
import net.minecraft.class_342;
import net.minecraft.class_437;

public final class PocketMorphGuiScreen extends class_437 {
    private class_342 speciesSearchField;
    private class_342 targetField;
    private class_342 formSearchField;
    private class_342 scaleValueField;
    private class_342 displayedLevelField;
    private String lastObservedTargetText = null;
    private boolean pendingScaleSliderRefresh = false;
    private String pendingScaleSliderTarget = "";
    private long nextScaleSliderPreviewRefreshMillis = 0L;
    private ScaleSliderWidget scaleSlider;
    private int speciesResultStart = 0;
    private int formResultStart = 0;

    private void adjustScaleProperty(float delta) {
        Optional<CobblemonSpeciesResolver.ParsedDisguise> parsed = this.parseCurrentTarget();
        if (parsed.isEmpty()) {
            this.setStatus("Select a valid species before changing scale", "Target Details");
            return;
        }
        float current = PocketMorphGuiScreen.extractScaleValue(parsed.get().properties()).orElse(Float.valueOf(1.0f)).floatValue();
        float next = Math.max(0.1f, PocketMorphGuiScreen.roundToTenthStep(current + delta));
        String scaleIssue = PocketMorphConfig.validateRequestedScale(Float.valueOf(next), PocketMorphConfig.getEffectiveServerTransformations());
        if (scaleIssue != null) {
            this.setStatus("Scale blocked: " + scaleIssue, "Target Details");
            return;
        }
        String nextProperties = PocketMorphGuiScreen.replaceOrAddKeyedProperty(parsed.get().properties(), "scale", PocketMorphGuiScreen.formatScaleValue(next));
        this.setTargetTextAndRefresh(PocketMorphGuiScreen.joinSpeciesAndProperties(parsed.get().species(), nextProperties), "Set scale=" + PocketMorphGuiScreen.formatScaleValue(next), "Target Details");
    }

    private void applyScaleSliderValue(double sliderValue) {
        Optional<CobblemonSpeciesResolver.ParsedDisguise> parsed = this.parseCurrentTarget();
        if (parsed.isEmpty()) {
            return;
        }
        float next = this.scaleFromSliderValue(sliderValue);
        String formatted = PocketMorphGuiScreen.formatScaleValue(next);
        String nextProperties = PocketMorphGuiScreen.replaceOrAddKeyedProperty(parsed.get().properties(), "scale", formatted);
        String nextTarget = PocketMorphGuiScreen.joinSpeciesAndProperties(parsed.get().species(), nextProperties);
        String currentTarget = this.targetField == null ? "" : this.targetField.method_1882();
        if (nextTarget.equals(currentTarget)) {
            return;
        }
        if (this.targetField != null) {
            this.targetField.method_1852(nextTarget);
        }
        if (this.scaleValueField != null) {
            this.scaleValueField.method_1852(formatted);
        }
        this.pendingScaleSliderRefresh = true;
        this.pendingScaleSliderTarget = nextTarget;
        this.lastObservedTargetText = nextTarget;
        // Rebuild the preview lines at most once every 350 ms while the slider moves.
        long now = System.currentTimeMillis();
        if (now >= this.nextScaleSliderPreviewRefreshMillis) {
            this.nextScaleSliderPreviewRefreshMillis = now + 350L;
            this.updateCachedPreviewLines();
        }
    }

    private void flushPendingScaleSliderRefresh() {
        if (!this.pendingScaleSliderRefresh) {
            return;
        }
        this.pendingScaleSliderRefresh = false;
        String target = this.targetField == null ? "" : this.targetField.method_1882();
        Optional<CobblemonSpeciesResolver.ParsedDisguise> parsed = this.parseCurrentTarget();
        if (parsed.isPresent()) {
            float current = PocketMorphGuiScreen.extractScaleValue(parsed.get().properties()).orElse(Float.valueOf(1.0f)).floatValue();
            String scaleIssue = PocketMorphConfig.validateRequestedScale(Float.valueOf(current), PocketMorphConfig.getEffectiveServerTransformations());
            if (scaleIssue != null) {
                this.setStatus("Scale blocked: " + scaleIssue, "Scale");
                this.syncScaleSliderToProperties(parsed.get().properties());
                return;
            }
        }
        this.updateAvailabilityHint(true);
        this.updateCachedPreviewLines();
        this.updateButtonStates();
        this.lastObservedTargetText = target;
        this.pendingScaleSliderTarget = target;
        this.setStatus("Set scale=" + (this.scaleValueField == null ? "" : this.scaleValueField.method_1882()), "Scale");
    }

    private void syncScaleSliderToProperties(String properties) {
        if (this.scaleSlider != null) {
            this.scaleSlider.syncFromProperties(properties == null ? "" : properties);
        }
    }

    private float getScaleSliderMin() {
        return 0.1f;
    }

    private float getScaleSliderMax() {
        try {
            PocketMorphConfig.TransformationOptions effective = PocketMorphConfig.getEffectiveServerTransformations();
            if (effective != null && Float.isFinite(effective.maxEntityScale)) {
                return Math.max(this.getScaleSliderMin(), effective.maxEntityScale);
            }
        } catch (Throwable throwable) {
        }
        return Math.max(this.getScaleSliderMin(), 4.0f);
    }

    private double sliderValueForScale(float scale) {
        float min = this.getScaleSliderMin();
        float max = this.getScaleSliderMax();
        if (max <= min) {
            return 0.0;
        }
        float clamped = Math.max(min, Math.min(max, scale));
        return Math.max(0.0, Math.min(1.0, (clamped - min) / (max - min)));
    }

    private float scaleFromSliderValue(double sliderValue) {
        float min = this.getScaleSliderMin();
        float max = this.getScaleSliderMax();
        double clamped = Math.max(0.0, Math.min(1.0, sliderValue));
        return Math.max(min, Math.min(max, PocketMorphGuiScreen.roundToTenthStep((float)((double)min + (double)(max - min) * clamped))));
    }

    private void setScaleDefaultProperty() {
        Optional<CobblemonSpeciesResolver.ParsedDisguise> parsed = this.parseCurrentTarget();
        if (parsed.isEmpty()) {
            this.setStatus("Select a valid species before setting scale", "Target Details");
            return;
        }
        String nextProperties = PocketMorphGuiScreen.replaceOrAddKeyedProperty(parsed.get().properties(), "scale", "1.0");
        if (this.scaleValueField != null) {
            this.scaleValueField.method_1852("1.0");
        }
        this.setTargetTextAndRefresh(PocketMorphGuiScreen.joinSpeciesAndProperties(parsed.get().species(), nextProperties), "Set scale=1.0", "Target Details");
    }

    private void clearSpeciesSearchDraft() {
        if (this.speciesSearchField != null) {
            this.speciesSearchField.method_1852("");
        }
        this.speciesResultStart = 0;
        this.updateSpeciesResults(true);
        this.setStatus("Cleared base Pok\u00e9mon search", "Species Search");
    }

    private void clearPreviewDraft() {
        if (this.targetField != null) {
            this.targetField.method_1852("");
        }
        if (this.speciesSearchField != null) {
            this.speciesSearchField.method_1852("");
        }
        if (this.formSearchField != null) {
            this.formSearchField.method_1852("");
        }
        this.speciesResultStart = 0;
        this.formResultStart = 0;
        if (this.scaleValueField != null) {
            this.scaleValueField.method_1852("1.0");
        }
        if (this.displayedLevelField != null) {
            this.displayedLevelField.method_1852("");
        }
        this.syncScaleSliderToProperties("");
        this.updateSpeciesResults(true);
        this.updateFormResults(true);
        this.updateAvailabilityHint(true);
        this.setStatus("Cleared preview draft", "Target Preview");
    }

    private void clearTargetProperties() {
        Optional<CobblemonSpeciesResolver.ParsedDisguise> parsed = this.parseCurrentTarget();
        if (parsed.isEmpty()) {
            this.setStatus("Select a valid species before clearing properties", "Target Details");
            return;
        }
        if (this.formSearchField != null) {
            this.formSearchField.method_1852("");
        }
        if (this.displayedLevelField != null) {
            this.displayedLevelField.method_1852("");
        }
        this.setTargetTextAndRefresh(parsed.get().species(), "Cleared target properties", "Target Details");
    }

    private void setTargetTextAndRefresh(String nextTarget, String status, String action) {
        this.pendingScaleSliderRefresh = false;
        this.pendingScaleSliderTarget = "";
        this.cancelPendingLivePreviewIconRefresh();
        if (this.targetField == null) {
            this.setStatus("Target field is unavailable", action);
            return;
        }
        String previousTarget = this.targetField.method_1882() == null ? "" : this.targetField.method_1882();
        String canonicalTarget = this.setCanonicalTargetText(nextTarget);
        boolean targetChanged = !canonicalTarget.equals(previousTarget);
        this.updateSpeciesResults(targetChanged);
        this.updateFormResults(targetChanged);
        this.updateAvailabilityHint(targetChanged);
        String refreshedProperties = this.parseCurrentTarget().map(CobblemonSpeciesResolver.ParsedDisguise::properties).orElse("");
        if (this.scaleValueField != null) {
            this.scaleValueField.method_1852(PocketMorphGuiScreen.describeScaleProperty(refreshedProperties));
        }
        if (this.displayedLevelField != null && !this.displayedLevelField.method_25370()) {
            this.displayedLevelField.method_1852(PocketMorphGuiScreen.describeLevelProperty(refreshedProperties));
        }
        this.syncScaleSliderToProperties(refreshedProperties);
        this.setStatus(status, action);
    }

    private static String joinSpeciesAndProperties(String species, String properties) {
        String safeSpecies = species == null ? "" : species.trim();
        String safeProperties = properties == null ? "" : properties.trim();
        if (safeProperties.isBlank()) {
            return safeSpecies;
        }
        return safeSpecies + " " + safeProperties;
    }

    private static String describeLevelProperty(String properties) {
        Optional<String> level = PocketMorphGuiScreen.extractPropertyValue(properties, "level");
        return level.orElse("");
    }

    private boolean applyDisplayedLevelFieldToTargetIfValid() {
        if (this.displayedLevelField == null || this.targetField == null) {
            return true;
        }
        Optional<CobblemonSpeciesResolver.ParsedDisguise> parsed = this.parseCurrentTarget();
        if (parsed.isEmpty()) {
            return true;
        }
        String raw = this.displayedLevelField.method_1882() == null ? "" : this.displayedLevelField.method_1882().trim();
        if (raw.isBlank()) {
            String nextProperties = PocketMorphGuiScreen.removeKeyedProperties(parsed.get().properties(), "level");
            this.setCanonicalTargetText(PocketMorphGuiScreen.joinSpeciesAndProperties(parsed.get().species(), nextProperties));
            return true;
        }
        try {
            int requested = Integer.parseInt(raw);
            if (requested < 1 || requested > 999) {
                this.setStatus("Displayed Level must be 1-999", "Displayed Level");
                return false;
            }
            String nextProperties = PocketMorphGuiScreen.replaceOrAddKeyedProperty(parsed.get().properties(), "level", String.valueOf(requested));
            this.setCanonicalTargetText(PocketMorphGuiScreen.joinSpeciesAndProperties(parsed.get().species(), nextProperties));
            this.displayedLevelField.method_1852(String.valueOf(requested));
            return true;
        } catch (NumberFormatException ignored) {
            this.setStatus("Displayed Level must be numeric", "Displayed Level");
            return false;
        }
    }

    private static String summarizeProperties(String properties) {
        if (properties == null || properties.isBlank()) {
            return "none";
        }
        return properties.trim();
    }

    private static String summarizePreviewProperties(String properties) {
        if (properties == null || properties.isBlank()) {
            return "default";
        }
        String cleaned = PocketMorphGuiScreen.removeFormLikeProperties(properties);
        return cleaned == null || cleaned.isBlank() ? "default" : cleaned.trim();
    }

    private static boolean hasFormLikeProperty(String properties) {
        if (properties == null || properties.isBlank()) {
            return false;
        }
        for (String token : properties.trim().split("\\s+")) {
            int eq = token.indexOf(61);
            if (eq <= 0 || !PocketMorphGuiScreen.isFormLikePropertyKey(token.substring(0, eq))) continue;
            return true;
        }
        return false;
    }

    private static String removeFormLikeProperties(String properties) {
        if (properties == null || properties.isBlank()) {
            return properties == null ? "" : properties.trim();
        }
        ArrayList<String> rebuilt = new ArrayList<String>();
        for (String token : properties.trim().split("\\s+")) {
            int eq = token.indexOf(61);
            if (eq > 0 && PocketMorphGuiScreen.isFormLikePropertyKey(token.substring(0, eq))) continue;
            rebuilt.add(token);
        }
        return String.join(" ", rebuilt);
    }

    private static boolean isFormLikePropertyKey(String key) {
        if (key == null) {
            return false;
        }
        String normalized = key.trim().toLowerCase(Locale.ROOT);
        return normalized.equals("form") || normalized.equals("aspect") || normalized.equals("aspects");
    }

    private static String describeFormLikeProperty(String properties) {
        Optional<String> form = PocketMorphGuiScreen.extractPropertyValue(properties, "form");
        if (form.isPresent()) {
            return form.get();
        }
        Optional<String> aspects = PocketMorphGuiScreen.extractPropertyValue(properties, "aspects");
        if (aspects.isPresent()) {
            return "aspects=" + aspects.get();
        }
        Optional<String> aspect = PocketMorphGuiScreen.extractPropertyValue(properties, "aspect");
        if (aspect.isPresent()) {
            return "aspect=" + aspect.get();
        }
        return "default";
    }

    private static boolean hasPropertyKey(String properties, String key) {
        return PocketMorphGuiScreen.extractPropertyValue(properties, key).isPresent();
    }

    private static Optional<String> extractPropertyValue(String properties, String key) {
        if (properties == null || properties.isBlank() || key == null || key.isBlank()) {
            return Optional.empty();
        }
        for (String token : properties.trim().split("\\s+")) {
            int eq = token.indexOf(61);
            if (eq <= 0 || eq >= token.length() - 1) continue;
            String tokenKey = token.substring(0, eq).trim();
            if (!tokenKey.equalsIgnoreCase(key)) continue;
            return Optional.of(token.substring(eq + 1).trim());
        }
        return Optional.empty();
    }

    private static String describeGenderProperty(String properties) {
        String gender = PocketMorphGuiScreen.detectGenderProperty(properties);
        if (gender.isBlank()) {
            return "Any";
        }
        return Character.toUpperCase(gender.charAt(0)) + gender.substring(1).toLowerCase(Locale.ROOT);
    }

    private static String detectGenderProperty(String properties) {
        if (properties == null || properties.isBlank()) {
            return "";
        }
        // An explicit gender token or gender= key wins over a gender found inside aspects.
        String explicitGender = "";
        String aspectGender = "";
        for (String token : properties.trim().split("\\s+")) {
            String lower = token.toLowerCase(Locale.ROOT);
            String direct = PocketMorphGuiScreen.cleanGenderToken(lower);
            if (!direct.isBlank()) {
                explicitGender = direct;
                continue;
            }
            int eq = lower.indexOf(61);
            if (eq > 0 && lower.substring(0, eq).trim().equals("gender")) {
                String value = PocketMorphGuiScreen.cleanGenderToken(lower.substring(eq + 1).trim());
                if (value.isBlank()) continue;
                explicitGender = value;
                continue;
            }
            String fromAspect = PocketMorphGuiScreen.detectGenderFromAspectToken(token);
            if (fromAspect.isBlank()) continue;
            aspectGender = fromAspect;
        }
        return !explicitGender.isBlank() ? explicitGender : aspectGender;
    }

    private static String normalizeTargetGenderAppearance(String target) {
        if (target == null || target.isBlank()) {
            return "";
        }
        Optional<CobblemonSpeciesResolver.ParsedDisguise> parsed = CobblemonSpeciesResolver.parseSpeciesAndProperties(target);
        if (parsed.isEmpty()) {
            return target.trim();
        }
        String normalizedProperties = PocketMorphGuiScreen.canonicalizeGenderAppearanceProperties(parsed.get().properties());
        return PocketMorphGuiScreen.joinSpeciesAndProperties(parsed.get().species(), normalizedProperties);
    }

    private String setCanonicalTargetText(String nextTarget) {
        String canonicalTarget = PocketMorphGuiScreen.normalizeTargetGenderAppearance(nextTarget);
        if (this.targetField != null) {
            this.targetField.method_1852(canonicalTarget);
        }
        return canonicalTarget;
    }

    private static String canonicalizeGenderAppearanceProperties(String properties) {
        if (properties == null || properties.isBlank()) {
            return "";
        }
        String gender = PocketMorphGuiScreen.detectGenderProperty(properties);
        String stripped = PocketMorphGuiScreen.removeGenderAppearanceProperties(properties);
        if (gender.isBlank()) {
            return stripped == null ? "" : stripped.trim();
        }
        return PocketMorphGuiScreen.appendStandaloneProperty(stripped, gender);
    }

    private static String detectGenderFromAspectToken(String token) {
        if (token == null || token.isBlank()) {
            return "";
        }
        int eq = token.indexOf(61);
        if (eq <= 0 || eq >= token.length() - 1) {
            return "";
        }
        String key = token.substring(0, eq).trim();
        if (!key.equalsIgnoreCase("aspect") && !key.equalsIgnoreCase("aspects")) {
            return "";
        }
        String found = "";
        for (String part : token.substring(eq + 1).split(",")) {
            String gender = PocketMorphGuiScreen.cleanGenderToken(part);
            if (gender.isBlank()) continue;
            found = gender;
        }
        return found;
    }

    private static String removeGenderProperties(String properties) {
        if (properties == null || properties.isBlank()) {
            return properties == null ? "" : properties.trim();
        }
        ArrayList<String> rebuilt = new ArrayList<String>();
        for (String token : properties.trim().split("\\s+")) {
            String lower = token.toLowerCase(Locale.ROOT);
            if (lower.equals("male") || lower.equals("female") || lower.equals("genderless")) continue;
            int eq = lower.indexOf(61);
            if (eq > 0 && lower.substring(0, eq).trim().equals("gender")) continue;
            rebuilt.add(token);
        }
        return String.join(" ", rebuilt);
    }

    private static String removeGenderAppearanceProperties(String properties) {
        String stripped = PocketMorphGuiScreen.removeGenderProperties(properties);
        if (stripped == null || stripped.isBlank()) {
            return stripped == null ? "" : stripped.trim();
        }
        ArrayList<String> rebuilt = new ArrayList<String>();
        for (String token : stripped.trim().split("\\s+")) {
            String cleaned = PocketMorphGuiScreen.stripGenderValuesFromAspectToken(token);
            if (cleaned == null || cleaned.isBlank()) continue;
            rebuilt.add(cleaned);
        }
        return String.join(" ", rebuilt);
    }

    private static String stripGenderValuesFromAspectToken(String token) {
        if (token == null || token.isBlank()) {
            return "";
        }
        int eq = token.indexOf(61);
        if (eq <= 0 || eq >= token.length() - 1) {
            return token.trim();
        }
        String key = token.substring(0, eq).trim();
        if (!key.equalsIgnoreCase("aspect") && !key.equalsIgnoreCase("aspects")) {
            return token.trim();
        }
        String value = token.substring(eq + 1).trim();
        if (value.isBlank()) {
            return "";
        }
        ArrayList<String> kept = new ArrayList<String>();
        for (String part : value.split(",")) {
            String aspect = part == null ? "" : part.trim();
            if (aspect.isBlank() || PocketMorphGuiScreen.isGenderAspectToken(aspect)) continue;
            kept.add(aspect);
        }
        if (kept.isEmpty()) {
            return "";
        }
        return key + "=" + String.join(",", kept);
    }

    private static boolean isGenderAspectToken(String token) {
        if (token == null || token.isBlank()) {
            return false;
        }
        String normalized = token.trim().toLowerCase(Locale.ROOT);
        if (!PocketMorphGuiScreen.cleanGenderToken(normalized).isBlank()) {
            return true;
        }
        normalized = normalized.replace('_', '-');
        return normalized.equals("gender-male") || normalized.equals("gender-female") || normalized.equals("gender-genderless");
    }

    private static String cleanGenderToken(String value) {
        if (value == null) {
            return "";
        }
        String normalized = value.trim().toLowerCase(Locale.ROOT);
        if (normalized.startsWith("gender=")) {
            normalized = normalized.substring("gender=".length()).trim();
        }
        // Strip surrounding quotes, brackets and a trailing semicolon.
        while (!normalized.isEmpty() && (normalized.charAt(0) == '\'' || normalized.charAt(0) == '\"' || normalized.charAt(0) == '[' || normalized.charAt(0) == '(')) {
            normalized = normalized.substring(1).trim();
        }
        while (!normalized.isEmpty()) {
            char last = normalized.charAt(normalized.length() - 1);
            if (last != '\'' && last != '\"' && last != ']' && last != ')' && last != ';') break;
            normalized = normalized.substring(0, normalized.length() - 1).trim();
        }
        if (normalized.equals("m")) {
            return "male";
        }
        if (normalized.equals("f")) {
            return "female";
        }
        if (normalized.equals("none") || normalized.equals("neutral") || normalized.equals("unknown")) {
            return "genderless";
        }
        if (normalized.equals("male") || normalized.equals("female") || normalized.equals("genderless")) {
            return normalized;
        }
        return "";
    }

    private static String describeScaleProperty(String properties) {
        return PocketMorphGuiScreen.extractScaleValue(properties).map(PocketMorphGuiScreen::formatScaleValue).orElse("1.0");
    }

    private static Optional<Float> extractScaleValue(String properties) {
        Optional<String> raw = PocketMorphGuiScreen.extractPropertyValue(properties, "scale");
        if (raw.isEmpty()) {
            return Optional.empty();
        }
        try {
            float parsed = Float.parseFloat(raw.get());
            return Float.isFinite(parsed) ? Optional.of(Float.valueOf(parsed)) : Optional.empty();
        } catch (NumberFormatException ignored) {
            return Optional.empty();
        }
    }

    private static float roundToTenthStep(float value) {
        return Math.round(value * 10.0f) / 10.0f;
    }

    private static String formatScaleValue(float value) {
        float rounded = Math.round(value * 100.0f) / 100.0f;
        if (Math.abs(rounded - (float)Math.round(rounded)) < 1.0E-4f) {
            return String.format(Locale.ROOT, "%.1f", Float.valueOf(rounded));
        }
        if (Math.abs(rounded * 2.0f - (float)Math.round(rounded * 2.0f)) < 1.0E-4f) {
            return String.format(Locale.ROOT, "%.1f", Float.valueOf(rounded));
        }
        return String.format(Locale.ROOT, "%.2f", Float.valueOf(rounded)).replaceAll("0+$", "").replaceAll("\\.$", "");
    }

    private static boolean hasStandaloneProperty(String properties, String property) {
        if (properties == null || properties.isBlank() || property == null || property.isBlank()) {
            return false;
        }
        for (String token : properties.trim().split("\\s+")) {
            if (!token.equalsIgnoreCase(property)) continue;
            return true;
        }
        return false;
    }

    private static String appendStandaloneProperty(String properties, String property) {
        if (property == null || property.isBlank()) {
            return properties == null ? "" : properties.trim();
        }
        String safeProperties = properties == null ? "" : properties.trim();
        if (PocketMorphGuiScreen.hasStandaloneProperty(safeProperties, property)) {
            return safeProperties;
        }
        return safeProperties.isBlank() ? property : safeProperties + " " + property;
    }

    private static String removeStandaloneProperty(String properties, String property) {
        if (properties == null || properties.isBlank() || property == null || property.isBlank()) {
            return properties == null ? "" : properties.trim();
        }
        ArrayList<String> rebuilt = new ArrayList<String>();
        for (String token : properties.trim().split("\\s+")) {
            if (token.equalsIgnoreCase(property)) continue;
            rebuilt.add(token);
        }
        return String.join(" ", rebuilt);
    }

    private static String removeKeyedProperties(String properties, String key) {
        if (properties == null || properties.isBlank() || key == null || key.isBlank()) {
            return properties == null ? "" : properties.trim();
        }
        ArrayList<String> rebuilt = new ArrayList<String>();
        for (String token : properties.trim().split("\\s+")) {
            int eq = token.indexOf(61);
            if (eq > 0 && token.substring(0, eq).trim().equalsIgnoreCase(key)) continue;
            rebuilt.add(token);
        }
        return String.join(" ", rebuilt);
    }
}
