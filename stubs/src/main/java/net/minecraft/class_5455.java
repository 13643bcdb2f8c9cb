// Stand-in for Minecraft 1.21.1 class_5455 (DynamicRegistryManager), intermediary names; an opaque handle.
package net.minecraft;

public interface class_5455 {
    interface class_6890 extends class_5455 {
    }
}
