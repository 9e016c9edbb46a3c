/*
 * Drives the app as a player would, through the Play helper. Menu keys start a level, and the ball
 * is served and launched. Touches, held keys, D-pad presses and the trackpad then move the paddle
 * while the real loop thread runs. The other tests set game state directly (killing bricks,
 * dropping capsules onto the paddle, setting ammo) and step frames with Play.frames. They then
 * check the state, score, saved settings and the endless level bag. LevelList data is static and
 * shared across tests, so the endless test resets its bag first.
 */
package app.game;

import static android.view.KeyEvent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import game.Ball;
import game.BreakoutGame;
import game.Brick;
import game.Capsule;
import game.GameState;
import game.LevelList;
import game.PickupType;

@RunWith(RobolectricTestRunner.class)
public class PlayTest {
    // Lets the serve delay run out, then launches with Space.
    static void launch(Play p) {
        p.frames(0.5f);
        p.key(KEYCODE_SPACE);
    }

    /**
     * Marks every brick dead without scoring it, then runs a single update so the game sees the
     * empty field and enters LEVEL_CLEAR.
     */
    static void clearLevel(Play p) {
        for (Brick brick : p.view.game.bricks) brick.alive = false;
        p.frames(1f / 60f);
    }

    /**
     * Appends each brick's column, row, hits and unbreakable flag in list order, so two levels
     * give the same string only when their brick lists match.
     */
    static String layout(BreakoutGame g) {
        StringBuilder text = new StringBuilder();
        for (Brick brick : g.bricks) text.append(brick.col).append(brick.row).append(brick.hits).append(brick.unbreakable);
        return text.toString();
    }

    /**
     * Polls up to 100 times at 5 ms (about half a second) until the loop thread has moved the
     * paddle away from `from`, then waits 60 ms more and returns the position; it never fails by
     * itself, so the caller's assertion decides.
     */
    static float waitForPaddle(BreakoutGame g, float from) throws InterruptedException {
        for (int i = 0; i < 100 && g.paddle.centerX == from; i++) Thread.sleep(5);
        Thread.sleep(60);
        return g.paddle.centerX;
    }

