package epic.mychart.android.library.webapp;

/**
 * Availability of the web app (pages opened through a login token) for the current user.
 */
public class WebAppUtil {

    public static boolean isAvailable() {
        return LoginTokenRequester.isWebAppEnabled(false);
    }

    /**
     * @param requireFullAuth whether the user must have signed in with full authentication
     * @return true when the web app cannot be used
     */
    public static boolean isRestricted(boolean requireFullAuth) {
        return !LoginTokenRequester.isWebAppEnabled(requireFullAuth);
    }
}
