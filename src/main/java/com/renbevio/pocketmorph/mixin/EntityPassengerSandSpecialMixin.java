/*
 * Two class_1297 hooks share one test from RemoteDisguiseRenderManager. When the test holds for an
 * entity, method_5782 returns false and method_5685 returns an empty list. When it does not hold,
 * both methods run unchanged.
 */
package com.renbevio.pocketmorph.mixin;

import com.renbevio.pocketmorph.RemoteDisguiseRenderManager;

import java.util.Collections;
import java.util.List;

import net.minecraft.class_1297;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_1297.class)
public abstract class EntityPassengerSandSpecialMixin {
    @Inject(method = "method_5782", at = @At("HEAD"), cancellable = true)
    private void pocketmorph$ignoreRemoteSandSpecialPassengers(CallbackInfoReturnable<Boolean> cir) {
        class_1297 self = (class_1297) (Object) this;
        // Both hooks call the same predicate, so a false here never sits beside a non-empty list
        // from method_5685 for the same entity state.
        if (RemoteDisguiseRenderManager.shouldIgnorePassengersForRemoteSandSpecial(self)) {
            cir.setReturnValue(false);
        }
    }

    @Inject(method = "method_5685", at = @At("HEAD"), cancellable = true)
    private void pocketmorph$hideRemoteSandSpecialPassengerList(CallbackInfoReturnable<List<class_1297>> cir) {
        class_1297 self = (class_1297) (Object) this;
        if (RemoteDisguiseRenderManager.shouldIgnorePassengersForRemoteSandSpecial(self)) {
            // Collections.emptyList() is immutable, so a caller that tries to add to or remove
            // from this list gets an UnsupportedOperationException.
            cir.setReturnValue(Collections.emptyList());
        }
    }
}
