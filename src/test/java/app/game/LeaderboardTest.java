/*
 * Robolectric tests of the leaderboard against a FirestoreStub server on local port 8765 for
 * project brick-breaker with key local-key, started before each test and stopped after it. Each
 * test drives a Play's view and menu with keys, taps and trackpad motion, then calls settle so
 * queued upload and fetch tasks have finished before it checks SharedPreferences, the documents
 * the stub holds and the view's leaderboard fields. They cover saving, uploading and retrying a
 * best score, loading, scrolling and refreshing the board, a missing API key, and how fetched rows
 * are cleaned.
 */
package app.game;

import static android.view.KeyEvent.*;
import static org.junit.Assert.*;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.firestore.ScoreEntry;
import app.firestore.UpdateScoreTask;
import app.leaderboard.FetchScoresTask;
import firestore.FirestoreStub;
import game.BreakoutGame;

@RunWith(RobolectricTestRunner.class)
public class LeaderboardTest {
    FirestoreStub stub;

    @Before
    public void startTheStandIn() throws Exception {
        // Android's HttpURLConnection sends PATCH; the JVM's, under Robolectric, only once told.
        Field methods = HttpURLConnection.class.getDeclaredField("methods");
        methods.setAccessible(true);
        String[] names = (String[]) methods.get(null);
        // setRequestMethod accepts only the names in this static array, so overwriting its last
        // entry lets the score writes and the test's own requests use PATCH; without it they would
        // fail before reaching the stub.
        names[names.length - 1] = "PATCH";
        stub = new FirestoreStub(8765, "brick-breaker", "local-key");
        stub.start();
    }

    @After
    public void stopTheStandIn() {
        stub.stop();
    }

    /**
     * Polls up to 250 times, 20 ms apart, about five seconds, then fails unless the condition
     * holds.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) Thread.sleep(20);
        assertTrue(done.getAsBoolean());
    }

    // Waits for the leaderboard tasks queued so far.
    static void settle(PongView view) throws Exception {
        // An empty task on the client's single-thread executor runs only after everything queued
        // before it, so get returns once those tasks are done; work that a task queues while
        // running is not covered by one call.
        view.leaderboardClient.executor.submit(() -> { }).get();
    }

    /**
     * Starts level 1, launches the ball, sets the score and a single life, then puts the first
     * ball at y 720, below the paddle at y 634, so one frame of 1/60 s loses the last life and
     * ends the game with that score.
     */
    static void loseTheGameWith(Play p, int score) {
        BreakoutGame g = p.view.game;
        p.view.startLevel(1, false);
        PlayTest.launch(p);
        g.score = score;
        g.lives = 1;
        g.balls.get(0).y = 720f;
        p.frames(1f / 60f);
    }

    /**
     * Firestore wraps each field as a one-entry map from a value type to the value, such as
     * {"integerValue": "450"}; this returns the inner value, which is why scores are compared as
     * strings.
     */
    static Object field(Map<String, Object> document, String name) {
        return ((Map<?, ?>) document.get(name)).values().iterator().next();
    }

    @Test
    public void aNewBestIsSavedAndUploadedAndRetriedAtTheNextStartAfterAFailure() throws Exception {
        Play p = new Play();
        SharedPreferences prefs = p.view.settings.prefs;
        String id = p.view.settings.getPlayerId();
        // The username and ball style that the upload should carry.
        prefs.edit().putString("username", "ACEX").putInt("ball_color", 2).apply();
        loseTheGameWith(p, 450);
        assertEquals(450, prefs.getInt("hiscore", 0));
        settle(p.view);
        // The default is true so that the check fails if the flag was never written.
        assertFalse(prefs.getBoolean("upload_pending", true));
        Map<String, Object> document = stub.document("scores", id);
        assertEquals(List.of("ACEX", "450", "2"), List.of(field(document, "name"), field(document, "score"), field(document, "color")));

        // a new ball style or username sends the best score again
        p.menu.setScreen(Screen.CUSTOMIZE);
        p.key(KEYCODE_DPAD_RIGHT);
        settle(p.view);
        assertEquals("3", field(stub.document("scores", id), "color"));
        p.menu.setScreen(Screen.OPTIONS);
        // Item 2 of OPTIONS edits the username; the edit starts empty and saving pads to four
        // letters with X, so typing Z gives ZXXX.
        p.menu.selectedItem = 2;
        p.key(KEYCODE_ENTER);
        p.key(KEYCODE_Z);
        p.key(KEYCODE_ENTER);
        settle(p.view);
        assertEquals("ZXXX", field(stub.document("scores", id), "name"));

        // With the server down the best of 600 is still kept locally, and the failed upload leaves
        // upload_pending set.
        stub.stop();
        loseTheGameWith(p, 600);
        settle(p.view);
        assertEquals(600, prefs.getInt("hiscore", 0));
        assertTrue(prefs.getBoolean("upload_pending", false));

        stub = new FirestoreStub(8765, "brick-breaker", "local-key");
        stub.start();
        // A new Play on start-up sends the pending score to the restarted server and clears the
        // flag.
        Play next = new Play();
        settle(next.view);
        assertFalse(prefs.getBoolean("upload_pending", true));
        assertEquals("600", field(stub.document("scores", id), "score"));
    }

