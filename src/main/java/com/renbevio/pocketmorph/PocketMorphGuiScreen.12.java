package com.renbevio.pocketmorph;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

public final class PocketMorphGuiScreen extends class_437 {
    private class_342 speciesSearchField;
    private class_342 targetField;
    private class_342 formSearchField;
    private class_342 scaleValueField;
    private class_342 displayedLevelField;

    private class_4185 toggleShinyButton;
    private class_4185 genderCycleButton;
    private class_4185 scaleDefaultButton;

    private List<FormSearchResult> currentFormResults = List.of();
    private String cachedParsedTargetText = null;
    private Optional<CobblemonSpeciesResolver.ParsedDisguise> cachedParsedTarget = Optional.empty();
    private String lastAvailabilityTarget = null;
    private AvailabilityHint currentAvailabilityHint = AvailabilityHint.neutral("Availability: enter a target");
    private String lastCapabilitySummaryTarget = null;
    private String lastCapabilitySummary = "PocketMorph traits: unchecked";
    private int left;

    private record FormSearchResult(String form, boolean defaultForm, boolean locallyLocked, String lockDetail) {
        String displayLabel() {
            if (this.locallyLocked) {
                return this.defaultForm ? "Locked default form" : "Locked form";
            }
            return this.form == null || this.form.isBlank() ? "Default" : this.form;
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
            return new AvailabilityHint(message, 0xA0A0A0, false);
        }
    }

    private void selectFormResult(int index) {
        if (index < 0 || index >= this.currentFormResults.size() || this.targetField == null) {
            setStatus("No form result available for that slot", "Form Search");
            return;
        }

        Optional<CobblemonSpeciesResolver.ParsedDisguise> parsed = CobblemonSpeciesResolver.parseSpeciesAndProperties(this.targetField.method_1882());
        if (parsed.isEmpty()) {
            setStatus("Select a valid species before choosing a form", "Form Search");
            return;
        }

        String species = parsed.get().species();
        FormSearchResult selectedResult = this.currentFormResults.get(index);
        if (selectedResult.locallyLocked()) {
            setStatus("Form locked locally: " + safeDetail(selectedResult.lockDetail()), "Form Search");
            return;
        }

        String selectedForm = selectedResult.form();
        boolean defaultForm = selectedResult.defaultForm();
        String properties = defaultForm ? removeFormLikeProperties(parsed.get().properties()) : replaceOrAddFormProperty(parsed.get().properties(), selectedForm);
        String nextTarget = properties == null || properties.isBlank() ? species : species + " " + properties;

        if (this.formSearchField != null) {
            this.formSearchField.method_1852("");
        }
        setCanonicalTargetText(nextTarget);
        setStatus(defaultForm ? "Selected default/base form" : "Selected form: " + selectedForm, "Form Search");
        updateSpeciesResults(true);
        updateFormResults(true);
        updateAvailabilityHint(true);
    }

    private void drawTargetDetails(class_332 context, int y) {
        Optional<CobblemonSpeciesResolver.ParsedDisguise> parsed = parseCurrentTarget();
        AvailabilityHint hint = this.currentAvailabilityHint == null ? AvailabilityHint.neutral("Availability: unchecked") : this.currentAvailabilityHint;

        if (parsed.isEmpty()) {
            String raw = this.targetField == null ? "" : this.targetField.method_1882().trim();
            String message = raw.isBlank() ? "Species: none selected" : "Species: unresolved - server will validate on Transform";
            drawTextClippedToWidth(context, message, this.left, y, getDetailsTextMaxWidth(), 0xB8B8B8);
            drawTextClippedToWidth(context, "Properties: n/a", this.left, y + 13, getDetailsTextMaxWidth(), 0x808080);
            drawAvailabilityText(context, hint, y + 26);
            return;
        }

        String species = parsed.get().species();
        String properties = parsed.get().properties();
        String form = describeFormLikeProperty(properties);
        String propertySummary = summarizeProperties(properties);

        drawTextClippedToWidth(context, "Species: " + species + " | Form: " + form, this.left, y, getDetailsTextMaxWidth(), 0xB8B8B8);
        drawTextClippedToWidth(context, "Properties: " + propertySummary, this.left, y + 13, getDetailsTextMaxWidth(), 0xA0A0A0);
        drawTextClippedToWidth(context, describePocketMorphTraitSummary(species, properties), this.left, y + 26, getDetailsTextMaxWidth(), 0x9090A8);
        drawAvailabilityText(context, hint, y + 39);
    }

