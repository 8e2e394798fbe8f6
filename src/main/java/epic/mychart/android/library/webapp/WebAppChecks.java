package epic.mychart.android.library.webapp;

import com.brivitra.patientengagement.core.mychartweb.CookieAllowListManager;
import com.brivitra.patientengagement.core.mychartweb.Parameter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import epic.mychart.android.library.api.WPAPIWebViewManager;
import epic.mychart.android.library.customobjects.ErrorInfo;
import epic.mychart.android.library.customobjects.MyChartError;
import epic.mychart.android.library.general.WPUser;
import epic.mychart.android.library.utilities.XmlUtils;

/**
 * Holds the cookie allow list and the extra HTTP header fields of the web app, and builds custom
 * MyChart URLs through a login token.
 */
public class WebAppChecks {

    /**
     * Header fields the app sets itself; a host application may not replace them.
     */
    private static final String[] RESERVED_HEADERS = {"Authorization", "Cookie", "Host"};
    private static final String RESERVED_HEADER_PREFIX = "X-Epic-";

    private static final Map<String, String> headers = new HashMap<>();

    /**
     * The outcome of an availability check.
     */
    public interface Callback {
        /**
         * @param webAppJSON the login token response of the web app's page
         */
        void onSuccess(String webAppJSON);

        void onFailure(ErrorInfo errorInfo);
    }

    public static boolean isWebAppEnabled() {
        return LoginTokenRequester.isWebAppEnabled(false);
    }

    /**
     * Checks that the web app is enabled for the user and asks for the login token of its page
     * (GetMyChartLoginToken) for the selected patient; the callback gets the response or the error.
     */
    public static void checkAvailability(String mode, List<Parameter> parameters, boolean requiresAuth, final Callback callback) throws IOException {
        if (!isWebAppEnabled()) {
            callback.onFailure(new ErrorInfo());
            return;
        }
        LoginTokenRequester.requestLoginToken(null, mode, parameters, requiresAuth, WPUser.getProxyIndex(), new LoginTokenRequester.LoginTokenCallback() {
            @Override
            public void onLoginError(MyChartError error) {
                ErrorInfo errorInfo = new ErrorInfo(error.getException());
                errorInfo.setResponseCode(error.getResponseCode());
                callback.onFailure(errorInfo);
            }

            @Override
            public void onLoginSuccess(String response, boolean hasNoInternetConnection) {
                callback.onSuccess(response);
            }
        }, false, null);
    }

    // region Cookies

    public static void addCookie(String cookieName) {
        getCookies().add(cookieName);
    }

    public static void removeCookie(String cookieName) {
        getCookies().remove(cookieName);
    }

    public static void clearCookies() {
        getCookies().clear();
    }

    public static Set<String> getCookies() {
        return CookieAllowListManager.getInstance().getAllowedCookies();
    }

    // endregion

    // region Headers

    public static boolean isHeaderAllowed(String key) {
        if (key == null || key.trim().isEmpty() || key.regionMatches(true, 0, RESERVED_HEADER_PREFIX, 0, RESERVED_HEADER_PREFIX.length())) {
            return false;
        }
        for (String reserved : RESERVED_HEADERS) {
            if (reserved.equalsIgnoreCase(key)) {
                return false;
            }
        }
        return true;
    }

    /**
     * @return true if the header was stored
     */
    public static boolean setHeader(String key, String value) {
        if (!isHeaderAllowed(key) || value == null) {
            return false;
        }
        headers.put(key, value);
        return true;
    }

    public static void removeHeader(String key) {
        headers.remove(key);
    }

    public static void clearHeaders() {
        headers.clear();
    }

    public static Map<String, String> getHeaders() {
        return headers;
    }

    // endregion

    /**
     * Requests a login token for the mode; the signed-in URL reaches the callback.
     */
    public static void createCustomUrl(String modeSuffix, Map<String, String> parameterList,
                                       final WPAPIWebViewManager.IWPCreateMyChartUrlCallback callback) {
        List<Parameter> parameters = new ArrayList<>();
        if (parameterList != null) {
            for (Map.Entry<String, String> entry : parameterList.entrySet()) {
                parameters.add(new Parameter(entry.getKey(), entry.getValue()));
            }
        }
        try {
            LoginTokenRequester.requestLoginToken(null, modeSuffix, parameters, true, WPUser.getProxyIndex(),
                    new LoginTokenRequester.LoginTokenCallback() {
                        @Override
                        public void onLoginError(MyChartError error) {
                            Throwable exception = error != null ? error.getException() : null;
                            callback.onUrlCreationFailed(exception != null ? exception.getMessage() : null);
                        }

                        @Override
                        public void onLoginSuccess(String response, boolean hasNoInternetConnection) {
                            GetLoginTokenResponse tokenResponse = XmlUtils.parseFirstObject(response, "GetMyChartLoginTokenResponse", GetLoginTokenResponse.class);
                            if (tokenResponse == null || tokenResponse.getUrl() == null || tokenResponse.getUrl().isEmpty()) {
                                callback.onUrlCreationFailed(null);
                            } else {
                                callback.onUrlCreated(tokenResponse);
                            }
                        }
                    }, true, null);
        } catch (IOException e) {
            callback.onUrlCreationFailed(e.getMessage());
        }
    }
}
