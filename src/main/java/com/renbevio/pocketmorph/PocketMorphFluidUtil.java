/*
 * Tells whether any part of a player's bounding box lies in lava by probing a 3x3x3 grid of 27
 * points inside the box. A null player, or one without a world, counts as not touching lava.
 */
package com.renbevio.pocketmorph;

import net.minecraft.class_1657;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_3486;

import org.jetbrains.annotations.Nullable;

public final class PocketMorphFluidUtil {
    private PocketMorphFluidUtil() {
    }

    // Samples lava at the edges and center of the player's box, at feet, middle and top height.
    public static boolean isTouchingLava(@Nullable class_1657 player) {
        class_1937 world = player == null ? null : player.method_37908();
        if (world == null) {
            return false;
        }
        class_238 box = player.method_5829();
        // Edge samples sit 0.05 inside the box, so a block face the box merely touches is not
        // probed. For a box from x=10.0 to 10.6 the xs are 10.05, 10.3 and 10.55.
        double[] xs = {box.field_1323 + 0.05, (box.field_1323 + box.field_1320) * 0.5, box.field_1320 - 0.05};
        double[] ys = {box.field_1322 + 0.05, (box.field_1322 + box.field_1325) * 0.5, box.field_1325 - 0.05};
        double[] zs = {box.field_1321 + 0.05, (box.field_1321 + box.field_1324) * 0.5, box.field_1324 - 0.05};
        for (double y : ys) {
            for (double x : xs) {
                for (double z : zs) {
                    // Returns at the first sample whose floored block position holds lava-tagged
                    // fluid, so the order of the loops only affects how soon it stops.
                    if (world.method_8316(class_2338.method_49637(x, y, z)).method_15767(class_3486.field_15518)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
