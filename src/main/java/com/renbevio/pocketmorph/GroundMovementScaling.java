/*
 * Maps a species base speed onto a ground-movement multiplier by interpolating linearly on each
 * side of a neutral speed. resolveAttributeModifierAmount and meaningfullyChangesMovement both go
 * through resolveMultiplier, so its clamping of inputs applies to every caller.
 */
package com.renbevio.pocketmorph;

import org.jetbrains.annotations.Nullable;

public final class GroundMovementScaling {
    public static final int OFFICIAL_MIN_BASE_SPEED = 5;
    public static final int OFFICIAL_MAX_BASE_SPEED = 200;
    public static final int DEFAULT_NEUTRAL_BASE_SPEED = 65;
    public static final float DEFAULT_MINIMUM_MULTIPLIER = 0.65F;
    public static final float DEFAULT_MAXIMUM_MULTIPLIER = 1.35F;

    private GroundMovementScaling() {
    }

    public static double resolveMultiplier(
            @Nullable Integer baseSpeed,
            int neutralBaseSpeed,
            float minimumMultiplier,
            float maximumMultiplier
    ) {
        if (baseSpeed == null) return 1.0D;
        // The neutral point is kept within 6..199 so that each side's span is at least 1; for
        // example, a neutral of 300 becomes 199.
        int neutral = Math.max(OFFICIAL_MIN_BASE_SPEED + 1, Math.min(OFFICIAL_MAX_BASE_SPEED - 1, neutralBaseSpeed));
        // The minimum is limited to 0.1..1 and the maximum to 1..4, so slower species are never
        // sped up and faster ones are never slowed.
        double minimum = Math.max(0.1D, Math.min(1.0D, minimumMultiplier));
        double maximum = Math.max(1.0D, Math.min(4.0D, maximumMultiplier));
        int speed = baseSpeed;
        if (speed == neutral) return 1.0D;
        if (speed < neutral) {
            // Example with neutral 65, minimum 0.65 and speed 35: span 60, progress 0.5, result 1
            // - 0.5 * 0.35 = 0.825. Speeds below 5 give progress above 1 and are clamped to the
            // minimum.
            double span = Math.max(1.0D, (double) (neutral - OFFICIAL_MIN_BASE_SPEED));
            double progress = (neutral - speed) / span;
            return clamp(1.0D - progress * (1.0D - minimum), minimum, 1.0D);
        }
        // Example with neutral 65, maximum 1.35 and speed 200: span 135, progress 1, result 1.35.
        // Speeds above 200 are clamped to the maximum.
        double span = Math.max(1.0D, (double) (OFFICIAL_MAX_BASE_SPEED - neutral));
        double progress = (speed - neutral) / span;
        return clamp(1.0D + progress * (maximum - 1.0D), 1.0D, maximum);
    }

    public static double resolveAttributeModifierAmount(
            @Nullable Integer baseSpeed,
            int neutralBaseSpeed,
            float minimumMultiplier,
            float maximumMultiplier
    ) {
        // Returns the offset from 1, so 0.825 becomes -0.175, and a null speed or the neutral
        // speed gives 0.
        return resolveMultiplier(baseSpeed, neutralBaseSpeed, minimumMultiplier, maximumMultiplier) - 1.0D;
    }

    public static boolean meaningfullyChangesMovement(
            @Nullable Integer baseSpeed,
            int neutralBaseSpeed,
            float minimumMultiplier,
            float maximumMultiplier
    ) {
        return Math.abs(resolveAttributeModifierAmount(baseSpeed, neutralBaseSpeed, minimumMultiplier, maximumMultiplier)) > 0.0001D;
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }
}
