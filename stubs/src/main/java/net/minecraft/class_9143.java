// Stand-in for Minecraft 1.21.1 class_9143 (ValueFirstEncoder), intermediary names.
package net.minecraft;

@FunctionalInterface
public interface class_9143<O, T> {
    void encode(T value, O buf);
}
