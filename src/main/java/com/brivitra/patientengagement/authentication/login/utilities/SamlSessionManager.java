package com.brivitra.patientengagement.authentication.login.utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.brivitra.patientengagement.authentication.IAuthenticationComponentHostingApplication;
import com.brivitra.patientengagement.core.extensions.StringExtensionsKt;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.webview.CoreWebViewClient;

import java.lang.ref.WeakReference;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Handles resetting a SAML session so the user can fresh log into a new user.
 */
public class SamlSessionManager {

    /**
     * Preferences key suffix; the full key is the organization identifier followed by this value,
     * so each organization keeps its own persisted cookie set.
     */
    public static final String SAML_LOGIN_PERSISTED_COOKIES_KEY = "PERSISTEDCOOKIESKEY";
    private static final String SAML_SHARED_PREFS = "SAMLSession";
    private static final String ACTION_LOGOUT_VALUE = "logout";
    private static final String DEFAULT_PAGE = "default.asp";
    private static final String HOME_LOGIN_PAGE = "authentication/login";
    private static final String HOME_LOGOUT_PATH = "/Home/Logout";
    private static final String OPEN_ID_PAGE = "openid/postlogout";
    /**
     * Kept outside the instance so the IdP name survives after _instance is set to null when a
     * logout finishes.
     */
    private static String cachedIdpName;

    /**
     * Replaced rather than reset by cacheSamlCookies and setLogoutDomainAndSkipCache, which drops
     * any cached token, IdP name and logout state from the earlier instance.
     */
    private static SamlSessionManager _instance = new SamlSessionManager();
    private final Map<String, String> _domainCookies = new HashMap<>();
    private WebView _webViewReference;
    private String _logoutDomain;
    private WeakReference<ISamlLogoutListener> _listener;
    private final android.os.Handler _handler = new Handler(Looper.getMainLooper());
    /**
     * Milliseconds: the listener is completed after 10 seconds even if no logged-out URL is ever
     * seen.
     */
    private final long TIMEOUT_DELAY = 10000;
    private final Runnable onTimeoutCallback = this::onSamlLogoutTimeout;
    private static final Set<String> domainTriedLogin = new HashSet<>();
    private static boolean _isJumpLogoutExternal = false;
    private static String _jumpLogoutUrl = null;
    private String cachedSamlToken;
    /**
     * Blocks a second logout from starting while one is running; fireListener resets it.
     */
    private boolean _isCurrentlyLoggingOut = false;
    private String _idpName;
    /**
     * When true, the logout page is loaded without restoring cached cookies, and hasSessionToClear
     * does not require any cookies.
     */
    private boolean canSkipCache = false;


    private SamlSessionManager() {
    }

    public static void addDomainTriedLogin(String domain){
        domainTriedLogin.add(domain);
    }

    /**
     * Example: a login URL whose text before "/authentication/saml/login" (matched ignoring case)
     * is B caches B + "/Authentication/Saml/Logout". If no prefix is found, the URL stays null but
     * the jump is still marked external.
     */
    public static void cacheExternalLogoutUrl(String authGrantSamlLoginUrl){
        _isJumpLogoutExternal = true;
        _jumpLogoutUrl = null;
        String baseSSOLogoutUrl = StringExtensionsKt.substringBefore(authGrantSamlLoginUrl, "/authentication/saml/login", true);
        if (baseSSOLogoutUrl != null) {
            _jumpLogoutUrl = baseSSOLogoutUrl + "/Authentication/Saml/Logout";
        }
    }

