package com.renbevio.pocketmorph;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.minecraft.class_437;

public final class PocketMorphGuiScreen extends class_437 {
    private Map<String, CachedSpeciesFilterTraits> speciesJsonFilterTraitCache = null;



    private record CachedSpeciesFilterTraits(
            boolean resolved,
            boolean canFly,
            boolean canSwim,
            boolean lavaSafe,
            boolean fastLand,
            boolean slowLand,
            boolean groundMining
    ) {
    }

    private record CachedJsonSpeciesFilterFormTraits(
            String formName,
            CachedSpeciesFilterTraits traits
    ) {
    }

    private Map<String, List<CachedJsonSpeciesFilterFormTraits>> speciesJsonFormFilterTraitCache = null;
    private Map<String, MutableJsonSpeciesFilterTraits> speciesJsonRootRawDebugCache = null;
    private Map<String, List<NamedMutableJsonSpeciesFilterTraits>> speciesJsonFormRawDebugCache = null;
    private boolean speciesJsonFilterTraitCacheBuilt = false;

    private record NamedMutableJsonSpeciesFilterTraits(
            String formName,
            MutableJsonSpeciesFilterTraits traits
    ) {
    }

    private record JsonFlightDebugInfo(
            boolean rootFlightIgnored,
            boolean visibleFormFlight,
            boolean hiddenFormFlight,
            boolean anyFormResolved
    ) {
    }

    private static final class MutableJsonSpeciesFilterTraits {
        boolean resolved;
        boolean canFly;
        boolean canSwim;
        boolean lavaSafe;
        boolean groundMining;
        final List<Integer> baseSpeeds = new ArrayList<>();
    }

    private record FormLockState(
            boolean locked,
            String detail
    ) {
    }

