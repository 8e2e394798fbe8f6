package epic.mychart.android.library.api.classes;

import epic.mychart.android.library.api.enums.WPAPIAuthenticationStatus;
import epic.mychart.android.library.general.WPUser;

/**
 * Public calls about the signed-in user.
 */
public final class WPAPIUserManager {

    private WPAPIUserManager() {}

    /**
     * @return how far the current user is signed in.
     */
    public static WPAPIAuthenticationStatus getAuthenticationStatus() {
        return WPUser.getAuthenticationStatus();
    }
}
