package com.renbevio.pocketmorph;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_437;

public final class PocketMorphGuiScreen extends class_437 {
    private static final class_2960 COBBLEMON_TYPE_ICONS_TEXTURE =
            class_2960.method_60655("cobblemon", "textures/gui/types_small.png");

    private record PreviewBadge(String label, int fillColor, int borderColor, int textColor, String iconKey, String tooltipText) {
        private PreviewBadge(String label, int fillColor, int borderColor, int textColor) {
            this(label, fillColor, borderColor, textColor, null, null);
        }
    }

    private String cachedPreviewTitle = "NO POKÉMON SELECTED";
    private String cachedPreviewFormLine = "Form: Default";
    private List<PreviewBadge> cachedPreviewBadges = List.of();
    private List<String> cachedPreviewTypeNames = List.of();
    private String cachedPreviewSpecies = "";
    private String cachedPreviewProperties = "";
    private List<String> allSpeciesNames = List.of();
    private final Map<String, Integer> guiTextWidthCache = new HashMap<>();

    private SpeciesCapabilityFilter activeSpeciesCapabilityFilter = SpeciesCapabilityFilter.ALL;
    private Map<String, CachedSpeciesFilterTraits> speciesFilterTraitCache = new HashMap<>();
    private AvailabilityHint currentAvailabilityHint = AvailabilityHint.neutral("Availability: enter a target");

    private record AvailabilityHint(String message, int color, boolean blocksTransform) {
        static AvailabilityHint allowed(String message) {
            return new AvailabilityHint(message, 9494672, false);
        }

        static AvailabilityHint warning(String message) {
            return new AvailabilityHint(message, 14729328, false);
        }

        static AvailabilityHint blocked(String message) {
            return new AvailabilityHint(message, 16756912, true);
        }

        static AvailabilityHint neutral(String message) {
            return new AvailabilityHint(message, 10526880, false);
        }
    }

    private List<PreviewBadge> buildLivePreviewBadges(String species, String properties, AvailabilityHint hint) {
        if (species == null || species.isBlank()) return List.of();

        List<PreviewBadge> out = new ArrayList<>();
        ResolvedDisguiseProperties resolved = ResolvedDisguiseProperties.from(properties);

        if (resolved.level() != null) {
            out.add(new PreviewBadge("Lv " + resolved.level(), -1608109744, -1333090049, -2234113));
        }
        if (resolved.scale() != null) {
            out.add(new PreviewBadge("Scale " + trimFloat(resolved.scale()), -1608109744, -1333090049, -2234113));
        }

        addCapabilityBadges(out, species, properties);

        if (hint != null) {
            if (hint.blocksTransform()) {
                out.add(new PreviewBadge("Locked", -1874845640, -520122200, -16184));
            } else if (hint.color() == 9494672) {
                out.add(new PreviewBadge("Allowed", -2144317376, -795811696, -3604528));
            } else if (hint.color() == 14729328) {
                out.add(new PreviewBadge("Check", -2143274972, -790577040, -8032));
            }
        }

        if (out.isEmpty()) {
            out.add(new PreviewBadge("Validated", 1882211424, -1869961000, -2562817));
        }
        return out.size() > 9 ? new ArrayList<>(out.subList(0, 9)) : out;
    }

