// Stand-in for Minecraft 1.21.1 class_8080 (LimbAnimator), intermediary names; the walk cycle's speed and position.
package net.minecraft;

public class class_8080 {
    private float field_23238; // prevSpeed
    private float field_23240; // speed
    private float field_23239; // pos

    public void method_48567(float speed) {
        field_23240 = speed;
    }

    public void method_48568(float speed, float multiplier) {
        field_23238 = field_23240;
        field_23240 += (speed - field_23240) * multiplier;
        field_23239 += field_23240;
    }
}
