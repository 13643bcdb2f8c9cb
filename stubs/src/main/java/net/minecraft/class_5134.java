// Stand-in for Minecraft 1.21.1 class_5134 (EntityAttributes), intermediary names.
package net.minecraft;

public final class class_5134 {
    public static final class_6880<class_1320> field_23719 = class_6880.method_40223(new class_1320(0.7)); // MOVEMENT_SPEED
}
