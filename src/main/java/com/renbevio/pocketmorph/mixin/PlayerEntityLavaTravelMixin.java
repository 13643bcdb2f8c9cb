/*
 * Runs after method_6091 on class_1309 finishes and, for class_3222 players only, hands the
 * movement input to FireTypeLavaMovementController.recordServerTravelObservation.
 */
package com.renbevio.pocketmorph.mixin;

import com.renbevio.pocketmorph.FireTypeLavaMovementController;

import net.minecraft.class_1309;
import net.minecraft.class_243;
import net.minecraft.class_3222;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_1309.class)
public abstract class PlayerEntityLavaTravelMixin {
    /**
     * Injected at TAIL, so the recorded observation follows the vanilla movement for that call
     * rather than preceding it.
     */
    @Inject(method = "method_6091", at = @At("TAIL"))
    private void pocketmorph$recordFireTypeLavaTravelObservation(class_243 movementInput, CallbackInfo ci) {
        Object self = this;
        if (self instanceof class_3222 player) {
            FireTypeLavaMovementController.recordServerTravelObservation(player, movementInput);
        }
    }
}
