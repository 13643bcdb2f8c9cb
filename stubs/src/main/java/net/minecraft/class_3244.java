// Stand-in for Minecraft 1.21.1 class_3244 (ServerPlayNetworkHandler), intermediary names; a player's server connection.
package net.minecraft;

public class class_3244 {
    public class_3222 field_14140;

    public class_3244(class_3222 player) {
        this.field_14140 = player;
    }

    public class_3222 method_32311() {
        return field_14140;
    }
}
