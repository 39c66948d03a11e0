package me.talromex.betterhorses.utils;

/**
 * Validates the persisted fields required to represent one horse.
 */
public final class HorseDataValidator {
    public static final int MIN_GROWTH_STAGE = 1;
    public static final int MAX_GROWTH_STAGE = 10;

    private HorseDataValidator() {
    }

    /** Whether a complete horse identity contains representable live data. */
    public static boolean isValid(double baseHealth, double health, double speed, double jump, String gender, int stage) {
        // Health must be above zero and no more than base health. Gender ignores case, and the
        // stage range 1 to 10 is inclusive.
        return finitePositive(baseHealth)
                && Double.isFinite(health) && health > 0.0D && health <= baseHealth
                && finitePositive(speed) && finitePositive(jump)
                && ("male".equalsIgnoreCase(gender) || "female".equalsIgnoreCase(gender))
                && stage >= MIN_GROWTH_STAGE && stage <= MAX_GROWTH_STAGE;
    }

    public static boolean finitePositive(double value) {
        return Double.isFinite(value) && value > 0.0D;
    }

    /**
     * Collapses Bukkit's float round-trip for a live maximum. An already reduced
     * current health is never relocated to full health.
     */
    public static double normalizeCurrentHealth(double maximum, double current) {
        // For example, 20.1 as a float is about 20.1000004. A current value read back between
        // these collapses to 20.1, while anything at or below the maximum passes through.
        double floatQuantizedMaximum = (float) maximum;
        if (finitePositive(maximum) && Double.isFinite(floatQuantizedMaximum)
                && current > maximum && current <= floatQuantizedMaximum) {
            return maximum;
        }
        return current;
    }
}
