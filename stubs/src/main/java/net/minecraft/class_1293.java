// Stand-in for Minecraft 1.21.1 class_1293 (StatusEffectInstance), intermediary names; an effect, its level and time left.
package net.minecraft;

public class class_1293 {
    private final class_6880<class_1291> effect;
    private final int amplifier;
    private int duration;

    // ambient, showParticles and showIcon only shape particles and the HUD, which the stand-in does not draw.
    public class_1293(class_6880<class_1291> effect, int duration, int amplifier, boolean ambient,
                      boolean showParticles, boolean showIcon) {
        this.effect = effect;
        this.duration = duration;
        this.amplifier = amplifier;
    }

    public class_6880<class_1291> method_5579() {
        return effect;
    }

    public int method_5584() {
        return duration;
    }

    public int method_5578() {
        return amplifier;
    }

    boolean tickDown() {
        return --duration > 0;
    }
}
