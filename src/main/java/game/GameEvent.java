/*
 * Declaration order sets each event's tone in SoundPlayer, rising by ordinal.
 */
package game;

public enum GameEvent {
    PADDLE_HIT,
    BRICK_HIT,
    BRICK_BREAK,
    CAPSULE,
    GUN,
    EXTRA_LIFE,
    LIFE_LOST,
    LEVEL_CLEAR,
    GAME_OVER,
    WIN
}
