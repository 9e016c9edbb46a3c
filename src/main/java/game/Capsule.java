/*
 * A capsule of one PickupType whose x is fixed; y moves and alive can be cleared.
 */
package game;

public final class Capsule {
    public final float x;
    public float y;
    public final PickupType type;
    public boolean alive = true;

    public Capsule(float x, float y, PickupType type) {
        this.x = x;
        this.y = y;
        this.type = type;
    }
}
