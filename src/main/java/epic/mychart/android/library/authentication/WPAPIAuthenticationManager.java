package epic.mychart.android.library.authentication;

import android.content.Context;

import com.brivitra.patientengagement.authentication.login.interfaces.IAuthenticationStatusListener;
import com.brivitra.patientengagement.authentication.login.models.AuthenticationCompletedActionResult;
import com.brivitra.patientengagement.authentication.login.models.AuthenticationFailedActionResult;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.webservice.annotation.TokenType;

import epic.mychart.android.library.general.WPUser;

/**
 * Runs an action that needs the signed-in user's authentication.
 */
public final class WPAPIAuthenticationManager {

    private static final WPAPIAuthenticationManager sharedInstance = new WPAPIAuthenticationManager();

    private WPAPIAuthenticationManager() {}

    public static WPAPIAuthenticationManager getSharedInstance() {
        return sharedInstance;
    }

    /**
     * Completes with the signed-in user's OAuth2 bearer token (null when the session has none, so the caller uses
     * its web session), or fails when no one is signed in.
     */
    public void runWithAuthentication(Context context, IAuthenticationStatusListener listener) {
        UserContext userContext = WPUser.getUserContext();
        if (userContext == null || userContext.getUser() == null) {
            listener.onAuthenticationFailed(new AuthenticationFailedActionResult());
            return;
        }
        listener.onAuthenticationCompleted(new AuthenticationCompletedActionResult(userContext.getUser().getToken(TokenType.OAuth2)));
    }
}
