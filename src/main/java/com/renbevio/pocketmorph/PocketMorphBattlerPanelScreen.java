/*
 * Screen that hands all drawing and click handling to PocketMorphBattlerPanelOverlay. Clicks the
 * overlay does not consume fall through to the default handling.
 */
package com.renbevio.pocketmorph;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;

import org.lwjgl.glfw.GLFW;

public final class PocketMorphBattlerPanelScreen extends class_437 {
    public PocketMorphBattlerPanelScreen() {
        super(class_2561.method_43470("PocketMorph Battler"));
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        PocketMorphBattlerPanelOverlay.renderOutsideScreen(context, mouseX, mouseY, delta);
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        class_310 client = class_310.method_1551();
        if (PocketMorphBattlerPanelOverlay.mouseClicked(client, mouseX, mouseY, button, this)) {
            return true;
        }
        return super.method_25402(mouseX, mouseY, button);
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // Right arrow and Escape both close the screen, but first they briefly suppress the
        // overlay's panel hotkey.
        if (keyCode == GLFW.GLFW_KEY_RIGHT || keyCode == GLFW.GLFW_KEY_ESCAPE) {
            PocketMorphBattlerPanelOverlay.suppressOutsidePanelHotkeyBriefly();
            method_25419();
            return true;
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    /**
     * Tells the overlay the panel is closing, then sets the screen to null rather than going back
     * to any earlier screen.
     */
    @Override
    public void method_25419() {
        PocketMorphBattlerPanelOverlay.closeOutsidePanelScreen();
        class_310 client = class_310.method_1551();
        if (client != null) {
            client.method_1507(null);
        }
    }
}
