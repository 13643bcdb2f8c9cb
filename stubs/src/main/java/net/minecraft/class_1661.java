// Stand-in for Minecraft 1.21.1 class_1661 (PlayerInventory), intermediary names; the 36 main slots.
package net.minecraft;

import java.util.Arrays;

public class class_1661 {
    private static final int MAX_COUNT = 64;
    private final class_1799[] main = new class_1799[36];

    public class_1661() {
        Arrays.fill(main, class_1799.field_8037);
    }

    public boolean method_7394(class_1799 stack) {
        int before = stack.method_7947();
        for (class_1799 slot : main) {
            if (!stack.method_7960() && !slot.method_7960() && slot.method_31574(stack.method_7909())) {
                // Here every item stacks to 64 and slots merge by item alone. Minecraft uses each
                // stack's own maximum count and also compares components.
                int moved = Math.min(stack.method_7947(), MAX_COUNT - slot.method_7947());
                slot.method_7939(slot.method_7947() + moved);
                stack.method_7934(moved);
            }
        }
        for (int i = 0; i < main.length && !stack.method_7960(); i++) {
            if (main[i].method_7960()) {
                int moved = Math.min(stack.method_7947(), MAX_COUNT);
                main[i] = new class_1799(stack.method_7909(), moved);
                stack.method_7934(moved);
            }
        }
        return stack.method_7947() < before;
    }
}
