// Stand-in for Minecraft 1.21.1 class_2945 (DataTracker), intermediary names; the stand-in keeps entity state in fields.
package net.minecraft;

/**
 * Has no members, unlike the game's tracker, which stores and syncs entity data.
 */
public class class_2945 {
}
