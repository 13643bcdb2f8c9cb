// Stand-in for Minecraft 1.21.1 class_1320 (EntityAttribute), intermediary names; an attribute and its default value.
package net.minecraft;

public class class_1320 {
    final double fallback;

    public class_1320(double fallback) {
        this.fallback = fallback;
    }
}
