// Stand-in for Minecraft 1.21.1 class_1146 (WeightedSoundSet); one sound declared in a sounds.json.
package net.minecraft;

public final class class_1146 {
    class_1146() {
    }
}
