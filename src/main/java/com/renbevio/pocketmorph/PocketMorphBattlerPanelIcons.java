/*
 * Draws one battler-panel action icon from a two-row sprite sheet. An unknown action, a null
 * context or a non-positive size draws nothing and returns false.
 */
package com.renbevio.pocketmorph;

import java.util.List;

import net.minecraft.class_2960;
import net.minecraft.class_332;

public final class PocketMorphBattlerPanelIcons {
    // One column per action; the top row is the enabled icon, the bottom row the disabled one.
    private static final class_2960 ICONS_TEXTURE = class_2960.method_60655("pocketmorph", "textures/gui/battler_panel_icons.png");
    private static final List<String> ACTIONS = List.of(
            "camera", "camera-default", "sync", "remove", "items", "held", "cosmetic", "useitem", "rescue"
    );

    private PocketMorphBattlerPanelIcons() {
    }

    public static boolean draw(class_332 context, String action, int x, int y, int size, boolean enabled) {
        int index = ACTIONS.indexOf(action);
        if (context == null || index < 0 || size <= 0) {
            return false;
        }
        // The whole sheet is scaled so that each cell is size pixels. At size 16 the sheet is
        // 144x32, and "sync" (index 2) reads u=32 with v=0 when enabled or v=16 when disabled.
        context.method_25290(ICONS_TEXTURE, x, y, index * size, enabled ? 0.0F : size, size, size, ACTIONS.size() * size, 2 * size);
        return true;
    }
}
