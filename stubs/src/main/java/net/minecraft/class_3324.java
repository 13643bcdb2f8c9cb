// Stand-in for Minecraft 1.21.1 class_3324 (PlayerManager), intermediary names; the connected players.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class class_3324 {
    private final List<class_3222> players = new ArrayList<>();

    public List<class_3222> method_14571() {
        return players;
    }

    public class_3222 method_14602(UUID uuid) {
        for (class_3222 player : players) {
            if (player.method_5667().equals(uuid)) {
                return player;
            }
        }
        return null;
    }

    public class_3222 method_14566(String name) {
        for (class_3222 player : players) {
            if (player.method_7334().getName().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }

    public void standinAdd(class_3222 player) {
        players.add(player);
        player.method_37908().method_8649(player);
    }

    public void standinRemove(class_3222 player) {
        players.remove(player);
        player.method_37908().entities.remove(player);
    }
}
