// Stand-in for Minecraft 1.21.1 class_630 (ModelPart), intermediary names; a posed part with named children, drawn as nothing.
package net.minecraft;

import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

public final class class_630 {
    public float field_3654;
    public float field_3675;
    public float field_3674;
    public boolean field_3665 = true;
    private float pivotX;
    private float pivotY;
    private float pivotZ;
    private final List<class_5606.Cuboid> cuboids;
    private final Map<String, class_630> children;

    class_630(List<class_5606.Cuboid> cuboids, Map<String, class_630> children, class_5603 transform) {
        this.cuboids = cuboids;
        this.children = children;
        this.pivotX = transform.pivotX;
        this.pivotY = transform.pivotY;
        this.pivotZ = transform.pivotZ;
    }

    public class_630 method_32086(String name) {
        class_630 child = children.get(name);
        if (child == null) {
            throw new NoSuchElementException("Can't find part " + name);
        }
        return child;
    }

    public void method_17138(class_630 part) {
        field_3654 = part.field_3654;
        field_3675 = part.field_3675;
        field_3674 = part.field_3674;
        pivotX = part.pivotX;
        pivotY = part.pivotY;
        pivotZ = part.pivotZ;
    }

    /**
     * Empty: draws nothing and visits no children, where the real part renders its cuboids and
     * children when visible.
     */
    public void method_22699(class_4587 matrices, class_4588 vertices, int light, int overlay, int color) {
    }
}
