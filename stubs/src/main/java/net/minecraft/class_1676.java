// Stand-in for Minecraft 1.21.1 class_1676 (ProjectileEntity), intermediary names; what a ranged weapon fires.
package net.minecraft;

public class class_1676 extends class_1297 {
    public class_1676(class_1299<? extends class_1676> type, class_1937 world) {
        super(type, world);
    }
}
