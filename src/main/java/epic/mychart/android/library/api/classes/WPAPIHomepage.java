package epic.mychart.android.library.api.classes;

import com.brivitra.patientengagement.core.session.SupportedFeature;

import epic.mychart.android.library.api.WPAccessResult;
import epic.mychart.android.library.api.enums.WPAPIAuthenticationStatus;
import epic.mychart.android.library.general.WPUser;
import epic.mychart.android.library.prelogin.WebServer;

/**
 * Public calls about the home page.
 */
public final class WPAPIHomepage {

    private WPAPIHomepage() {}

    /**
     * @return whether the signed-in user can use the home page: they must be fully signed in to a server
     * that offers it.
     */
    public static WPAccessResult accessResultForHomepage() {
        if (WPUser.getAuthenticationStatus() != WPAPIAuthenticationStatus.FULLY_AUTHENTICATED) {
            return WPAccessResult.NOT_AUTHENTICATED;
        }
        WebServer server = WebServer.currentServer;
        if (server == null || !server.isFeatureAvailable(SupportedFeature.HOME_PAGE)) {
            return WPAccessResult.MISSING_SERVER_UPDATE;
        }
        return WPAccessResult.ACCESS_ALLOWED;
    }
}
