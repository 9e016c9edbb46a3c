package game;

/**
 * Order matters: performAction and PongView.pauseOrExit switch on ordinal values.
 */
public enum GameState {
    TITLE,
    SERVE,
    PLAYING,
    LEVEL_CLEAR,
    GAME_OVER,
    PAUSED,
    WIN
}
