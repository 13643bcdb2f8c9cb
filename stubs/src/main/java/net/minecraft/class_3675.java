// Stand-in for Minecraft 1.21.1 class_3675 (InputUtil), intermediary names; only the key type the mod names.
package net.minecraft;

public final class class_3675 {
    public enum class_307 {
        field_1668
    }
}
