// Stand-in for Minecraft 1.21.1 class_309 (Keyboard), intermediary names; key events go to the open screen or the key bindings.
package net.minecraft;

public class class_309 {
    private final class_310 field_1678;

    public class_309(class_310 client) {
        this.field_1678 = client;
    }

    /**
     * The window handle is ignored here; the game only handles events for its own window.
     */
    public void method_1466(long window, int key, int scancode, int action, int modifiers) {
        class_437 screen = field_1678.field_1755;
        if (screen != null) {
            if (action == 1) {
                screen.method_25404(key, scancode, modifiers);
            }
            return;
        }
        if (action == 2) {
            return;
        }
        for (class_304 binding : class_304.ALL) {
            if (binding.method_1417(key, scancode)) {
                binding.press(action == 1);
            }
        }
    }
}
