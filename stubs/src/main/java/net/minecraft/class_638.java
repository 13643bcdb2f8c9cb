// Stand-in for Minecraft 1.21.1 class_638 (ClientWorld), intermediary names; the client's copy of the world.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.server.MinecraftServer;

public class class_638 extends class_1937 {
    public class_638() {
        super(true);
    }

    @Override
    public MinecraftServer method_8503() {
        return null;
    }

    public Iterable<class_1297> method_18112() {
        // A snapshot copy; the game returns a live view of its entities.
        return List.copyOf(entities);
    }

    public List<class_742> method_18456() {
        List<class_742> players = new ArrayList<>();
        for (class_1297 entity : entities) {
            if (entity instanceof class_742 player) {
                players.add(player);
            }
        }
        return players;
    }
}
