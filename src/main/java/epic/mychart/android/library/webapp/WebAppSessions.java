package epic.mychart.android.library.webapp;

import android.content.Context;

import com.brivitra.patientengagement.core.mychartweb.WebSessionManager;
import com.brivitra.patientengagement.core.mychartweb.WebViewUtil;
import com.brivitra.patientengagement.core.session.UserContext;

import epic.mychart.android.library.general.WPUser;

/**
 * Tracks which proxy context (patient index) the web app's signed-in web session belongs to, and
 * moves or ends that session when the proxy context changes.
 */
public class WebAppSessions {

    /**
     * -1 while no web session has been opened for any context.
     */
    private static int activeContextId = -1;

    public static int getActiveContextId() {
        return activeContextId;
    }

    static void setActiveContextId(int contextId) {
        activeContextId = contextId;
    }

    /**
     * Moves the shared web session to the patient at proxyIndex.
     */
    public static void switchSessions(Context context, int proxyIndex) {
        UserContext userContext = WPUser.getUserContext();
        if (userContext == null) {
            return;
        }
        WebSessionManager.notifySessionSwitch(context, userContext, WPUser.getPatientContextAt(proxyIndex), null);
        activeContextId = proxyIndex;
    }

    /**
     * A user restricted to proxy-subject access may not carry a web session from one subject to
     * another, so the current session is ended instead of moved.
     */
    public static void switchRestrictedSessions(Context context, int proxyIndex) {
        clearSession(context, activeContextId);
    }

    /**
     * Ends the web session of contextId (its cookies are cleared) when it is the active one.
     */
    public static void clearSession(Context context, int contextId) {
        if (contextId != activeContextId) {
            return;
        }
        WebViewUtil.clearCookies(context);
        activeContextId = -1;
    }
}
