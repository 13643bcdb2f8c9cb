// Stand-in for Minecraft 1.21.1 class_1792 (Item), intermediary names; its id comes from Registries.ITEM.
package net.minecraft;

public class class_1792 {
    protected static class_3965 method_7872(class_1937 world, class_1657 player, class_3959.class_242 fluidHandling) {
        class_243 eye = player.method_33571();
        class_243 end = eye.method_1019(player.method_5828(1.0F).method_1021(player.method_55754()));
        return world.method_17742(new class_3959(eye, end, class_3959.class_3960.field_17559, fluidHandling, player));
    }
}
