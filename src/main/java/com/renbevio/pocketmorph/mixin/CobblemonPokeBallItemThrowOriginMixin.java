package com.renbevio.pocketmorph.mixin;

import com.renbevio.pocketmorph.ThrowOriginResolver;

import net.minecraft.class_1297;
import net.minecraft.class_1937;
import net.minecraft.class_243;
import net.minecraft.class_3222;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArgs;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.invoke.arg.Args;

/**
 * Stabilizes Cobblemon's Poke Ball throw for a transformed thrower.
 *
 * Cobblemon's setPos call inside throwPokeBall is adjusted through ThrowOriginResolver, and the
 * ball is aligned right before it is spawned. When the resolver returns no adjustment, Cobblemon's
 * original position is preserved.
 */
@Pseudo
@Mixin(targets = "com.cobblemon.mod.common.item.PokeBallItem", remap = false)
public abstract class CobblemonPokeBallItemThrowOriginMixin {

    @ModifyArgs(
        method = "throwPokeBall(Lnet/minecraft/class_1937;Lnet/minecraft/class_3222;)V",
        at = @At(
            value = "INVOKE",
            target = "Lcom/cobblemon/mod/common/entity/pokeball/EmptyPokeBallEntity;method_33574(Lnet/minecraft/class_243;)V",
            remap = false
        ),
        remap = false,
        require = 0
    )
    private void pocketmorph$stabilizeFinalPokeBallSetPosition(
        Args args,
        class_1937 methodWorld,
        class_3222 player
    ) {
        Object rawPosition = args.get(0);
        if (!(rawPosition instanceof class_243 cobblemonPosition)) {
            return;
        }
        class_243 adjusted = ThrowOriginResolver.adjustCobblemonFinalSetPos(cobblemonPosition, player);
        if (adjusted != null && adjusted != cobblemonPosition) {
            args.set(0, adjusted);
        }
    }

    /**
     * PokeBallItem may compile its setPos call to the Entity receiver rather than
     * EmptyPokeBallEntity. Try both descriptors so the same mixin works with either binary.
     */
    @ModifyArgs(
        method = "throwPokeBall(Lnet/minecraft/class_1937;Lnet/minecraft/class_3222;)V",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/class_1297;method_33574(Lnet/minecraft/class_243;)V",
            remap = false
        ),
        remap = false,
        require = 0
    )
    private void pocketmorph$stabilizeGenericPokeBallSetPosition(
        Args args,
        class_1937 methodWorld,
        class_3222 player
    ) {
        pocketmorph$stabilizeFinalPokeBallSetPosition(args, methodWorld, player);
    }

    /**
     * Aligns the ball to the transformed thrower's throw origin immediately before Cobblemon
     * spawns it.
     */
    @Redirect(
        method = "throwPokeBall(Lnet/minecraft/class_1937;Lnet/minecraft/class_3222;)V",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/class_1937;method_8649(Lnet/minecraft/class_1297;)Z",
            remap = false
        ),
        remap = false,
        require = 0
    )
    private boolean pocketmorph$alignTransformedPokeBallBeforeSpawn(
        class_1937 world,
        class_1297 pokeBallEntity,
        class_1937 methodWorld,
        class_3222 player
    ) {
        ThrowOriginResolver.alignPokeBallBeforeSpawn(pokeBallEntity, player);
        return world.method_8649(pokeBallEntity);
    }
}
