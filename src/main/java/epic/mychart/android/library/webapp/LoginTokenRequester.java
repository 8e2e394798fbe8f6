package epic.mychart.android.library.webapp;

import com.brivitra.patientengagement.core.mychartweb.HttpHeaderFieldsManager;
import com.brivitra.patientengagement.core.mychartweb.Parameter;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import epic.mychart.android.library.customactivities.MyChartActivity;
import epic.mychart.android.library.customobjects.MyChartError;
import epic.mychart.android.library.general.WPUser;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.XmlWritable;
import epic.mychart.android.library.utilities.XmlWriter;

/**
 * Requests MyChart login tokens (GetMyChartLoginToken): a signed-in URL for a web app page, which
 * the web views then load. Also answers whether the current user can use the web app at all.
 */
public class LoginTokenRequester {

    public interface LoginTokenCallback {
        void onLoginError(MyChartError error);

        /**
         * @param response the GetMyChartLoginTokenResponse XML
         */
        void onLoginSuccess(String response, boolean hasNoInternetConnection);
    }

    /**
     * Login tokens are issued against the MyChart ticket, so a signed-in user with a ticket is needed.
     */
    public static boolean isLoginTokenEnabled() {
        WPUser user = WPUser.getCurrentUser();
        return user != null && user.getTicket() != null;
    }

    /**
     * @param requireFullAuth whether the user must have signed in with full authentication
     */
    public static boolean isWebAppEnabled(boolean requireFullAuth) {
        return isLoginTokenEnabled() && (!requireFullAuth || WPUser.getCurrentUser().isFullyAuthenticated());
    }

    /**
     * @param isProxy whether the web app would be opened for a proxy subject
     * @return false for a proxy subject when the user is restricted to proxy-subject access
     */
    public static boolean isProxyAllowed(boolean isProxy) {
        return isWebAppEnabled(false) && (!isProxy || !WPUser.getCurrentUser().isRestrictedToProxySubjectAccess());
    }

    /**
     * The HTTP header fields sent with a web app page load: the app's own fields plus the fields
     * allowed through {@link WebAppChecks#setHeader(String, String)}.
     */
    public static Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>(HttpHeaderFieldsManager.getInstance().getAllHttpHeaderFields());
        headers.putAll(WebAppChecks.getHeaders());
        return headers;
    }

    /**
     * Requests a login token for the web app page of the given mode.
     *
     * @param activity        shows the loading message while the request runs; may be null
     * @param mode            the web app mode (page) to open
     * @param parameters      the page's query parameters ({@link Parameter}s)
     * @param requiresAuth    whether the request needs the user's ticket
     * @param contextIndex    the proxy context (patient index) the page is opened for
     * @param skipSession     true when the page does not become the active web session
     * @param organizationId  the organization the page belongs to; empty or null for the home organization
     */
    public static void requestLoginToken(MyChartActivity activity, String mode, List parameters, boolean requiresAuth,
                                         final int contextIndex, final LoginTokenCallback callback,
                                         final boolean skipSession, String organizationId) throws IOException {
        CustomAsyncTask task = new CustomAsyncTask(activity, new XmlWritable<String>() {
            @Override
            public void onWebServiceComplete(String output) {
                if (!skipSession) {
                    WebAppSessions.setActiveContextId(contextIndex);
                }
                callback.onLoginSuccess(output, false);
            }

            @Override
            public void onWebServiceError(MyChartError error) {
                callback.onLoginError(error);
            }
        });
        task.setRequiresTicket(requiresAuth);
        task.setNamespace(CustomAsyncTask.Namespace.MyChart_2015_Service);
        task.sendXmlRequest("GetMyChartLoginToken", buildRequest(mode, parameters, organizationId), contextIndex, null);
    }

    private static String buildRequest(String mode, List parameters, String organizationId) {
        CustomAsyncTask.Namespace ns = CustomAsyncTask.Namespace.MyChart_2015_Service;
        boolean isExternal = organizationId != null && !organizationId.isEmpty();
        XmlWriter writer = new XmlWriter(ns);
        writer.startUtf8Document();
        writer.startTag("GetMyChartLoginTokenRequest");
        writer.writeElement("Mode", mode, ns);
        writer.startTag("Parameters");
        if (parameters != null) {
            for (Object item : parameters) {
                Parameter parameter = (Parameter) item;
                writer.startTag("Parameter");
                writer.writeElement("Name", parameter.getName(), ns);
                writer.writeElement("Value", parameter.getValue(), ns);
                writer.endTag("Parameter");
            }
        }
        writer.endTag("Parameters");
        writer.writeElement("IsExternal", String.valueOf(isExternal), ns);
        writer.writeElement("OrgID", isExternal ? organizationId : "", ns);
        writer.endTag("GetMyChartLoginTokenRequest");
        writer.endDocument();
        return writer.toString();
    }
}
