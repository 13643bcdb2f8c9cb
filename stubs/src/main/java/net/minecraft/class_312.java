// Stand-in for Minecraft 1.21.1 class_312 (Mouse), intermediary names; button events go to the open screen at the cursor.
package net.minecraft;

public class class_312 {
    private final class_310 field_1779;
    private double x;
    private double y;

    public class_312(class_310 client) {
        this.field_1779 = client;
    }

    public void method_1600(long window, double x, double y) {
        this.x = x;
        this.y = y;
    }

    /**
     * The window handle is ignored, unlike the game, which checks it.
     */
    public void method_1601(long window, int button, int action, int mods) {
        class_437 screen = field_1779.field_1755;
        if (screen == null) {
            return;
        }
        double scale = field_1779.method_22683().method_4495();
        if (action == 1) {
            screen.method_25402(x / scale, y / scale, button);
        } else if (action == 0) {
            screen.method_25406(x / scale, y / scale, button);
        }
    }
}
