// Stand-in for Minecraft 1.21.1 class_1799 (ItemStack), intermediary names; an item and a count.
package net.minecraft;

public class class_1799 {
    public static final class_1799 field_8037 = new class_1799(class_1802.field_8162, 0);

    private final class_1792 item;
    private int count;

    public class_1799(class_1792 item, int count) {
        this.item = item;
        this.count = count;
    }

    public class_1792 method_7909() {
        return item;
    }

    public boolean method_31574(class_1792 item) {
        return this.item == item;
    }

    public int method_7947() {
        return count;
    }

    public void method_7939(int count) {
        this.count = count;
    }

    public void method_7934(int amount) {
        count -= amount;
    }

    public boolean method_7960() {
        return item == class_1802.field_8162 || count <= 0;
    }

    public class_1799 method_7972() {
        return method_7960() ? field_8037 : new class_1799(item, count);
    }

    /**
     * Gives a new, empty component map on each call in this stub; Minecraft returns the stack's
     * own components.
     */
    public class_9323 method_57353() {
        return new class_9323();
    }

    /**
     * Shows the registry path as literal text, while Minecraft gives the item's translated name.
     */
    public class_2561 method_7964() {
        return class_2561.method_43470(class_7923.field_41178.method_10221(item).method_12832());
    }

    @Override
    public String toString() {
        return count + " " + class_7923.field_41178.method_10221(item);
    }
}
