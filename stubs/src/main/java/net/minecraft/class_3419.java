// Stand-in for Minecraft 1.21.1 class_3419 (SoundCategory), intermediary names; the categories entities play in.
package net.minecraft;

/**
 * Holds only two of the game's categories.
 */
public enum class_3419 {
    field_15254,
    field_15248
}
