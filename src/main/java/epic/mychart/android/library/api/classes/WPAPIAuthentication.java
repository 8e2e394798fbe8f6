package epic.mychart.android.library.api.classes;

import androidx.annotation.Nullable;

import epic.mychart.android.library.api.interfaces.listeners.IWPOnLogoutListener;

/**
 * Public calls about signing in and out.
 */
public final class WPAPIAuthentication {

    private static IWPOnLogoutListener sOnLogoutListener;

    private WPAPIAuthentication() {}

    /**
     * Sets the listener the host app uses to show its own logout UI; null restores the app's own.
     */
    public static void setOnLogoutListener(@Nullable IWPOnLogoutListener listener) {
        sOnLogoutListener = listener;
    }

    @Nullable
    public static IWPOnLogoutListener getOnLogoutListener() {
        return sOnLogoutListener;
    }
}
