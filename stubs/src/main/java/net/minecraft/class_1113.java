// Stand-in for Minecraft 1.21.1 class_1113 (SoundInstance), intermediary names; a sound about to be played.
package net.minecraft;

public interface class_1113 {
    class_2960 method_4775();
}
