package app.game;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;

import org.robolectric.Robolectric;

/**
 * The app as a player has it: MainActivity started, keys through the activity, touches on the
 * view in the 720-unit design frame, and the frame step of the loop.
 */
final class Play {
    /**
     * setup() takes the activity through create, start and resume, so the view is attached and
     * laid out before any test step.
     */
    final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    /**
     * The game view must be the content frame's first child, or this cast fails.
     */
    final PongView view = (PongView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    final MenuState menu = view.menu;

    // Presses and releases a key, after the menus' key-repeat gap.
    void key(int code) {
        SystemClock.sleep(200);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    float scale() {
        // Design units map to pixels by the shorter side, so on a 1280x720 surface the scale is
        // 720 / 720 = 1.
        return Math.min(view.getWidth(), view.getHeight()) / 720f;
    }

    void touch(int action, float x, float y, long downTime, long eventTime) {
        view.dispatchTouchEvent(MotionEvent.obtain(downTime, eventTime, action, x * scale(), y * scale(), 0));
    }

    // A short tap at a point of the design frame.
    void tap(float x, float y) {
        long t = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, x, y, t, t);
        touch(MotionEvent.ACTION_UP, x, y, t, t + 50);
    }

    // Advances the game as the loop does on the GAME screen, in 60 Hz frames.
    void frames(float seconds) {
        // For example, 0.5 s is 30 frames, and 1/60 s is exactly one frame.
        for (int i = 0; i < seconds * 60; i++) {
            view.game.updateFrame(1f / 60f);
        }
    }
}