    private String describePocketMorphTraitSummary(String species, String properties) {
        String safeSpecies = species == null ? "" : species.trim();
        String safeProperties = properties == null ? "" : properties.trim();
        String key = safeSpecies + "|" + safeProperties;
        if (key.equals(this.lastCapabilitySummaryTarget)) {
            return this.lastCapabilitySummary;
        }

        this.lastCapabilitySummaryTarget = key;
        this.lastCapabilitySummary = buildPocketMorphTraitSummary(safeSpecies, safeProperties);
        return this.lastCapabilitySummary;
    }

    private String buildPocketMorphTraitSummary(String species, String properties) {
        if (species == null || species.isBlank()) {
            return "PocketMorph traits: select a species";
        }

        try {
            Object world = this.field_22787 == null ? null : this.field_22787.field_1687;
            CobblemonCapabilityResolver.CapabilityResult result = CobblemonCapabilityResolver.resolve(species, properties, world);
            if (result == null || !result.resolved()) {
                return "PocketMorph traits: unavailable until resolved";
            }

            List<String> traits = new java.util.ArrayList<>();
            if (result.canFly()) {
                traits.add("fly");
            }
            if (result.canBreatheUnderwater()) {
                traits.add("underwater");
            }
            if (result.canResistFire()) {
                traits.add("lava/fire");
            }
            if (result.canUseGroundTypeMiningHaste()) {
                traits.add("ground mining");
            }
            if (serverAllowsGroundedSpeedBoost(result)) {
                traits.add(result.baseSpeed() == null ? "land speed" : "speed " + result.baseSpeed());
            } else if (result.baseSpeed() != null) {
                traits.add("speed " + result.baseSpeed());
            }
            if (result.baseAttack() != null) {
                traits.add("attack " + result.baseAttack());
            }

            if (traits.isEmpty()) {
                traits.add("none detected");
            }

            return "PocketMorph traits: " + String.join(", ", traits);
        } catch (Throwable ignored) {
            return "PocketMorph traits: unavailable until resolved";
        }
    }

    private void drawAvailabilityText(class_332 context, AvailabilityHint hint, int y) {
        if (hint == null) {
            hint = AvailabilityHint.neutral("Availability: unchecked");
        }

        List<String> lines = wrapToWidth(hint.message(), getDetailsTextMaxWidth(), 2);
        if (lines.isEmpty()) {
            return;
        }

        context.method_27535(this.field_22793, class_2561.method_43470(lines.get(0)), this.left, y, hint.color());
        if (lines.size() > 1) {
            context.method_27535(this.field_22793, class_2561.method_43470(lines.get(1)), this.left, y + 13, hint.color());
        }
    }

    private void drawTextClippedToWidth(class_332 context, String text, int x, int y, int maxWidth, int color) {
        context.method_27535(this.field_22793, class_2561.method_43470(abbreviateToWidth(text, maxWidth)), x, y, color);
    }

    private void drawWrappedText(class_332 context, String text, int x, int y, int maxWidth, int maxLines, int color) {
        List<String> lines = wrapToWidth(text, maxWidth, maxLines);
        for (int i = 0; i < lines.size(); i++) {
            context.method_27535(this.field_22793, class_2561.method_43470(lines.get(i)), x, y + i * 13, color);
        }
    }

    private void drawTextClippedCentered(class_332 context, String text, int x, int y, int maxWidth, int height, int color) {
        String clipped = abbreviateToWidth(text, maxWidth);
        int textW = cachedGuiTextWidth(clipped);
        int textX = x + Math.max(0, (maxWidth - textW) / 2);
        int textY = y + Math.max(scaled(3), (height - 9) / 2);
        context.method_27535(this.field_22793, class_2561.method_43470(clipped), textX, textY, color);
    }

    private void drawPreviewDetailMarquee(class_332 context, String text, int x, int y, int maxWidth, int color) {
        if (text == null || text.isBlank() || maxWidth <= 0) {
            return;
        }

        int width = cachedGuiTextWidth(text);
        if (width <= maxWidth) {
            context.method_27535(this.field_22793, class_2561.method_43470(text), x, y, color);
            return;
        }

        // Text too wide: scroll it inside a scissor box, drawing a second copy one cycle behind.
        int gap = scaled(36);
        int cycle = Math.max(1, width + gap);
        int offset = (int)((System.currentTimeMillis() / 45L) % cycle);
        context.method_44379(x, y - 2, x + maxWidth, y + 13 + 2);
        try {
            context.method_27535(this.field_22793, class_2561.method_43470(text), x - offset, y, color);
            context.method_27535(this.field_22793, class_2561.method_43470(text), x - offset + cycle, y, color);
        } finally {
            context.method_44380();
        }
    }

