// Stand-in for Minecraft 1.21.1 class_5607 (TexturedModelData), intermediary names; builds the model parts from the data.
package net.minecraft;

public class class_5607 {
    private final class_5609 data;

    private class_5607(class_5609 data) {
        this.data = data;
    }

    // The texture size only maps UVs for drawing, which the stand-in host skips.
    public static class_5607 method_32110(class_5609 data, int textureWidth, int textureHeight) {
        return new class_5607(data);
    }

    public class_630 method_32109() {
        return data.method_32111().createPart();
    }
}
