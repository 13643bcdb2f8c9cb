// Stand-in for Minecraft 1.21.1 class_1299 (EntityType), intermediary names; an entity kind's name and standing size.
package net.minecraft;

public class class_1299<T extends class_1297> {
    public static final class_1299<class_1657> field_6097 = new class_1299<>("player", new class_4048(0.6F, 1.8F, 1.62F));
    public static final class_1299<class_1542> field_6052 = new class_1299<>("item", new class_4048(0.25F, 0.25F, 0.2125F));
    public static final class_1299<class_1676> field_6122 = new class_1299<>("arrow", new class_4048(0.5F, 0.5F, 0.13F));

    private final String name;
    private final class_4048 dimensions;

    public class_1299(String name, class_4048 dimensions) {
        this.name = name;
        this.dimensions = dimensions;
    }

    public class_4048 method_18386() {
        return dimensions;
    }

    @Override
    public String toString() {
        return name;
    }
}
