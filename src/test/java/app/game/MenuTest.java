/*
 * Robolectric tests that drive the menus through a Play's keys, taps, touches and built motion
 * events, then check MenuState, PongView fields and saved preferences. motion builds a one-pointer
 * MotionEvent with two axis values and a chosen source, and trackpad feeds one to the view as
 * captured pointer input. The tests cover main-menu movement and taps, level select with locked
 * levels, the pause menu, options with username editing, and the customize screen's keys, taps and
 * trackpad steps.
 */
package app.game;

import static android.view.KeyEvent.*;
import static org.junit.Assert.*;

import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.content.SharedPreferences;

import game.GameState;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    static MotionEvent motion(int action, int source, int axis1, float v1, int axis2, float v2) {
        MotionEvent.PointerProperties[] props = { new MotionEvent.PointerProperties() };
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.setAxisValue(axis1, v1);
        coords.setAxisValue(axis2, v2);
        long t = SystemClock.uptimeMillis();
        // The event is stamped with the current uptime, and the source decides which input path
        // the view takes.
        return MotionEvent.obtain(t, t, action, 1, props, new MotionEvent.PointerCoords[]{ coords }, 0, 0, 1f, 1f, 0, 0,
                source, 0);
    }

    @Test
    public void mainMenuMovesOverItsEntriesAndOpensEach() {
        Play p = new Play();
        MenuState m = p.menu;
        p.key(KEYCODE_DPAD_DOWN);
        assertEquals(2, m.selectedItem);
        p.key(KEYCODE_DPAD_UP);
        p.key(KEYCODE_DPAD_UP);
        assertEquals(5, m.selectedItem);
        p.key(KEYCODE_L);
        assertEquals(0, m.selectedItem);
        p.key(KEYCODE_DPAD_RIGHT);
        assertEquals(1, m.selectedItem);
        p.key(KEYCODE_A);
        assertEquals(5, m.selectedItem);
        // trackball and wheel step the cursor once per 20 units
        p.view.dispatchGenericMotionEvent(motion(MotionEvent.ACTION_MOVE, InputDevice.SOURCE_TRACKBALL,
                MotionEvent.AXIS_X, 0f, MotionEvent.AXIS_Y, 2f));
        assertEquals(0, m.selectedItem);
        p.view.dispatchGenericMotionEvent(motion(MotionEvent.ACTION_SCROLL, InputDevice.SOURCE_MOUSE,
                MotionEvent.AXIS_HSCROLL, 0f, MotionEvent.AXIS_VSCROLL, -4f));
        assertEquals(3, m.selectedItem);
        p.key(KEYCODE_ENTER);
        assertEquals(Screen.CUSTOMIZE, m.screen);
        p.key(KEYCODE_BACK);
        assertEquals(Screen.MENU, m.screen);
        // (500, 330) opens LEVELS, (664, 664) opens OPTIONS, (56, 664) only sets the renderer's
        // flash time, and (360, 402) starts a random level in SERVE.
        p.tap(500, 330);
        assertEquals(Screen.LEVELS, m.screen);
        p.key(KEYCODE_BACK);
        p.tap(664, 664);
        assertEquals(Screen.OPTIONS, m.screen);
        p.key(KEYCODE_BACK);
        p.tap(56, 664);
        assertNotEquals(0L, p.view.renderer.flashStartTime);
        p.tap(360, 402);
        assertEquals(Screen.GAME, m.screen);
        assertTrue(p.view.game.randomLevel);
        assertEquals(GameState.SERVE, p.view.game.state);
    }

    static void trackpad(Play p, float dx, float dy) {
        p.view.onCapturedPointerEvent(motion(MotionEvent.ACTION_MOVE, InputDevice.SOURCE_TOUCHPAD,
                MotionEvent.AXIS_X, dx, MotionEvent.AXIS_Y, dy));
    }

    @Test
    public void levelSelectMovesClampsAndStartsOnlyUnlockedLevels() {
        Play p = new Play();
        MenuState m = p.menu;
        // Levels up to 3 are unlocked, so the grid opens with 3 selected.
        p.view.settings.prefs.edit().putInt("max_level", 3).apply();
        p.key(KEYCODE_DPAD_RIGHT);
        p.key(KEYCODE_ENTER);
        assertEquals(Screen.LEVELS, m.screen);
        assertEquals(3, m.selectedLevel);
        // Down from 3 would reach 10 but stops at 8; up then returns to 1, and left cannot go
        // below it.
        p.key(KEYCODE_DPAD_DOWN);
        assertEquals(8, m.selectedLevel);
        p.key(KEYCODE_DPAD_UP);
        p.key(KEYCODE_A);
        assertEquals(1, m.selectedLevel);
        // Trackpad motion of 45 and then L move the cursor from 1 to 4.
        trackpad(p, 45f, 0f);
        p.key(KEYCODE_L);
        assertEquals(4, m.selectedLevel);
        // Level 4 is past max_level 3, so enter leaves the screen unchanged.
        p.key(KEYCODE_ENTER);
        assertEquals(Screen.LEVELS, m.screen);
        // the grid: 7 cells of 76 from x 94 and y 250; taps on the title or beside the grid miss
        p.tap(60, 250 + 38);
        p.tap(94 + 38, 200);
        assertEquals(4, m.selectedLevel);
        // a locked cell only takes the highlight
        p.tap(94 + 5 * 76 + 38, 250 + 38);
        assertEquals(6, m.selectedLevel);
        assertEquals(Screen.LEVELS, m.screen);
        // Column 1 of the first row is level 2, which is unlocked, so this tap starts it as a
        // chosen level rather than a random one.
        p.tap(94 + 76 + 38, 250 + 38);
        assertEquals(Screen.GAME, m.screen);
        assertEquals(2, p.view.game.levelIndex);
        assertFalse(p.view.game.randomLevel);
    }

    @Test
    public void pauseMenuResumesTogglesSoundSetsSpeedAndQuits() {
        Play p = new Play();
        MenuState m = p.menu;
        // Enter on the first selected item starts a game, and half a second of frames then passes.
        p.key(KEYCODE_ENTER);
        p.frames(0.5f);
        // a paddle drag, then a tap above the first row misses it and a tap on RESUME only resumes
        long t = SystemClock.uptimeMillis();
        p.touch(MotionEvent.ACTION_DOWN, 222, 500, t, t);
        p.touch(MotionEvent.ACTION_UP, 260, 500, t, t + 400);
        // B pauses.
        p.key(KEYCODE_B);
        p.tap(360, 250);
        assertEquals(Screen.PAUSE, m.screen);
        p.tap(360, 330);
        assertEquals(Screen.GAME, m.screen);
        assertEquals(GameState.SERVE, p.view.game.state);
        p.key(KEYCODE_B);
        assertEquals(Screen.PAUSE, m.screen);
        // The second pause row toggles mute and saves it; on the third, enter steps the
        // sensitivity from 12 to 17 and right to 24, which is saved too.
        p.key(KEYCODE_DPAD_DOWN);
        p.key(KEYCODE_ENTER);
        assertTrue(p.view.sound.muted);
        assertTrue(p.view.settings.prefs.getBoolean("muted", false));
        p.key(KEYCODE_DPAD_DOWN);
        p.key(KEYCODE_ENTER);
        p.key(KEYCODE_DPAD_RIGHT);
        assertEquals(24f, p.view.trackpadSensitivity, 0f);
        assertEquals(24f, p.view.settings.prefs.getFloat("trackpad_sensitivity", 0f), 0f);
        p.key(KEYCODE_DPAD_DOWN);
        p.key(KEYCODE_DPAD_DOWN);
        p.key(KEYCODE_ENTER);
        assertEquals(Screen.GAME, m.screen);
        // Back switches between PAUSE and GAME, and a tap at (680, 60) pauses again.
        p.key(KEYCODE_BACK);
        assertEquals(Screen.PAUSE, m.screen);
        p.key(KEYCODE_BACK);
        assertEquals(Screen.GAME, m.screen);
        p.tap(680, 60);
        assertEquals(Screen.PAUSE, m.screen);
        // Up and enter quit to MENU.
        p.key(KEYCODE_DPAD_UP);
        p.key(KEYCODE_ENTER);
        assertEquals(Screen.MENU, m.screen);
    }

    @Test
    public void optionsToggleSoundCycleSpeedAndEditTheUsername() {
        Play p = new Play();
        MenuState m = p.menu;
        SharedPreferences prefs = p.view.settings.prefs;
        // (664, 664) opens OPTIONS, where enter on the first row mutes.
        p.tap(664, 664);
        p.key(KEYCODE_ENTER);
        assertTrue(prefs.getBoolean("muted", false));
        p.key(KEYCODE_DPAD_DOWN);
        for (int i = 0; i < 4; i++) p.key(KEYCODE_ENTER);
        // 12 steps to 17, 24, 32, then wraps to 8
        assertEquals(8f, prefs.getFloat("trackpad_sensitivity", 0f), 0f);
        // Enter on the username row starts an edit and sets dirty.
        p.key(KEYCODE_DPAD_DOWN);
        p.key(KEYCODE_ENTER);
        assertTrue(m.dirty);
        // Letters and digits are taken up to four: minus is ignored and R, a fifth, is dropped,
        // leaving Q7WE.
        for (int code : new int[]{ KEYCODE_Q, KEYCODE_MINUS, KEYCODE_7, KEYCODE_W, KEYCODE_E, KEYCODE_R }) p.key(code);
        assertEquals("Q7WE", m.statusMessage);
        // Two deletes leave Q7, and saving pads it to four with X.
        p.key(KEYCODE_DEL);
        p.key(KEYCODE_DEL);
        p.key(KEYCODE_ENTER);
        assertFalse(m.dirty);
        assertEquals("Q7XX", prefs.getString("username", null));
        // A new edit left with back saves nothing, so the name stays Q7XX.
        p.key(KEYCODE_ENTER);
        p.key(KEYCODE_BACK);
        assertFalse(m.dirty);
        assertEquals("Q7XX", prefs.getString("username", null));
        // The row after the username returns to MENU.
        p.key(KEYCODE_DPAD_DOWN);
        p.key(KEYCODE_ENTER);
        assertEquals(Screen.MENU, m.screen);
    }

    @Test
    public void customizeChoosesBallStyleAndBackgroundAndSavesThem() {
        Play p = new Play();
        MenuState m = p.menu;
        SharedPreferences prefs = p.view.settings.prefs;
        // Two downs reach item 2, which opens CUSTOMIZE on row 0, the ball row.
        p.key(KEYCODE_DPAD_DOWN);
        p.key(KEYCODE_DPAD_DOWN);
        p.key(KEYCODE_ENTER);
        assertEquals(Screen.CUSTOMIZE, m.screen);
        assertEquals(0, m.customizeRow);
        // Left from style 0 wraps to 7, and P brings it back to 0.
        p.key(KEYCODE_DPAD_LEFT);
        assertEquals(7, prefs.getInt("ball_color", -1));
        p.key(KEYCODE_P);
        assertEquals(0, prefs.getInt("ball_color", -1));
        // On row 1, right sets background 1; W returns to the ball row, where 20 of trackpad
        // motion steps the style to 1.
        p.key(KEYCODE_DPAD_DOWN);
        p.key(KEYCODE_DPAD_RIGHT);
        assertEquals(1, prefs.getInt("bg_choice", -1));
        p.key(KEYCODE_W);
        trackpad(p, 20f, 0f);
        assertEquals(1, prefs.getInt("ball_color", -1));
        p.key(KEYCODE_ENTER);
        assertEquals(1, m.customizeRow);
        // swatches: balls 92 apart from (176, 190), backgrounds 146 by 108 from (149, 430)
        p.tap(120, 190 + 46);
        p.tap(60, 430 + 46);
        assertEquals(1, prefs.getInt("ball_color", -1));
        assertEquals(1, prefs.getInt("bg_choice", -1));
        // The second column of the second ball row picks style 5 and moves the focus to row 0.
        p.tap(176 + 92 + 46, 190 + 102 + 46);
        assertEquals(5, prefs.getInt("ball_color", -1));
        assertEquals(0, m.customizeRow);
        // The second column of the second background row is 4, and trackpad motion of -20 steps it
        // to 3.
        p.tap(149 + 146 + 65, 430 + 108 + 46);
        assertEquals(4, prefs.getInt("bg_choice", -1));
        trackpad(p, -20f, 0f);
        assertEquals(3, prefs.getInt("bg_choice", -1));
        // The tap at (360, 690) goes back to MENU, as it does on the leaderboard.
        p.tap(360, 690);
        assertEquals(Screen.MENU, m.screen);
    }
}