    public static void cacheSamlCookies(Context context, List<String> samlCookieDomains, String logoutUrlDomain, String logoutDomain, IPEOrganization org) {
        // The new instance must exist before the cookies are stored, because that step reads
        // canSkipCache (false here) to decide whether to cache each domain's cookies.
        _instance = new SamlSessionManager();
        CookieManager cookieManager = CookieManager.getInstance();
        _instance._domainCookies.clear();
        // Store cookies for each individual domain for now, just in case.
        storeCookiesForDomainsToPersistentStorage(context, samlCookieDomains, org);
        // Store the Logout domain's cookies in the event we need to logout of SAML again.
        String logoutDomainCookie = cookieManager.getCookie(logoutUrlDomain);
        _instance._domainCookies.put(logoutUrlDomain, logoutDomainCookie);
        _instance._logoutDomain = logoutDomain;
    }

    private void cleanupSamlTimeout() {
        _handler.removeCallbacks(onTimeoutCallback);
    }

    public static void clearJumpLogoutUrl(){
        _jumpLogoutUrl = null;
        _isJumpLogoutExternal = false;
    }

    /**
     * Removes the pending timeout first, so a logout that completes normally does not fire the
     * listener a second time from the timer. If the weakly held listener has been collected,
     * completion is dropped without notice.
     */
    private void fireListener() {
        cleanupSamlTimeout();
        if (_webViewReference != null) {
            WebView webView = _webViewReference;
            _webViewReference = null;
            _handler.post(webView::destroy);
        }
        if (_listener != null) {
            ISamlLogoutListener samlLogoutListener = _listener.get();
            if (samlLogoutListener != null) {
               samlLogoutListener.onComplete();
            }
        }
        _isCurrentlyLoggingOut = false;
    }

    /**
     * Returns null if the organization has no cookie domain or key list configured, or if the host
     * differs; otherwise returns a list, possibly empty. Example: "A=1; B=2; C=3" with keys [A, C]
     * gives ["A=1", "C=3"].
     */
    public static ArrayList<String> getCookiesToPersist(IPEOrganization org, String samlCookieDomain, String currentLoginCookies) {
        // Get the domain we use for cookies to persist from the organization config file.
        String domainForCookiesWeUseToLogin = org.getSamlLoginDomainToUseForCookiesToPersist();
        if (StringUtils.isNullOrEmpty(domainForCookiesWeUseToLogin)) {
            // If the config file didn't have the saml login domain to use for cookies to persist, we cannot use the token persistence solution.
            return null;
        }

        // Get the host specified for the current webview request.
        String currentHost = URI.create(samlCookieDomain).getHost();

        // Check if the current host is where we use cookies to login.
        if (!StringUtils.areEqual(currentHost, domainForCookiesWeUseToLogin)) {
            // If the host is not the host where we use cookies to login, we can return here.
            return null;
        }

        // Get the list of cookie keys that we should store to be able to use it during login API call.
        // Return here if the config file didn't have the list of cookie keys that we must persist.
        ArrayList<String> cookieKeysForPersistedToken = org.getSamlLoginCookiesToPersist();
        if (cookieKeysForPersistedToken == null || cookieKeysForPersistedToken.isEmpty()) {
            return null;
        }

        // Parse currentLoginCookies arg and extract the specified cookies.
        ArrayList<String> cookiesToPersist = new ArrayList<>();
        for (String cookie : currentLoginCookies.split(";")) {
            // Only the text before the first "=" is compared, and it is trimmed; the whole trimmed
            // "name=value" pair is kept.
            String cookieKey = cookie.split("=")[0].trim();
            if (cookieKeysForPersistedToken.contains(cookieKey)) {
                cookiesToPersist.add(cookie.trim());
            }
        }
        return cookiesToPersist;
    }

    private String getIdpName(){
        return _idpName;
    }

    /**
     * Once a finished logout sets _instance to null, this returns the static copy last set through
     * setIdpNameForSAMLSession.
     */
    public static String getIdpNameForSamlSession() {
        if(_instance == null) {
            return cachedIdpName;
        }
        return _instance.getIdpName();
    }

    public static String getJumpLogoutUrl(){
        return _jumpLogoutUrl;
    }

    public static String getSamlToken() {
        if (_instance == null) {
            return null;
        }
        return _instance.cachedSamlToken;
    }