    private List<String> wrapToWidth(String input, int maxWidth, int maxLines) {
        if (input == null || input.isBlank() || maxWidth <= 0 || maxLines <= 0) {
            return List.of();
        }

        String remaining = input.trim();
        List<String> lines = new java.util.ArrayList<>();
        while (!remaining.isBlank() && lines.size() < maxLines) {
            if (cachedGuiTextWidth(remaining) <= maxWidth) {
                lines.add(remaining);
                break;
            }

            int cut = findWrapCut(remaining, maxWidth);
            if (cut <= 0 || cut >= remaining.length()) {
                lines.add(abbreviateToWidth(remaining, maxWidth));
                break;
            }

            if (lines.size() == maxLines - 1) {
                lines.add(abbreviateToWidth(remaining, maxWidth));
                break;
            }

            lines.add(remaining.substring(0, cut).trim());
            remaining = remaining.substring(cut).trim();
        }
        return lines;
    }

    private int findWrapCut(String input, int maxWidth) {
        int bestSpace = -1;
        for (int i = 1; i <= input.length(); i++) {
            char c = input.charAt(i - 1);
            if (Character.isWhitespace(c) || c == '-' || c == '_' || c == '=' || c == '/' || c == ';' || c == ',' || c == ')') {
                bestSpace = i;
            }

            if (cachedGuiTextWidth(input.substring(0, i)) > maxWidth) {
                if (bestSpace > 0) {
                    return bestSpace;
                }
                return Math.max(1, i - 1);
            }
        }

        return input.length();
    }

    private Optional<CobblemonSpeciesResolver.ParsedDisguise> parseCurrentTarget() {
        if (this.targetField == null) {
            this.cachedParsedTargetText = null;
            this.cachedParsedTarget = Optional.empty();
            return Optional.empty();
        }

        String text = this.targetField.method_1882();
        if (text != null && text.equals(this.cachedParsedTargetText)) {
            return this.cachedParsedTarget;
        }

        this.cachedParsedTargetText = text;
        this.cachedParsedTarget = CobblemonSpeciesResolver.parseSpeciesAndProperties(text == null ? "" : text);
        return this.cachedParsedTarget;
    }

    private void updateAvailabilityHint(boolean force) {
        String target = this.targetField == null ? "" : this.targetField.method_1882().trim();
        String cacheKey = target + "|formSearch=" + getFormSearchText();
        if (!force && cacheKey.equals(this.lastAvailabilityTarget)) {
            return;
        }

        this.lastAvailabilityTarget = cacheKey;
        this.currentAvailabilityHint = computeAvailabilityHint(target);
    }

