/*
 * When ClientFireVisualSuppression.shouldSuppressFireVisuals accepts the entity, method_5809 of
 * class_1297 returns false at its head; for any other entity the original method runs.
 */
package com.renbevio.pocketmorph.mixin;

import com.renbevio.pocketmorph.ClientFireVisualSuppression;

import net.minecraft.class_1297;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_1297.class)
public abstract class EntityFireVisualSuppressionMixin {
    @Inject(method = "method_5809", at = @At("HEAD"), cancellable = true)
    private void pocketmorph$suppressTransformedFireVisuals(CallbackInfoReturnable<Boolean> cir) {
        // Casting through Object is required because the mixin class is not a class_1297 at
        // compile time.
        if (ClientFireVisualSuppression.shouldSuppressFireVisuals((class_1297) (Object) this)) {
            cir.setReturnValue(false);
        }
    }
}
