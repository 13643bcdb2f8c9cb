// Stand-in for Minecraft 1.21.1 class_1268 (Hand), intermediary names.
package net.minecraft;

public enum class_1268 {
    field_5808 // MAIN_HAND
}
