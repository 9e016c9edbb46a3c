package game;

public final class Ball {
    public float x, y, vx, vy;
    public final float radius = 7f;
    // A stuck ball rides on the paddle at offset from its centre until launched.
    public boolean stuck;
    public float offset;

    /**
     * offset starts at 0, so a ball built stuck sits at the paddle centre.
     */
    public Ball(float x, float y, float vx, float vy, boolean stuck) {
        this.x = x;
        this.y = y;
        this.vx = vx;
        this.vy = vy;
        this.stuck = stuck;
    }
}
