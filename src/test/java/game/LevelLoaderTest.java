/*
 * LevelLoader reads levels.txt lines, where "LEVEL" or "LEVEL CUSTOM" starts a level followed by
 * rows of brick characters. load() feeds it lines and then flushes the last level through
 * LevelList.flushLevel, and buildBricks turns a level's rows into bricks. A bad line throws
 * IllegalArgumentException with a message naming its line number.
 */
package game;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import app.level.IndexList;
import app.level.LevelBuilder;

public class LevelLoaderTest {
    static List<LevelLayout> load(String... lines) {
        List<LevelLayout> levels = new ArrayList<>();
        IndexList rows = new IndexList();
        rows.items = new ArrayList<>();
        LevelBuilder level = new LevelBuilder();
        LevelBuilder line = new LevelBuilder();
        LevelLoader loader = new LevelLoader(levels, rows, level, line);
        for (String text : lines) loader.parseLine(text);
        // The last level has no following header to close it, so it is flushed here.
        LevelList.flushLevel(levels, rows, level, line);
        return levels;
    }

    @Test
    public void levelsAreReadClassicOrCustomUpToTheLast() {
        // The blank line is skipped, so both rows belong to the first level.
        List<LevelLayout> levels = load("LEVEL", "..1", "", "23X", "LEVEL CUSTOM", "1");
        assertEquals(2, levels.size());
        assertFalse(levels.get(0).custom);
        assertEquals(List.of("..1", "23X"), levels.get(0).rows);
        assertTrue(levels.get(1).custom);
        // '.' leaves no brick, so "..1" and "23X" give 4 bricks; the third, '3', is at column 1,
        // row 1 with 3 hits, and 'X' is unbreakable.
        List<Brick> bricks = LevelList.buildBricks(levels.get(0));
        assertEquals(4, bricks.size());
        Brick three = bricks.get(2);
        assertEquals(1, three.col);
        assertEquals(1, three.row);
        assertEquals(3, three.hits);
        assertTrue(bricks.get(3).unbreakable);
    }

    @Test
    public void badLinesAreRefusedWithTheirNumber() {
        // Each case fails on its last line: a row before any LEVEL, a letter in a row, an
        // 11-character row, and a LEVEL with no rows.
        for (String[] file : new String[][]{ { "1111" }, { "LEVEL", "12a" }, { "LEVEL", "11111111111" }, { "LEVEL", "1", "LEVEL" } }) {
            try {
                load(file);
                fail(String.join("/", file));
            } catch (IllegalArgumentException e) {
                assertTrue(e.getMessage().startsWith("levels.txt line " + file.length));
            }
        }
    }
}
