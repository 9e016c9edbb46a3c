package game;

import java.util.List;

/**
 * One level read from levels.txt: a row string for each brick row, one character a brick.
 */
public final class LevelLayout {
    public final List<String> rows;
    /**
     * Custom levels are left off the level grid and come up only in endless mode.
     */
    public final boolean custom;

    public LevelLayout(List<String> rows, boolean custom) {
        this.rows = rows;
        this.custom = custom;
    }
}
