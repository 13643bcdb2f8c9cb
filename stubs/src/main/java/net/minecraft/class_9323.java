// Stand-in for Minecraft 1.21.1 class_9323 (ComponentMap), intermediary names; the stand-in's item stacks carry no data components.
package net.minecraft;

public class class_9323 {
    @Override
    public String toString() {
        return "{}";
    }
}
