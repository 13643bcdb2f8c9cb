// Stand-in for Minecraft 1.21.1 class_2172 (CommandSource), intermediary names; who runs a command.
package net.minecraft;

public interface class_2172 {
    boolean method_9259(int level);
}
