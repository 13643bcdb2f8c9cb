// Stand-in for Minecraft 1.21.1 class_4597 (VertexConsumerProvider), intermediary names.
package net.minecraft;

public interface class_4597 {
    class_4588 getBuffer(class_1921 layer);
}
