// Stand-in for Minecraft 1.21.1 class_5605 (Dilation), intermediary names; how far a cuboid grows on each side.
package net.minecraft;

public class class_5605 {
    final float radius;

    public class_5605(float radius) {
        this.radius = radius;
    }
}
