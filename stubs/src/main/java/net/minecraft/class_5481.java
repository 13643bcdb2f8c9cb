// Stand-in for Minecraft 1.21.1 class_5481 (OrderedText); the stand-in line simply yields its plain text.
package net.minecraft;

@FunctionalInterface
public interface class_5481 {
    String getString();
}
