/*
 * Moves a freshly created ranged-weapon projectile vertically once the creating method has
 * returned it, and leaves its X and Z unchanged. The shooting player and the projectile's current
 * Y go to RangedProjectileOriginResolver, and the new Y is applied only if it is present, finite
 * and measurably different.
 */
package com.renbevio.pocketmorph.mixin;

import com.renbevio.pocketmorph.RangedProjectileOriginResolver;

import net.minecraft.class_1309;
import net.minecraft.class_1676;
import net.minecraft.class_1799;
import net.minecraft.class_1811;
import net.minecraft.class_1937;
import net.minecraft.class_3222;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Moves a projectile created by a ranged weapon on the server to the Y position
 * resolved for the shooting player, after the projectile has been spawned.
 */
@Mixin(class_1811.class)
public abstract class RangedWeaponProjectileOriginMixin {

    @Inject(
            method = "method_57344(Lnet/minecraft/class_1937;Lnet/minecraft/class_1309;Lnet/minecraft/class_1799;Lnet/minecraft/class_1799;Z)Lnet/minecraft/class_1676;",
            at = @At("RETURN")
    )
    private void pocketmorph$alignTransformedProjectileOrigin(
            class_1937 world,
            class_1309 shooter,
            class_1799 weaponStack,
            class_1799 projectileStack,
            boolean critical,
            CallbackInfoReturnable<class_1676> cir
    ) {
        // Stops when method_8608 is true for the world or when the shooter is not a class_3222,
        // since the resolver needs that player type.
        if (world == null || world.method_8608() || !(shooter instanceof class_3222 player)) {
            return;
        }

        class_1676 projectile = cir.getReturnValue();
        if (projectile == null) {
            return;
        }

        Double adjustedY = RangedProjectileOriginResolver.resolveAdjustedProjectileY(
                player,
                projectile.method_23318()
        );
        // A null result means no adjustment, and a NaN or infinite value is rejected so the
        // projectile never gets a non-finite position.
        if (adjustedY == null || !Double.isFinite(adjustedY)) {
            return;
        }

        // For example, a current Y of 64.0 and an adjusted Y of 64.00005 differ by less than
        // 0.0001, so the projectile is left where it is.
        if (Math.abs(adjustedY - projectile.method_23318()) < 0.0001D) {
            return;
        }

        // Only Y is replaced; X and Z are read back from the projectile itself.
        projectile.method_5814(projectile.method_23317(), adjustedY, projectile.method_23321());
    }
}
