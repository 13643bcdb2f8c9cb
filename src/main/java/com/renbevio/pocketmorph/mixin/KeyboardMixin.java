/*
 * Watches method_1466 on class_309 without ever cancelling it. It gives the raw key first to the
 * open-GUI handler and then, only if that handler declines, to the self-battler battle-camera
 * handler, both in PocketMorphClient.
 */
package com.renbevio.pocketmorph.mixin;

import com.renbevio.pocketmorph.PocketMorphClient;

import net.minecraft.class_309;
import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_309.class)
public abstract class KeyboardMixin {
    @Shadow
    @Final
    private class_310 field_1678;

    @Inject(method = "method_1466", at = @At("HEAD"))
    private void pocketmorph$handleSelfBattlerBattleCameraKeyWithBattleHud(
        long window,
        int key,
        int scancode,
        int action,
        int modifiers,
        CallbackInfo ci
    ) {
        // Only action value 1 is handled. Any other action value, or a missing field_1678 client,
        // skips both handlers.
        if (action != 1 || this.field_1678 == null) {
            return;
        }

        // The open-GUI key takes priority: a true return stops the same press from also reaching
        // the battle-camera handler. Vanilla handling still runs afterward either way.
        if (PocketMorphClient.handleRawOpenGuiKey(this.field_1678, key, scancode)) {
            return;
        }

        PocketMorphClient.handleRawSelfBattlerBattleCameraKey(this.field_1678, key, scancode);
    }
}
