// Stand-in for Minecraft 1.21.1 class_315 (GameOptions), intermediary names; default movement keys and view settings.
package net.minecraft;

public class class_315 {
    private static final String MOVEMENT = "key.categories.movement";

    public final class_304 field_1894 = new class_304("key.forward", class_3675.class_307.field_1668, 87, MOVEMENT);
    public final class_304 field_1913 = new class_304("key.left", class_3675.class_307.field_1668, 65, MOVEMENT);
    public final class_304 field_1881 = new class_304("key.back", class_3675.class_307.field_1668, 83, MOVEMENT);
    public final class_304 field_1849 = new class_304("key.right", class_3675.class_307.field_1668, 68, MOVEMENT);
    public final class_304 field_1903 = new class_304("key.jump", class_3675.class_307.field_1668, 32, MOVEMENT);
    public final class_304 field_1832 = new class_304("key.sneak", class_3675.class_307.field_1668, 340, MOVEMENT);
    public final class_304 field_1867 = new class_304("key.sprint", class_3675.class_307.field_1668, 341, MOVEMENT);
    public final class_304 field_1824 = new class_304("key.togglePerspective", class_3675.class_307.field_1668, 294, "key.categories.misc");
    public boolean field_1842;
    private class_5498 perspective = class_5498.field_26664;

    // With the default "text background for chat only" option, other text keeps the caller's opacity.
    public float method_19343(float fallbackOpacity) {
        return fallbackOpacity;
    }

    public class_5498 method_31044() {
        return perspective;
    }

    public void method_31043(class_5498 perspective) {
        this.perspective = perspective;
    }
}
