package app.level;

// A number kept across the lines of levels.txt: the kind of the level being read, or a line count.
public final class LevelBuilder {
    /**
     * NONE means no LEVEL line has been read since the last flush.
     */
    public static final int NONE = 0, CLASSIC = 1, CUSTOM = 2;

    public int value;
}
