/*
 * Runs at the end of each Poke Ball entity constructor and, when the thrower is a server player,
 * moves the ball to the origin supplied by the throw-origin resolver. A missing or non-finite
 * origin is ignored, and so is one that almost matches the current position. Otherwise the
 * current, previous and last-tick coordinates are all overwritten together.
 */
package com.renbevio.pocketmorph.mixin;

import com.renbevio.pocketmorph.ThrowOriginResolver;

import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1937;
import net.minecraft.class_243;
import net.minecraft.class_3222;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Moves a freshly constructed Poke Ball entity to the resolved throw origin of a player thrower,
 * also resetting its previous and last-tick positions so it does not interpolate from the old spot.
 */
@Pseudo
@Mixin(targets = "com.cobblemon.mod.common.entity.pokeball.EmptyPokeBallEntity", remap = false)
public abstract class CobblemonPokeBallThrowOriginMixin {

    @Inject(
        method = "<init>(Lcom/cobblemon/mod/common/pokeball/PokeBall;Lnet/minecraft/class_1937;Lnet/minecraft/class_1309;Lnet/minecraft/class_1299;)V",
        at = @At("RETURN"),
        remap = false
    )
    private void pocketmorph$raiseTransformedThrowOrigin(
        @Coerce Object pokeBall,
        class_1937 world,
        class_1309 owner,
        class_1299<?> entityType,
        CallbackInfo ci
    ) {
        // Only server-side players are handled, so any other living thrower keeps the
        // constructor's spawn point.
        if (!(owner instanceof class_3222 player)) {
            return;
        }
        // The double cast lets the mixin treat its target as an entity, because this class is not
        // declared as one.
        class_1297 self = (class_1297) (Object) this;
        class_243 resolvedOrigin = ThrowOriginResolver.resolveApplicableThrowOrigin(player);
        // A NaN or infinite value in any component would give the ball an unusable position, so
        // such an origin leaves the ball where it is.
        if (resolvedOrigin == null
            || !Double.isFinite(resolvedOrigin.field_1352)
            || !Double.isFinite(resolvedOrigin.field_1351)
            || !Double.isFinite(resolvedOrigin.field_1350)) {
            return;
        }
        // The comparison is on squared distance, so moves shorter than 1.0E-4 blocks (the square
        // root of 1.0E-8) are skipped.
        if (self.method_19538().method_1025(resolvedOrigin) < 1.0E-8d) {
            return;
        }
        self.method_5814(resolvedOrigin.field_1352, resolvedOrigin.field_1351, resolvedOrigin.field_1350);
        // Writing the origin into both sets of older coordinates means the first tick sees no
        // motion from the constructor's spot.
        self.field_6014 = resolvedOrigin.field_1352;
        self.field_6036 = resolvedOrigin.field_1351;
        self.field_5969 = resolvedOrigin.field_1350;
        self.field_6038 = resolvedOrigin.field_1352;
        self.field_5971 = resolvedOrigin.field_1351;
        self.field_5989 = resolvedOrigin.field_1350;
    }
}
