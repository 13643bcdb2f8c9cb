// Stand-in for Minecraft 1.21.1 class_1294 (StatusEffects), intermediary names; direct registry entries.
package net.minecraft;

public final class class_1294 {
    public static final class_6880<class_1291> field_5904 = of(); // SPEED
    public static final class_6880<class_1291> field_5917 = of(); // HASTE
    public static final class_6880<class_1291> field_5918 = of(); // FIRE_RESISTANCE
    public static final class_6880<class_1291> field_5923 = of(); // WATER_BREATHING
    public static final class_6880<class_1291> field_5900 = of(); // DOLPHINS_GRACE
    public static final class_6880<class_1291> field_5902 = of(); // LEVITATION

    private static class_6880<class_1291> of() {
        return class_6880.method_40223(new class_1291());
    }
}
