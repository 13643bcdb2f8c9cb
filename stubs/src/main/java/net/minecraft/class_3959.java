// Stand-in for Minecraft 1.21.1 class_3959 (RaycastContext), intermediary names; the segment a raycast walks.
package net.minecraft;

public class class_3959 {
    final class_243 start;
    final class_243 end;
    final class_242 fluidHandling;

    /**
     * The shape type and entity are dropped; the game uses them.
     */
    public class_3959(class_243 start, class_243 end, class_3960 shapeType, class_242 fluidHandling, class_1297 entity) {
        this.start = start;
        this.end = end;
        this.fluidHandling = fluidHandling;
    }

    public enum class_242 {
        field_1348,
        field_1345
    }

    public enum class_3960 {
        field_17558,
        field_17559
    }
}