    @Test
    public void theBoardLoadsHighestFirstScrollsAndRefreshes() throws Exception {
        Play p = new Play();
        // Twelve players score 10 to 120 with style i % 8, so p12 has 120 and style 4.
        for (int i = 1; i <= 12; i++) p.view.leaderboardClient.submitScore("p" + i, "P" + i, i * 10, i % 8, r -> null);
        settle(p.view);
        // hold the queue so that the board is seen loading
        CountDownLatch hold = new CountDownLatch(1);
        p.view.leaderboardClient.executor.execute(() -> { try { hold.await(); } catch (InterruptedException e) { } });
        // Item 4 of the main menu opens the leaderboard; its fetch queues behind the blocking
        // task.
        p.menu.selectedItem = 4;
        p.key(KEYCODE_ENTER);
        assertEquals(Screen.LEADERBOARD, p.menu.screen);
        assertEquals("LOADING...", p.view.statusMessage);
        hold.countDown();
        settle(p.view);
        List<ScoreEntry> board = p.view.leaderboardEntries;
        assertEquals("", p.view.statusMessage);
        assertEquals(12, board.size());
        assertEquals(new ScoreEntry("p12", "P12", 120, 4), board.get(0));
        assertEquals(10, board.get(11).score());

        // 12 rows of 46 scroll up to 92 past the 460 that show
        MenuTest.trackpad(p, 0f, 50f);
        // Trackpad motion of 50 scrolls 70; the next 50 is held at the maximum, 12 × 46 = 552
        // minus the 460 that show, which is 92.
        assertEquals(70f, p.view.leaderboardScroll, 0.01f);
        MenuTest.trackpad(p, 0f, 50f);
        assertEquals(92f, p.view.leaderboardScroll, 0.01f);
        long t = SystemClock.uptimeMillis();
        // A touch drag of 50 downward scrolls back by 50, from 92 to 42.
        p.touch(MotionEvent.ACTION_DOWN, 360, 300, t, t);
        p.touch(MotionEvent.ACTION_MOVE, 360, 350, t, t + 50);
        p.touch(MotionEvent.ACTION_UP, 360, 350, t, t + 100);
        assertEquals(42f, p.view.leaderboardScroll, 0.01f);

        // A score of 999 under this player's own id must come first once the board is refreshed.
        p.view.leaderboardClient.submitScore(p.view.settings.getPlayerId(), "ME", 999, 1, r -> null);
        // Space refreshes the board and resets the scroll to 0.
        p.key(KEYCODE_SPACE);
        settle(p.view);
        assertEquals(0f, p.view.leaderboardScroll, 0f);
        assertEquals(p.view.settings.getPlayerId(), ((ScoreEntry) p.view.leaderboardEntries.get(0)).id());

        stub.stop();
        // With the server down, a tap at (360, 300) refreshes again; the failure clears the
        // entries and shows the error, and the tap at (360, 690) returns to MENU.
        p.tap(360, 300);
        settle(p.view);
        assertEquals("COULDN'T REACH LEADERBOARD", p.view.statusMessage);
        assertNull(p.view.leaderboardEntries);
        p.tap(360, 690);
        assertEquals(Screen.MENU, p.menu.screen);
    }