    public static Set<String> getStoredCookiesForSAML(Context context, String organizationIdentifier) {
        SharedPreferences samlPrefs = context.getSharedPreferences(SAML_SHARED_PREFS, Context.MODE_PRIVATE);
        Set<String> persistedCookies = samlPrefs.getStringSet(organizationIdentifier + SAML_LOGIN_PERSISTED_COOKIES_KEY, new HashSet<>());
        if (persistedCookies instanceof HashSet) {
            // Return a copy rather than the set instance held by the preferences
            return new HashSet<>(persistedCookies);
        }
        return new HashSet<>();
    }

    /**
     * False after a logout completes, because _instance is null then.
     */
    public static boolean hasSessionToClear() {
        return _instance != null &&
                !StringUtils.isNullOrEmpty(_instance._logoutDomain) &&
                (_instance.canSkipCache || _instance._domainCookies.size() > 0);
    }

    private static boolean isAuthenticationLogin(Uri samlCookieDomain) {
        if (samlCookieDomain.getPath() == null) {
            // This URI does not contain a path, so there is no reason to even check it.
            return false;
        }
        // Compared in lower case, so ".../Authentication/Login" also counts as logged out.
        return samlCookieDomain.getPath().toLowerCase().endsWith(HOME_LOGIN_PAGE);
    }

    private static boolean isDefaultLogout(Uri samlCookieDomain) {
        String lastSegment = samlCookieDomain.getLastPathSegment();
        if (StringUtils.isNullOrEmpty(lastSegment)) {
            return false;
        }

        String action = samlCookieDomain.getQueryParameter("action");
        // Matches a last segment of default.asp together with action=logout, both ignoring case.
        return lastSegment.equalsIgnoreCase(DEFAULT_PAGE) && ACTION_LOGOUT_VALUE.equalsIgnoreCase(action);
    }

    public static boolean isJumpLogoutExternal(){
        return _isJumpLogoutExternal;
    }

    private static boolean isFullyLoggedOut(Uri samlCookieDomain) {
        return isDefaultLogout(samlCookieDomain) || isAuthenticationLogin(samlCookieDomain);
    }

    private static boolean isOpenIdLogout(Uri samlCookieDomain) {
        String path = samlCookieDomain.getPath();
        if (path == null) {
            return false;
        }
        return samlCookieDomain.getPath().toLowerCase().endsWith(OPEN_ID_PAGE);
    }

    /**
     * Logs out of any saml session
     *
     * @param abortJumpLogout true if we should ignore the cached saml logout url.
     */
    public static void logOutOfSso(Context context, boolean abortJumpLogout, ISamlLogoutListener listener) {
        // The jump URL and the system web view flag are read and then cleared up front, so each is
        // used for at most one logout, whichever branch runs.
        String logoutUrl = getJumpLogoutUrl();
        boolean isExternal = isJumpLogoutExternal();
        clearJumpLogoutUrl();

        SsoSessionManager ssoSessionManager = SsoSessionManager.INSTANCE;
        boolean isSystemWebView = ssoSessionManager.isLogoutInSystemWebView();
        ssoSessionManager.setLogoutInSystemWebView(false);

        // Checks run in this order: ephemeral session, cached jump URL, SAML session, then
        // immediate completion. Only one of them runs.
        if (ssoSessionManager.isSessionEphemeral()) {
            /* if user has previously logged in with ephemeral session,
                dont attempt logout and force the user to login again*/
            ssoSessionManager.setSessionEphemeral(false);
            listener.onComplete();
        } else if (!StringUtils.isNullOrEmpty(logoutUrl)) {
            if (!abortJumpLogout) {
                // If the cached logout url is external, open it in an SSO web view
                if(isExternal) {
                    // The listener completes right after launch; it does not wait for the external
                    // logout to finish.
                    SsoUtils.launchSsoWebView(context, logoutUrl, isSystemWebView);
                    listener.onComplete();
                }else {
                    logoutOfOpenIdSession(context, logoutUrl, listener);
                }
            } else {
                // Aborting discards the already cleared jump URL and does not fall back to SAML
                // logout.
                listener.onComplete();
            }
        } else if (hasSessionToClear()) {
            logoutOfSamlSession(context, listener);
        } else {
            listener.onComplete();
        }
    }

