// Stand-in for Minecraft 1.21.1 class_922 (LivingEntityRenderer), intermediary names; its typed render is method_4054.
package net.minecraft;

public abstract class class_922<T extends class_1309> extends class_897<T> {
    @Override
    public void method_3936(T entity, float yaw, float tickDelta, class_4587 matrices, class_4597 vertexConsumers, int light) {
        method_4054(entity, yaw, tickDelta, matrices, vertexConsumers, light);
    }

    public void method_4054(T entity, float yaw, float tickDelta, class_4587 matrices, class_4597 vertexConsumers, int light) {
        // Skips drawing the model, which the game's render does first.
        super.method_3936(entity, yaw, tickDelta, matrices, vertexConsumers, light);
    }
}
