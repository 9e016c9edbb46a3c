/*
 * Checks startup and the surface lifecycle. Saved preferences reach the game's high score and the
 * mute flag, both level lists load, the art and title font are present, and the view takes focus.
 * The second test shows that creating the surface starts a "GameLoop" thread, that the clock
 * advances only on the GAME screen, and that destroying the surface stops the thread and clears
 * it.
 */
package app.game;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.SurfaceHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import game.GameState;
import game.LevelLayout;
import game.LevelList;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startShowsTheMenuWithLevelsArtAndSettings() {
        // The preferences are written before Play builds the activity, so startup reads them.
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE)
                .edit().putInt("hiscore", 1234).putBoolean("muted", true).apply();
        PongView view = new Play().view;
        assertTrue(view.hasFocus());
        assertEquals(Screen.MENU, view.menu.screen);
        assertEquals(1234, view.game.highScore);
        assertTrue(view.sound.muted);
        assertEquals(8, LevelList.classicLevels.size());
        // The ninth level is the custom one; the eight before it are the classic set.
        assertEquals(9, LevelList.allLevels.size());
        assertTrue(((LevelLayout) LevelList.allLevels.get(8)).custom);
        assertNotNull(view.renderer.spriteSheet);
        assertNotNull(view.renderer.ballSprites[7]);
        assertNotNull(view.renderer.titlePaint.getTypeface());
    }

    @Test
    public void surfaceRunsTheGameLoopUntilItGoes() throws Exception {
        PongView view = new Play().view;
        SurfaceHolder holder = view.getHolder();
        SurfaceHolder.Callback callback = shadowOf(view).getFakeSurfaceHolder().getCallbacks().iterator().next();
        callback.surfaceCreated(holder);
        callback.surfaceChanged(holder, 0, 1280, 720);
        Thread loop = view.gameThread;
        assertEquals("GameLoop", loop.getName());
        // A tenth of a second on the menu leaves the game clock at 0.
        Thread.sleep(100);
        // The menu does not advance the game; the GAME screen does.
        assertEquals(0f, view.game.clock, 0f);
        view.startLevel(1, false);
        // Polls for up to about a second until the loop has advanced the clock.
        for (int i = 0; i < 100 && view.game.clock == 0f; i++) Thread.sleep(10);
        assertTrue(view.game.clock > 0f);
        // The thread has already ended when surfaceDestroyed returns, and gameThread is null; the
        // state stays SERVE because nothing launched.
        callback.surfaceDestroyed(holder);
        assertFalse(loop.isAlive());
        assertNull(view.gameThread);
        assertEquals(GameState.SERVE, view.game.state);
    }
}
