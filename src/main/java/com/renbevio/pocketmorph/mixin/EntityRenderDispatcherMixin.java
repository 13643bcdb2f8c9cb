/*
 * For entities chosen by LocalDisguiseRenderHelper.shouldForceThirdPersonVisibility, method_3950
 * of class_898 returns true at its head, and the frustum and x, y, z arguments are never checked.
 * Every other entity goes through the original method.
 */
package com.renbevio.pocketmorph.mixin;

import com.renbevio.pocketmorph.LocalDisguiseRenderHelper;

import net.minecraft.class_1297;
import net.minecraft.class_4604;
import net.minecraft.class_898;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_898.class)
public abstract class EntityRenderDispatcherMixin {
    @Inject(method = "method_3950", at = @At("HEAD"), cancellable = true)
    private void pocketmorph$forceLocalDisguiseVisible(
            class_1297 entity,
            class_4604 frustum,
            double x,
            double y,
            double z,
            CallbackInfoReturnable<Boolean> cir
    ) {
        if (!LocalDisguiseRenderHelper.shouldForceThirdPersonVisibility(entity)) {
            return;
        }

        // This write to field_5985 is a side effect that happens only on the forced path, before
        // true is returned.
        entity.field_5985 = true;
        cir.setReturnValue(true);
    }
}
