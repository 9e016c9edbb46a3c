package app.util;

import kotlin.ranges.RangesKt;

public final class MathUtil {
    public static int clamp(int value, int min, int max) {
        // coerceIn throws when min is greater than max.
        return RangesKt.coerceIn(value, min, max);
    }

    public static float clamp(float value, float min, float max) {
        return RangesKt.coerceIn(value, min, max);
    }

    /**
     * Side of one level-grid cell in design units. The grid has 7 columns from y 250 and must end
     * above the hint at the bottom (y 640), so cells shrink from 76 when the rows would not fit.
     */
    public static float levelCellSize(int levelCount) {
        // Rounds up: 10 levels make 2 rows, and 0 levels still count as one row.
        int rows = Math.max(1, (levelCount + 6) / 7);
        // Up to 35 levels keep 76; 36 levels make 6 rows of 65.
        return Math.min(76f, (640f - 250f) / rows);
    }
}
