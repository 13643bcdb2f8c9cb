/*
 * Lets the server accept a method_56093 reach check on class_1657 that the vanilla rule would
 * reject. It does so whenever TransformedBlockInteractionReachResolver.canReachBlock approves the
 * position and added range for a class_3222 player.
 */
package com.renbevio.pocketmorph.mixin;

import com.renbevio.pocketmorph.TransformedBlockInteractionReachResolver;

import net.minecraft.class_1657;
import net.minecraft.class_2338;
import net.minecraft.class_3222;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_1657.class)
public abstract class PlayerEntityBlockInteractionReachMixin {
    @Inject(method = "method_56093(Lnet/minecraft/class_2338;D)Z", at = @At("HEAD"), cancellable = true)
    private void pocketmorph$allowTransformedVisualBlockReach(
        class_2338 pos,
        double additionalRange,
        CallbackInfoReturnable<Boolean> cir
    ) {
        Object self = this;
        // Only class_3222 instances are considered. A false answer from the resolver never forces
        // false; it just leaves the vanilla check to decide.
        if (self instanceof class_3222 serverPlayer) {
            if (TransformedBlockInteractionReachResolver.canReachBlock(serverPlayer, pos, additionalRange)) {
                cir.setReturnValue(true);
            }
        }
    }
}