    /**
     * @param listener  nullable
     */
    private static void logoutOfOpenIdSession(Context context, String logoutUrl, ISamlLogoutListener listener) {
        // If another logout is already running, or the instance is gone, the caller completes at
        // once instead of waiting.
        if (_instance != null && !_instance._isCurrentlyLoggingOut) {
            _instance._isCurrentlyLoggingOut = true;
            _instance.logoutOfOpenIdSessionInstance(context, logoutUrl, listener);
        } else if (listener != null) {
            listener.onComplete();
        }
    }

    /**
     * @param listener  nullable
     */
    private void logoutOfOpenIdSessionInstance(Context context, String logoutUrl, ISamlLogoutListener listener) {
        logoutOfSSOInstance(context, logoutUrl, SamlSessionManager::isOpenIdLogout, listener);
    }

    /**
     * @param logoutUrl                 the url the logout session is meant to logout from
     * @param isFullyLoggedOutCallback  predicate called to determine if the user has been logged out
     * @param listener                  nullable
     */
    private void logoutOfSSOInstance(Context context, String logoutUrl, ISSOJumpListener isFullyLoggedOutCallback, ISamlLogoutListener listener) {
        if (listener != null) {
            _listener = new WeakReference<>(listener);
            // The timeout is scheduled only when there is a listener to notify.
            _handler.postDelayed(onTimeoutCallback, TIMEOUT_DELAY);
        }

        if (StringUtils.isNullOrEmpty(logoutUrl)) {
            fireListener();
            return;
        }

        _webViewReference = new WebView(context);
        WebSettings settings = _webViewReference.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setBuiltInZoomControls(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        // No cache, so the logout page is fetched again rather than served from a stored copy.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        _webViewReference.setWebChromeClient(new WebChromeClient());
        _webViewReference.setWebViewClient(new CoreWebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // This runs only for navigations the page itself triggers, such as redirects. If
                // no matching URL is reached, the timeout completes the listener instead.
                if (view == _webViewReference && _isCurrentlyLoggingOut
                        && isFullyLoggedOutCallback.isFullyLoggedOut(request.getUrl())) {
                    fireListener();
                    // Don't hang on to resources
                    _instance = null;
                }
                return super.shouldOverrideUrlLoading(view, request);
            }
        });

