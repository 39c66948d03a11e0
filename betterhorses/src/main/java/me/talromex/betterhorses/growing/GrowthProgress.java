/*
 * A growth stage paired with the time it last advanced. advance turns elapsed milliseconds into
 * whole stages, capped at MAX_STAGE, and moves updatedAt forward only by the intervals it
 * consumed, so leftover time carries over to the next call.
 */
package me.talromex.betterhorses.growing;

public record GrowthProgress(int stage, long updatedAt) {

    public static long intervalMillis(int growTimeMinutes) {
        // There are MAX_STAGE - 1 steps between stages. For example, 20 minutes gives 1,200,000 /
        // 9 = 133,333 ms per stage, and values below 1 minute count as 1.
        return Math.max(1, growTimeMinutes) * 60_000L / (GrowthScale.MAX_STAGE - 1);
    }

    public static GrowthProgress advance(
            int storedStage,
            Long storedUpdatedAt,
            long now,
            long intervalMillis,
            boolean mounted
    ) {
        int stage = GrowthScale.normalize(storedStage);
        // A missing timestamp, or one in the future, restarts counting from now.
        long updated = storedUpdatedAt == null || storedUpdatedAt > now ? now : storedUpdatedAt;
        if (mounted) {
            // While the horse is mounted the clock is reset, so time spent ridden never earns
            // stages.
            return new GrowthProgress(stage, now);
        }

        long earned = Math.max(0L, (now - updated) / Math.max(1L, intervalMillis));
        long advanced = Math.min(GrowthScale.MAX_STAGE - stage, earned);
        return new GrowthProgress(
                stage + (int) advanced,
                updated + advanced * Math.max(1L, intervalMillis)
        );
    }
}
