package epic.mychart.android.library.timer;

import android.os.SystemClock;

/**
 * Tracks the lifetime of the session ticket: it is started (restarted) whenever the user's ticket is set and
 * the session counts as active until the server's ticket timeout has passed.
 */
public abstract class SessionTimer {
    private static long ticketTimeout;
    private static long ticketTimestamp = -1;

    /**
     * Sets how long, in milliseconds, a session ticket is valid.
     */
    public static void setTimeout(long timeout) {
        ticketTimeout = timeout;
    }

    /**
     * Starts the ticket lifetime over, from now.
     */
    public static void restart() {
        ticketTimestamp = SystemClock.elapsedRealtime();
    }

    /**
     * Ends the session: no ticket is active until the next restart.
     */
    public static void reset() {
        ticketTimestamp = -1;
    }

    /**
     * @return true if a ticket was set and its timeout has not yet passed.
     */
    public static boolean isSessionActive() {
        return ticketTimestamp != -1 && SystemClock.elapsedRealtime() - ticketTimestamp < ticketTimeout;
    }
}
