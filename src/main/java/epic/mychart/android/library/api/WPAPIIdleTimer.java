package epic.mychart.android.library.api;

import androidx.annotation.NonNull;

import epic.mychart.android.library.timer.IdleTimerManager;

/**
 * MyChart has an Idle Timeout feature that notifies registered listeners after a
 * period of inactivity.
 */
public final class WPAPIIdleTimer {

    private WPAPIIdleTimer() {}

    /**
     * Interface for the MyChart Idle Timeout listener.  Register your class to
     * be called back when the user is considered to be idle / inactive.  See the
     * {@link #addTimeoutListener} function for more information.
     */
    public interface IWPOnIdleTimeoutListener {

        /**
         * Called when the timer has elapsed without user interaction.
         */
        void onIdleTimeout();
    }

    // region Idle Timer Access Methods

    /**
     * Starts the idle timer.
     */
    public static void startTimer() {
        // All timer state lives in IdleTimerManager. These methods only delegate and keep no state
        // of their own.
        IdleTimerManager.start();
    }

    /**
     * Stops the idle timer.
     */
    public static void stopTimer() {
        IdleTimerManager.stop();
    }


    /**
     * Resets the idle timer.  You may want to call this directly if
     * the user is engaged in something independent of the touchscreen, so
     * their inactivity does not cause an idle timeout.
     */
    public static void resetTimer() {
        // This only delegates to IdleTimerManager, which decides what a reset does when the timer
        // is stopped.
        IdleTimerManager.reset();
    }

    // endregion

    // region Timeout Listener Registration Methods

    /**
     * Adds a listener to be called back when the MyChart Idle Timeout occurs.
     *
     * @param listener The listener to be called back
     * @return True if your listener was added successfully.
     */
    public static boolean addTimeoutListener(@NonNull IWPOnIdleTimeoutListener listener) {
        // The boolean from IdleTimerManager is returned unchanged. Check it rather than assume the
        // listener was registered.
        return IdleTimerManager.addListener(listener);
    }

    /**
     * Removes a timeout listener from the list of listeners registered.
     * @param listener The listener instance to remove
     * @return True if the listener instance was removed.
     */
    public static boolean removeTimeoutListener(@NonNull IWPOnIdleTimeoutListener listener) {
        // Pass the same instance that was added. The result comes straight from IdleTimerManager.
        return IdleTimerManager.removeListener(listener);
    }

    // endregion
}
