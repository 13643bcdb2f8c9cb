/*
 * Answers from a concurrent per-species cache that the first query for a species fills with a
 * reflective poser lookup. Every outcome, failure included, is stored, and nothing in this class
 * removes entries, so each species is looked up once. buildDebugLine reports how many species were
 * checked and which ones matched.
 */
package com.renbevio.pocketmorph;

import java.lang.reflect.Method;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_2960;

import org.jetbrains.annotations.Nullable;

/**
 * Says which species get the sand-* poses (sand-idle, sand-walk, sand-swim, ...): those whose Cobblemon
 * poser declares a pose named sand..., looked up once per species in the model repository.
 */
public final class RemoteSandSpecialAnimationRegistry {
    private static final Map<String, Boolean> SAND_SPECIAL = new ConcurrentHashMap<>();

    private RemoteSandSpecialAnimationRegistry() {
    }

    public static boolean isSandSpecialSpecies(@Nullable String species) {
        if (species == null || species.isBlank()) {
            return false;
        }
        // Names are trimmed and lowercased, so " Eevee" and "eevee" share one entry.
        // ConcurrentHashMap.computeIfAbsent runs the lookup at most once per key.
        return SAND_SPECIAL.computeIfAbsent(species.trim().toLowerCase(Locale.ROOT),
                RemoteSandSpecialAnimationRegistry::poserHasSandPoses);
    }

    public static String buildDebugLine() {
        // The TreeSet sorts the matching names, so the debug line lists them in a stable order.
        TreeSet<String> sand = new TreeSet<>();
        SAND_SPECIAL.forEach((species, special) -> {
            if (special) {
                sand.add(species);
            }
        });
        return "[PocketMorph] ride debug: sandSpecialSpecies checked=" + SAND_SPECIAL.size() + " sand=" + sand;
    }

    private static boolean poserHasSandPoses(String species) {
        try {
            Object handle = CobblemonSpeciesResolver.resolveSpeciesHandle(species).orElse(null);
            Object identifier = PocketMorphLivePreviewRenderer.invokeZeroArg(handle, "getResourceIdentifier");
            Object state = PocketMorphLivePreviewRenderer.createFloatingState();
            if (identifier == null || state == null) {
                return false;
            }
            // Both classes and getPoser are looked up by name on every uncached query. If any
            // lookup throws, the throwable is swallowed and the species counts as not
            // sand-special.
            Class<?> repoClass = Class.forName("com.cobblemon.mod.common.client.render.models.blockbench.repository.VaryingModelRepository");
            Class<?> stateClass = Class.forName("com.cobblemon.mod.common.client.render.models.blockbench.PosableState");
            Method getPoser = repoClass.getMethod("getPoser", class_2960.class, stateClass);
            Object poser = getPoser.invoke(repoClass.getField("INSTANCE").get(null), identifier, state);
            // Only a Map result of getPoses is read; anything else leaves the answer false. Pose
            // names are trimmed and lowercased, so "Sand-Idle" matches.
            if (PocketMorphLivePreviewRenderer.invokeZeroArg(poser, "getPoses") instanceof Map<?, ?> poses) {
                for (Object name : poses.keySet()) {
                    if (String.valueOf(name).trim().toLowerCase(Locale.ROOT).startsWith("sand")) {
                        return true;
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        return false;
    }
}
