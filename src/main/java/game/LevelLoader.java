package game;

import java.util.List;

import app.level.IndexList;
import app.level.LevelBuilder;

/**
 * Reads levels.txt a line at a time. A line "LEVEL" starts a classic level and "LEVEL CUSTOM" a
 * custom one; the lines after it are its rows, at most 10 characters of ".123X" each. Blank
 * lines are skipped.
 */
public final class LevelLoader {
    public final List levels;
    public final IndexList indexList;
    public final LevelBuilder levelBuilder;
    public final LevelBuilder rowBuilder;

    public LevelLoader(List levels, IndexList indexList, LevelBuilder levelBuilder, LevelBuilder rowBuilder) {
        this.levels = levels;
        this.indexList = indexList;
        this.levelBuilder = levelBuilder;
        this.rowBuilder = rowBuilder;
    }

    public void parseLine(String line) {
        // Counted before the blank check, so error line numbers count blank lines too.
        rowBuilder.value++;
        String text = line.trim();
        if (text.isEmpty()) {
            return;
        }
        // Any line starting LEVEL starts a level, and one ending CUSTOM makes it custom.
        if (text.startsWith("LEVEL")) {
            LevelList.flushLevel(levels, indexList, levelBuilder, rowBuilder);
            levelBuilder.value = text.endsWith("CUSTOM") ? LevelBuilder.CUSTOM : LevelBuilder.CLASSIC;
            return;
        }
        // Rows before the first LEVEL line, longer than 10, or with other characters stop the
        // whole load.
        if (levelBuilder.value == LevelBuilder.NONE || text.length() > 10 || !text.matches("[.123X]+")) {
            throw new IllegalArgumentException("levels.txt line " + rowBuilder.value + ": " + line);
        }
        // Trimmed, so leading spaces never shift bricks into other columns.
        indexList.items.add(text);
    }
}
