// Stand-in for Minecraft 1.21.1 class_897 (EntityRenderer), intermediary names; records what it draws, the name label too.
package net.minecraft;

public abstract class class_897<T extends class_1297> {
    public boolean method_3933(T entity, class_4604 frustum, double x, double y, double z) {
        return entity.field_5985 || frustum.method_23093(entity.method_5830().method_1014(0.5D));
    }

    public void method_3936(T entity, float yaw, float tickDelta, class_4587 matrices, class_4597 vertexConsumers, int light) {
        class_310.method_1551().method_1561().standinDrawn.add(entity.method_5864() + " " + entity.method_5477().getString()
                + " " + entity.method_18376());
        if (method_3921(entity)) {
            method_3926(entity, entity.method_5477(), matrices, vertexConsumers, light, tickDelta);
        }
    }

    // Players show their name to everyone else.
    protected boolean method_3921(T entity) {
        return entity instanceof class_1657 && entity != class_310.method_1551().field_1724;
    }

    protected void method_3926(T entity, class_2561 text, class_4587 matrices, class_4597 vertexConsumers, int light, float tickDelta) {
        class_327 textRenderer = class_310.method_1551().field_1772;
        matrices.method_22903();
        // Minecraft also turns the label toward the camera, scales it down and hides it past 64
        // blocks; here it is only raised.
        matrices.method_22904(0.0D, entity.method_17682() + 0.5D, 0.0D);
        textRenderer.method_30882(text, -textRenderer.method_27525(text) / 2.0F, 0.0F, -1, false,
                matrices.method_23760().method_23761(), vertexConsumers, class_327.class_6415.field_33993, 0, light);
        matrices.method_22909();
    }
}
