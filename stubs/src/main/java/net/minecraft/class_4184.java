// Stand-in for Minecraft 1.21.1 class_4184 (Camera), intermediary names; eye position, rotation and third-person pull-back.
package net.minecraft;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public class class_4184 {
    final Quaternionf rotation = new Quaternionf();
    private class_243 pos = class_243.field_1353;
    private class_1922 area;
    private class_1297 focusedEntity;

    public void method_19321(class_1922 area, class_1297 focusedEntity, boolean thirdPerson, boolean inverseView, float tickDelta) {
        this.area = area;
        this.focusedEntity = focusedEntity;
        float yaw = focusedEntity.method_5705(tickDelta);
        float pitch = focusedEntity.method_5695(tickDelta);
        if (thirdPerson && inverseView) {
            yaw += 180.0F;
            pitch = -pitch;
        }
        float radians = (float) Math.PI / 180.0F;
        rotation.rotationYXZ((float) Math.PI - yaw * radians, -pitch * radians, 0.0F);
        class_243 eye = focusedEntity.method_5836(tickDelta);
        method_19327(eye.field_1352, eye.field_1351, eye.field_1350);
        if (thirdPerson) {
            method_19324(-method_19318(4.0F), 0.0F, 0.0F);
        }
    }

    protected void method_19327(double x, double y, double z) {
        pos = new class_243(x, y, z);
    }

    protected void method_19324(float forward, float up, float right) {
        Vector3f offset = new Vector3f(right, up, -forward).rotate(rotation);
        method_19327(pos.field_1352 + offset.x, pos.field_1351 + offset.y, pos.field_1350 + offset.z);
    }

    public class_243 method_19326() {
        return pos;
    }

    /**
     * Casts one ray from the eye, where Minecraft casts eight slightly offset rays and keeps the
     * shortest hit distance.
     */
    private float method_19318(float desiredDistance) {
        Vector3f back = new Vector3f(0.0F, 0.0F, desiredDistance).rotate(rotation);
        class_243 end = pos.method_1031(back.x, back.y, back.z);
        class_3965 hit = area.method_17742(new class_3959(pos, end, class_3959.class_3960.field_17558,
                class_3959.class_242.field_1348, focusedEntity));
        if (hit.method_17783() == class_239.class_240.field_1333) {
            return desiredDistance;
        }
        return Math.min(desiredDistance, (float) hit.method_17784().method_1022(pos));
    }
}
