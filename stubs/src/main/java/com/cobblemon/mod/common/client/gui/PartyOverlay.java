// Stand-in for Cobblemon 1.7.0 (another game's mod no registry here serves): the HUD party column, here only whether
// it may show (no screen open, HUD not hidden).
package com.cobblemon.mod.common.client.gui;

import net.minecraft.class_310;

public class PartyOverlay {
    public static final Companion Companion = new Companion();

    public static final class Companion {
        public boolean canRender() {
            class_310 client = class_310.method_1551();
            return client.field_1755 == null && !client.field_1690.field_1842;
        }
    }
}
