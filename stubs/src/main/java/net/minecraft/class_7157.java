// Stand-in for Minecraft 1.21.1 class_7157 (CommandRegistryAccess), intermediary names; an opaque handle.
package net.minecraft;

/**
 * Declares nothing here; Minecraft's interface hands out registry lookups.
 */
public interface class_7157 {
}
