package me.talromex.betterhorses.growing;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class GrowthScale {

    public static final int MAX_STAGE = 10;

    private static final double BABY_SCALE = 0.5;
    // Per-type baby scales used on Minecraft 26.1 and later; earlier versions
    // keep the half-size baby scale.
    private static final double MODERN_HORSE_BABY_SCALE = 0.70;
    private static final double MODERN_UNDEAD_HORSE_BABY_SCALE = 0.775;
    private static final double MODERN_DONKEY_BABY_SCALE = 0.88;
    private static final double MODERN_MULE_BABY_SCALE = 0.83;
    private static final double MIN_ATTRIBUTE_SCALE = 1.0 / 16.0;
    private static final double MAX_ATTRIBUTE_SCALE = 16.0;
    private static final Pattern MINECRAFT_VERSION =
            Pattern.compile("^(\\d+)\\.(\\d+)(?:[.\\-+].*)?$");

    private GrowthScale() {}

    public static int normalize(int stage) {
        // Clamps to 1..MAX_STAGE.
        return Math.max(1, Math.min(MAX_STAGE, stage));
    }

    // A newly born horse starts at half of its selected scale and reaches the
    // full scale at the last stage.
    public static double forStage(int stage, double maxScale) {
        // A non-finite or nonpositive maximum counts as 1.
        double safeMax = Double.isFinite(maxScale) && maxScale > 0.0D ? maxScale : 1.0D;
        // For example, stage 4 with max 2.0: progress is 3/9, so the result is 2.0 * (0.5 +
        // 0.5/3), about 1.333.
        double progress = (normalize(stage) - 1) / (double) (MAX_STAGE - 1);
        return Math.max(Double.MIN_VALUE, safeMax * (BABY_SCALE + BABY_SCALE * progress));
    }

    /**
     * Converts one intended final body scale into the attribute value to apply.
     * Adults receive the stage scale; babies have it divided by the baby scale.
     */
    public static double forStage(int stage, double maxScale, boolean adult) {
        return forStage(stage, maxScale, adult, BABY_SCALE);
    }

    /**
     * The result is clamped to 1/16..16.
     */
    public static double forStage(int stage, double maxScale, boolean adult, double minecraftBabyScale) {
        double targetScale = forStageUnclamped(stage, maxScale, adult, minecraftBabyScale);
        return Math.max(MIN_ATTRIBUTE_SCALE, Math.min(MAX_ATTRIBUTE_SCALE, targetScale));
    }

    public static double forStageUnclamped(int stage, double maxScale, boolean adult, double minecraftBabyScale) {
        double safeBaby = Double.isFinite(minecraftBabyScale) && minecraftBabyScale > 0.0D
                ? minecraftBabyScale : BABY_SCALE;
        double targetScale = forStage(stage, maxScale);
        // Babies are divided by the baby scale so that multiplying by it again gives the target.
        // For example, a target of 0.35 with a baby scale of 0.70 gives 0.5.
        double scale = targetScale / (adult ? 1.0D : safeBaby);
        // Keeps the result positive and finite.
        return Math.max(Double.MIN_VALUE, Math.min(Double.MAX_VALUE, scale));
    }

    /**
     * Returns the per-type baby scale for equines on Minecraft 26.1 and later.
     * Other types, older or unparsable versions fall back to the half-size
     * baby scale.
     */
    public static double babyScale(String entityType, String minecraftVersion) {
        if (entityType == null || minecraftVersion == null) {
            return BABY_SCALE;
        }
        // For example, "zombie-horse" becomes ZOMBIE_HORSE.
        String type = entityType.trim().toUpperCase(Locale.ROOT).replace('-', '_').replace(' ', '_');
        return babyScale(switch (type) {
            case "HORSE" -> MODERN_HORSE_BABY_SCALE;
            case "ZOMBIE_HORSE", "SKELETON_HORSE" -> MODERN_UNDEAD_HORSE_BABY_SCALE;
            case "DONKEY" -> MODERN_DONKEY_BABY_SCALE;
            case "MULE" -> MODERN_MULE_BABY_SCALE;
            default -> BABY_SCALE;
        }, minecraftVersion);
    }

    private static double babyScale(double modernEquineScale, String minecraftVersion) {
        // Equality with BABY_SCALE marks a type with no modern scale, so no version check is
        // needed.
        if (modernEquineScale == BABY_SCALE) {
            return BABY_SCALE;
        }
        // Accepts "26.1", "26.1.2" or "1.21-pre1", for example; only the first two numbers are
        // used.
        Matcher version = MINECRAFT_VERSION.matcher(minecraftVersion.trim());
        if (!version.matches()) {
            return BABY_SCALE;
        }
        try {
            int major = Integer.parseInt(version.group(1));
            int minor = Integer.parseInt(version.group(2));
            // For example, "1.21.4" gives 0.5, while "26.1" and "27.0" give the per-type scale.
            return major > 26 || major == 26 && minor >= 1
                    ? modernEquineScale : BABY_SCALE;
        } catch (NumberFormatException ignored) {
            // Digit groups too long for an int end up here.
            return BABY_SCALE;
        }
    }
}
