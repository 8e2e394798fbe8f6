package epic.mychart.android.library.api;

import androidx.annotation.NonNull;

import epic.mychart.android.library.webapp.WebAppChecks;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * MyChart's web view manager class, which manages the cookie and HTTP header whitelists and
 * creates custom MyChart URLs for web-based functionality.
 */
public final class WPAPIWebViewManager {

    private WPAPIWebViewManager() {}


    // region Interface: IMyChartUrlResponse

    /**
     * Interface for a URL request
     */
    public interface IMyChartUrlResponse {

        /**
         * Gets whether to execute this as a POST request.
         *
         * @return True if the response is a POST request
         */
        public boolean isSsoPost();

        /**
         * Gets the HTTP Post data in url encoded form.
         *
         * @return A url encoded string of post parameters
         */
        public String getUriEncodedSsoPostData();

        /**
         * Gets the MyChart URL to be loaded.
         * @return The URL to be executed by the WebView.
         */
        public String getMyChartUrl();

        /**
         * Gets the list of allowed hosts.
         * @return A list of allowed hosts
         */
        public List<String> getAllowedHosts();
    }

    // endregion

    // region Interface: IWPCreateMyChartUrlCallback

    /**
     * Interface to be used for creating the URL needed to display a desired
     * MyChart screen.
     */
    public interface IWPCreateMyChartUrlCallback {

        /**
         * Called when the URL is created successfully.
         *
         * @param url  The newly created URL.
         */
        void onUrlCreated(IMyChartUrlResponse url);

        /**
         * Called when a URL cannot be created.
         *
         * @param message  The error message.
         */
        void onUrlCreationFailed(String message);
    }

    // endregion

    // region Cookies Functions

    /**
     * Adds a cookie to the whitelist.
     *
     * @param cookieName The name of the cookie to be added to the whitelist.
     */
    public static void addCookieToWhiteList(@NonNull String cookieName) {
        // The cookie and header whitelists are held by WebAppChecks. This class only forwards
        // calls and stores nothing itself.
        WebAppChecks.addCookie(cookieName);
    }

    /**
     * Removes a cookie from the whitelist.
     * @param cookieName    The name of the cookie.
     */
    public static void removeCookieFromWhiteList(@NonNull String cookieName) {
        WebAppChecks.removeCookie(cookieName);
    }

    /**
     * Removes all whitelisted cookies.
     */
    public static void clearAllCookiesFromWhiteList() {
        WebAppChecks.clearCookies();
    }

    /**
     * Gets a set of currently whitelisted cookies
     * @return  A set of cookie names.
     */
    public static Set<String> getAllCookiesFromWhiteList() {
        // The set comes straight from WebAppChecks, and this method makes no copy of its own.
        return WebAppChecks.getCookies();
    }

    // endregion

    // region HttpHeader Fields

    /**
     * Adds a header field to the whitelist.
     *
     * @param key  The key value of the header.
     * @param value  The value of the header.
     *
     * @return True if the key-value combination was accepted.
     */
    public static boolean setHttpHeaderField(String key, String value) {
        // Unlike the cookie methods, this passes back a result from WebAppChecks, so check it
        // rather than assume the header was stored. The key and value are not annotated @NonNull
        // and are forwarded as given.
        return WebAppChecks.setHeader(key, value);
    }

    /**
     * Removes this key from the header whitelist.
     *
     * @param key  The key value of the header.
     */
    public static void removeHttpHeaderField(String key) {
        // This only forwards the key, and no result is reported, so callers cannot tell whether
        // the key was present.
        WebAppChecks.removeHeader(key);
    }

    /**
     * Clears all header field whitelist values.
     */
    public static void removeAllHttpHeaderFields() {
        WebAppChecks.clearHeaders();
    }

    /**
     * Gets the currently whitelisted key-value pairs.
     *
     * @return  A map of key-value pairs.
     */
    public static Map<String, String> getAllHttpHeaderFields() {
        return WebAppChecks.getHeaders();
    }

    /**
     * Checks to see whether the header field would be allowed in an HTTP GET or POST request
     *
     * @param  key  The key of the potential header.
     * @return  True if this header will be allowed.
     */
    public static boolean isHttpHeaderFieldAllowed(String key) {
        // Only the key is checked here. A value plays no part in whether a header is allowed.
        return WebAppChecks.isHeaderAllowed(key);
    }

    // endregion

    // region Custom URL Functions

    /**
     * Requests a custom MyChart URL for the given mode suffix to show a specific MyChart screen.
     *
     * @param modeSuffix
     *          The suffix to alter this request URL.
     * @param parameterList
     *          HTTP parameters to send to the server
     * @param callback
     *          Called when the URL is created or creation fails
     */
    public static void createCustomMyChartUrlForMode(final String modeSuffix,
                                              final Map<String, String> parameterList,
                                              final IWPCreateMyChartUrlCallback callback) {

        // No login or access check is made here. The outcome arrives only through the callback,
        // which is passed to WebAppChecks unchanged.
        WebAppChecks.createCustomUrl(modeSuffix, parameterList, callback);
    }

    // endregion
}
