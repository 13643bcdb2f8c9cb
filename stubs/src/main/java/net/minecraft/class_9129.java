// Stand-in for Minecraft 1.21.1 class_9129 (RegistryByteBuf), intermediary names; the byte buffer payloads travel in.
package net.minecraft;

public class class_9129 extends class_2540 {
}