    private AvailabilityHint computeAvailabilityHint(String target) {
        if (target == null || target.isBlank()) {
            return AvailabilityHint.neutral("Availability: enter a target");
        }

        Optional<CobblemonSpeciesResolver.ParsedDisguise> parsed = CobblemonSpeciesResolver.parseSpeciesAndProperties(target);
        if (parsed.isEmpty()) {
            return AvailabilityHint.blocked("Availability: unknown species/target");
        }

        if (!CobblemonSpeciesResolver.isCobblemonLoaded()) {
            return AvailabilityHint.warning("Availability: Cobblemon unavailable; server validates");
        }

        Optional<String> resolved = CobblemonSpeciesResolver.normalizeSpecies(parsed.get().species());
        if (resolved.isEmpty()) {
            return AvailabilityHint.blocked("Availability: unknown species " + parsed.get().species());
        }

        if (hasUnappliedFormSearchDraft(parsed)) {
            return AvailabilityHint.blocked("Availability: choose a form result or clear Form Search before transforming");
        }

        String inlineFormDraft = extractInlineFormDraftFilter(parsed.get().properties());
        if (!inlineFormDraft.isBlank()) {
            List<FormSearchResult> formMatches = computeFormMatches(resolved.get(), normalizeSearch(inlineFormDraft));
            if (!formMatches.isEmpty()) {
                return AvailabilityHint.blocked("Availability: choose a form result to write form= before transforming");
            }
        }

        CobblemonPropertiesResolver.ValidationResult propertyCheck = CobblemonPropertiesResolver.validate(resolved.get(), parsed.get().properties());
        if (!propertyCheck.valid()) {
            return AvailabilityHint.blocked("Availability: invalid properties - " + safeDetail(propertyCheck.detail()));
        }

        ResolvedDisguiseProperties resolvedProperties = ResolvedDisguiseProperties.from(propertyCheck.normalizedProperties());
        String scaleIssue = PocketMorphConfig.validateRequestedScale(resolvedProperties.scale(), PocketMorphConfig.getEffectiveServerTransformations());
        if (scaleIssue != null) {
            return AvailabilityHint.blocked("Availability: invalid scale - " + scaleIssue);
        }

        boolean allowCreativeDexBypass = this.field_22787 != null && this.field_22787.field_1724 != null && this.field_22787.field_1724.method_7337();
        CobblemonPokedexResolver.GateResult gate = CobblemonPokedexResolver.canUseSpecies(resolved.get(), propertyCheck.normalizedProperties(), PocketMorphConfig.getEffectiveServerTransformations(), allowCreativeDexBypass);
        if (!gate.allowed()) {
            String detail = safeDetail(gate.detail());
            if (detail.toLowerCase(Locale.ROOT).contains("unavailable")) {
                return AvailabilityHint.warning("Availability: " + detail + " (server validates)");
            }

            return AvailabilityHint.blocked("Availability: " + detail);
        }

        PocketMorphConfig.TransformationDexRequirement requirement = PocketMorphConfig.getEffectiveServerTransformations().dexRequirement;
        String mode = requirement == null ? "OFF" : requirement.name();
        return AvailabilityHint.allowed("Availability: allowed locally (dex=" + mode + ")");
    }

    private static String safeDetail(String detail) {
        return detail == null || detail.isBlank() ? "unknown reason" : detail.trim();
    }

    private String preserveCurrentPropertiesForSelectedSpecies() {
        if (this.targetField == null) {
            return "";
        }

        String current = this.targetField.method_1882();
        Optional<CobblemonSpeciesResolver.ParsedDisguise> parsed = CobblemonSpeciesResolver.parseSpeciesAndProperties(current);
        String rawProperties = parsed.map(CobblemonSpeciesResolver.ParsedDisguise::properties).orElse(null);
        if (rawProperties == null || rawProperties.isBlank()) {
            String trimmed = current == null ? "" : current.trim();
            if (trimmed.isBlank()) {
                return "";
            }
            String[] tokens = trimmed.split("\\s+");
            StringBuilder rebuilt = new StringBuilder();
            for (int i = 1; i < tokens.length; i++) {
                String kept = safeSpeciesSelectionProperty(tokens[i]);
                if (kept != null) {
                    if (!rebuilt.isEmpty()) {
                        rebuilt.append(' ');
                    }
                    rebuilt.append(kept);
                }
            }
            return rebuilt.toString();
        }

        StringBuilder rebuilt = new StringBuilder();
        for (String token : rawProperties.trim().split("\\s+")) {
            String kept = safeSpeciesSelectionProperty(token);
            if (kept != null) {
                if (!rebuilt.isEmpty()) {
                    rebuilt.append(' ');
                }
                rebuilt.append(kept);
            }
        }
        return rebuilt.toString();
    }

    private static String safeSpeciesSelectionProperty(String token) {
        if (token == null || token.isBlank()) {
            return null;
        }

        String lower = token.toLowerCase(Locale.ROOT);
        return lower.equals("shiny")
                || lower.equals("male")
                || lower.equals("female")
                || lower.equals("genderless")
                || lower.startsWith("gender=")
                || lower.startsWith("scale=")
                ? token
                : null;
    }

    private static String replaceOrAddFormProperty(String properties, String selectedForm) {
        if (selectedForm == null || selectedForm.isBlank()) {
            return properties == null ? "" : properties.trim();
        }

        String formToken = "form=" + selectedForm.trim();
        String normalizedSelectedForm = normalizeSearch(selectedForm);
        if (properties == null || properties.isBlank()) {
            return formToken;
        }

        List<String> rebuilt = new java.util.ArrayList<>();
        boolean replaced = false;
        for (String token : properties.trim().split("\\s+")) {
            int eq = token.indexOf('=');
            if (eq > 0 && isFormLikePropertyKey(token.substring(0, eq))) {
                if (!replaced) {
                    rebuilt.add(formToken);
                    replaced = true;
                }
                continue;
            }

            if (isInlineFormDraftTokenForSelection(token, normalizedSelectedForm)) {
                continue;
            }

            rebuilt.add(token);
        }
        if (!replaced) {
            rebuilt.add(formToken);
        }
        return String.join(" ", rebuilt);
    }

