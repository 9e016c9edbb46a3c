package game;

public final class Laser {
    /**
     * Fixed: a shot only rises, starting from y 622.5, half of 23 above 634.
     */
    public final float x;
    // Shots start at the paddle top.
    public float y = 634f - 23f / 2f;
    // A piercing beam goes through every brick; a bolt stops at the first.
    public final boolean piercing;
    public boolean alive = true;

    public Laser(float x, boolean piercing) {
        this.x = x;
        this.piercing = piercing;
    }
}
