package events;

// Told of each game event by BreakoutGame.
public interface GameListener {
    /**
     * Not listener.GameListener, which carries leaderboard task results.
     */
    Object onEvent(Object event);
}