    @Test
    public void playALevelWithKeysTouchAndTrackpad() throws Exception {
        Play p = new Play();
        BreakoutGame g = p.view.game;
        // Enter picks the first menu entry, which starts classic play at level 1.
        p.key(KEYCODE_ENTER);
        assertEquals(Screen.GAME, p.menu.screen);
        assertEquals(1, g.levelIndex);
        assertEquals(GameState.SERVE, g.state);
        // Space right after the start does nothing, because the serve delay has not run out.
        p.key(KEYCODE_SPACE);
        assertEquals(GameState.SERVE, g.state);
        p.frames(0.5f);
        // while the ball is held, steering aims the launch
        p.key(KEYCODE_L);
        assertTrue(g.launchAngle > 270f);
        p.key(KEYCODE_SPACE);
        assertEquals(GameState.PLAYING, g.state);
        Ball ball = g.balls.get(0);
        assertTrue(ball.vx > 0 && ball.vy < 0);

        long t = SystemClock.uptimeMillis();
        // Touch x 222 puts the paddle centre at 200, and a move to 322 puts it at 300, so the
        // paddle follows the finger 22 units to its left.
        p.touch(MotionEvent.ACTION_DOWN, 222, 500, t, t);
        assertEquals(200f, g.paddle.centerX, 0.01f);
        p.touch(MotionEvent.ACTION_MOVE, 322, 500, t, t + 100);
        assertEquals(300f, g.paddle.centerX, 0.01f);
        p.touch(MotionEvent.ACTION_UP, 322, 500, t, t + 400);
        assertEquals(GameState.PLAYING, g.state);

        // the loop moves the paddle for a held key, a D-pad nudge and the trackpad
        ball.vx = ball.vy = 0f;
        ball.y = 300f;
        SurfaceHolder holder = p.view.getHolder();
        SurfaceHolder.Callback loop = shadowOf(p.view).getFakeSurfaceHolder().getCallbacks().iterator().next();
        // surfaceCreated starts the loop thread, so from here the paddle moves on another thread
        // and the checks wait with sleeps.
        loop.surfaceCreated(holder);
        try {
            p.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KEYCODE_Q));
            float x = waitForPaddle(g, 300f - 26f);
            assertTrue(x < 300f - 26f);
            p.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KEYCODE_Q));
            // After Q is released the loop gets 30 ms to act, and the position must then stay put
            // for another 60 ms.
            Thread.sleep(30);
            x = g.paddle.centerX;
            Thread.sleep(60);
            assertEquals(x, g.paddle.centerX, 0f);
            p.key(KEYCODE_DPAD_RIGHT);
            float nudged = waitForPaddle(g, x);
            assertTrue(nudged > x);
            // The wait lets the D-pad nudge finish before the trackpad moves the paddle back to
            // the left.
            Thread.sleep(500);
            MenuTest.trackpad(p, -3f, 0f);
            assertTrue(waitForPaddle(g, g.paddle.centerX) < nudged);
        } finally {
            // Runs even if an assertion fails, so the loop thread stops before later frames()
            // calls update the same game.
            loop.surfaceDestroyed(holder);
        }

        // a lost ball costs a life, the last one ends the game and Space goes back to the menu
        ball.y = 720f;
        p.frames(1f / 60f);
        assertEquals(2, g.lives);
        assertEquals(GameState.SERVE, g.state);
        g.lives = 1;
        launch(p);
        g.balls.get(0).y = 720f;
        p.frames(1f / 60f);
        assertEquals(GameState.GAME_OVER, g.state);
        p.key(KEYCODE_SPACE);
        assertEquals(Screen.MENU, p.menu.screen);
    }

    @Test
    public void clearedLevelsProgressAndSaveUntilTheLastClassicLevelWins() {
        Play p = new Play();
        BreakoutGame g = p.view.game;
        p.key(KEYCODE_ENTER);
        launch(p);
        clearLevel(p);
        assertEquals(GameState.LEVEL_CLEAR, g.state);
        assertEquals(100, g.score);
        // The score of 100 comes from clearing the level, since clearLevel kills bricks without
        // scoring them; Space then moves to level 2 and saves 2 as the highest level reached.
        p.key(KEYCODE_SPACE);
        assertEquals(2, g.levelIndex);
        assertEquals(GameState.SERVE, g.state);
        assertEquals(2, p.view.settings.getMaxLevel());

        // Level numbers start at 1, so this is the last classic level; clearing it and pressing
        // Space gives WIN rather than another level.
        p.view.startLevel(LevelList.classicLevels.size(), false);
        launch(p);
        clearLevel(p);
        p.key(KEYCODE_SPACE);
        assertEquals(GameState.WIN, g.state);
        // The saved high score is 100, not 200.
        assertEquals(100, p.view.settings.getHighScore());
        p.key(KEYCODE_SPACE);
        assertEquals(Screen.MENU, p.menu.screen);
    }

    @Test
    public void eachCapsuleDoesItsEffectWhenCaught() {
        Play p = new Play();
        BreakoutGame g = p.view.game;
        p.view.startLevel(1, false);
        launch(p);
        // Capsules are caught in enum order, and their effects pile up; each check only looks at
        // the newest one.
        for (PickupType type : PickupType.values()) {
            Ball ball = g.balls.get(0);
            // The ball rises slowly in the middle of the field, away from the paddle and the
            // floor, while the capsule falls.
            ball.x = 100f; ball.y = 300f; ball.vx = 0f; ball.vy = -300f;
            // The capsule starts just above the paddle at its centre, so one update catches it.
            g.capsules.add(new Capsule(g.paddle.centerX, 630f, type));
            int lives = g.lives, balls = g.balls.size();
            p.frames(1f / 60f);
            assertTrue(g.capsules.isEmpty());
            assertEquals(type.displayName, g.lastCapsuleName);
            switch (type) {
                // A long paddle is 132 wide; the normal width is 87, as BreakoutGameTest shows.
                case LONG -> assertEquals(132f, g.paddle.width, 0f);
                case CATCH -> assertTrue(g.stickyMode);
                case GUN -> assertTrue(g.gunMode && g.ammo == 25);
                // Laser replaces gun mode and sets ammo to 35.
                case LASER -> assertTrue(g.laserMode && !g.gunMode && g.ammo == 35);
                case SPLIT -> assertEquals(balls + 2, g.balls.size());
                case BOMB -> assertTrue(g.bombMode);
                case SLOW -> assertTrue(g.slowUntil > g.clock);
                case WRAP -> assertTrue(g.wrapAround);
                case REVERSE -> assertTrue(g.isReversed());
                case LIFE -> assertEquals(lives + 1, g.lives);
            }
        }
    }

    @Test
    public void twinBoltsAndThePiercingBeamSpendAmmoAndBreakBricks() {
        Play p = new Play();
        BreakoutGame g = p.view.game;
        p.view.startLevel(1, false);
        launch(p);
        Ball ball = g.balls.get(0);
        // The nearly still ball, at the left, stays clear of the bolts and the bricks.
        ball.x = 20f; ball.y = 400f; ball.vx = 0f; ball.vy = -1f;
        g.gunMode = true;
        g.ammo = 2;
        // The second Space comes at once in game time, because no frames run between the two
        // presses, so the cooldown blocks it and only one shot is spent.
        p.key(KEYCODE_SPACE);
        p.key(KEYCODE_SPACE);
        assertEquals(1, g.ammo);
        p.frames(1.5f);
        // each bolt breaks one brick of the bottom row, under its paddle edge
        int alive = 0;
        for (Brick brick : g.bricks) if (brick.alive) alive++;
        assertEquals(28, alive);
        g.gunMode = false;
        g.laserMode = true;
        // Centre 241 puts the beam over brick column 5.
        g.paddle.centerX = 241f;
        p.key(KEYCODE_SPACE);
        assertEquals(0, g.ammo);
        p.frames(1.5f);
        // The beam pierces, breaking every brick in its column, not just the lowest one.
        for (Brick brick : g.bricks) if (brick.col == 5) assertFalse(brick.alive);
        p.frames(1f);
        // With ammo at 0, Space fires nothing, and the earlier beam is gone after the extra
        // second.
        p.key(KEYCODE_SPACE);
        assertTrue(g.lasers.isEmpty());
    }

    @Test
    public void endlessModeDrawsEveryLevelOnceBeforeRepeatingAndSavesNothing() {
        Play p = new Play();
        BreakoutGame g = p.view.game;
        // a new process starts with an empty bag
        LevelList.shuffledOrder = new java.util.ArrayList<>();
        // Down then Enter picks the second menu entry, endless mode.
        p.key(KEYCODE_DPAD_DOWN);
        p.key(KEYCODE_ENTER);
        assertTrue(g.randomLevel);
        Set<String> seen = new HashSet<>();
        int levels = LevelList.allLevels.size();
        // Starting draws the first level from the bag, which leaves one fewer than the number of
        // levels.
        assertEquals(levels - 1, LevelList.shuffledOrder.size());
        // Each of the remaining levels is recorded, cleared and left with Space; distinct layouts
        // in `seen` show no level came twice.
        for (int i = 1; i < levels; i++) {
            seen.add(layout(g));
            launch(p);
            clearLevel(p);
            p.key(KEYCODE_SPACE);
        }
        seen.add(layout(g));
        assertEquals(levels, seen.size());
        assertTrue(LevelList.shuffledOrder.isEmpty());
        // levelIndex counts levels played, so it equals the level count after the bag empties.
        assertEquals(levels, g.levelIndex);
        assertEquals(GameState.SERVE, g.state);
        // Endless play does not raise the saved highest level from its default of 1.
        assertEquals(1, p.view.settings.getMaxLevel());
        launch(p);
        clearLevel(p);
        p.key(KEYCODE_SPACE);
        // Once the bag is empty, the next level refills it and draws one from it.
        assertEquals(levels - 1, LevelList.shuffledOrder.size());
    }
}
