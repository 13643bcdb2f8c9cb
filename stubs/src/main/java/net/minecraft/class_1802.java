// Stand-in for Minecraft 1.21.1 class_1802 (Items), intermediary names; the items the stand-in registers.
package net.minecraft;

public final class class_1802 {
    public static final class_1792 field_8162 = register("air", new class_1792());
    public static final class_1792 field_8550 = register("bucket", new class_1755());

    private static class_1792 register(String id, class_1792 item) {
        return class_2378.method_10230(class_7923.field_41178, class_2960.method_60655("minecraft", id), item);
    }
}
