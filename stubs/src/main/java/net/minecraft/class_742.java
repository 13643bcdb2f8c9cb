// Stand-in for Minecraft 1.21.1 class_742 (AbstractClientPlayerEntity), intermediary names; a player in the client world.
package net.minecraft;

import com.mojang.authlib.GameProfile;

public class class_742 extends class_1657 {
    private static final class_8685 DEFAULT_SKIN = new class_8685(
            class_2960.method_60655("minecraft", "textures/entity/player/wide/steve.png"), class_8685.class_7920.field_41123);

    public class_742(class_638 world, GameProfile profile) {
        super(world, profile);
    }

    public class_8685 method_52814() {
        return DEFAULT_SKIN;
    }
}