    private CachedSpeciesFilterTraits computeSpeciesFilterTraits(String speciesName) {
        try {
            int neutralBaseSpeed = PocketMorphConfig.getEffectiveGroundMovementNeutralBaseSpeed();

            boolean anyResolved = false;
            boolean canFly = false;
            boolean canSwim = false;
            boolean lavaSafe = false;
            boolean fastLand = false;
            boolean slowLand = false;
            boolean groundMining = false;

            // Property variants: the base species plus every visible form in a few spellings.
            LinkedHashSet<String> filterProperties = new LinkedHashSet<>();
            filterProperties.add("");

            for (String formName : CobblemonFormResolver.getCanonicalFormNames(speciesName)) {
                if (formName == null || formName.isBlank() || !isSpeciesFilterFormVisible(speciesName, formName)) {
                    continue;
                }

                String cleaned = formName.trim();
                filterProperties.add("form=" + cleaned);
                filterProperties.add("form=" + cleaned.replace(" ", "-"));
                filterProperties.add("form=" + cleaned.replace(" ", "_"));
                filterProperties.add("form=" + cleaned.replace(" ", ""));
            }

            // Server selector snapshots take precedence when they are usable.
            boolean selectorResolved = false;
            boolean selectorCanFly = false;
            boolean selectorCanSwim = false;
            boolean selectorLavaSafe = false;
            boolean selectorFastLand = false;
            boolean selectorSlowLand = false;
            boolean selectorGroundMining = false;

            for (String selectorProperties : filterProperties) {
                PreviewCapabilityClientCache.SelectorSnapshotResult selectorSnapshot =
                        PreviewCapabilityClientCache.peekSelectorSnapshot(speciesName, selectorProperties);
                if (selectorSnapshot != null && selectorSnapshot.resolved()) {
                    selectorResolved = true;
                    selectorCanFly |= selectorSnapshot.canFly();
                    selectorCanSwim |= selectorSnapshot.canSwim();
                    selectorLavaSafe |= selectorSnapshot.lavaSafe();
                    selectorFastLand |= selectorSnapshot.fastLand();
                    selectorSlowLand |= selectorSnapshot.slowLand();
                    selectorGroundMining |= selectorSnapshot.groundMining();
                }
            }

            if (selectorResolved && PreviewCapabilityClientCache.isSelectorSnapshotUsable()) {
                return new CachedSpeciesFilterTraits(
                        true,
                        selectorCanFly,
                        selectorCanSwim,
                        selectorLavaSafe,
                        selectorFastLand,
                        selectorSlowLand,
                        selectorGroundMining
                );
            }

            for (String properties : filterProperties) {
                CobblemonCapabilityResolver.CapabilityResult registryResult =
                        CobblemonCapabilityResolver.resolveRegisteredSpeciesDataOnly(speciesName, properties);

                if (registryResult != null && registryResult.resolved()) {
                    anyResolved = true;
                    canFly |= registryResult.canFly();
                    canSwim |= registryResult.canBreatheUnderwater();
                    lavaSafe |= registryResult.canResistFire();
                    groundMining |= registryResult.canUseGroundTypeMiningHaste();

                    Integer baseSpeed = registryResult.baseSpeed();
                    if (baseSpeed != null) {
                        double multiplier = GroundMovementScaling.resolveMultiplier(
                                baseSpeed,
                                neutralBaseSpeed,
                                PocketMorphConfig.getEffectiveGroundMovementMinimumMultiplier(),
                                PocketMorphConfig.getEffectiveGroundMovementMaximumMultiplier()
                        );
                        fastLand |= multiplier > 1.0001D;
                        slowLand |= multiplier < 0.9999D;
                    }
                }

                // Server-verified sync cache for the same variant.
                CobblemonCapabilityResolver.CapabilityResult serverResult =
                        PreviewCapabilityClientCache.peek(speciesName, properties);
                if (serverResult != null && serverResult.resolved()) {
                    anyResolved = true;
                    canFly |= serverResult.canFly();
                    canSwim |= serverResult.canBreatheUnderwater();
                    lavaSafe |= serverResult.canResistFire();
                    groundMining |= serverResult.canUseGroundTypeMiningHaste();

                    Integer baseSpeed = serverResult.baseSpeed();
                    if (baseSpeed != null) {
                        double multiplier = GroundMovementScaling.resolveMultiplier(
                                baseSpeed,
                                neutralBaseSpeed,
                                PocketMorphConfig.getEffectiveGroundMovementMinimumMultiplier(),
                                PocketMorphConfig.getEffectiveGroundMovementMaximumMultiplier()
                        );
                        fastLand |= multiplier > 1.0001D;
                        slowLand |= multiplier < 0.9999D;
                    }
                }
            }

            // Any server-verified entry resolved for this species.
            CobblemonCapabilityResolver.CapabilityResult registrySpeeds =
                    PreviewCapabilityClientCache.peekAnyResolvedForSpecies(speciesName);
            if (registrySpeeds != null && registrySpeeds.resolved()) {
                anyResolved = true;
                canFly |= registrySpeeds.canFly();
                canSwim |= registrySpeeds.canBreatheUnderwater();
                lavaSafe |= registrySpeeds.canResistFire();
                groundMining |= registrySpeeds.canUseGroundTypeMiningHaste();

                Integer baseSpeed = registrySpeeds.baseSpeed();
                if (baseSpeed != null) {
                    double multiplier = GroundMovementScaling.resolveMultiplier(
                            baseSpeed,
                            neutralBaseSpeed,
                            PocketMorphConfig.getEffectiveGroundMovementMinimumMultiplier(),
                            PocketMorphConfig.getEffectiveGroundMovementMaximumMultiplier()
                    );
                    fastLand |= multiplier > 1.0001D;
                    slowLand |= multiplier < 0.9999D;
                }
            }

            // JSON fallback: root-level flight is ignored, only visible forms contribute flight.
            CachedSpeciesFilterTraits jsonFallback = getJsonSpeciesFilterTraits(speciesName, neutralBaseSpeed);
            if (jsonFallback != null && jsonFallback.resolved()) {
                anyResolved = true;
                canSwim |= jsonFallback.canSwim();
                lavaSafe |= jsonFallback.lavaSafe();
                fastLand |= jsonFallback.fastLand();
                slowLand |= jsonFallback.slowLand();
                groundMining |= jsonFallback.groundMining();
            }

            for (CachedJsonSpeciesFilterFormTraits jsonFormTraits : getVisibleJsonSpeciesFormFilterTraits(speciesName, neutralBaseSpeed)) {
                CachedSpeciesFilterTraits traits = jsonFormTraits == null ? null : jsonFormTraits.traits();
                if (traits == null || !traits.resolved()) {
                    continue;
                }

                anyResolved = true;
                canFly |= traits.canFly();
                canSwim |= traits.canSwim();
                lavaSafe |= traits.lavaSafe();
                fastLand |= traits.fastLand();
                slowLand |= traits.slowLand();
                groundMining |= traits.groundMining();
            }

            return new CachedSpeciesFilterTraits(anyResolved, canFly, canSwim, lavaSafe, fastLand, slowLand, groundMining);
        } catch (Throwable ignored) {
            return new CachedSpeciesFilterTraits(false, false, false, false, false, false, false);
        }
    }




