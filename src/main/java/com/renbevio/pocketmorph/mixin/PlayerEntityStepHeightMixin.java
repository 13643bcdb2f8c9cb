/*
 * Raises the value returned by method_49476 for players whose synced disguise data has an active
 * step-height override, and never lowers it. When method_8608 on method_37908 is false, the data
 * comes from ServerDisguiseSyncManager directly. When it is true, ClientDisguiseSyncManager is
 * reached by reflection, with the method resolved once and kept in two volatile static fields.
 */
package com.renbevio.pocketmorph.mixin;

import com.renbevio.pocketmorph.ServerDisguiseSyncManager;
import com.renbevio.pocketmorph.SyncedDisguiseData;

import java.lang.reflect.Method;
import java.util.UUID;

import net.minecraft.class_1309;
import net.minecraft.class_1657;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_1309.class)
public abstract class PlayerEntityStepHeightMixin {
    /**
     * The resolved flag is set even when lookup fails, so a failed lookup is never retried and
     * leaves the method null, which turns off the client-side override.
     */
    private static volatile Method pocketmorph$getStepHeightStateMethod;
    private static volatile boolean pocketmorph$getStepHeightStateMethodResolved;

    @Inject(method = "method_49476", at = @At("RETURN"), cancellable = true)
    private void pocketmorph$applyLargeMorphStepHeightAssist(CallbackInfoReturnable<Float> cir) {
        Object self = this;
        // Only class_1657 instances are changed; other class_1309 subclasses keep their value.
        if (!(self instanceof class_1657 player)) {
            return;
        }

        SyncedDisguiseData synced = player.method_37908().method_8608()
                ? pocketmorph$getClientSyncedStepHeightState(player.method_5667())
                : ServerDisguiseSyncManager.get(player.method_5667());
        if (synced == null || !synced.stepHeightOverrideActive()) {
            return;
        }

        // The max keeps the larger value: base 0.6 with override 1.0 gives 1.0, while an override
        // of 0.5 leaves 0.6 and the return value untouched.
        float adjusted = Math.max(cir.getReturnValue(), synced.stepHeightOverride());
        if (adjusted != cir.getReturnValue()) {
            cir.setReturnValue(adjusted);
        }
    }

    private static SyncedDisguiseData pocketmorph$getClientSyncedStepHeightState(UUID ownerUuid) {
        if (ownerUuid == null) {
            return null;
        }
        try {
            Method method = pocketmorph$getStepHeightStateMethod;
            if (!pocketmorph$getStepHeightStateMethodResolved) {
                // getStepHeightState is preferred, and getRemoteState is used when it is absent;
                // both are looked up as public static methods taking a UUID.
                Class<?> managerClass = Class.forName("com.renbevio.pocketmorph.ClientDisguiseSyncManager");
                try {
                    method = managerClass.getMethod("getStepHeightState", UUID.class);
                } catch (NoSuchMethodException ignored) {
                    method = managerClass.getMethod("getRemoteState", UUID.class);
                }
                method.setAccessible(true);
                pocketmorph$getStepHeightStateMethod = method;
                pocketmorph$getStepHeightStateMethodResolved = true;
            }
            if (method == null) {
                return null;
            }
            Object result = method.invoke(null, ownerUuid);
            if (!(result instanceof SyncedDisguiseData synced)) {
                return null;
            }
            return synced;
        } catch (Throwable ignored) {
            pocketmorph$getStepHeightStateMethodResolved = true;
            return null;
        }
    }
}
