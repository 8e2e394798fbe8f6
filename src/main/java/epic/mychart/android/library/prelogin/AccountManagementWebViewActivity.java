/*
 * Runs the pre-login account workflows in a WebView: sign up, password or username recovery,
 * password reset and account recovery. onCreate reads the server, workflow type, theme, extra
 * query parameters and optional destination URL from the intent. loadContent configures the
 * WebView, clears cookies and loads a start URL built from that server and type. Each navigation
 * goes through shouldLoadInternally, a chain of handlers that can load the page, show a dialog,
 * hand the URL to another app, broadcast a sign-up token or end the workflow. Ending usually goes
 * through finishWorkflow, which asks the page for a logout link through the WebAppBridge callbacks
 * and closes once that page finishes. State flags such as closeOnPageFinish, isClosing,
 * welcomeWizardFlow and oidcRedirectPending are shared between the handlers, the web clients and
 * the broadcast receiver.
 */
package epic.mychart.android.library.prelogin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.brivitra.patientengagement.authentication.login.models.LoginTheme;
import com.brivitra.patientengagement.authentication.login.models.OrganizationLogin;
import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI;
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI;
import com.brivitra.patientengagement.core.deeplink.DeepLinkFeatureIdentifier;
import com.brivitra.patientengagement.core.session.IPEPhonebookEntry;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.broadcast.BroadcastManager;
import com.brivitra.patientengagement.core.webservice.UserAgentProvider;
import com.brivitra.patientengagement.core.webview.CoreWebViewClient;
import com.brivitra.patientengagement.core.utilities.WebUtil;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.MyChartActivitySystemBarsKt;
import epic.mychart.android.library.customactivities.PreLoginMyChartActivity;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.general.ThemeProvider;
import epic.mychart.android.library.springboard.CustomFeature;
import epic.mychart.android.library.utilities.AuditLogger;
import epic.mychart.android.library.utilities.IntentFactory;
import epic.mychart.android.library.utilities.LocaleUtil;
import epic.mychart.android.library.utilities.MyChartRefComponentAPI;
import epic.mychart.android.library.webapp.WebAppBridge;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

/**
 * Pre-login activity, so it runs before any user session exists. The content hooks inherited from
 * PreLoginMyChartActivity are mostly empty, and the real work starts in loadContent.
 */
public class AccountManagementWebViewActivity extends PreLoginMyChartActivity {

    /**
     * Feature string of the welcome wizard deep link. A sign-up URL that contains it switches on
     * welcomeWizardFlow, and it is the fallback postLoginUrl.
     */
    private static final String welcomeFeatureString = DeepLinkFeatureIdentifier.WELCOME_WIZARD.getFeatureString();

    /**
     * Workflow kinds. The enum travels in the intent as a Serializable extra, and the integer
     * values let callers map numbers back to a kind.
     */
    public enum AcctManagementType {
        Unknown(0),
        SignUp(1),
        PasswordRecovery(2),
        UsernameRecovery(3),
        ResetPassword(4),
        ResetPasswordOnMaxPasswordAttemptsExceeded(5),
        AccountRecovery(6);

        private final int _value;
        AcctManagementType(int value){
            _value = value;
        }

        /**
         * Linear scan over the values. For example, getEnum(4) returns ResetPassword and
         * getEnum(9) returns Unknown, so no input throws.
         */
        public static AcctManagementType getEnum(int value) {
            for (AcctManagementType idx : AcctManagementType.values()) {
                if (idx.getValue() == value) return idx;
            }
            return AcctManagementType.Unknown;
        }

        public int getValue() {
            return _value;
        }
    }

    /**
     * Codes read from the moaction query parameter of a tokenless default.asp redirect. Codes not
     * listed here map to Unknown, which handleDefaultAsp treats as a plain close.
     */
    enum LoginResult {
        Unknown(0),
        LoginInactive(4),
        LoginDeleted(5),
        LoginExpired(6),
        UnauthWebsite(7),
        ProxyOnly(15);

        private final int _value;
        LoginResult(int value){ _value = value; }

        /**
         * For example, a moaction of "6" parses to 6 and returns LoginExpired, while "3" returns
         * Unknown.
         */
        public static LoginResult getEnum(int value) {
            for (LoginResult idx : LoginResult.values()) {
                if (idx.getValue() == value) return idx;
            }
            return LoginResult.Unknown;
        }

        public int getValue() { return _value; }
    }

    /**
     * Organization server that supplies the start URLs, the login labels and the organization id.
     * It is kept across recreation under the "extrasserver" key in onSaveState and setUpContent.
     */
    private WebServer server;
    /**
     * Optional theme from the intent. When it is null, getEffectiveTheme falls back to
     * ThemeProvider.
     */
    private IPETheme theme;
    private AcctManagementType type;
    /**
     * Raw map from the intent. It is null when the sender had no parameters, because
     * createIntentWithParams leaves out an empty map. Keys and values are cast to String when
     * read.
     */
    private HashMap queryParams;

    private WebView webView = null;

    private View loadingContainer;
    private View overlayView;

    /**
     * Set by a moworkflow=complete redirect. It makes showLeaveDialog end the workflow without
     * asking.
     */
    private boolean workflowComplete;
    /**
     * Set after a logout URL is loaded, so that the next onPageFinished closes the activity.
     */
    private boolean closeOnPageFinish;
    /**
     * Set when a postloginmode contains the sign-up intent marker. While it is set, home redirects
     * keep loading until a URL with a postlogoutmode clears it.
     */
    private boolean awaitingSignupIntent;
    /**
     * Set at the start of finishWorkflow. It stops error toasts and title-based error checks while
     * the logout pages load.
     */
    private boolean isClosing = false;
    /**
     * Set only in loadStartUrl for a sign-up URL that contains the welcome feature string. It
     * turns on the home and logout handlers, postLoginUrl capture, the user agent override and
     * automatic beforeunload confirmation.
     */
    private boolean welcomeWizardFlow;
    /**
     * Set when handleSpecialUrl opens a page outside the app for OIDC. The foreground receiver
     * then closes this activity.
     */
    private boolean oidcRedirectPending;

    /**
     * Deep link sent with the post-signup broadcast. It is captured from activation pages or
     * defaulted in handleSignupComplete.
     */
    private String postLoginUrl;
    /**
     * Organization id resolved from returnOrg in handleSignupComplete. It overrides the server's
     * own id in the broadcast.
     */
    private String orgId;
    /**
     * Optional start URL that replaces the server's sign-up URL, but only in the welcome wizard
     * flow.
     */
    private String destinationUrl;

