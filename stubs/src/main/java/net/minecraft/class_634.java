// Stand-in for Minecraft 1.21.1 class_634 (ClientPlayNetworkHandler), intermediary names; the client's side of the connection.
package net.minecraft;

public class class_634 {
    /**
     * Runs on the calling thread; Minecraft first hands this packet to the client thread.
     */
    public void method_11146(class_2767 packet) {
        class_638 world = class_310.method_1551().field_1687;
        if (world != null) {
            world.method_8486(packet.x, packet.y, packet.z, packet.sound, packet.category, packet.volume, packet.pitch, false);
        }
    }
}
