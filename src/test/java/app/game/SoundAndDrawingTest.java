/*
 * Covers sound and drawing. Each GameEvent owns a separate AudioTrack that plays on its event
 * unless sound is muted, and M toggles mute and saves it. Renderer.drawGame draws every menu
 * screen and every GameState onto a 1280x720 bitmap, the way the loop does. Pixel checks find the
 * title sprite, the highlighted entry and the paddle. A second pass nulls every loaded bitmap so
 * the drawn fallbacks run instead.
 */
package app.game;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.AudioTrack;
import android.view.KeyEvent;
import android.view.SurfaceHolder;

import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.firestore.ScoreEntry;
import game.Capsule;
import game.GameEvent;
import game.GameState;
import game.Laser;
import game.PickupType;
import render.Renderer;

/**
 * NATIVE graphics makes Robolectric draw real pixels, which the getPixel checks need.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SoundAndDrawingTest {
    @Test
    public void eachEventPlaysItsOwnToneUnlessMuted() {
        Play p = new Play();
        // The number of distinct track objects equals the number of events, so no two events share
        // a track.
        assertEquals(GameEvent.values().length, new HashSet<>(p.view.sound.tracks.values()).size());
        EventHandlerFunction events = new EventHandlerFunction(p.view);
        events.onEvent(GameEvent.BRICK_BREAK);
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, p.view.sound.tracks.get(GameEvent.BRICK_BREAK).getPlayState());
        assertNotEquals(AudioTrack.PLAYSTATE_PLAYING, p.view.sound.tracks.get(GameEvent.GUN).getPlayState());
        // Enter starts a game, where M mutes and stores the flag under "muted"; a second M clears
        // it.
        p.key(KeyEvent.KEYCODE_ENTER);
        p.key(KeyEvent.KEYCODE_M);
        assertTrue(p.view.sound.muted);
        assertTrue(p.view.settings.prefs.getBoolean("muted", false));
        events.onEvent(GameEvent.GUN);
        assertNotEquals(AudioTrack.PLAYSTATE_PLAYING, p.view.sound.tracks.get(GameEvent.GUN).getPlayState());
        p.key(KeyEvent.KEYCODE_M);
        assertFalse(p.view.settings.prefs.getBoolean("muted", true));
    }

    /**
     * Scans the rectangle with right and bottom excluded and returns at the first pixel of the
     * exact colour.
     */
    static boolean has(Bitmap bitmap, int color, int left, int top, int right, int bottom) {
        for (int x = left; x < right; x++) for (int y = top; y < bottom; y++) if (bitmap.getPixel(x, y) == color) return true;
        return false;
    }

    // Draws a frame as PongView.run does, on a 1280x720 bitmap (scale 1).
    static Bitmap frame(PongView v) {
        // With 1280x720, Play.scale gives min(1280, 720) / 720 = 1, so design units equal pixels.
        Bitmap bitmap = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888);
        v.renderer.drawGame(new Canvas(bitmap), v.game, v.menu, !v.sound.muted, v.trackpadSensitivity,
                v.settings.getMaxLevel(), "NOOB", v.settings.prefs.getInt("ball_color", 0), v.leaderboardEntries,
                v.statusMessage, v.leaderboardScroll, v.settings.getPlayerId(), v.settings.prefs.getInt("bg_choice", 0));
        return bitmap;
    }

    /**
     * paddleMatches says whether the paddle pixel should have the paddle colour: true with the art
     * loaded and false with the drawn fallback.
     */
    static void drawEveryScreen(PongView v, int paddleColor, boolean paddleMatches) {
        for (Screen screen : List.of(Screen.MENU, Screen.OPTIONS, Screen.LEVELS, Screen.CUSTOMIZE)) {
            v.menu.setScreen(screen);
            frame(v);
        }
        // Setting dirty before switching screens makes OPTIONS draw again on the path used for a
        // dirty menu.
        v.menu.dirty = true;
        v.menu.setScreen(Screen.OPTIONS);
        frame(v);
        v.menu.setScreen(Screen.LEADERBOARD);
        // One entry carries this player's id and one another id, so both kinds of row are drawn.
        v.leaderboardEntries = List.of(new ScoreEntry(v.settings.getPlayerId(), "ME", 90, 3), new ScoreEntry("x", "YOU", 80, 9));
        frame(v);
        v.statusMessage = "LOADING...";
        frame(v);
        v.startLevel(1, false);
        // Adds capsules, one laser for each flag value, active modes and a broken brick, so each
        // of these is drawn in every state.
        v.game.capsules.add(new Capsule(100f, 300f, PickupType.LIFE));
        v.game.capsules.add(new Capsule(200f, 300f, PickupType.REVERSE));
        v.game.lasers.add(new Laser(150f, true));
        v.game.lasers.add(new Laser(250f, false));
        v.game.laserMode = v.game.wrapAround = v.game.stickyMode = true;
        v.game.paddle.centerX = 20f;
        v.game.breakBrick(v.game.bricks.get(0));
        for (GameState state : GameState.values()) {
            v.game.state = state;
            Bitmap bitmap = frame(v);
            // the paddle, at 20 and again at 502 across the wrapped edge: screen (42, 660)
            assertEquals(paddleMatches, bitmap.getPixel(42, 660) == paddleColor);
            // A pixel above the paddle differs from the paddle pixel, so the paddle is really
            // drawn there and does not just match the background.
            assertNotEquals(bitmap.getPixel(42, 660), bitmap.getPixel(42, 600));
        }
        v.menu.setScreen(Screen.PAUSE);
        frame(v);
    }

    @Test
    public void everyScreenDrawsWithTheArtAndWithTheDrawnFallbacks() {
        PongView v = new Play().view;
        SurfaceHolder holder = v.getHolder();
        shadowOf(v).getFakeSurfaceHolder().getCallbacks().iterator().next().surfaceChanged(holder, 0, 1280, 720);
        int paddle = Color.rgb(70, 120, 240);
        Bitmap menu = frame(v);
        // the title sprite, 530 wide from x 375 and y 66, and the highlighted first entry
        assertEquals(Color.rgb(200, 40, 30), menu.getPixel(640, 146));
        // The highlight colour appears in the first entry's box and not in the second's.
        assertTrue(has(menu, Color.rgb(255, 214, 0), 160, 290, 454, 344));
        assertFalse(has(menu, Color.rgb(255, 214, 0), 160, 362, 560, 416));
        drawEveryScreen(v, paddle, true);
        // a 48x64 surface covers the 64x64 level art at factor 1, cropped on x; the art stays drawable
        shadowOf(v).getFakeSurfaceHolder().getCallbacks().iterator().next().surfaceChanged(holder, 0, 48, 64);
        v.menu.setScreen(Screen.CUSTOMIZE);
        frame(v);

        PongView bare = new Play().view;
        Renderer r = bare.renderer;
        // Nulling every art bitmap on a fresh view makes the renderer use its drawn fallbacks, and
        // the title pixel then loses the sprite's red.
        r.spriteSheet = r.paddleBitmap = r.longPaddleBitmap = r.lifeBitmap = r.logoBitmap = null;
        r.optionsButtonBitmap = r.menuButtonBitmap = r.hudBitmap = r.fallbackBackdrop = null;
        java.util.Arrays.fill(r.ballSprites, null);
        java.util.Arrays.fill(r.levelBackgrounds, null);
        shadowOf(bare).getFakeSurfaceHolder().getCallbacks().iterator().next().surfaceChanged(bare.getHolder(), 0, 1280, 720);
        assertNotEquals(Color.rgb(200, 40, 30), frame(bare).getPixel(640, 146));
        drawEveryScreen(bare, paddle, false);
    }
}