    @Test
    public void aPendingUploadGoesBeforeTheBoardIsFetched() throws Exception {
        Play p = new Play();
        // The stored best of 300 is marked pending, so fetchLeaderboard uploads it before
        // fetching; the second settle waits for work queued while the first ran.
        p.view.settings.prefs.edit().putInt("hiscore", 300).putBoolean("upload_pending", true).apply();
        p.view.fetchLeaderboard();
        settle(p.view);
        settle(p.view);
        assertFalse(p.view.settings.prefs.getBoolean("upload_pending", true));
        assertEquals(300, ((ScoreEntry) p.view.leaderboardEntries.get(0)).score());
    }

    @Test
    public void withoutSettingsTheBoardIsNotConfigured() {
        Context app = RuntimeEnvironment.getApplication();
        Resources real = app.getResources();
        // Resources that return an empty API key and every other string unchanged, so
        // FirestoreConfig reads the key as null.
        Resources empty = new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
            @Override
            public String getString(int id) {
                return id == R.string.firestore_api_key ? "" : real.getString(id);
            }
        };
        PongView view = new PongView(new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return empty;
            }
        });
        view.fetchLeaderboard();
        assertEquals("LEADERBOARD NOT CONFIGURED", view.statusMessage);
    }

    @Test
    public void fetchedEntriesAreCleanedAndFailuresGiveNull() throws Exception {
        Play p = new Play();
        // Holds the last Boolean an UpdateScoreTask passes to its listener.
        Boolean[] written = new Boolean[1];
        String[][] rows = { { "a", "abcdef", "50", "12" }, { "b", "bo", "40", "-3" }, { "c", "cy", "30", null },
                { "d", null, "20", "1" }, { "e", "ed", "lots", "1" } };
        for (String[] row : rows) {
            // Each document is first created through the app, which must report true.
            new UpdateScoreTask("x", 0, 0, p.view.leaderboardClient, row[0], r -> written[0] = (Boolean) r).run();
            assertTrue(written[0]);
        }
        // rewrite the fields as a client other than the app might have left them
        for (String[] row : rows) {
            HttpURLConnection c = (HttpURLConnection) new java.net.URL("http://127.0.0.1:8765/v1/projects/brick-breaker/"
                    + "databases/(default)/documents/scores/" + row[0] + "?key=local-key").openConnection();
            c.setRequestMethod("PATCH");
            c.setDoOutput(true);
            // A missing name or color is left out of the JSON, and a score that is not all digits
            // goes in as a stringValue.
            String fields = (row[1] == null ? "" : "\"name\":{\"stringValue\":\"" + row[1] + "\"},")
                    + (row[2].matches("\\d+") ? "\"score\":{\"integerValue\":\"" + row[2] + "\"}" : "\"score\":{\"stringValue\":\"" + row[2] + "\"}")
                    + (row[3] == null ? "" : ",\"color\":{\"integerValue\":\"" + row[3] + "\"}");
            c.getOutputStream().write(("{\"fields\":{" + fields + "}}").getBytes());
            assertEquals(200, c.getResponseCode());
        }
        // Runs the fetch on this thread and delivers it to the view through
        // LeaderboardCallback(view, 2).
        new FetchScoresTask(p.view.leaderboardClient, new LeaderboardCallback(p.view, 2)).run();
        // Names come back upper-cased and cut to four letters, color 12 becomes 7 and -3 or a
        // missing color becomes 0, rows with no name or a non-numeric score are dropped, and the
        // rest stay highest first.
        assertEquals(List.of(new ScoreEntry("a", "ABCD", 50, 7), new ScoreEntry("b", "BO", 40, 0), new ScoreEntry("c", "CY", 30, 0)),
                p.view.leaderboardEntries);

        stub.stop();
        // The server now expects another key, so a fetch leaves the entries null and an update
        // reports false.
        stub = new FirestoreStub(8765, "brick-breaker", "another-key");
        stub.start();
        new FetchScoresTask(p.view.leaderboardClient, new LeaderboardCallback(p.view, 2)).run();
        assertNull(p.view.leaderboardEntries);
        new UpdateScoreTask("x", 0, 0, p.view.leaderboardClient, "a", r -> written[0] = (Boolean) r).run();
        assertFalse(written[0]);
    }
}
