package com.renbevio.pocketmorph;

import net.minecraft.class_3222;

import org.jetbrains.annotations.Nullable;

public final class RangedProjectileOriginResolver {
    private RangedProjectileOriginResolver() {
    }

    // Moves the projectile to the transformed body's throw height, keeping its own drop below the player's eye.
    public static @Nullable Double resolveAdjustedProjectileY(@Nullable class_3222 player, double currentY) {
        ThrowOriginResolver.ResolvedOrigin resolved = ThrowOriginResolver.resolveThrowOriginDetailed(player);
        if (!ThrowOriginResolver.shouldApply(resolved)) {
            return null;
        }
        return resolved.cameraBase().field_1351 + ThrowOriginResolver.VANILLA_THROW_DOWN_BIAS
                + (currentY - player.method_23320());
    }
}