    private void addCapabilityBadges(List<PreviewBadge> out, String species, String properties) {
        if (out == null || species == null || species.isBlank()) return;
        try {
            Object world = field_22787 == null ? null : field_22787.field_1687;
            CobblemonCapabilityResolver.CapabilityResult result = resolvePreviewCapabilityResult(species, properties, world);
            if (result == null || !result.resolved()) return;

            if (result.canFly()) out.add(new PreviewBadge("Fly", -2144318352, -1334851329, -2690305));
            if (result.canBreatheUnderwater()) out.add(new PreviewBadge("Water", -2144320400, -1335838465, -2560257));
            if (result.canResistFire()) out.add(new PreviewBadge("Fire", -2142623696, -1325428624, -11584));
            if (result.canUseGroundTypeMiningHaste()) out.add(new PreviewBadge("Mine", -2143277020, -1327976328, -6456));
            if (serverAllowsGroundedSpeedBoost(result)) {
                PocketMorphConfig.GroundMovementSpeedMode speedMode = PocketMorphConfig.getEffectiveGroundMovementSpeedMode();
                if (speedMode == PocketMorphConfig.GroundMovementSpeedMode.ALL_BY_BASE_STAT) {
                    double multiplier = GroundMovementScaling.resolveMultiplier(
                            result.baseSpeed(),
                            PocketMorphConfig.getEffectiveGroundMovementNeutralBaseSpeed(),
                            PocketMorphConfig.getEffectiveGroundMovementMinimumMultiplier(),
                            PocketMorphConfig.getEffectiveGroundMovementMaximumMultiplier());
                    String multiplierText = String.format(Locale.ROOT, "%.2fx", multiplier);
                    if (multiplier > 1.0001D) {
                        out.add(new PreviewBadge("Speed", -2144317360, -1333729056, -2555910,
                                "speed_up", "Ability: Ground Speed Increased\nMovement speed: " + multiplierText));
                    } else if (multiplier < 0.9999D) {
                        out.add(new PreviewBadge("Speed", -2142750678, -1326407584, -7998,
                                "speed_down", "Ability: Ground Speed Reduced\nMovement speed: " + multiplierText));
                    }
                } else {
                    out.add(new PreviewBadge("Speed", -2144317360, -1333729056, -2555910,
                            "speed_up", "Ability: Speed Boost"));
                }
            }
            if (result.baseSpeed() != null) out.add(new PreviewBadge("Spd " + result.baseSpeed(), 3166288, 8448224, -2555910));
            if (result.baseAttack() != null) out.add(new PreviewBadge("Atk " + result.baseAttack(), 4206664, 15765736, -9985));
        } catch (Throwable ignored) {
        }
    }

    private CobblemonCapabilityResolver.CapabilityResult resolvePreviewCapabilityResult(String species, String properties, Object world) {
        CobblemonCapabilityResolver.CapabilityResult localResolved = CobblemonCapabilityResolver.resolve(species, properties, world);
        if (field_22787 != null && field_22787.field_1724 != null) {
            SyncedDisguiseData authoritative = ClientDisguiseSyncManager.getRemoteState(field_22787.field_1724.method_5667());
            if (authoritative != null && previewMatchesAuthoritativeState(species, properties, authoritative)) {
                return CobblemonCapabilityResolver.CapabilityResult.resolved(
                        authoritative.canFly(),
                        authoritative.canBreatheUnderwater(),
                        authoritative.canResistFire(),
                        authoritative.canUseGroundedLandSpeedBoost(),
                        authoritative.canUseGroundTypeMiningHaste(),
                        authoritative.baseSpeedStat(),
                        authoritative.baseAttackStat(),
                        "active server-authoritative capability state");
            }
        }
        return PreviewCapabilityClientCache.resolveOrRequest(species, properties, localResolved);
    }

    public void requestSelectorCapabilitySnapshotRefresh() {
        PreviewCapabilityClientCache.requestSelectorSnapshot(allSpeciesNames);
    }

    public void refreshSelectorCapabilitiesFromServer(List<String> species, boolean complete, int processed, int total) {
        queueAuthoritativeSpeciesFilterAggregation(species, complete);
        if (complete) {
            PocketMorph.LOGGER.debug("[{}] selector authoritative aggregate queued: processed={}/{} cache={}",
                    "PocketMorph",
                    processed,
                    total,
                    PreviewCapabilityClientCache.selectorSnapshotResolvedCount());
        }
    }

    public void refreshPreviewCapabilitiesFromServer(String species, String properties) {
        String speciesKey = normalizeSearch(species);
        if (!speciesKey.isBlank()) {
            speciesFilterTraitCache.remove(speciesKey);
            SpeciesCapabilityFilter filter = activeSpeciesCapabilityFilter == null ? SpeciesCapabilityFilter.ALL : activeSpeciesCapabilityFilter;
            if (filter != SpeciesCapabilityFilter.ALL && filter != SpeciesCapabilityFilter.FAVORITES) {
                updateSpeciesResults(true);
                updateButtonStates();
            }
        }
        if (!PreviewCapabilityClientCache.matches(cachedPreviewSpecies, cachedPreviewProperties, species, properties)) {
            return;
        }
        AvailabilityHint hint = currentAvailabilityHint == null ? AvailabilityHint.neutral("Availability: unchecked") : currentAvailabilityHint;
        cachedPreviewBadges = buildLivePreviewBadges(cachedPreviewSpecies, cachedPreviewProperties, hint);
    }

