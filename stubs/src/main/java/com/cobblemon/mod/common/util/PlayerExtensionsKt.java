// Stand-in for Cobblemon 1.7.0 (another game's mod no registry here serves): Kotlin extension functions on players,
// as a Java class of static methods; a player reaches a target no farther than the given distance.
package com.cobblemon.mod.common.util;

import net.minecraft.class_1309;
import net.minecraft.class_3222;

public final class PlayerExtensionsKt {
    private PlayerExtensionsKt() {
    }

    public static boolean canInteractWith(class_3222 player, class_1309 target, float maxDistance) {
        return player.method_5858(target) <= maxDistance * maxDistance;
    }
}