    private boolean isSpeciesFilterFormVisible(String speciesName, String formName) {
        if (speciesName == null || speciesName.isBlank() || formName == null || formName.isBlank()) {
            return false;
        }

        try {
            FormLockState lockState = resolveFormLockState(speciesName, formName, false);
            return lockState == null || !lockState.locked();
        } catch (Throwable ignored) {
            return true;
        }
    }

    private CachedSpeciesFilterTraits getJsonSpeciesFilterTraits(String speciesName, int neutralBaseSpeed) {
        String key = normalizeSearch(speciesName);
        if (key.isBlank()) {
            return new CachedSpeciesFilterTraits(false, false, false, false, false, false, false);
        }

        ensureSpeciesJsonFilterTraitCache(neutralBaseSpeed);

        Map<String, CachedSpeciesFilterTraits> cache = speciesJsonFilterTraitCache;
        if (cache == null || cache.isEmpty()) {
            return new CachedSpeciesFilterTraits(false, false, false, false, false, false, false);
        }

        CachedSpeciesFilterTraits traits = cache.get(key);
        return traits == null ? new CachedSpeciesFilterTraits(false, false, false, false, false, false, false) : traits;
    }

    private List<CachedJsonSpeciesFilterFormTraits> getVisibleJsonSpeciesFormFilterTraits(String speciesName, int neutralBaseSpeed) {
        String key = normalizeSearch(speciesName);
        if (key.isBlank()) {
            return List.of();
        }

        ensureSpeciesJsonFilterTraitCache(neutralBaseSpeed);

        Map<String, List<CachedJsonSpeciesFilterFormTraits>> cache = speciesJsonFormFilterTraitCache;
        if (cache == null || cache.isEmpty()) {
            return List.of();
        }

        List<CachedJsonSpeciesFilterFormTraits> entries = cache.get(key);
        if (entries == null || entries.isEmpty()) {
            return List.of();
        }

        List<CachedJsonSpeciesFilterFormTraits> visible = new ArrayList<>();
        for (CachedJsonSpeciesFilterFormTraits entry : entries) {
            if (entry == null || entry.formName() == null || entry.formName().isBlank()) {
                continue;
            }

            CachedSpeciesFilterTraits traits = entry.traits();
            if (traits == null || !traits.resolved()) {
                continue;
            }

            if (!isSpeciesFilterFormVisible(speciesName, entry.formName())) {
                continue;
            }

            visible.add(entry);
        }

        return visible.isEmpty() ? List.of() : visible;
    }

