// Stand-in for Minecraft 1.21.1 class_898 (EntityRenderDispatcher), intermediary names; picks and runs entity renderers.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import org.joml.Quaternionf;

public class class_898 {
    private static final int FULL_LIGHT = 0xF000F0;

    private final class_4184 camera;
    private final class_1007 playerRenderer = new class_1007();
    private final class_897<class_1297> entityRenderer = new class_897<>() {
    };
    public final List<String> standinDrawn = new ArrayList<>();

    class_898(class_4184 camera) {
        this.camera = camera;
    }

    @SuppressWarnings("unchecked")
    public <T extends class_1297> class_897<? super T> method_3953(T entity) {
        // All players share one renderer whatever their skin model, and all other entities share a
        // generic one; Minecraft picks by skin model and entity type.
        return (class_897<? super T>) (entity instanceof class_742 ? playerRenderer : entityRenderer);
    }

    public <E extends class_1297> boolean method_3950(E entity, class_4604 frustum, double x, double y, double z) {
        class_897<? super E> renderer = method_3953(entity);
        return renderer != null && renderer.method_3933(entity, frustum, x, y, z);
    }

    public <E extends class_1297> void method_3954(E entity, double x, double y, double z, float yaw, float tickDelta,
                                                  class_4587 matrices, class_4597 vertexConsumers, int light) {
        class_897<? super E> renderer = method_3953(entity);
        if (renderer == null) {
            return;
        }
        matrices.method_22903();
        matrices.method_22904(x, y, z);
        renderer.method_3936(entity, yaw, tickDelta, matrices, vertexConsumers, light);
        matrices.method_22909();
    }

    // The stand-in world has no light map: everything is fully lit.
    public int method_23839(class_1297 entity, float tickDelta) {
        return FULL_LIGHT;
    }

    public Quaternionf method_24197() {
        return camera.rotation;
    }
}
