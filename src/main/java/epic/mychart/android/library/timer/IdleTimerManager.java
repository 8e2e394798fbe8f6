package epic.mychart.android.library.timer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import epic.mychart.android.library.api.WPAPIIdleTimer;
import epic.mychart.android.library.api.interfaces.listeners.IWPOnIdleTimeoutListener;

/**
 * The idle timer: once started, it fires when the user has not interacted with the app for the
 * device timeout the server set ({@link DeviceTimer#getDeviceTimeout()}), and tells its listeners.
 * Each user interaction resets it. It runs on the main thread.
 */
public final class IdleTimerManager {

    private static final Handler sHandler = new Handler(Looper.getMainLooper());
    private static final List<WPAPIIdleTimer.IWPOnIdleTimeoutListener> sListeners = new ArrayList<>();
    @Nullable
    private static WPAPIIdleTimer.IWPOnIdleTimeoutListener sOneShotListener;
    private static boolean sRunning;

    private static final Runnable sTimeout = new Runnable() {
        @Override
        public void run() {
            sRunning = false;
            WPAPIIdleTimer.IWPOnIdleTimeoutListener oneShot = sOneShotListener;
            sOneShotListener = null;
            if (oneShot != null) {
                oneShot.onIdleTimeout();
            }
            for (WPAPIIdleTimer.IWPOnIdleTimeoutListener listener : new ArrayList<>(sListeners)) {
                listener.onIdleTimeout();
            }
            for (WPAPIIdleTimer.IWPOnIdleTimeoutListener listener : new ArrayList<>(sListeners)) {
                if (listener instanceof IWPOnIdleTimeoutListener) {
                    ((IWPOnIdleTimeoutListener) listener).onIdleTimeoutComplete();
                }
            }
        }
    };

    private IdleTimerManager() {}

    /**
     * Readies the timer for the app; it is stopped until started.
     */
    public static void initialize(Context context) {
        stop();
    }

    /**
     * Starts (or restarts) the idle period.
     */
    public static void start() {
        sRunning = true;
        sHandler.removeCallbacks(sTimeout);
        long timeout = DeviceTimer.getDeviceTimeout();
        if (timeout > 0) {
            sHandler.postDelayed(sTimeout, timeout);
        }
    }

    /**
     * Starts the idle period; the listener is told once if it ends (and is dropped on cancel).
     */
    public static void start(WPAPIIdleTimer.IWPOnIdleTimeoutListener listener) {
        sOneShotListener = listener;
        start();
    }

    /**
     * Cancels the running idle period and its one-time listener.
     */
    public static void cancel() {
        sHandler.removeCallbacks(sTimeout);
        sOneShotListener = null;
        sRunning = false;
    }

    public static void stop() {
        cancel();
    }

    /**
     * Restarts the idle period after user activity; a stopped timer stays stopped.
     */
    public static void reset() {
        if (sRunning) {
            start();
        }
    }

    /**
     * @return true if the listener was added (it wasn't already).
     */
    public static boolean addListener(@NonNull WPAPIIdleTimer.IWPOnIdleTimeoutListener listener) {
        return !sListeners.contains(listener) && sListeners.add(listener);
    }

    /**
     * @return true if the listener was registered and is now removed.
     */
    public static boolean removeListener(@NonNull WPAPIIdleTimer.IWPOnIdleTimeoutListener listener) {
        return sListeners.remove(listener);
    }
}
