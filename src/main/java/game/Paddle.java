/*
 * A paddle given by centre and width; left and right give its edges.
 */
package game;

public final class Paddle {
    public float centerX;
    public float width;

    public float left() {
        return centerX - width / 2f;
    }

    public float right() {
        return centerX + width / 2f;
    }
}
