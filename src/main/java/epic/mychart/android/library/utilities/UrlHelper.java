package epic.mychart.android.library.utilities;

import android.net.Uri;
import android.webkit.CookieManager;

import java.util.List;

/**
 * Host lists and cookies of the in-app web pages.
 */
public final class UrlHelper {

    private UrlHelper() {
    }

    /** Adds the URL's host to the allowed hosts, once; a URL without a host adds nothing. */
    public static void addHost(String url, List<String> allowedHosts) {
        String host = url == null ? null : Uri.parse(url).getHost();
        if (host != null && !allowedHosts.contains(host)) {
            allowedHosts.add(host);
        }
    }

    /** Expires the web view's cookies for the URL, and writes the change to storage at once when flush is set. */
    public static void clearCookies(String url, boolean flush) {
        CookieManager cookieManager = CookieManager.getInstance();
        String cookies = url == null ? null : cookieManager.getCookie(url);
        if (cookies != null) {
            for (String cookie : cookies.split(";")) {
                String name = cookie.split("=", 2)[0].trim();
                cookieManager.setCookie(url, name + "=; Max-Age=0");
            }
        }
        if (flush) {
            cookieManager.flush();
        }
    }
}