    private static boolean previewMatchesAuthoritativeState(String species, String properties, SyncedDisguiseData data) {
        if (data == null) return false;
        Optional<String> previewSpecies = CobblemonSpeciesResolver.normalizeSpecies(species);
        Optional<String> activeSpecies = CobblemonSpeciesResolver.normalizeSpecies(data.species());
        if (previewSpecies.isEmpty() || activeSpecies.isEmpty()) return false;
        if (!previewSpecies.get().equalsIgnoreCase(activeSpecies.get())) return false;

        CobblemonPropertiesResolver.ValidationResult previewProps = CobblemonPropertiesResolver.validate(previewSpecies.get(), properties);
        CobblemonPropertiesResolver.ValidationResult activeProps = CobblemonPropertiesResolver.validate(activeSpecies.get(), data.properties());
        if (previewProps.valid() && activeProps.valid()) {
            return Objects.equals(previewProps.normalizedProperties(), activeProps.normalizedProperties());
        }
        return Objects.equals(properties == null ? "" : properties.trim(), data.properties() == null ? "" : data.properties().trim());
    }

    private static boolean serverAllowsGroundedSpeedBoost(CobblemonCapabilityResolver.CapabilityResult result) {
        if (result == null || !result.resolved()) return false;
        try {
            PocketMorphConfig.GroundMovementSpeedMode speedMode = PocketMorphConfig.getEffectiveGroundMovementSpeedMode();
            if (speedMode == PocketMorphConfig.GroundMovementSpeedMode.OFF) return false;
            if (speedMode == PocketMorphConfig.GroundMovementSpeedMode.ALL_BY_BASE_STAT) {
                return GroundMovementScaling.meaningfullyChangesMovement(
                        result.baseSpeed(),
                        PocketMorphConfig.getEffectiveGroundMovementNeutralBaseSpeed(),
                        PocketMorphConfig.getEffectiveGroundMovementMinimumMultiplier(),
                        PocketMorphConfig.getEffectiveGroundMovementMaximumMultiplier());
            }
            return GroundedLandSpeedEligibility.qualifies(
                    true,
                    PocketMorphConfig.isEffectiveGroundedLandSpeedForAllEligibleEnabled(),
                    result.canUseGroundedLandSpeedBoost(),
                    result.canFly(),
                    result.canBreatheUnderwater(),
                    result.baseSpeed());
        } catch (Throwable ignored) {
            return result.canUseGroundedLandSpeedBoost();
        }
    }

    private List<String> resolveTypeNamesForBadges(String species, String properties) {
        LinkedHashSet<String> out = new LinkedHashSet<>();
        try {
            Object speciesHandle = CobblemonSpeciesResolver.resolveSpeciesHandle(species).orElse(null);
            if (speciesHandle == null) return List.of();

            Object typeSource = resolveFormHandleForBadges(speciesHandle, species, properties);
            addTypeNamesFromSource(out, typeSource);
            if (out.isEmpty() && typeSource != speciesHandle) {
                addTypeNamesFromSource(out, speciesHandle);
            }
        } catch (Throwable ignored) {
        }
        return new ArrayList<>(out);
    }

    private Object resolveFormHandleForBadges(Object speciesHandle, String species, String properties) {
        if (speciesHandle == null) return null;
        String requestedForm = ResolvedDisguiseProperties.from(properties).form();
        if (requestedForm != null && !requestedForm.isBlank()) {
            Object exact = CobblemonFormResolver.resolveFormMatch(species, requestedForm)
                    .map(CobblemonFormResolver.FormMatch::formHandle)
                    .orElse(null);
            if (exact != null) return exact;
        }
        Object standard = invokeZeroArgForBadges(speciesHandle, "getStandardForm");
        return standard == null ? speciesHandle : standard;
    }

    private void addTypeNamesFromSource(LinkedHashSet<String> out, Object source) {
        if (out == null || source == null) return;

        Object types = invokeZeroArgForBadges(source, "getTypes");
        if (types instanceof Iterable<?> iterable) {
            for (Object type : iterable) addTypeName(out, type);
        } else if (types != null && types.getClass().isArray()) {
            int len = Array.getLength(types);
            for (int i = 0; i < len; i++) addTypeName(out, Array.get(types, i));
        } else {
            addTypeName(out, types);
        }

        addTypeName(out, invokeZeroArgForBadges(source, "getPrimaryType"));
        addTypeName(out, invokeZeroArgForBadges(source, "getSecondaryType"));
    }

