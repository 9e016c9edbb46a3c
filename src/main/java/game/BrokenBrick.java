package game;

// A broken brick's crack animation, counted down by updateFrame.
public final class BrokenBrick {
    public final int col, row;
    /**
     * Starts at 0.35 and counts down; col and row are the broken brick's cell.
     */
    public float remaining = 0.35f;

    public BrokenBrick(int col, int row) {
        this.col = col;
        this.row = row;
    }
}
