/*
 * Screens the menu state switches between; moveSelection reads ordinals 1 and 5.
 */
package app.game;

public enum Screen {
      MENU,
      OPTIONS,
      LEVELS,
      CUSTOMIZE,
      LEADERBOARD,
      PAUSE,
      GAME

}
