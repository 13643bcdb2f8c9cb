// Stand-in for Minecraft 1.21.1 class_1041 (Window), intermediary names; a fixed window of the stand-in client.
package net.minecraft;

public final class class_1041 {
    private final int scaledWidth;
    private final int scaledHeight;
    private final double scaleFactor;

    class_1041(int scaledWidth, int scaledHeight, double scaleFactor) {
        this.scaledWidth = scaledWidth;
        this.scaledHeight = scaledHeight;
        this.scaleFactor = scaleFactor;
    }

    public double method_4495() {
        return scaleFactor;
    }

    public int method_4486() {
        return scaledWidth;
    }

    public int method_4502() {
        return scaledHeight;
    }
}
