/*
 * Replaces the result of the static method_7872 on class_1792 with whatever
 * TransformedItemRaycastResolver.raycastForItemUse computes for the same world, player and fluid
 * mode.
 */
package com.renbevio.pocketmorph.mixin;

import com.renbevio.pocketmorph.TransformedItemRaycastResolver;

import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_1937;
import net.minecraft.class_3959;
import net.minecraft.class_3965;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_1792.class)
public abstract class ItemRaycastMixin {
    @Inject(method = "method_7872", at = @At("HEAD"), cancellable = true)
    private static void pocketmorph$alignServerItemRaycastWithTransformedCamera(
        class_1937 world,
        class_1657 player,
        class_3959.class_242 fluidHandling,
        CallbackInfoReturnable<class_3965> cir
    ) {
        class_3965 result = TransformedItemRaycastResolver.raycastForItemUse(world, player, fluidHandling);
        // A null result from the resolver means no override: the vanilla raycast runs unchanged.
        if (result != null) {
            cir.setReturnValue(result);
        }
    }
}
