/*
 * Decides whether a player is touching, submerged in or swimming in water. It combines the
 * entity's own three water checks with fluid samples taken directly from the world. Five points
 * across the hitbox are sampled at feet, middle and eye height, so a resized or partly immersed
 * box is still detected. The result keeps the combined flags, the raw entity flags and each sample
 * for debugSummary.
 */
package com.renbevio.pocketmorph;

import net.minecraft.class_1657;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_3486;

import org.jetbrains.annotations.Nullable;

public final class PlayerEnvironmentStateResolver {
    private PlayerEnvironmentStateResolver() {
    }

    public static WaterState resolveWaterState(@Nullable class_1657 player) {
        // A null player gives WaterState.NONE, with every flag false.
        if (player == null) {
            return WaterState.NONE;
        }

        boolean apiSubmerged = safeSubmerged(player);
        // Being submerged also counts as touching water.
        boolean apiTouching = safeTouchingWater(player) || apiSubmerged;
        boolean apiSwimming = safeSwimming(player);
        class_1937 world = player.method_37908();
        class_238 box = player.method_5829();

        // Sample several world points at feet, middle and eye height so that partial
        // immersion still reads as in-water.
        double minY = box.field_1322 + 0.05;
        double boxHeight = Math.max(0.0, box.field_1325 - box.field_1322);
        // Example: a box 1.8 tall whose method_17682 returns 1.8 gives bottom + max(0.25, min(0.9,
        // 1.7)) = bottom + 0.9; a box 0.3 tall returning 0.3 gives bottom + 0.25.
        double midY = box.field_1322 + Math.max(0.25, Math.min(player.method_17682() * 0.5, Math.max(0.25, boxHeight - 0.1)));
        double eyeY = player.method_23320() - 0.05;

        boolean feetWater = sampleWaterAround(world, box, minY);
        boolean midWater = sampleWaterAround(world, box, midY);
        // The eye sample also checks the single point returned by method_33571.
        boolean eyeWater = sampleWaterAround(world, box, eyeY) || isWaterAt(world, player.method_33571());

        boolean touching = apiTouching || feetWater || midWater || eyeWater;
        // Submerged when the API reports it, the eyes are in water, or both the feet and
        // middle samples are in water.
        boolean submerged = apiSubmerged || eyeWater || (midWater && feetWater);
        // Any submersion counts as swimming.
        boolean swimming = apiSwimming || submerged;

        return new WaterState(touching, submerged, swimming, apiTouching, apiSubmerged, apiSwimming, feetWater, midWater, eyeWater);
    }

    /**
     * This and the other two wrappers turn any Throwable from the entity check into false, so one
     * failing call loses only that signal.
     */
    private static boolean safeTouchingWater(class_1657 player) {
        try {
            return player.method_5799();
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static boolean safeSubmerged(class_1657 player) {
        try {
            return player.method_5869();
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static boolean safeSwimming(class_1657 player) {
        try {
            return player.method_5681();
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static boolean sampleWaterAround(class_1937 world, class_238 box, double y) {
        // Points sit 0.05 inside each corner plus one at the center; on a box narrower than 0.1
        // the inset bounds cross but are still probed.
        double minX = box.field_1323 + 0.05;
        double maxX = box.field_1320 - 0.05;
        double minZ = box.field_1321 + 0.05;
        double maxZ = box.field_1324 - 0.05;
        double centerX = (box.field_1323 + box.field_1320) * 0.5;
        double centerZ = (box.field_1321 + box.field_1324) * 0.5;

        return isWaterAt(world, minX, y, minZ)
            || isWaterAt(world, minX, y, maxZ)
            || isWaterAt(world, maxX, y, minZ)
            || isWaterAt(world, maxX, y, maxZ)
            || isWaterAt(world, centerX, y, centerZ);
    }

    private static boolean isWaterAt(class_1937 world, class_243 pos) {
        return pos != null && isWaterAt(world, pos.field_1352, pos.field_1351, pos.field_1350);
    }

    /**
     * Checks the fluid at the block containing the point against class_3486.field_15517; a null
     * world reads as no water.
     */
    private static boolean isWaterAt(class_1937 world, double x, double y, double z) {
        if (world == null) {
            return false;
        }
        return world.method_8316(class_2338.method_49637(x, y, z)).method_15767(class_3486.field_15517);
    }

    public record WaterState(
        boolean touchingWater,
        boolean submerged,
        boolean swimming,
        boolean apiTouchingWater,
        boolean apiSubmerged,
        boolean apiSwimming,
        boolean feetWater,
        boolean midWater,
        boolean eyeWater
    ) {
        public static final WaterState NONE = new WaterState(false, false, false, false, false, false, false, false, false);

        public String debugSummary() {
            return "resolved[touching=" + touchingWater
                + ", submerged=" + submerged
                + ", swimming=" + swimming
                + "; rawTouching=" + apiTouchingWater
                + ", rawSubmerged=" + apiSubmerged
                + ", rawSwimming=" + apiSwimming
                + "; samples=feet:" + feetWater
                + ", mid:" + midWater
                + ", eye:" + eyeWater
                + "]";
        }
    }
}
