/*
 * Draws the PocketMorph battler panel on top of any class_437 screen by hooking the end of its
 * method_25394 render. The screen's draw context, mouse position and frame delta are passed on
 * unchanged.
 */
package com.renbevio.pocketmorph.mixin;

import com.renbevio.pocketmorph.PocketMorphBattlerPanelOverlay;

import net.minecraft.class_332;
import net.minecraft.class_437;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_437.class)
public abstract class ScreenPocketMorphBattlerPanelMixin {

    @Inject(method = "method_25394", at = @At("TAIL"))
    private void pocketmorph$renderBattlerPanel(
            class_332 context,
            int mouseX,
            int mouseY,
            float delta,
            CallbackInfo ci
    ) {
        // The cast goes through Object because the mixin class is not a class_437 at compile time.
        PocketMorphBattlerPanelOverlay.renderOverScreen((class_437) (Object) this, context, mouseX, mouseY, delta);
    }
}
