// Stand-in for Minecraft 1.21.1 class_3610 (FluidState), intermediary names; the fluid at a position.
package net.minecraft;

public class class_3610 {
    final class_3611 fluid;

    class_3610(class_3611 fluid) {
        this.fluid = fluid;
    }

    public boolean method_15767(class_6862<class_3611> tag) {
        return tag.equals(fluid.tag);
    }
}
