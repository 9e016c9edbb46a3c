package listener;

// Told the result of a leaderboard task.
public interface GameListener {
    /**
     * UpdateScoreTask passes a Boolean, true when the write succeeded.
     */
    Object onResult(Object result);
}
