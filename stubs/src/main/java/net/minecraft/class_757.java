// Stand-in for Minecraft 1.21.1 class_757 (GameRenderer), intermediary names; the camera and the crosshair target.
package net.minecraft;

public class class_757 {
    private final class_4184 camera = new class_4184();

    public class_4184 method_19418() {
        return camera;
    }

    public void method_3190(float tickDelta) {
        class_310 client = class_310.method_1551();
        class_746 player = client.field_1724;
        class_243 eye = player.method_5836(tickDelta);
        class_243 end = eye.method_1019(player.method_5828(tickDelta).method_1021(player.method_55754()));
        // Tests only entities and leaves null on a miss; Minecraft also traces blocks and stores a
        // miss result.
        client.field_1765 = null;
        double nearest = Double.MAX_VALUE;
        for (class_1297 entity : client.field_1687.method_8333(player, player.method_5829().method_1014(player.method_55754()), e -> true)) {
            class_243 hit = entity.method_5829().method_992(eye, end).orElse(null);
            if (hit != null && eye.method_1025(hit) < nearest) {
                nearest = eye.method_1025(hit);
                client.field_1765 = new class_3966(entity, hit);
            }
        }
    }
}