    /**
     * Bridge exposed to page scripts as "Android". finishWorkflow installs its callbacks before
     * running the logout script.
     */
    private WebAppBridge jsBridge;
    /**
     * Start URL exactly as loaded, including the appended parameters. It is used to match failing
     * URLs and to turn a relative logout path into a full URL.
     */
    private Uri currentUri;

    /**
     * Registered in onCreate for the app-foregrounded broadcast. It only acts after an OIDC
     * hand-off, closing the activity when the user returns to the app.
     */
    private final BroadcastReceiver foregroundReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (oidcRedirectPending) {
                closeWindow(AccountManagementWebViewActivity.this);
            }
        }
    };

    // region Lifecycle

    @Override
    @SuppressWarnings("deprecation")
    protected void setUpContent(Bundle  savedInstanceState) {
        // Reads back the server under the same key that onSaveState writes.
        server = savedInstanceState.getParcelable("extrasserver");
    }

    @Override
    protected void onContentReady() {
    }

    @Override
    protected void onContentFailed() {
    }

    /**
     * Nothing is cached or preloaded, since the content is the live web page, so this and
     * isDataAvailable report false.
     */
    @Override
    protected boolean hasCachedContent() {
        return false;
    }

    @Override
    protected boolean isDataAvailable() {
        return false;
    }

    /**
     * Sets the title for the workflow type, tints the action bar, then configures the WebView and
     * loads the start URL. The clients and the bridge are installed before loadStartUrl so that
     * the first page already goes through the handlers and can call Android methods.
     */
    @Override
    protected void loadContent(){
        switch (type) {
            case SignUp:
                setTitle(getString(R.string.wp_prelogin_signup_title));
                break;
            case PasswordRecovery:
                // The server's own password or username label fills the format argument, so the
                // title uses the organization's wording.
                setTitle(getString(R.string.wp_prelogin_recover_username_or_password, server.getLoginPasswordLabel(this)));
                break;
            case UsernameRecovery:
                setTitle(getString(R.string.wp_prelogin_recover_username_or_password, server.getLoginUsernameLabel(this)));
                break;
            case ResetPassword:
            case ResetPasswordOnMaxPasswordAttemptsExceeded:
                setTitle(getString(R.string.wp_alert_option_reset_password_on_invalid_credentials, server.getLoginPasswordLabel(this)));
                break;
            case AccountRecovery:
                setTitle(getString(R.string.wp_prelogin_recover_account_title));
                break;
            // Unknown leaves the title unchanged.
            default:
                break;
        }

        if(actionBar != null) {
            // Bar colour comes from the intent theme, or from ThemeProvider when no theme was
            // passed.
            int color = getEffectiveTheme().getBrandedColor(this, IPETheme.BrandedColor.BAR_TINT_COLOR);
            actionBar.setBackgroundDrawable(new ColorDrawable(color));
        }

        // Set up the web view
        webView = findViewById(R.id.WebView_WebView);
        loadingContainer = findViewById(R.id.Loading_Container);
        overlayView = findViewById(R.id.wp_webview_overlay);
        webView.setVisibility(View.VISIBLE);
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        WebSettings webSettings = webView.getSettings();
        // JavaScript and DOM storage are needed for the workflow pages and for the injected logout
        // scripts that call the Android bridge.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setDomStorageEnabled(true);
        // Returning true consumes every long press, so the page shows no long-press menu or
        // selection.
        webView.setOnLongClickListener(v -> consumeLongClick(v));

        WebChromeClient chromeClient = createChromeClient();
        // The null checks let an override of these protected factories return null and keep the
        // WebView's default client.
        if (chromeClient != null) {
            webView.setWebChromeClient(chromeClient);
        }

        WebViewClient viewClient = createWebViewClient();
        if (viewClient != null) {
            webView.setWebViewClient(viewClient);
        }

        WebViewDownloadHelper.attachDownloadManager(this, webView);

        jsBridge = new WebAppBridge(this);
        // The name "Android" must match the object used in the logout scripts, such as
        // Android.getUriPath.
        webView.addJavascriptInterface(jsBridge, "Android");

        // Cookies are cleared before the start URL is requested, so the workflow does not carry
        // cookies from an earlier session. The CookieManager is shared, so this clears cookies for
        // every site in the app's WebViews.
        clearCookies();
        loadStartUrl();
    }

    @Override
    protected boolean usesCustomActionBar() {
        return true;
    }

    @Override
    protected Object getRetainedState() {
        return null;
    }

    @Override
    protected boolean handleSession(Object retainedState) {
        return false;
    }

    @Override
    protected void onSaveState(Bundle state) {
        state.putParcelable("extrasserver", server);
    }

    /**
     * Back is always consumed. It steps back in web history, or asks to leave once there is no
     * history.
     */
    @Override
    public boolean shouldInterceptBack() {
        handleBackPressed();
        return true;
    }

    /**
     * Reads the extras that loadContent and the handlers depend on. queryParams, theme and
     * destinationUrl stay null when their extras are absent.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (intent != null) {
            server = intent.getParcelableExtra("extrasserver");
            type = (AcctManagementType)(intent.getSerializableExtra("AcctMgmtType"));
            queryParams = (HashMap)(intent.getSerializableExtra("queryparams"));
            // The theme is only present when it was Serializable at intent creation.
            if(intent.hasExtra("extrasserver_theme")) {
                theme = (IPETheme)(intent.getSerializableExtra("extrasserver_theme"));
            }
            if(intent.hasExtra("destinationurl")) {
                destinationUrl = intent.getStringExtra("destinationurl");
            }
        }

        setContentView(R.layout.wp_web_view_with_loader);
        // Listens for the app returning to the foreground, which ends an OIDC hand-off.
        BroadcastManager.registerReceiverForAction(this, foregroundReceiver,
                "com.brivitra.patientengagement.application.broadcast.IApplicationComponentAPI#ACTION_APP_FOREGROUNDED");

        MyChartActivitySystemBarsKt.applySystemBarInsets(
                this,
                findViewById(R.id.wp_sudo_status_bar),
                findViewById(R.id.wp_sudo_action_bar),
                findViewById(R.id.wp_root_component_view),
                findViewById(R.id.wp_main_layout_view),
                findViewById(R.id.wp_web_view_container));

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The lookup keeps the close item from being inflated twice when the menu is rebuilt.
        if (menu.findItem(com.brivitra.patientengagement.core.R.id.wp_mychartweb_close) == null) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(com.brivitra.patientengagement.core.R.menu.wp_mychart_close, menu);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The close item asks before leaving, the same as back with no web history, and the event
        // still goes on to super.
        if (item.getItemId() == R.id.wp_mychartweb_close) {
            showLeaveDialog();
        }

        return super.onOptionsItemSelected(item);
    }

    // endregion

    // region Public Methods

    public static Intent createIntent(Context context, WebServer server, AcctManagementType type, IPETheme theme) {
        return createIntentWithParams(context, server, type, theme, new HashMap());
    }

    /**
     * The destination is only stored when it is non-empty. loadStartUrl uses it only in the
     * welcome wizard sign-up flow.
     */
    public static Intent createIntentWithUrl(Context context, WebServer server, AcctManagementType type, IPETheme theme, String destinationurl) {
        Intent intent = createIntent(context, server, type, theme);
        if(!StringUtils.isNullOrEmpty(destinationurl)) {
            intent.putExtra("destinationurl", destinationurl);
        }
        return intent;
    }

    /**
     * Adds the flag parameters to the caller's map itself. For example,
     * ResetPasswordOnMaxPasswordAttemptsExceeded with an empty map in an app that is not
     * self-submitted gives {maxpassfail=1}, and that becomes maxpassfail=1 on the start URL.
     */
    public static Intent createIntentWithParams(Context context, WebServer server, AcctManagementType type, IPETheme theme, HashMap queryParams) {
        Intent intent = new Intent(context, AccountManagementWebViewActivity.class);
        intent.putExtra("extrasserver", server);
        intent.putExtra("AcctMgmtType", type);
        if(theme instanceof Serializable) {
            intent.putExtra("extrasserver_theme", (Serializable)theme);
        }

        if (type == AcctManagementType.ResetPasswordOnMaxPasswordAttemptsExceeded) {
            queryParams.put("maxpassfail", "1");
        }

        if (MyChartManager.isSelfSubmittedApp()) {
            queryParams.put("selfsubmitted", "1");
        }

        // An empty map is left out, so the activity sees null queryParams.
        if(!queryParams.isEmpty()) {
            intent.putExtra("queryparams", queryParams);
        }

        return intent;
    }

    /**
     * removeAllCookies with no callback does not wait for the result, and flush then persists the
     * cookie store.
     */
    public void clearCookies() {
        CookieManager.getInstance().removeAllCookies(null);
        CookieManager.getInstance().flush();
    }

    // endregion

    // region Private Methods

    private String getLogoutScript() {
        return "javascript:(function(){"
                + "  try {"
                + "    if (typeof makeLink === 'function') {"
                + "      var p = makeLink('Home/Logout');"
                + "      if (p) { Android.getUriPath(p); return; }"
                + "    }"
                + "  } catch(e) {}"
                + "  Android.closeWindow();"
                + "})()";
    }

    /**
     * Marks the activity as closing, then has the page resolve a logout URL. The bridge callbacks
     * load that URL and set closeOnPageFinish, so the activity closes after the logout page
     * finishes. If nothing can be resolved, it closes at once.
     */
    private void finishWorkflow() {
        isClosing = true;
        // With no start URL there is no page to log out of. This happens, for example, after
        // loadStartUrl found an empty start URL.
        if (currentUri == null || StringUtils.isNullOrWhiteSpace(currentUri.toString())) {
            hideAndFinish();
            return;
        }

        // Try Android JSInterface path; fallback to getLogoutScript if it fails
        if (jsBridge != null) {
            // Success path of the absolute-link script: load the returned URL and close when it
            // finishes.
            jsBridge.setAbsoluteUrlCallback(new WebAppBridge.NavigationCallback() {
                @Override
                public void onUrlReady(final String absoluteUrl) {
                    // Bridge callbacks run on a thread other than the UI thread, and WebView calls
                    // must run on the UI thread, hence runOnUiThread.
                    runOnUiThread(() ->
                    {
                        WebView wv = getWebView(AccountManagementWebViewActivity.this);
                        if (wv != null) {
                            wv.loadUrl(absoluteUrl);
                            setCloseOnPageFinish(AccountManagementWebViewActivity.this, true);
                        }
                    });
                }

                @Override
                public void onUrlFailed() {
                    runOnUiThread(() ->
                    {
                        WebView wv = getWebView(AccountManagementWebViewActivity.this);
                        if (wv != null) wv.loadUrl(getLogoutScriptOf(AccountManagementWebViewActivity.this));
                    });
                }
            });

            jsBridge.setUriPathCallback(new WebAppBridge.LoadCallback() {
                @Override
                public void onPathReceived(String uriPath) {
                    // A blank path means the page had no logout link, so the activity just closes.
                    if (StringUtils.isNullOrWhiteSpace(uriPath)) {
                        runOnUiThread(() -> closeWindow(AccountManagementWebViewActivity.this));
                        return;
                    }

                    String path = uriPath.startsWith("/") ? uriPath : "/" + uriPath;

                    String url = getCurrentUri(AccountManagementWebViewActivity.this).getScheme()
                            + "://"
                            + getCurrentUri(AccountManagementWebViewActivity.this).getAuthority()
                            + path;

                    runOnUiThread(() ->
                    {
                        WebView wv = getWebView(AccountManagementWebViewActivity.this);
                        if (wv != null) {
                            wv.loadUrl(url);
                            setCloseOnPageFinish(AccountManagementWebViewActivity.this, true);
                        }
                    });
                }

                @Override
                public void onFailed() {
                    runOnUiThread(() -> closeWindow(AccountManagementWebViewActivity.this));
                }
            });
        }

        // The first script that runs. It tries makeAbsoluteLink, then makeLink, then closeWindow.
        // The callbacks above must already be installed, because the script reports back through
        // them.
        runOnUiThread(() -> runJavascript(
                "javascript:(function(){"
                        + "  try {"
                        + "    if (typeof makeAbsoluteLink === 'function') {"
                        + "      var abs = makeAbsoluteLink('Home/Logout');"
                        + "      if (abs) { Android.getAbsoluteUrl(abs); return; }"
                        + "    }"
                        + "  } catch(e) {}"
                        + "  try {"
                        + "    if (typeof makeLink === 'function') {"
                        + "      var p = makeLink('Home/Logout');"
                        + "      if (p) { Android.getUriPath(p); return; }"
                        + "    }"
                        + "  } catch(e) {}"
                        + "  Android.closeWindow();"
                        + "})()"
        ));
    }

    /**
     * WebView history is checked first, so back only prompts once there is no earlier page.
     */
    private void handleBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            showLeaveDialog();
        }
    }

    /**
     * The views are hidden before finish so that no half-loaded page shows while the activity
     * closes.
     */
    private void hideAndFinish() {
        webView.setVisibility(View.INVISIBLE);
        overlayView.setVisibility(View.GONE);
        loadingContainer.setVisibility(View.GONE);
        finish();
    }

    /**
     * While closing, errors from the logout pages finish quietly. Otherwise the user sees a
     * generic server error toast.
     */
    private void showErrorAndFinish() {
        if (isClosing) {
            finish();
        } else {
            Toast.makeText(this, R.string.wp_generic_servererror, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * Client that shows the loading overlay, routes each URL through shouldLoadInternally and
     * turns start-page failures into errors.
     */
    protected WebViewClient createWebViewClient() {
        return new CoreWebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Uri uri = Uri.parse(url);
                // The handler chain runs here as well as in shouldOverrideUrlLoading, so its side
                // effects can fire from either callback. The overlay only shows for pages that
                // stay in the WebView.
                if (shouldLoadInternally(uri)) {

                    super.onPageStarted(view, url, favicon);
                    overlayView.setVisibility(View.VISIBLE);
                    loadingContainer.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri uri = Uri.parse(url);

                // Returning false lets the WebView load the URL, and true means a handler has
                // dealt with it. In the welcome wizard flow the shared user agent is applied
                // before the load.
                if (shouldLoadInternally(uri)) {
                    overlayView.setVisibility(View.VISIBLE);
                    loadingContainer.setVisibility(View.VISIBLE);
                    if (welcomeWizardFlow) {
                        // Set the user agent for the webview
                        getWebView(AccountManagementWebViewActivity.this).getSettings().setUserAgentString(UserAgentProvider.getInstance().getUserAgent());
                    }
                    return false;
                } else {
                    return true;
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The overlay is hidden for every finished page, and then the activity closes if a
                // logout load asked for it.
                overlayView.setVisibility(View.GONE);
                loadingContainer.setVisibility(View.GONE);
                if(closeOnPageFinish) {
                    closeWindow(AccountManagementWebViewActivity.this);
                }
            }

            // Only a failure of the URL equal to currentUri (ignoring case) ends the activity.
            // Other failing resources are ignored. A null URL is treated as a failure of the
            // current page. currentUri holds the start URL after the extra query parameters, lang
            // and AppVersion were appended.
            private void showErrorIfNotCurrent(String failingUrl)
            {
                // Once finishing, later errors are ignored so that the toast and finish do not
                // repeat.
                if (isFinishing()) {
                    return;
                }

                if (failingUrl != null) {
                    Uri currentUri = getCurrentUri(AccountManagementWebViewActivity.this);

                    if (currentUri != null && !failingUrl.equalsIgnoreCase(currentUri.toString())) {
                        return;
                    }
                }

                showErrorAndFinish();
            }

            // The older overload and the newer ones all funnel into the same check.
            @SuppressWarnings("deprecation")
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                showErrorIfNotCurrent(failingUrl);
            }


            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                String failingUrl = null;
                if (request != null && request.getUrl() != null) {
                    failingUrl = request.getUrl().toString();
                }
                showErrorIfNotCurrent(failingUrl);
            }

            // HTTP error statuses count only for the start URL. A 404 on the start page ends the
            // activity, while a 404 on a script does not.
            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                String failingUrl = null;
                if (request != null && request.getUrl() != null) {
                    failingUrl = request.getUrl().toString();
                }
                showErrorIfNotCurrent(failingUrl);
            }
        };
    }

    /**
     * Chrome client that maps window.close, beforeunload prompts and error titles onto the
     * activity.
     */
    protected WebChromeClient createChromeClient() {
        return new WebChromeClient(){

            @Override
            public void onCloseWindow(WebView window) {
                super.onCloseWindow(window);
                // A page calling window.close ends the activity without running the logout script.
                closeWindow(AccountManagementWebViewActivity.this);
            }

            @Override
            public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
                // Allow server-initiated navigations without confirmation prompt
                if (welcomeWizardFlow) {
                    result.confirm();
                    return true;
                }
                return super.onJsBeforeUnload(view, url, message, result);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // The pattern matches a standalone three-digit number starting with 4 or 5 with no
                // digit beside it. "Error 503" and "404" match, but "4040" does not. "Service
                // Unavailable" matches in any case. Titles are ignored while closing.
                if((!isClosing) && (title.matches("(^|.*\\D)[45]\\d\\d(\\D.*|$)") || title.equalsIgnoreCase("Service Unavailable"))){
                     showErrorAndFinish();
                }
            }
        };
    }

    /**
     * Runs the handlers in order, and the first to return true stops the chain and blocks the
     * load. parsePostLoginUrl runs first so that later handlers, such as the sign-up completion
     * handler, see the captured URL. A null URI is allowed to load.
     */
    private boolean shouldLoadInternally(Uri uri) {
        if (uri == null) {
            return true;
        }

        if (welcomeWizardFlow) {
            parsePostLoginUrl(uri);

            if (handleHomeRedirect(uri)) return false;

            if (handleLogoutUri(uri)) return false;
        }

        if (handleExternalScheme(uri)) return false;

        if (handleDefaultAsp(uri)) return false;

        if (handleActivationJump(uri)) return false;

        if (handleSpecialUrl(uri)) return false;

        if (handleErrorUri(uri)) return false;

        return true;
    }

    private boolean handleHomeRedirect(Uri uri) {
        if (!uri.isHierarchical()) return false;

        // A URI with no usable last segment, such as a path of just "/", is never treated as a
        // home redirect.
        if (StringUtils.isNullOrWhiteSpace(uri.getLastPathSegment())) return false;

        List<String> pathSegments = new ArrayList<>();
        for (String pathSegment : uri.getPathSegments()) {
            if (pathSegment != null) {
                pathSegments.add(pathSegment.toLowerCase(Locale.US));
            }
        }

        boolean hasHomeSegment = pathSegments.contains("home");
        boolean hasBypassSegment = pathSegments.contains("bypass");
        boolean hasHandleRedirectSegment = pathSegments.contains("handleredirect");
        if (!hasHomeSegment || hasBypassSegment || hasHandleRedirectSegment) return false;

        String modeParam = uri.getQueryParameter("mode");
        // Mode values containing this marker keep loading.
        if (modeParam != null && modeParam.toLowerCase().contains("mychartcentral")) {
            return false;
        }

        String postLogoutMode = uri.getQueryParameter("postlogoutmode");
        String postLoginMode = uri.getQueryParameter("postloginmode");

        // While waiting for the sign-up intent, home pages keep loading. The first one with a
        // postlogoutmode clears the wait, and that page still loads.
        if (awaitingSignupIntent) {
            if (!StringUtils.isNullOrWhiteSpace(postLogoutMode)) awaitingSignupIntent = false;
            return false;
        }

        if (StringUtils.isNullOrWhiteSpace(postLogoutMode) && StringUtils.isNullOrWhiteSpace(postLoginMode)) {
            String action = uri.getQueryParameter("action");
            if (!StringUtils.isNullOrWhiteSpace(action) && "logout".equalsIgnoreCase(action)) {
                finishWorkflow();
                return true;
            }

            String moworkflow = uri.getQueryParameter("moworkflow");
            // completeandclose passes through so that handleErrorUri can apply its type-specific
            // close.
            if ("completeandclose".equalsIgnoreCase(moworkflow)) {
                return false;
            }

            finishWorkflow();
            return true;
        }

        if (postLoginMode != null && postLoginMode.toLowerCase().contains("myccsignupintent")) {
            awaitingSignupIntent = true;
        }

        return false;
    }

    /**
     * Welcome wizard only. Authentication and login segments anywhere in the path, together with
     * action=logout, close the activity at once without the logout script. An example is
     * /Authentication/Login?action=logout.
     */
    private boolean handleLogoutUri(Uri uri) {
        if (!uri.isHierarchical()) return false;

        String action = uri.getQueryParameter("action");
        if (StringUtils.isNullOrWhiteSpace(action)) return false;

        List<String> pathSegments = new ArrayList<>();
        for (String pathSegment : uri.getPathSegments()) {
            if (pathSegment != null) {
                pathSegments.add(pathSegment.toLowerCase());
            }
        }

        boolean hasAuthSegment = pathSegments.contains("authentication");
        boolean hasLoginSegment = pathSegments.contains("login");
        boolean hasLogoutAction = "logout".equalsIgnoreCase(action);

        if (hasAuthSegment && hasLoginSegment && hasLogoutAction) {
            hideAndFinish();
            return true;
        }

        return false;
    }

    // External schemes: mail, phone and SMS links are handed off
    private boolean handleExternalScheme(Uri uri) {
        String scheme = uri.getScheme();
        if (StringUtils.isNullOrWhiteSpace(scheme)) return false;

        if (scheme.equalsIgnoreCase("mailto") || scheme.equalsIgnoreCase("tel") || scheme.equalsIgnoreCase("sms")) {
            // The URL goes to AuditLogger.startIntent as a view intent, and returning true keeps
            // the WebView from loading it.
            AuditLogger.startIntent(AccountManagementWebViewActivity.this, IntentFactory.createViewIntent(uri, null), "UNKNOWN", false, 0, CustomFeature.WPFeatureType.UNKNOWN);
            return true;
        }

        return false;
    }

    // Default.asp redirects without a token end the workflow, showing any login error passed in moaction
    private boolean handleDefaultAsp(Uri uri) {
        String path = uri.getPath();
        if (StringUtils.isNullOrWhiteSpace(path)) return false;

        String alertTitle = getString(R.string.wp_generic_alert_title);
        String action = uri.getQueryParameter("action");
        // Text after the last slash. For "/x/Default.asp" it is "Default.asp".
        String lastSegment = path.substring(path.lastIndexOf('/') + 1);

        if (lastSegment.equalsIgnoreCase("default.asp")) {
            // When the welcome wizard flow is active, post-login and post-logout intent
            // redirects keep loading in the webview.
            if (welcomeWizardFlow && isPostLoginIntentMode(uri)) {
                return false;
            }

            if (StringUtils.isNullOrWhiteSpace(uri.getQueryParameter("token"))) {
                String moActionStr = uri.getQueryParameter("moaction");
                if (!StringUtils.isNullOrWhiteSpace(moActionStr)) {
                    try {
                        LoginResult loginResult = LoginResult.getEnum(Integer.parseInt(moActionStr));
                        switch (loginResult) {
                            case LoginInactive:
                                showMessageDialog(alertTitle, getString(R.string.wp_prelogin_recover_password_error_login_inactive));
                                break;
                            case LoginDeleted:
                                showMessageDialog(alertTitle, getString(R.string.wp_prelogin_recover_password_error_login_deleted));
                                break;
                            case LoginExpired:
                                showMessageDialog(alertTitle, getString(R.string.wp_prelogin_recover_password_error_login_expired));
                                break;
                            case UnauthWebsite:
                                showMessageDialog(alertTitle, getString(R.string.wp_prelogin_recover_password_error_unauth));
                                break;
                            case ProxyOnly:
                                showMessageDialog(alertTitle, getString(R.string.wp_prelogin_recover_password_error_login_proxy_only));
                                break;
                            default:
                                hideAndFinish();
                                break;
                        }
                    } catch (NumberFormatException ex) {
                        hideAndFinish();
                    }
                } else {
                    hideAndFinish();
                }
                // Every tokenless default.asp is consumed, so that page never renders.
                return true;
            }
        } else if (!StringUtils.isNullOrWhiteSpace(action)) {
            if (action.equalsIgnoreCase("novalidoptions")) {
                showMessageDialog(alertTitle, getString(R.string.wp_prelogin_no_valid_options, server.getMyChartBrandName()));
                return true;
            }
        } else if (path.toLowerCase().contains("bye.asp")) {
            if (welcomeWizardFlow && isPostLoginIntentMode(uri)) {
                return false;
            }
            hideAndFinish();
        }

        return false;
    }

    // Activation jump to another organization: restart sign up against that organization's server
    private boolean handleActivationJump(Uri uri) {
        String postLogoutMode = uri.getQueryParameter("postlogoutmode");
        String jumpDestination = uri.getQueryParameter("activationjumpdest");
        String postloginUrl = uri.toString();
        String currentServer = server.getOrganizationId();
        if (currentServer == null) {
            // A null organization id becomes "", so any non-empty jump destination counts as a
            // different organization.
            currentServer = "";
        }
        Intent auditIntent = IntentFactory.createViewIntent(uri, null);

        if (jumpDestination != null
                && !currentServer.equalsIgnoreCase(jumpDestination)
                && postLogoutMode != null
                && postLogoutMode.equalsIgnoreCase("welcomewizardoverview")) {
            // An empty HSI makes findServer match by organization id only.
            WebServer jumpServer = findServer(jumpDestination, "");
            if (jumpServer == null) {
                AuditLogger.startIntent(AccountManagementWebViewActivity.this, auditIntent, "UNKNOWN", false, 0, CustomFeature.WPFeatureType.UNKNOWN);
                return true;
            }

            finishWorkflow();

            OrganizationLogin organizationLogin = new OrganizationLogin(jumpServer, false);
            LoginTheme theme = organizationLogin.getLoginTheme(null);
            // createIntentWithParams stores the LoginTheme only when it is Serializable.
            Intent accountManagementIntent = AccountManagementWebViewActivity.createIntentWithUrl(
                    AccountManagementWebViewActivity.this, jumpServer, AccountManagementWebViewActivity.AcctManagementType.SignUp, theme, postloginUrl);
            startActivity(accountManagementIntent);

            return true;
        }

        return false;
    }

    // Privacy policy, terms and other external links are opened outside the web view
    private boolean handleSpecialUrl(Uri uri) {
        String urlString = uri.toString();
        // Lowercasing with Locale.ROOT keeps the match from depending on the device language.
        boolean isPrivacyPolicy = urlString.toLowerCase(Locale.ROOT).contains("https://www.vendor.example/privacypolicies/?privacy-policy=vendor-privacy-policy");
        boolean isSmsTerms = urlString.toLowerCase(Locale.ROOT).contains("https://www.vendor.example/vendor/page/portal-central-sms-terms-and-conditions");
        // In the welcome wizard flow, portal links outside the central site are opened externally
        boolean hasChal = welcomeWizardFlow
                && urlString.toLowerCase(Locale.ROOT).contains("portal.example")
                && !urlString.toLowerCase(Locale.ROOT).contains("central.portal.example/portal");
        if (isPrivacyPolicy || isSmsTerms || hasChal) {
            Intent intent = IntentFactory.createViewIntent(uri, null);
            AuditLogger.startIntent(this, intent, "UNKNOWN", false, 0, CustomFeature.WPFeatureType.UNKNOWN);
            return true;
        } else if (queryParams != null) {
            // With OIDC enabled, open the page outside the web view as a non-mobile request
            String oidcValue = null;
            for (String key : (Set<String>) queryParams.keySet()) {
                if (key.equalsIgnoreCase("withOIDC")) {
                    oidcValue = (String)(queryParams.get(key));
                    break;
                }
            }

            if ("true".equalsIgnoreCase(oidcValue)) {
                Uri cleanUri = Uri.parse(urlString.replaceAll("(?i)([?&])mobile=1", "$1mobile=0"));
                // Set before the hand-off so that the foreground broadcast closes this activity
                // when the user returns.
                oidcRedirectPending = true;
                Intent intent = IntentFactory.createViewIntent(cleanUri, null);
                AuditLogger.startIntent(AccountManagementWebViewActivity.this, intent, "UNKNOWN", false, 0, CustomFeature.WPFeatureType.UNKNOWN);
                return true;
            }
        }

        return false;
    }

    // Error and workflow-state redirects:
    // two-factor attempt limit reached, workflow completion, sign up completion and password reset completion
    private boolean handleErrorUri(Uri uri) {
        if (!uri.isHierarchical()) return false;

        Set<String> queryParameterNames = uri.getQueryParameterNames();

        // Only an error value of failedentryattempts is handled here. Any other value falls
        // through to the moworkflow check.
        if (queryParameterNames.contains("error")) {
            String value = uri.getQueryParameter("error");
            if (StringUtils.isNullOrWhiteSpace(value)) return false;

            if (value.equalsIgnoreCase("failedentryattempts")) {
                String title = getString(R.string.wp_prelogin_account_recovery_max_twofactor_title);
                String message = getString(R.string.wp_prelogin_account_recovery_max_twofactor_message);
                showMessageDialog(title, message);
                return true;
            }
        }

        if (queryParameterNames.contains("moworkflow")) {
            String moWorkflow = uri.getQueryParameter("moworkflow");
            if (StringUtils.isNullOrWhiteSpace(moWorkflow)) return false;

            // The switch is case-sensitive, unlike most checks in this activity, so "Complete"
            // does not match. "complete" only sets the flag and lets the page load.
            switch (moWorkflow) {
                case "complete":
                    workflowComplete = true;
                    break;
                case "completeandclose":
                    // Account recovery closes at once, and the other types log out first.
                    if (type == AcctManagementType.AccountRecovery) {
                        hideAndFinish();
                    } else {
                        finishWorkflow();
                    }
                    return true;
                case "signupcomplete":
                    handleSignupComplete(uri);
                    return true;
                case "passwordresetcomplete":
                    String title = getString(R.string.wp_prelogin_password_recover_complete_title);
                    String message = getString(R.string.wp_prelogin_password_recover_complete_message, server.getLoginPasswordLabel(this));
                    showMessageDialog(title, message);

                    // After a password reset any restricted-access session is cleared, if the
                    // authentication component is present.
                    IAuthenticationComponentAPI authenticationComponentAPI = (IAuthenticationComponentAPI) ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.Authentication, IAuthenticationComponentAPI.class);
                    if (authenticationComponentAPI != null) {
                        authenticationComponentAPI.clearCurrentRestrictedAccessSession();
                    }
                    return true;
            }
        }

        return false;
    }

    /**
     * Without a token the user is told to sign in, and closing that dialog ends the workflow. With
     * a token a post-signup broadcast carries the token, the organization id and any deep link,
     * and then the workflow ends. For example, in the welcome wizard flow with no postLoginUrl and
     * an unknown returnOrg, the deep link becomes the welcome feature string and the id is the
     * server's own.
     */
    private void handleSignupComplete(Uri uri) {
        String token = uri.getQueryParameter("token");
        String returnOrg = uri.getQueryParameter("returnOrg");
        String returnOrgHsi = uri.getQueryParameter("returnOrgHSI");

        if (StringUtils.isNullOrEmpty(token)) {
            String dialogTitle = getString(R.string.wp_prelogin_signup_complete_title);
            String dialogMessage = getString(R.string.wp_prelogin_signup_complete_message, server.getLoginUsernameLabel(this), server.getLoginPasswordLabel(this));
            showMessageDialog(dialogTitle, dialogMessage);
        } else {
            Intent signupIntent = new Intent("com.brivitra.patientengagement.authentication.broadcast.POST_SIGNUP_AUTH");
            signupIntent.putExtra("IAuthenticationComponentAPI#EXTRA_POST_SIGNUP_AUTH_TOKEN", token);

            if (welcomeWizardFlow) {
                IApplicationComponentAPI application = (IApplicationComponentAPI) ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);
                // In a branded app the completion URL is opened as a view intent and no broadcast
                // is sent.
                if (application != null && application.isBrandedApp()) {
                    Intent auditIntent = IntentFactory.createViewIntent(uri, null);
                    AuditLogger.startIntent(this, auditIntent, "UNKNOWN", false, 0, CustomFeature.WPFeatureType.UNKNOWN);
                    finishWorkflow();
                    return;
                }

                if (!StringUtils.isNullOrEmpty(returnOrg)) {
                    // The HSI is tried first, and orgId stays unchanged if no server matches.
                    WebServer foundServer = findServer(returnOrg, returnOrgHsi);
                    if (foundServer != null) {
                        orgId = foundServer.getOrganizationId();
                    }
                }

                // Without a post-login URL or organization, default to the welcome wizard deep link
                if (StringUtils.isNullOrWhiteSpace(postLoginUrl) && StringUtils.isNullOrWhiteSpace(orgId)) {
                    postLoginUrl = welcomeFeatureString;
                }
            }

            // Falls back to the current server's organization when no return organization was
            // resolved.
            signupIntent.putExtra("IAuthenticationComponentAPI#EXTRA_POST_SIGNUP_AUTH_ORG_ID", StringUtils.isNullOrEmpty(orgId) ? server.getOrganizationId() : orgId);

            // Pass along the post-login deep link, if any
            if (!StringUtils.isNullOrWhiteSpace(postLoginUrl)) {
                signupIntent.putExtra("IAuthenticationComponentAPI#EXTRA_POST_SIGNUP_AUTH_DEEP_LINK_URL", postLoginUrl);
            }

            BroadcastManager.sendBroadcast(this, signupIntent);

            finishWorkflow();
        }
    }

    // Whether the URL carries a post-login or post-logout intent mode
    private boolean isPostLoginIntentMode(Uri uri) {
        String postLoginMode = uri.getQueryParameter("postloginmode");
        String postLogoutMode = uri.getQueryParameter("postlogoutmode");

        // Values must match exactly, ignoring case, unlike the contains check in
        // handleHomeRedirect.
        if (postLoginMode != null) {
            if (postLoginMode.equalsIgnoreCase("myccsignupintent")
                    || postLoginMode.equalsIgnoreCase("autolinkintent")
                    || postLoginMode.equalsIgnoreCase("welcomewizardbypass")) {
                return true;
            }
        }

        if (postLogoutMode != null) {
            if (postLogoutMode.equalsIgnoreCase("intentredirect")
                    || postLogoutMode.equalsIgnoreCase("welcomewizardoverview")
                    || postLogoutMode.equalsIgnoreCase("activationcomplete")
                    || postLogoutMode.equalsIgnoreCase("centralsignup")) {
                return true;
            }
        }

        return false;
    }

    /**
     * A URI with no path segments is ignored. Only an "activation" page sets postLoginUrl, and an empty
     * postloginurl leaves the earlier value in place.
     */
    private void parsePostLoginUrl(Uri uri) {
        String pathSegment = uri.getLastPathSegment();
        if (pathSegment == null) return;
        if (pathSegment.equalsIgnoreCase("activation")) {
            String urlString = uri.getQueryParameter("postloginurl");
            if (!StringUtils.isNullOrEmpty(urlString)) {
                try {
                    // For example, "%2FHome%3Fa%3D1" decodes to "/Home?a=1". UTF-8 is always
                    // available, so the catch only satisfies the checked exception.
                    postLoginUrl = URLDecoder.decode(urlString, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    postLoginUrl = welcomeFeatureString;
                }
            }
        }
    }

    /**
     * A javascript: URL runs in the current page. Before loadContent sets webView, this does
     * nothing.
     */
    private void runJavascript(final String link) {
        if (webView != null) {
            webView.loadUrl(link);
        }
    }

    /**
     * Once the workflow is complete it logs out without asking. The Unknown type gets a title but
     * no message.
     */
    private void showLeaveDialog() {
        if(workflowComplete) {
            finishWorkflow();
            return;
        }

        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(getString(R.string.wp_prelogin_leave_workflow_title));

        switch (type) {
            case SignUp:
                alertDialog.setMessage(getString(R.string.wp_prelogin_leave_signup));
                break;
            case PasswordRecovery:
            case ResetPassword:
            case ResetPasswordOnMaxPasswordAttemptsExceeded:
                alertDialog.setMessage(getString(R.string.wp_prelogin_leave_password_recovery, server.getLoginPasswordLabel(this)));
                break;
            case UsernameRecovery:
                alertDialog.setMessage(getString(R.string.wp_prelogin_leave_username_recovery, server.getLoginUsernameLabel(this)));
                break;
            case AccountRecovery:
                alertDialog.setMessage(getString(R.string.wp_prelogin_leave_account_recovery));
                break;
        }

        // Stay only dismisses the dialog, and Leave closes the activity without the logout script.
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.wp_prelogin_workflow_stay_button), (dialog, which) -> dismissDialog(dialog, which));
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.wp_prelogin_workflow_leave_button), (dialog, which) -> onLeaveConfirmed(dialog, which));
        alertDialog.show();
    }

    private static void dismissDialog(final DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Every message dialog ends the workflow. Its dismiss listener runs finishWorkflow whether OK
     * was tapped or the dialog was cancelled, since a cancel also dismisses. Taps outside are
     * ignored.
     */
    private void showMessageDialog(String title, String message) {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE,getString(R.string.wp_generic_ok), (dialog, which) -> onMessageConfirmed(dialog, which));
        alertDialog.setOnDismissListener(dialog -> onDialogDismissed(dialog));
        alertDialog.show();

        // Hide the web browsing content while the dialog is displayed so we don't have a bunch of partially loaded stuff in the background
        webView.setVisibility(View.INVISIBLE);
        overlayView.setVisibility(View.GONE);
        loadingContainer.setVisibility(View.GONE);
    }

    private void onLeaveConfirmed(final DialogInterface dialog, int which) {
        hideAndFinish();
    }

    private void onMessageConfirmed(final DialogInterface dialog, int which) {
        // Closes any progress indicator, and the dismiss listener then ends the workflow.
        dismissProgressIfShowing();
    }

    private void onDialogDismissed(DialogInterface dialog) {
        finishWorkflow();
    }

    /**
     * Builds the start URL from the server and the workflow type, then appends the extra
     * parameters, lang and AppVersion. currentUri records the URL after those parameters are
     * added.
     */
    private void loadStartUrl() {
        String startUrl = "";
        switch (type) {
            case SignUp:
                startUrl = server.getSignupUrl();
                // This is the only place the welcome wizard flow is switched on.
                if (startUrl.contains(welcomeFeatureString)) {
                    welcomeWizardFlow = true;
                    startUrl = !StringUtils.isNullOrEmpty(destinationUrl) ? destinationUrl : startUrl;
                    String tempUrl = startUrl.toLowerCase();
                    // A central sign-up URL asking for mobile=0 is switched to mobile=1. This uses
                    // exact text, so "MOBILE=0" is left alone.
                    if (tempUrl.contains("welcome-wizard/central-signup") && tempUrl.contains("mobile=0")) {
                        startUrl = startUrl.replace("mobile=0", "mobile=1");
                    }
                }
                break;
            case PasswordRecovery:
            case ResetPassword:
            case AccountRecovery:
            case ResetPasswordOnMaxPasswordAttemptsExceeded:
                startUrl = server.getPasswordRecoveryUrl();
                break;
            case UsernameRecovery:
                startUrl = server.getUsernameRecoveryUrl();
                break;
            default:
                break;
        }

        // An empty start URL, for example with an Unknown type, ends with an error and leaves
        // currentUri null.
        if (StringUtils.isNullOrWhiteSpace(startUrl)) {
            showErrorAndFinish();
            return;
        }

        // Run the URL through the URL builder
        String url = WebUtil.normalizeUrl(startUrl);

        // Set the locale
        String locale = LocaleUtil.getCommandLocale().toLanguageTag();

        // Add any extra query parameters
        Uri current = Uri.parse(url);
        if(queryParams != null) {
            for (String key : (Set<String>)queryParams.keySet()) {
                current = current.buildUpon().appendQueryParameter(key, (String)queryParams.get(key)).build();
            }
        }

        // Append the locale and app version
        current = current.buildUpon().appendQueryParameter("lang", locale).build();
        current = current.buildUpon().appendQueryParameter("AppVersion", "11.8.4").build();
        // Recorded before loading so that the error callbacks for the start page can compare
        // against it.
        currentUri = current;

        webView.loadUrl(current.toString());
    }

    // Finds a server by HSI first, otherwise by organization code
    private WebServer findServer(String serverName, String serverHSI) {
        // Searches the cached phonebook entries or the organization list, depending on the
        // submitted-app check. It returns null when the component or the list is missing.
        MyChartRefComponentAPI componentAPI = (MyChartRefComponentAPI)(ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class));
        if(componentAPI == null) {
            return null;
        }

        List list;
        if (componentAPI.isEpicSubmittedApp(IApplicationComponentAPI.EpicSubmittedServerType.ANY)) {
            list = componentAPI.getCachedPhonebookEntries();
        } else {
            list = componentAPI.getOrganizations();
        }

        if(list == null) {
            return null;
        }

        WebServer matchedByName = null;
        // Blank inputs skip their search. Matches are exact and case-sensitive.
        boolean searchByHsi = serverHSI != null && !serverHSI.isBlank();
        boolean searchByName = serverName != null && !serverName.isBlank();

        // An HSI match returns at once. A name match is remembered, so the last matching entry
        // wins. For example, with entries B and C both having organization X and no HSI given, C
        // is returned. Entries that are not WebServer are skipped.
        for (IPEPhonebookEntry entry : (List<IPEPhonebookEntry>) list) {
            if (!(entry instanceof WebServer)) {
                continue;
            }

            if (searchByHsi && entry.getHsi() != null && entry.getHsi().equals(serverHSI)) {
                return (WebServer) entry;
            }

            if (searchByName && entry.getOrganizationId() != null && entry.getOrganizationId().equals(serverName)) {
                matchedByName = (WebServer) entry;
            }
        }

        return matchedByName;
    }

    private IPETheme getEffectiveTheme() {
        IPETheme effectiveTheme = theme;
        if(effectiveTheme == null) {
            effectiveTheme = ThemeProvider.getInstance();
        }

        return effectiveTheme;
    }

    /**
     * Always true, so long presses never reach the WebView.
     */
    private static boolean consumeLongClick(View v) {
        return true;
    }

    // endregion

    // region Application Object Accessors

    static Uri getCurrentUri(AccountManagementWebViewActivity service) {
        return service.currentUri;
    }

    static boolean isWelcomeWizardFlow(AccountManagementWebViewActivity service) {
        return service.welcomeWizardFlow;
    }

    static boolean isCloseOnPageFinish(AccountManagementWebViewActivity service) {
        return service.closeOnPageFinish;
    }

    static boolean isOidcRedirectPending(AccountManagementWebViewActivity service) {
        return service.oidcRedirectPending;
    }

    static WebView getWebView(AccountManagementWebViewActivity service) {
        return service.webView;
    }

    static View getLoadingContainer(AccountManagementWebViewActivity service) {
        return service.loadingContainer;
    }

    static View getOverlayView(AccountManagementWebViewActivity service) {
        return service.overlayView;
    }

    static boolean isClosing(AccountManagementWebViewActivity service) {
        return service.isClosing;
    }

    static void setCloseOnPageFinish(AccountManagementWebViewActivity service, boolean closeOnPageFinish) {
        service.closeOnPageFinish = closeOnPageFinish;
    }

    static String getLogoutScriptOf(AccountManagementWebViewActivity service) {
        return service.getLogoutScript();
    }

    /**
     * Closes directly through hideAndFinish, without the logout script.
     */
    static void closeWindow(AccountManagementWebViewActivity service) {
        service.hideAndFinish();
    }

    static void showServerError(AccountManagementWebViewActivity service) {
        service.showErrorAndFinish();
    }

    /**
     * Runs the full handler chain, including its side effects, not just a yes-or-no check.
     */
    static boolean checkInternalUri(AccountManagementWebViewActivity service, Uri uri) {
        return service.shouldLoadInternally(uri);
    }

    // endregion
}
