/*
 * Decides whether the local player's own entity should be forced visible while a disguise is
 * active and its visual preview is ready, and writes that decision into the player's field_5985
 * flag.
 */
package com.renbevio.pocketmorph;

import net.minecraft.class_1297;
import net.minecraft.class_310;
import net.minecraft.class_742;

import org.jetbrains.annotations.Nullable;

public final class LocalDisguiseRenderHelper {
    private LocalDisguiseRenderHelper() {
    }

    public static boolean shouldForceThirdPersonVisibility(@Nullable class_1297 entity) {
        if (!(entity instanceof class_742 player)) return false;
        if (!PocketMorph.DISGUISE_STATE.hasDisguise() || !PocketMorph.VISUAL_PREVIEW_STATE.ready()) return false;

        class_310 client = class_310.method_1551();
        if (client == null || client.field_1724 == null) return false;
        // The method_5628 ids are compared so that only the client's own player qualifies, never
        // another player entity.
        if (client.field_1724.method_5628() != player.method_5628()) return false;

        // Visibility is forced only when the field_1690 perspective test method_31034 returns
        // false.
        return !client.field_1690.method_31044().method_31034();
    }

    public static void syncLocalPlayerFrustumBypass(@Nullable class_310 client) {
        if (client == null || client.field_1724 == null) return;
        // The flag is assigned on every call, so it drops back to false as soon as any check
        // fails.
        client.field_1724.field_5985 = shouldForceThirdPersonVisibility(client.field_1724);
    }
}