    private void addTypeName(LinkedHashSet<String> out, Object typeObject) {
        if (out == null || typeObject == null) return;

        for (String method : List.of("getName", "getShowdownId", "showdownId")) {
            Object result = invokeZeroArgForBadges(typeObject, method);
            String cleaned = cleanBadgeToken(result);
            if (cleaned != null) {
                out.add(capitalizeBadgeLabel(cleaned));
                return;
            }
        }

        String cleaned = cleanBadgeToken(typeObject);
        if (cleaned != null && !cleaned.contains("@")) {
            out.add(capitalizeBadgeLabel(cleaned));
        }
    }

    private Object invokeZeroArgForBadges(Object target, String methodName) {
        if (target == null || methodName == null) return null;
        try {
            Method m = target.getClass().getMethod(methodName);
            return m.invoke(target);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private PreviewBadge typeBadge(String typeName) {
        String name = capitalizeBadgeLabel(typeName);
        int fill = -2144319392;
        int border = -1332037377;
        int text = -1379585;
        String key = name.toLowerCase(Locale.ROOT);
        if (key.equals("fire")) { fill = -2142623696; border = -1056997288; }
        else if (key.equals("water")) { fill = -2144847776; border = -1067407105; }
        else if (key.equals("grass")) { fill = -2144581584; border = -1065297808; }
        else if (key.equals("electric")) { fill = -2142221788; border = -1056972688; }
        else if (key.equals("psychic")) { fill = -2142230440; border = -1056997144; }
        else if (key.equals("dragon")) { fill = -2144327568; border = -1063745281; }
        else if (key.equals("fairy")) { fill = -2142228384; border = -1056982808; }
        else if (key.equals("dark")) { fill = -2144851912; border = -1063743320; }
        else if (key.equals("ghost")) { fill = -2144327600; border = -1062700801; }
        else if (key.equals("ground")) { fill = -2143275996; border = -1059542936; }
        else if (key.equals("rock")) { fill = -2143273944; border = -1060589456; }
        else if (key.equals("ice")) { fill = -2144843688; border = -1064244993; }
        else if (key.equals("flying")) { fill = -2144320400; border = -1063728897; }
        else if (key.equals("poison")) { fill = -2143279008; border = -1061127937; }
        else if (key.equals("steel")) { fill = -2143797168; border = -1060581144; }
        else if (key.equals("fighting")) { fill = -2142754768; border = -1058506656; }
        else if (key.equals("bug")) { fill = -2143530968; border = -1061627808; }
        else if (key.equals("normal")) { fill = -2143536056; border = -1061109552; }
        return new PreviewBadge(name, fill, border, text);
    }

    private static String trimFloat(Float value) {
        if (value == null) return "";
        float f = value;
        if (Math.abs(f - Math.round(f)) < 0.0001f) return String.valueOf(Math.round(f));
        String out = String.format(Locale.ROOT, "%.2f", f).replaceAll("0+$", "").replaceAll("\\.$", "");
        return out;
    }

    private static String cleanBadgeToken(Object value) {
        if (value == null) return null;
        String raw;
        try {
            raw = String.valueOf(value);
        } catch (Throwable ignored) {
            return null;
        }
        if (raw == null) return null;
        String cleaned = raw.trim();
        if (cleaned.isBlank()) return null;
        int colon = cleaned.lastIndexOf(':');
        if (colon >= 0 && colon < cleaned.length() - 1) cleaned = cleaned.substring(colon + 1);
        int dot = cleaned.lastIndexOf('.');
        if (dot >= 0 && dot < cleaned.length() - 1 && cleaned.substring(dot + 1).length() <= 16) cleaned = cleaned.substring(dot + 1);
        return cleaned.replace('_', ' ').replace('-', ' ').trim();
    }

    private static String capitalizeBadgeLabel(String value) {
        if (value == null || value.isBlank()) return "";
        StringBuilder out = new StringBuilder();
        for (String part : value.trim().split("\\s+")) {
            if (part.isBlank()) continue;
            if (!out.isEmpty()) out.append(' ');
            String lower = part.toLowerCase(Locale.ROOT);
            out.append(Character.toUpperCase(lower.charAt(0)));
            if (lower.length() > 1) out.append(lower.substring(1));
        }
        return out.toString();
    }

    private int cachedGuiTextWidth(String text) {
        String safe = text == null ? "" : text;
        Integer cached = guiTextWidthCache.get(safe);
        if (cached != null) {
            return cached;
        }
        int width = field_22793.method_1727(safe);
        if (guiTextWidthCache.size() > 512) {
            guiTextWidthCache.clear();
        }
        guiTextWidthCache.put(safe, width);
        return width;
    }

    private void drawLivePreviewOverlayHeader(class_332 context, int previewBoxX, int previewBoxY, int previewBoxW, int previewBoxH) {
        if (cachedPreviewSpecies == null || cachedPreviewSpecies.isBlank()) return;

        String title = cachedPreviewTitle == null ? "" : cachedPreviewTitle;
        int textW = cachedGuiTextWidth(title);
        int maxW = Math.max(scaled(118), Math.min(scaled(230), previewBoxW / 3));
        int stripW = Math.max(scaled(108), Math.min(maxW, textW + scaled(28)));
        int stripX1 = previewBoxX + scaled(7);
        int stripY1 = previewBoxY + scaled(5);
        int stripH = scaled(24);
        context.method_25294(stripX1, stripY1, stripX1 + stripW, stripY1 + stripH, -804909024);
        drawOutline(context, stripX1, stripY1, stripW, stripH, 1886374143);

        int titleX = stripX1 + scaled(8);
        int titleMaxW = Math.max(50, stripW - scaled(16));
        drawTextClippedCentered(context, title, titleX, stripY1, titleMaxW, stripH, 16777215);
    }

    private void drawLivePreviewFormOverlay(class_332 context, int previewBoxX, int previewBoxY, int previewBoxW, int previewBoxH) {
        if (cachedPreviewSpecies == null || cachedPreviewSpecies.isBlank()) return;
        String formLine = cachedPreviewFormLine == null ? "Form: Default" : cachedPreviewFormLine;
        int availableWidth = getLivePreviewRightPanelWidth(previewBoxW);
        int rightReserve = availableWidth + scaled(28);
        int maxW = Math.max(scaled(160), previewBoxW - rightReserve);
        int desiredW = cachedGuiTextWidth(formLine) + scaled(30);
        int stripW = Math.max(scaled(148), Math.min(maxW, desiredW));
        int stripX1 = previewBoxX + scaled(7);
        int stripY1 = previewBoxY + previewBoxH - scaled(26);
        int stripH = scaled(24);
        context.method_25294(stripX1, stripY1, stripX1 + stripW, stripY1 + stripH, -402255840);
        drawOutline(context, stripX1, stripY1, stripW, stripH, -1603286785);
        int textY = stripY1 + Math.max(scaled(4), (stripH - 9) / 2);
        drawPreviewDetailMarquee(context, formLine, stripX1 + scaled(9), textY, Math.max(94, stripW - scaled(18)), 14216447);
    }

    private void drawLivePreviewTypeIcons(class_332 context, int previewBoxX, int previewBoxY, int previewBoxW, int previewBoxH) {
        List<String> types = cachedPreviewTypeNames == null ? List.of() : cachedPreviewTypeNames;
        if (types.isEmpty()) return;

        int iconSize = 18;
        int gap = scaled(3);
        int x = previewBoxX + scaled(8);
        int y = previewBoxY + scaled(26);
        int maxRight = previewBoxX + previewBoxW - scaled(118);
        for (String type : types) {
            int index = cobblemonTypeIconIndex(type);
            if (index < 0) continue;
            if (x + iconSize > maxRight) break;
            context.method_25294(x - 1, y - 1, x + iconSize + 1, y + iconSize + 1, -1341779936);
            drawOutline(context, x - 1, y - 1, iconSize + 2, iconSize + 2, -2141669121);
            // The type icon sheet is a single 324x18 row of 18x18 icons
            context.method_25290(COBBLEMON_TYPE_ICONS_TEXTURE, x, y, index * 18, 0.0F, 18, 18, 324, 18);
            x += iconSize + gap;
        }
    }

}
