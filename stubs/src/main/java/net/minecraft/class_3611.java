// Stand-in for Minecraft 1.21.1 class_3611 (Fluid), intermediary names; water, lava and empty with their tags.
package net.minecraft;

public class class_3611 {
    public static final class_3611 EMPTY = new class_3611(null);
    public static final class_3611 WATER = new class_3611(class_3486.field_15517);
    public static final class_3611 LAVA = new class_3611(class_3486.field_15518);

    final class_6862<class_3611> tag;
    final class_3610 state = new class_3610(this);

    private class_3611(class_6862<class_3611> tag) {
        this.tag = tag;
    }
}
