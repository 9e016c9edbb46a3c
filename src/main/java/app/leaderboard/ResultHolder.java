package app.leaderboard;

import java.io.Serializable;

// Holds the value that a deferred FetchScoresTask (mode 0) hands on.
public final class ResultHolder {
    public final Receiver receiver = new Receiver();

    public static final class Receiver {
        /**
         * Volatile, so values set on the task thread are seen by the thread that reads them.
         */
        public volatile int code;
        public volatile Serializable value;

        public void deliver(int code, Serializable value) {
            this.code = code;
            this.value = value;
        }
    }
}
