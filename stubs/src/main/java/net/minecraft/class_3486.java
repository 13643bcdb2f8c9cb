// Stand-in for Minecraft 1.21.1 class_3486 (FluidTags), intermediary names; the water and lava fluid tags.
package net.minecraft;

public final class class_3486 {
    private static final class_5321<class_2378<class_3611>> FLUID =
            class_5321.method_29180(class_2960.method_60655("minecraft", "fluid"));

    public static final class_6862<class_3611> field_15517 = of("water");
    public static final class_6862<class_3611> field_15518 = of("lava");

    private static class_6862<class_3611> of(String id) {
        return class_6862.method_40092(FLUID, class_2960.method_60655("minecraft", id));
    }
}
