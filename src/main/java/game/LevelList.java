package game;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.level.IndexList;
import app.level.LevelBuilder;

public final class LevelList {
    // Every level in levels.txt, custom ones too; endless mode draws from these.
    public static List allLevels = Collections.emptyList();
    // The levels not marked custom, played in order and shown on the level grid.
    public static List classicLevels = Collections.emptyList();
    /**
     * The levels marked CUSTOM.
     */
    public static List customLevels = Collections.emptyList();
    // Indices into allLevels still to be played in endless mode.
    public static List shuffledOrder = new ArrayList<>();

    /**
     * Row characters: '.' empty, '1' to '3' a brick of that many hits, 'X' unbreakable. Columns
     * are 48.2 wide and rows 26 tall, 10 to a row.
     */
    public static List<Brick> buildBricks(LevelLayout layout) {
        ArrayList<Brick> bricks = new ArrayList<>();
        for (int row = 0; row < layout.rows.size(); row++) {
            String line = layout.rows.get(row);
            // Columns follow character positions, so a short row leaves its right end empty.
            for (int col = 0; col < line.length(); col++) {
                char c = line.charAt(col);
                // Unbreakable bricks still get 1 hit.
                if (c == 'X') {
                    bricks.add(new Brick(col, row, 1, true));
                } else if (c >= '1' && c <= '3') {
                    // '1' to '3' become 1 to 3 hits; '.' and anything else add no brick.
                    bricks.add(new Brick(col, row, c - '0', false));
                }
            }
        }
        return bricks;
    }

    /**
     * Adds the level being read, if any, and starts the next with no rows. levelBuilder holds the
     * kind of the level being read and rowBuilder the number of the line last read.
     */
    public static void flushLevel(List levels, IndexList indexList, LevelBuilder levelBuilder, LevelBuilder rowBuilder) {
        // The last level is added only when this is called once more after the final line, since
        // parseLine flushes only on a LEVEL line.
        if (levelBuilder.value != LevelBuilder.NONE) {
            // A level with no bricks would be cleared the moment it starts.
            if (indexList.items.isEmpty()) {
                throw new IllegalArgumentException("levels.txt line " + rowBuilder.value + ": level has no rows");
            }
            levels.add(new LevelLayout(new ArrayList<>(indexList.items), levelBuilder.value == LevelBuilder.CUSTOM));
        }
        // Reset even when nothing was added, so rows never carry into the next level.
        indexList.items = new ArrayList<>();
        levelBuilder.value = LevelBuilder.NONE;
    }
}
