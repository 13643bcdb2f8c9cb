// Stand-in for Minecraft 1.21.1 class_2246 (Blocks), intermediary names; the few blocks the stand-in world uses.
package net.minecraft;

import java.util.List;

public final class class_2246 {
    /**
     * Tags are fixed here at registration, while Minecraft loads block tags from data packs.
     */
    private static final class_6862<class_2248> SAND_TAG =
            class_6862.method_40092(class_7924.field_41254, class_2960.method_60655("minecraft", "sand"));

    public static final class_2248 field_10124 = register("air", List.of());
    public static final class_2248 field_10102 = register("sand", List.of(SAND_TAG));
    public static final class_2248 field_10534 = register("red_sand", List.of(SAND_TAG));

    private static class_2248 register(String id, List<class_6862<class_2248>> tags) {
        return class_2378.method_10230(class_7923.field_41175, class_2960.method_60655("minecraft", id), new class_2248(tags));
    }
}
