package com.renbevio.pocketmorph.mixin;

import com.renbevio.pocketmorph.PocketMorphBattlerPanelScreen;
import com.renbevio.pocketmorph.PocketMorphGuiScreen;

import java.lang.reflect.Method;

import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Hides Cobblemon's HUD party column while PocketMorph's GUI screen is open, and lets it render
 * over the battler panel outside battles unless the HUD, the debug screen or Cobblemon's own
 * hide-party toggle says otherwise.
 */
@Mixin(targets = "com.cobblemon.mod.common.client.gui.PartyOverlay$Companion", remap = false)
public abstract class CobblemonPartyOverlayPocketMorphGuiMixin {
    @Inject(
        method = "canRender",
        at = @At("HEAD"),
        cancellable = true,
        remap = false
    )
    private void pocketmorph$allowPocketMorphGuiOutsideBattle(CallbackInfoReturnable<Boolean> cir) {
        class_310 client = class_310.method_1551();
        if (client == null) {
            return;
        }

        if (client.field_1755 instanceof PocketMorphGuiScreen) {
            cir.setReturnValue(false);
            return;
        }

        if (!(client.field_1755 instanceof PocketMorphBattlerPanelScreen)) {
            return;
        }

        if (PocketMorphGuiScreen.isCobblemonBattleActiveForOverlay()) {
            cir.setReturnValue(false);
            return;
        }

        if (client.field_1690 != null && client.field_1690.field_1842) {
            cir.setReturnValue(false);
            return;
        }

        try {
            if (client.method_53526() != null && client.method_53526().method_53536()) {
                cir.setReturnValue(false);
                return;
            }
        } catch (Throwable ignored) {
            // A failing debug screen lookup must not stop the party overlay from rendering.
        }

        // Respect Cobblemon's own hide-party key toggle.
        if (isCobblemonPartyOverlayHiddenByUser()) {
            cir.setReturnValue(false);
            return;
        }

        cir.setReturnValue(true);
    }

    private static boolean isCobblemonPartyOverlayHiddenByUser() {
        try {
            Class<?> bindingClass = Class.forName("com.cobblemon.mod.common.client.keybind.keybinds.HidePartyBinding");
            Object instance = bindingClass.getField("INSTANCE").get(null);
            Method method = bindingClass.getMethod("getShouldHide");
            Object value = method.invoke(instance);
            return value instanceof Boolean bool && bool;
        } catch (Throwable ignored) {
            return false;
        }
    }
}
