// Stand-in for Minecraft 1.21.1 class_4048 (EntityDimensions), intermediary names; an entity's box size and eye height.
package net.minecraft;

public record class_4048(float comp_2185, float comp_2186, float comp_2187) {
    public static class_4048 method_18385(float width, float height) {
        return new class_4048(width, height, height * 0.85F);
    }

    /**
     * Always scales; the game leaves fixed dimensions unchanged.
     */
    public class_4048 method_19539(float widthRatio, float heightRatio) {
        return new class_4048(comp_2185 * widthRatio, comp_2186 * heightRatio, comp_2187 * heightRatio);
    }

    public class_4048 method_55685(float eyeHeight) {
        return new class_4048(comp_2185, comp_2186, eyeHeight);
    }
}
