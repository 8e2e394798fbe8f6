package epic.mychart.android.library.api.interfaces.listeners;

import epic.mychart.android.library.api.WPAPIIdleTimer;

/**
 * An idle-timeout listener that is also told when the timeout handling has finished.
 */
public interface IWPOnIdleTimeoutListener extends WPAPIIdleTimer.IWPOnIdleTimeoutListener {
    void onIdleTimeoutComplete();
}
