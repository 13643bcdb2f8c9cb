// Stand-in for Minecraft 1.21.1 class_357 (SliderWidget), intermediary names; a click sets the value from the x position.
package net.minecraft;

public abstract class class_357 extends class_339 {
    protected double field_22753;

    public class_357(int x, int y, int width, int height, class_2561 text, double value) {
        super(x, y, width, height, text);
        this.field_22753 = value;
    }

    @Override
    public void method_25348(double mouseX, double mouseY) {
        double old = field_22753;
        field_22753 = class_3532.method_15350((mouseX - (method_46426() + 4)) / (method_25368() - 8), 0.0D, 1.0D);
        if (old != field_22753) {
            method_25344();
        }
        method_25346();
    }

    protected abstract void method_25346();

    protected abstract void method_25344();
}