        _webViewReference.loadUrl(logoutUrl);
    }

    /**
     * Attempts to logout of a SAML session before getting the login code by:
     * 1. Setting the domain specific cookies to certain saml login domains.
     * 2. Loading the logout domain's /Home/Logout page in a webview
     */
    private static void logoutOfSamlSession(Context context, ISamlLogoutListener listener) {
        if (_instance != null && !_instance._isCurrentlyLoggingOut) {
            _instance._isCurrentlyLoggingOut = true;
            _instance.logoutOfSamlSessionInstance(context, listener);
        } else if (listener != null) {
            listener.onComplete();
        }
    }

    /**
     * @param listener nullable
     */
    private void logoutOfSamlSessionInstance(Context context, ISamlLogoutListener listener) {
        if (StringUtils.isNullOrEmpty(_logoutDomain)) {
            listener.onComplete();
            return;
        }

        // Puts the cached cookies back into the cookie store, so /Home/Logout runs against the
        // session that was captured at login.
        if(!canSkipCache){
            CookieManager cookieManager = CookieManager.getInstance();
            // Put each cookie into each domain.
            for (String key : _domainCookies.keySet()) {
                String domainCookie = _domainCookies.get(key);
                if (domainCookie == null) {
                    continue;
                }
                // Each "name=value" piece of the stored cookie header is set on its own, under the
                // same domain key it was read from.
                String[] individualCookies = domainCookie.split(";");
                for (String cookie : individualCookies) {
                    cookieManager.setCookie(key, cookie);
                }
            }
        }
        // Example: a logout domain D loads D + "/Home/Logout", and completion is recognized on
        // default.asp?action=logout or a path ending in authentication/login.
        String logoutPath = _logoutDomain + HOME_LOGOUT_PATH;
        logoutOfSSOInstance(context, logoutPath, SamlSessionManager::isFullyLoggedOut, listener);
    }

    public static void markJumpLogoutExternal(boolean isExternal) {
        _isJumpLogoutExternal = isExternal;
    }

    private void onSamlLogoutTimeout() {
        fireListener();
    }

    public static void removeDomainTriedLogin(String domain){
        domainTriedLogin.remove(domain);
    }

    private void setIdpName(String idpName) {
        _idpName = idpName;
    }

    public static void setIdpNameForSAMLSession(String idpName) {
        cachedIdpName = idpName;
        if(_instance == null ) {
            return;
        }
        _instance.setIdpName(idpName);
    }

    public static void setJumpLogoutUrl(String url){
        _jumpLogoutUrl = url;
    }

    public static void setLogoutDomainAndSkipCache(String logoutDomain) {
        _instance = new SamlSessionManager();
        _instance._logoutDomain = logoutDomain;
        _instance.canSkipCache = true;
    }

    public static void setSamlToken(String samlToken) {
        if (_instance == null) {
            return;
        }
        _instance.cachedSamlToken = samlToken;
    }

    private static void storeCookiesForDomainToPersistentStorage(Context context, IPEOrganization org, String samlCookieDomain, String cookiesForSamlCookieDomain) {
        ArrayList<String> cookiesForThisSamlCookieDomain = getCookiesToPersist(org, samlCookieDomain, cookiesForSamlCookieDomain);
        if (cookiesForThisSamlCookieDomain != null && cookiesForThisSamlCookieDomain.size() > 0) {
            SharedPreferences samlPrefs = context.getSharedPreferences(SAML_SHARED_PREFS, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = samlPrefs.edit();

            // putStringSet replaces any earlier set under this key, so only the last domain that
            // yields matching cookies stays persisted.
            editor.putStringSet(org.getIdentifier() + SAML_LOGIN_PERSISTED_COOKIES_KEY, new HashSet<>(cookiesForThisSamlCookieDomain));
            editor.commit();
        }
    }

    public static void storeCookiesForDomainsToPersistentStorage(Context context, List<String> samlCookieDomains, IPEOrganization org) {
        CookieManager cookieManager = CookieManager.getInstance();

        // Clear the previously saved set of persisted cookies.
        SharedPreferences samlPrefs = context.getSharedPreferences(SAML_SHARED_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = samlPrefs.edit();
        // The old set is removed first, so a login whose domains yield no matching cookies leaves
        // nothing persisted.
        editor.remove(org.getIdentifier() + SAML_LOGIN_PERSISTED_COOKIES_KEY);
        editor.commit();

        // We don't know which domain holds the cookie, so we grab each.
        for (String domain : samlCookieDomains) {
            String cookiesForSamlCookieDomain = cookieManager.getCookie(domain);
            // Domains with no cookies are neither cached for logout nor persisted.
            if (cookiesForSamlCookieDomain == null) {
                continue;
            }
            if(!_instance.canSkipCache){
                _instance._domainCookies.put(domain, cookiesForSamlCookieDomain);
            }
            IAuthenticationComponentHostingApplication.getInstance();
            storeCookiesForDomainToPersistentStorage(context, org, domain, cookiesForSamlCookieDomain);
        }
    }

    /**
     * Notified when the SSO logout has finished.
     */
    public interface ISamlLogoutListener {
        void onComplete();
    }

    private interface ISSOJumpListener {
        boolean isFullyLoggedOut(Uri uri);
    }
}
