// Stand-in for Minecraft 1.21.1 class_1306 (Arm), intermediary names.
package net.minecraft;

public enum class_1306 {
    field_6182, // LEFT
    field_6183 // RIGHT
}
