package app.leaderboard;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public final class AppStorage {
    public final SharedPreferences prefs;

    public AppStorage(Context context) {
        prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    public int getHighScore() {
        // 0 until a score is saved.
        return prefs.getInt("hiscore", 0);
    }

    public int getMaxLevel() {
        // Starts at 1, so the first level is open before any is cleared.
        return prefs.getInt("max_level", 1);
    }

    /**
     * Made once and kept: it names the player's score document and marks the player's own row on
     * the leaderboard.
     */
    public String getPlayerId() {
        String id = prefs.getString("player_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            // apply writes in the background; later calls read the id back from the in-memory
            // preferences.
            prefs.edit().putString("player_id", id).apply();
        }
        return id;
    }
}
