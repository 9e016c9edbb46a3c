/*
 * Hosts the game: onCreate makes a PongView the whole content and gives it focus so key events
 * reach it, and each time the window gains focus the view asks for pointer capture.
 */
package app.game;

import android.app.Activity;
import android.os.Bundle;

public final class MainActivity extends Activity {
    private PongView view;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        view = new PongView(this);
        setContentView(view);
        view.requestFocus();
    }

    // Pointer capture sends trackpad motion to PongView.onCapturedPointerEvent.
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            view.requestPointerCapture();
        }
    }
}
