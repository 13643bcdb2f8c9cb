// Stand-in for Minecraft 1.21.1 class_4588 (VertexConsumer); the stand-in host takes no vertices.
package net.minecraft;

public interface class_4588 {
}
