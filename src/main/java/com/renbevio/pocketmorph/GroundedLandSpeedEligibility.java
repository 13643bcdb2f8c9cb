/*
 * Decides whether a species gets the grounded land speed boost: the boost must be enabled, and the
 * species must either carry the legacy flag or have a base speed of at least 95. Unless all
 * eligible species are allowed, it must also neither fly nor breathe underwater.
 */
package com.renbevio.pocketmorph;

public final class GroundedLandSpeedEligibility {
    public static final int MINIMUM_BASE_SPEED = 95;

    private GroundedLandSpeedEligibility() {
    }

    public static boolean qualifies(
            boolean speedBoostEnabled,
            boolean allowAllEligiblePokemon,
            boolean legacyEligible,
            boolean canFly,
            boolean canBreatheUnderwater,
            Integer baseSpeed
    ) {
        if (!speedBoostEnabled) return false;
        boolean meetsSpeedRequirement = legacyEligible || (baseSpeed != null && baseSpeed >= MINIMUM_BASE_SPEED);
        if (!meetsSpeedRequirement) return false;
        if (allowAllEligiblePokemon) return true;
        return !canFly && !canBreatheUnderwater;
    }
}
