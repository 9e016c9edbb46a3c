package app.level;

import java.util.List;

// The rows of the level being read from levels.txt.
public final class IndexList {
    /**
     * flushLevel copies these into a level and then swaps in a new list.
     */
    public List<String> items;
}