    private boolean hasRegisteredResolvedVariantForDebug(String speciesName) {
        try {
            if (CobblemonCapabilityResolver.resolveRegisteredSpeciesDataOnly(speciesName, "").resolved()) {
                return true;
            }

            for (String formName : CobblemonFormResolver.getCanonicalFormNames(speciesName)) {
                if (formName == null || formName.isBlank() || !isSpeciesFilterFormVisible(speciesName, formName)) {
                    continue;
                }

                if (CobblemonCapabilityResolver.resolveRegisteredSpeciesDataOnly(speciesName, "form=" + formName).resolved()) {
                    return true;
                }
            }
        } catch (Throwable ignored) {
        }

        return false;
    }

    private boolean hasPreviewCachedResolvedVariantForDebug(String speciesName) {
        try {
            return PreviewCapabilityClientCache.hasAnyResolvedForSpecies(speciesName);
        } catch (Throwable ignored) {
            return false;
        }
    }

    private JsonFlightDebugInfo jsonFlightDebugInfo(String speciesName, int neutralBaseSpeed) {
        String key = normalizeSearch(speciesName);
        if (key.isBlank()) {
            return new JsonFlightDebugInfo(false, false, false, false);
        }

        ensureSpeciesJsonFilterTraitCache(neutralBaseSpeed);

        boolean rootFlightIgnored = false;
        boolean visibleFormFlight = false;
        boolean hiddenFormFlight = false;
        boolean anyFormResolved = false;

        MutableJsonSpeciesFilterTraits rawRoot = speciesJsonRootRawDebugCache == null
                ? null
                : speciesJsonRootRawDebugCache.get(key);
        if (rawRoot != null && rawRoot.canFly) {
            rootFlightIgnored = true;
        }

        List<NamedMutableJsonSpeciesFilterTraits> rawForms = speciesJsonFormRawDebugCache == null
                ? null
                : speciesJsonFormRawDebugCache.get(key);
        if (rawForms != null) {
            for (NamedMutableJsonSpeciesFilterTraits form : rawForms) {
                if (form == null || form.formName() == null || form.traits() == null) {
                    continue;
                }

                if (form.traits().resolved) {
                    anyFormResolved = true;
                }

                if (form.traits().canFly) {
                    if (isSpeciesFilterFormVisible(speciesName, form.formName())) {
                        visibleFormFlight = true;
                    } else {
                        hiddenFormFlight = true;
                    }
                }
            }
        }

        return new JsonFlightDebugInfo(rootFlightIgnored, visibleFormFlight, hiddenFormFlight, anyFormResolved);
    }

    private void ensureSpeciesJsonFilterTraitCache(int neutralBaseSpeed) {
        if (speciesJsonFilterTraitCacheBuilt) {
            return;
        }

        speciesJsonFilterTraitCacheBuilt = true;

        Map<String, MutableJsonSpeciesFilterTraits> raw = new HashMap<>();
        Map<String, List<NamedMutableJsonSpeciesFilterTraits>> rawForms = new HashMap<>();

        scanFabricModSpeciesJson(raw, rawForms);
        scanResourcePackSpeciesJson(raw, rawForms);

        Map<String, CachedSpeciesFilterTraits> finalized = new HashMap<>();
        Map<String, List<CachedJsonSpeciesFilterFormTraits>> finalizedForms = new HashMap<>();
        float minMultiplier = PocketMorphConfig.getEffectiveGroundMovementMinimumMultiplier();
        float maxMultiplier = PocketMorphConfig.getEffectiveGroundMovementMaximumMultiplier();

        for (Map.Entry<String, MutableJsonSpeciesFilterTraits> entry : raw.entrySet()) {
            CachedSpeciesFilterTraits traits = finalizeJsonTraits(
                    entry.getValue(),
                    neutralBaseSpeed,
                    minMultiplier,
                    maxMultiplier
            );

            if (traits != null && traits.resolved()) {
                finalized.put(entry.getKey(), traits);
            }
        }

        for (Map.Entry<String, List<NamedMutableJsonSpeciesFilterTraits>> entry : rawForms.entrySet()) {
            List<CachedJsonSpeciesFilterFormTraits> list = new ArrayList<>();

            for (NamedMutableJsonSpeciesFilterTraits named : entry.getValue()) {
                if (named == null || named.formName() == null || named.formName().isBlank()) {
                    continue;
                }

                CachedSpeciesFilterTraits traits = finalizeJsonTraits(
                        named.traits(),
                        neutralBaseSpeed,
                        minMultiplier,
                        maxMultiplier
                );

                if (traits != null && traits.resolved()) {
                    list.add(new CachedJsonSpeciesFilterFormTraits(named.formName(), traits));
                }
            }

            if (!list.isEmpty()) {
                finalizedForms.put(entry.getKey(), List.copyOf(list));
            }
        }

        speciesJsonFilterTraitCache = finalized;
        speciesJsonFormFilterTraitCache = finalizedForms;
        speciesJsonRootRawDebugCache = raw;
        speciesJsonFormRawDebugCache = rawForms;
    }

