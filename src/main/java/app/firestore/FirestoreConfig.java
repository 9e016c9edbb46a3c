package app.firestore;

import android.content.Context;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.game.R;
import listener.GameListener;

/**
 * The leaderboard's Firestore settings, from string resources; an empty project id or key is
 * null, which callers take as "not configured".
 */
public final class FirestoreConfig {
    public final String projectId;
    public final String apiKey;
    public final String baseUrl;
    /**
     * One thread, so uploads and fetches run one at a time in the order queued; the tests wait for
     * all queued work by queueing an empty task behind it.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();

    public FirestoreConfig(Context context) {
        projectId = setting(context, R.string.firestore_project_id);
        apiKey = setting(context, R.string.firestore_api_key);
        // Kept as read, even when empty.
        baseUrl = context.getString(R.string.firestore_base_url);
    }

    private static String setting(Context context, int id) {
        String value = context.getString(id);
        return value.isEmpty() ? null : value;
    }

    // Writes the player's score document, named by the player id, in the background.
    public void submitScore(String playerId, String name, int score, int color, GameListener listener) {
        executor.execute(new UpdateScoreTask(name, score, color, this, playerId, listener));
    }
}
