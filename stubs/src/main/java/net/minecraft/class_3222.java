// Stand-in for Minecraft 1.21.1 class_3222 (ServerPlayerEntity), intermediary names; the server's side of a player.
package net.minecraft;

import com.mojang.authlib.GameProfile;
import net.minecraft.server.MinecraftServer;

public class class_3222 extends class_1657 {
    public int permissionLevel; // operator level, set by the host
    private final MinecraftServer server;

    public class_3222(MinecraftServer server, class_3218 world, GameProfile profile) {
        super(world, profile);
        this.server = server;
    }

    @Override
    public MinecraftServer method_5682() {
        return server;
    }

    public class_3218 method_51469() {
        return (class_3218) method_37908();
    }

    @Override
    public class_2168 method_5671() {
        return new class_2168(this, server, permissionLevel);
    }
}