    private CachedSpeciesFilterTraits finalizeJsonTraits(
            MutableJsonSpeciesFilterTraits value,
            int neutralBaseSpeed,
            float minMultiplier,
            float maxMultiplier
    ) {
        if (value == null || !value.resolved) {
            return new CachedSpeciesFilterTraits(false, false, false, false, false, false, false);
        }

        boolean fastLand = false;
        boolean slowLand = false;

        for (Integer baseSpeed : value.baseSpeeds) {
            if (baseSpeed == null) {
                continue;
            }

            double multiplier = GroundMovementScaling.resolveMultiplier(
                    baseSpeed,
                    neutralBaseSpeed,
                    minMultiplier,
                    maxMultiplier
            );

            fastLand |= multiplier > 1.0001D;
            slowLand |= multiplier < 0.9999D;
        }

        return new CachedSpeciesFilterTraits(
                true,
                value.canFly,
                value.canSwim,
                value.lavaSafe,
                fastLand,
                slowLand,
                value.groundMining
        );
    }

    private void scanFabricModSpeciesJson(
            Map<String, MutableJsonSpeciesFilterTraits> out,
            Map<String, List<NamedMutableJsonSpeciesFilterTraits>> formOut
    ) {
        try {
            List<ModContainer> mods = new ArrayList<>(FabricLoader.getInstance().getAllMods());
            // Cobblemon first, then the other mods by id.
            mods.sort(Comparator.comparing(mod -> {
                try {
                    String id = mod.getMetadata().getId();
                    return "cobblemon".equalsIgnoreCase(id) ? "0000_" + id : "1000_" + id;
                } catch (Throwable ignored) {
                    return "9999";
                }
            }, String.CASE_INSENSITIVE_ORDER));

            for (ModContainer mod : mods) {
                for (Path root : mod.getRootPaths()) {
                    Path dataRoot = root.resolve("data");
                    if (!Files.exists(dataRoot)) {
                        continue;
                    }
                    try (Stream<Path> paths = Files.walk(dataRoot)) {
                        paths.filter(p -> Files.isRegularFile(p))
                                .filter(p -> p.getFileName() != null && p.getFileName().toString().endsWith(".json"))
                                .filter(p -> p.toString().replace('\\', '/').contains("/species/"))
                                .forEach(path -> readSpeciesJsonPath(out, formOut, path));
                    } catch (Throwable ignored) {
                    }
                }
            }
        } catch (Throwable ignored) {
        }
    }

    private void scanResourcePackSpeciesJson(
            Map<String, MutableJsonSpeciesFilterTraits> out,
            Map<String, List<NamedMutableJsonSpeciesFilterTraits>> formOut
    ) {
        try {
            Path packs = FabricLoader.getInstance().getGameDir().resolve("resourcepacks");
            if (!Files.isDirectory(packs)) {
                return;
            }

            try (Stream<Path> paths = Files.list(packs)) {
                paths.filter(p -> Files.isRegularFile(p))
                        .filter(p -> {
                            String name = p.getFileName() == null ? "" : p.getFileName().toString().toLowerCase(Locale.ROOT);
                            return name.endsWith(".zip") || name.endsWith(".jar");
                        })
                        .forEach(path -> readSpeciesJsonZip(out, formOut, path));
            }
        } catch (Throwable ignored) {
        }
    }

