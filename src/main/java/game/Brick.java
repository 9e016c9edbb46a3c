package game;

public final class Brick {
    public final int col, row;
    public int hits;
    public final int points;
    public boolean alive = true;
    public final boolean unbreakable;

    /**
     * A '3' brick is worth 3, scored as 30; an unbreakable one is built with 1 hit and worth 0.
     */
    public Brick(int col, int row, int hits, boolean unbreakable) {
        this.col = col;
        this.row = row;
        this.hits = hits;
        // A brick is worth its hit count; breakBrick scores ten times that.
        this.points = unbreakable ? 0 : hits;
        this.unbreakable = unbreakable;
    }
}
