package app.firestore;

// One leaderboard row: the player's document id, a 4-letter name, the score and the ball style.
public record ScoreEntry(String id, String name, int score, int style) {
}