    private void readSpeciesJsonPath(
            Map<String, MutableJsonSpeciesFilterTraits> out,
            Map<String, List<NamedMutableJsonSpeciesFilterTraits>> formOut,
            Path path
    ) {
        try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            JsonElement element = JsonParser.parseReader(reader);
            if (element == null || !element.isJsonObject()) {
                return;
            }

            mergeSpeciesJsonTraits(out, formOut, path.getFileName() == null ? null : path.getFileName().toString(), element.getAsJsonObject());
        } catch (Throwable ignored) {
        }
    }

    private void readSpeciesJsonZip(
            Map<String, MutableJsonSpeciesFilterTraits> out,
            Map<String, List<NamedMutableJsonSpeciesFilterTraits>> formOut,
            Path path
    ) {
        try (ZipFile zip = new ZipFile(path.toFile())) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                if (entry == null || entry.isDirectory()) {
                    continue;
                }

                String name = entry.getName();
                if (name == null || !name.endsWith(".json") || !name.contains("/species/")) {
                    continue;
                }

                try (Reader reader = new InputStreamReader(zip.getInputStream(entry), StandardCharsets.UTF_8)) {
                    JsonElement element = JsonParser.parseReader(reader);
                    if (element != null && element.isJsonObject()) {
                        mergeSpeciesJsonTraits(out, formOut, name, element.getAsJsonObject());
                    }
                } catch (Throwable ignored) {
                }
            }
        } catch (Throwable ignored) {
        }
    }

    private void mergeSpeciesJsonTraits(
            Map<String, MutableJsonSpeciesFilterTraits> out,
            Map<String, List<NamedMutableJsonSpeciesFilterTraits>> formOut,
            String sourceName,
            JsonObject root
    ) {
        if (out == null || root == null) {
            return;
        }

        Set<String> keys = speciesJsonKeys(sourceName, root);
        if (keys.isEmpty()) {
            return;
        }

        MutableJsonSpeciesFilterTraits parsed = parseSpeciesJsonTraits(root);
        if (parsed != null && parsed.resolved) {
            for (String key : keys) {
                if (key == null || key.isBlank()) {
                    continue;
                }

                MutableJsonSpeciesFilterTraits target = out.computeIfAbsent(key, ignored -> new MutableJsonSpeciesFilterTraits());
                target.resolved = true;
                target.canFly |= parsed.canFly;
                target.canSwim |= parsed.canSwim;
                target.lavaSafe |= parsed.lavaSafe;
                target.groundMining |= parsed.groundMining;
                target.baseSpeeds.addAll(parsed.baseSpeeds);
            }
        }

        List<NamedMutableJsonSpeciesFilterTraits> forms = parseSpeciesJsonFormTraits(root);
        if (forms == null || forms.isEmpty() || formOut == null) {
            return;
        }

        for (String key : keys) {
            if (key == null || key.isBlank()) {
                continue;
            }

            List<NamedMutableJsonSpeciesFilterTraits> target = formOut.computeIfAbsent(key, ignored -> new ArrayList<>());
            for (NamedMutableJsonSpeciesFilterTraits incoming : forms) {
                if (incoming == null || incoming.formName() == null || incoming.formName().isBlank()) {
                    continue;
                }

                // A later definition of the same form replaces the earlier one.
                String incomingKey = normalizeSearch(incoming.formName());
                target.removeIf(existing -> existing != null && normalizeSearch(existing.formName()).equals(incomingKey));
                target.add(incoming);
            }
        }
    }



}