    private static boolean isInlineFormDraftTokenForSelection(String token, String normalizedSelectedForm) {
        if (token == null || token.isBlank() || normalizedSelectedForm == null || normalizedSelectedForm.isBlank()) {
            return false;
        }

        if (looksLikePropertyToken(token) || safeSpeciesSelectionProperty(token) != null) {
            return false;
        }

        String normalizedToken = normalizeSearch(token);
        return !normalizedToken.isBlank()
                && (normalizedSelectedForm.startsWith(normalizedToken) || normalizedSelectedForm.contains(normalizedToken));
    }

    private String searchFilterFromSpeciesSearchText() {
        if (this.speciesSearchField != null) {
            String typed = this.speciesSearchField.method_1882();
            if (typed != null && !typed.trim().isEmpty()) {
                return typed.trim();
            }
        }

        return "";
    }

    private void updatePropertyControlLabels(Optional<CobblemonSpeciesResolver.ParsedDisguise> parsedTarget) {
        String properties = parsedTarget != null && !parsedTarget.isEmpty() ? parsedTarget.get().properties() : "";

        boolean shiny = hasStandaloneProperty(properties, "shiny");
        setButtonLabel(this.toggleShinyButton, shiny ? "Shiny: On" : "Shiny: Off");

        setButtonLabel(this.genderCycleButton, "Gender: " + describeGenderProperty(properties));

        String scaleLabel = describeScaleProperty(properties);
        if (this.scaleValueField != null && !this.scaleValueField.method_25370()) {
            this.scaleValueField.method_1852(scaleLabel);
        }
        if (this.displayedLevelField != null && !this.displayedLevelField.method_25370()) {
            this.displayedLevelField.method_1852(describeLevelProperty(properties));
        }
        syncScaleSliderToProperties(properties);
        setButtonLabel(this.scaleDefaultButton, scaleLabel.equals("1.0") ? "Scale: 1.0" : "Scale " + scaleLabel + " → 1.0");
    }

    private void setButtonLabel(class_4185 button, String label) {
        if (button != null) {
            button.method_25355(class_2561.method_43470(label == null ? "" : label));
        }
    }

    private void toggleShinyProperty() {
        Optional<CobblemonSpeciesResolver.ParsedDisguise> parsed = parseCurrentTarget();
        if (parsed.isEmpty()) {
            setStatus("Select a valid species before changing shiny", "Target Details");
            return;
        }

        if (!canToggleShinyForCurrentTarget(parsed)) {
            setStatus("Shiny is locked for this target", "Live Preview");
            return;
        }

        String properties = parsed.get().properties();
        boolean hadShiny = hasStandaloneProperty(properties, "shiny");
        String nextProperties = hadShiny ? removeStandaloneProperty(properties, "shiny") : appendStandaloneProperty(properties, "shiny");
        setTargetTextFromLivePreviewIcon(joinSpeciesAndProperties(parsed.get().species(), nextProperties), hadShiny ? "Removed shiny property" : "Added shiny property", "Live Preview");
    }

    private void cycleGenderProperty() {
        Optional<CobblemonSpeciesResolver.ParsedDisguise> parsed = parseCurrentTarget();
        if (parsed.isEmpty()) {
            setStatus("Select a valid species before changing gender", "Live Preview");
            return;
        }

        if (!canCycleGenderForCurrentTarget(parsed)) {
            setStatus("Gender toggle is unavailable for this target", "Live Preview");
            return;
        }

        String properties = parsed.get().properties();
        String current = detectGenderProperty(properties);
        String next = current.equals("male") ? "female" : "male";
        String stripped = removeGenderAppearanceProperties(properties);
        String nextProperties = canonicalizeGenderAppearanceProperties(appendStandaloneProperty(stripped, next));
        String issue = genderGateIssue(parsed.get().species(), nextProperties);
        if (issue != null) {
            setStatus(issue, "Gender locked");
            return;
        }
        setTargetTextFromLivePreviewIcon(joinSpeciesAndProperties(parsed.get().species(), nextProperties), "Set gender: " + next, "Live Preview");
    }

}
