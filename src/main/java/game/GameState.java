package game;

/**
 * Order matters: performAction switches on ordinal values.
 */
public enum GameState {
    /**
     * Add states at the end, or performAction's ordinal cases shift.
     */
    TITLE,
    SERVE,
    PLAYING,
    LEVEL_CLEAR,
    GAME_OVER,
    PAUSED,
    WIN
}
