/*
 * Intercepts method_1601 on class_312 while the current screen is one
 * PocketMorphBattlerPanelOverlay treats as a battle screen. It reads the cursor position straight
 * from GLFW and scales it into GUI coordinates. The click goes to the overlay, and if the overlay
 * reports it handled the click, the vanilla handling is cancelled.
 */
package com.renbevio.pocketmorph.mixin;

import com.renbevio.pocketmorph.PocketMorphBattlerPanelOverlay;

import net.minecraft.class_310;
import net.minecraft.class_312;
import net.minecraft.class_437;

import org.lwjgl.glfw.GLFW;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_312.class)
public abstract class MousePocketMorphBattlerPanelMixin {
    @Shadow
    @Final
    private class_310 field_1779;

    @Inject(method = "method_1601", at = @At("HEAD"), cancellable = true)
    private void pocketmorph$clickBattlerPanelHud(long window, int button, int action, int mods, CallbackInfo ci) {
        // Only action value 1 goes on to the overlay; every other action value follows the vanilla
        // path.
        if (action != 1 || this.field_1779 == null) {
            return;
        }

        class_437 screen = this.field_1779.field_1755;
        if (screen == null || !PocketMorphBattlerPanelOverlay.isBattleScreen(screen)) {
            return;
        }

        // GLFW.glfwGetCursorPos writes into single-element arrays, so these hold the window-space
        // cursor position.
        double[] rawX = new double[1];
        double[] rawY = new double[1];
        try {
            GLFW.glfwGetCursorPos(window, rawX, rawY);
        } catch (Throwable ignored) {
            return;
        }

        // Example: raw (1280, 720) with method_4495 scale 2.0 gives (640, 360). A missing
        // method_22683 window counts as scale 1. Scales below 1 are raised to 1, so coordinates
        // are never enlarged.
        double scale = this.field_1779.method_22683() == null ? 1.0D : this.field_1779.method_22683().method_4495();
        double mouseX = rawX[0] / Math.max(1.0D, scale);
        double mouseY = rawY[0] / Math.max(1.0D, scale);
        // Cancelling only on a true return lets clicks outside the panel still reach the screen.
        if (PocketMorphBattlerPanelOverlay.mouseClicked(this.field_1779, mouseX, mouseY, button, screen)) {
            ci.cancel();
        }
    }
}
