/*
 * Runs after every living-entity travel step and passes the movement input to
 * ClientFireTypeLavaMovementController, but only when the entity is the local client player.
 */
package com.renbevio.pocketmorph.mixin;

import com.renbevio.pocketmorph.ClientFireTypeLavaMovementController;

import net.minecraft.class_1309;
import net.minecraft.class_243;
import net.minecraft.class_746;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Applies controlled lava swimming to the local client player at the end of the living-entity travel step.
 */
@Mixin(class_1309.class)
public abstract class ClientPlayerEntityLavaTravelMixin {

    @Inject(method = "method_6091", at = @At("TAIL"))
    private void pocketmorph$applyControlledLavaSwim(class_243 movementInput, CallbackInfo ci) {
        // The mixin is merged into the base living-entity class, so this cast through Object plus
        // the instanceof check filters out every entity except the local player; the mixin class
        // type itself cannot be tested against class_746 directly.
        Object self = this;
        if (!(self instanceof class_746 player)) {
            return;
        }
        ClientFireTypeLavaMovementController.applyControlledLavaSwim(player, movementInput);
    }
}
