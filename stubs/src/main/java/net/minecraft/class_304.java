// Stand-in for Minecraft 1.21.1 class_304 (KeyBinding), intermediary names; every binding made is kept so the host can press it.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_304 {
    static final List<class_304> ALL = new ArrayList<>();

    private final String translationKey;
    private final int code;
    private boolean pressed;
    private int timesPressed;

    public class_304(String translationKey, class_3675.class_307 type, int code, String category) {
        this.translationKey = translationKey;
        this.code = code;
        ALL.add(this);
    }

    public static void standinPress(String translationKey, boolean down) {
        for (class_304 binding : ALL) {
            if (binding.translationKey.equals(translationKey)) {
                binding.press(down);
            }
        }
    }

    void press(boolean down) {
        pressed = down;
        if (down) {
            timesPressed++;
        }
    }

    // Every stand-in binding is a KEYSYM one; -1 is an unbound key.
    public boolean method_1417(int keyCode, int scanCode) {
        return keyCode != -1 && keyCode == code;
    }

    public boolean method_1434() {
        return pressed;
    }

    public boolean method_1436() {
        if (timesPressed == 0) {
            return false;
        }
        timesPressed--;
        return true;
    }

    public void method_23481(boolean pressed) {
        this.pressed = pressed;
    }
}
