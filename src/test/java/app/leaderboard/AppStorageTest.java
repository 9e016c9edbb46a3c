/*
 * A fresh AppStorage reports a high score of 0 and a highest level of 1. Its player id is not
 * empty, and a second AppStorage on the same context returns the same id, so the id is stored once
 * and reused.
 */
package app.leaderboard;

import static org.junit.Assert.*;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStorageTest {
    @Test
    public void defaultsAndAPlayerIdMadeOnce() {
        Context context = RuntimeEnvironment.getApplication();
        AppStorage storage = new AppStorage(context);
        assertEquals(0, storage.getHighScore());
        assertEquals(1, storage.getMaxLevel());
        String id = storage.getPlayerId();
        assertFalse(id.isEmpty());
        assertEquals(id, new AppStorage(context).getPlayerId());
    }
}
