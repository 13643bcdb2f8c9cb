// Stand-in for Minecraft 1.21.1 class_1007 (PlayerEntityRenderer), intermediary names; its typed render is method_4215.
package net.minecraft;

public class class_1007 extends class_922<class_742> {
    @Override
    public void method_4054(class_742 player, float yaw, float tickDelta, class_4587 matrices, class_4597 vertexConsumers, int light) {
        method_4215(player, yaw, tickDelta, matrices, vertexConsumers, light);
    }

    public void method_4215(class_742 player, float yaw, float tickDelta, class_4587 matrices, class_4597 vertexConsumers, int light) {
        super.method_4054(player, yaw, tickDelta, matrices, vertexConsumers, light);
    }

    /**
     * Both arm-rendering methods draw nothing here, unlike the game, which renders the player's
     * first-person arm.
     */
    public void method_4220(class_4587 matrices, class_4597 vertexConsumers, int light, class_742 player) {
    }

    public void method_4221(class_4587 matrices, class_4597 vertexConsumers, int light, class_742 player) {
    }
}
