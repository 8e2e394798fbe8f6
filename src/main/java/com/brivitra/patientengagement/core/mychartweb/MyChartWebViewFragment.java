/*
 * Shows portal pages inside a WebView and drives sign-in, navigation, closing and clean-up for
 * them, with a pluggable MyChartWebViewFragmentManager deciding most policy (overrides, errors,
 * loading views, broadcast actions). With web args, creation goes onCreate → onCreateView →
 * setupWebView → checkNetworkAndLoad; a session check or a login-token request then yields a
 * redirect URL. handleUrl classifies that URL and loads it, opens a deep link, starts an org jump
 * or hands it to an external app. Page callbacks come back through the client, chrome client and
 * JavaScript bridge interfaces, and closing runs onLoadFinishedOk → requestWebViewClose →
 * ensureJumpToken → dismissComponent. State such as currentUrl, pageLoaded, loadFinished and
 * closeOnResume is shared across these callbacks. Each callback checks for a null activity, web
 * view or bridge, because it may arrive after the view is gone.
 */
package com.brivitra.patientengagement.core.mychartweb;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.IntentCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.brivitra.patientengagement.bluetooth.web.BluetoothJsInterface;
import com.brivitra.patientengagement.core.R;
import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI;
import com.brivitra.patientengagement.core.component.IComponentFragment;
import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.IComponentHostPopup;
import com.brivitra.patientengagement.core.component.IDeepLinkComponentAPI;
import com.brivitra.patientengagement.core.component.IHomePageComponentAPI;
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.deeplink.IDeepLink;
import com.brivitra.patientengagement.core.deeplink.IRemoteOrganizationSupport;
import com.brivitra.patientengagement.core.general.CoreActivity;
import com.brivitra.patientengagement.core.images.IImageDataSource;
import com.brivitra.patientengagement.core.images.IImageLoaderListener;
import com.brivitra.patientengagement.core.images.ImageLoader;
import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.brivitra.patientengagement.core.mychartweb.broadcast.ProxyContextChangedBroadcastReceiver;
import com.brivitra.patientengagement.core.mychartweb.broadcast.WebViewReloadBroadcastReceiver;
import com.brivitra.patientengagement.core.mychartweb.cache.WebViewDeepCache;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEPatient;
import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.MyChartOrgToOrgJumpManager;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.ui.H2GDataSourceFragment;
import com.brivitra.patientengagement.core.utilities.AccessibilityUtil;
import com.brivitra.patientengagement.core.utilities.AuditUtil;
import com.brivitra.patientengagement.core.utilities.PrintUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.ToastUtil;
import com.brivitra.patientengagement.core.utilities.UiUtil;
import com.brivitra.patientengagement.core.utilities.WebUtil;
import com.brivitra.patientengagement.core.utilities.WebUtils;
import com.brivitra.patientengagement.core.utilities.broadcast.BroadcastGlobalsKt;
import com.brivitra.patientengagement.core.utilities.broadcast.BroadcastManager;
import com.brivitra.patientengagement.core.utilities.file.FileChooserType;
import com.brivitra.patientengagement.core.utilities.file.FileUtil;
import com.brivitra.patientengagement.core.web.MimeType;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.core.webview.CoreWebViewDownloadManager;
import com.brivitra.patientengagement.core.webview.WebViewGlobals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiFunction;

/**
 * A component fragment which displays a MyChart web page inside a WebView.
 */
public class MyChartWebViewFragment extends Fragment implements IComponentFragment, MyChartWebViewClient.Client,
        MyChartJavascriptInterface.Listener, ExternalJumpDialogFragment.Listener, FileUtil.FileChooserTypeSelectionListener,
        WebActivityListener, IRemoteOrganizationSupport {

    /**
     * Serves as both the arguments key and the saved-state key, so a saved MyChartWebArgs is found
     * under the same name on restore.
     */
    protected static final String KEY_WEBVIEW_ARGS = "MyChartWebViewFragment.KEY_WEBVIEW_ARGS";
    private static final String KEY_DIRECTURL_ARGS = "MyChartWebViewFragment.KEY_DIRECTURL_ARGS";
    private static final String KEY_TITLE = "MyChartWebViewFragment.KEY_TITLE";
    private static final String KEY_HIDE_BUTTON = "MyChartWebViewFragment.KEY_HIDE_BUTTON";
    /**
     * Written only to the saved-state bundle, never to arguments, so that a browser hand-off
     * survives activity recreation.
     */
    private static final String KEY_CLOSE_ON_RESUME = "KEY_CLOSE_ON_RESUME";
    /**
     * Read from the arguments in initializeFromArguments, where it becomes an extra "epichttp"
     * parameter on the web args and can suppress the alert refresh.
     */
    static final String KEY_GENERIC_LINK = "KEY_GENERIC_LINK";
    private static final String KEY_SHOULD_REFRESH_ALERTS_AND_HOMEPAGE_FEED = "MyChartWebViewFragment.KEY_SHOULD_REFRESH_ALERTS_AND_HOMEPAGE_FEED";
    private static final String KEY_SHOULD_REFRESH_WEBVIEWS = "MyChartWebViewFragment.KEY_SHOULD_REFRESH_WEBVIEWS";
    private static final String KEY_BUTTON_STYLE = "MyChartWebViewFragment.KEY_BUTTON_STYLE";
    /**
     * Stores the manager's class, not the manager itself, so that onCreate can build a fresh
     * instance reflectively after recreation; KEY_MANAGER_ARGS carries the bundle that configures
     * it.
     */
    private static final String KEY_MANAGER_CLASS = "MyChartWebViewFragment.KEY_MANAGER_CLASS";
    private static final String KEY_MANAGER_ARGS = "MyChartWebViewFragment.KEY_MANAGER_ARGS";

    protected MyChartJavascriptInterface jsInterface;
    /**
     * Becomes true once a non-blank page finishes, and only handleUrl sets it back to false;
     * refreshIfNeeded does nothing until it is true.
     */
    private boolean pageLoaded;
    protected WebView webView;
    protected boolean started = false;
    /**
     * Last URL passed to handleUrl; the session callbacks, the logout-link load and cookie
     * clearing all read it later, not the URL the web view currently shows.
     */
    private String currentUrl;
    /**
     * Set when a reload was asked for while the fragment could not do it; refreshIfNeeded or
     * onSessionRefreshedOnResume consumes it and clears it.
     */
    private boolean reloadPending = false;
    protected CoreWebViewDownloadManager downloadManager;
    protected MyChartWebViewFragmentManager manager;
    private ImageView orgIconView;
    private TextView orgNameView;
    private LinearLayout orgInfoLayout;
    private MyChartWebViewClient webViewClient;
    private MyChartWebChromeClient chromeClient;
    private View loadingView;
    private MenuItem closeMenuItem;
    private boolean printMenuEnabled; //disabled by default
    private boolean buttonHidden; //not hidden by default
    /**
     * Once set, onMyChartError is ignored and the print menu item no longer prints.
     */
    private boolean loadFinished; // is the load finished (and alerts refreshed if needed)
    private boolean refreshAlertsOnLoad; //alerts should be refreshed when we land in mychart
    private boolean refreshWebViewsOnLoad; //webViews should be refreshed when we land in mychart
    /**
     * Set only by onLoginUrlLoaded just before it loads the server redirect, and cleared by
     * onPageFinished, onLoadError and fetchLoginToken.
     */
    private boolean loginRedirectPending; // login redirect page pending check?
    /**
     * Reset by loadPageUrl; while it is true, the external-jump and browser-dialog paths leave the
     * component open and openExternalUrl does not set closeOnResume.
     */
    private boolean webErrorOccurred; // encountered webview error?
    private BluetoothJsInterface bluetoothHelper;
    /**
     * Starts as an empty placeholder so getOrganizationInfo is non-null before
     * updateOrganizationInfo runs; a login-token response may replace it later.
     */
    private PEOrganizationInfo organizationInfo = new PEOrganizationInfo("", "", "", 0, false);
    private boolean interruptionSuppressed = false;
    /**
     * Set by openExternalUrl after handing a URL to the browser, and saved with the instance
     * state.
     */
    private boolean closeOnResume; // close the webview and redirect to the homepage when the webview is resumed.
    private MyChartWebArgs webArgs;
    private DirectUrlArgs directUrlArgs;
    private boolean externalLaunch = false;
    /**
     * Parameters merged from the activity intent; the first value stored for a name wins, and the
     * "h2g_org_id" entry can override the organization.
     */
    private Map<String, String> queryParameters = new HashMap<>();
    /**
     * Holds the most recent page title until the delayed applyPendingTitle runs.
     */
    private String pendingTitle;

    /**
     * Both launchers are registered in field initializers, during construction, which satisfies
     * the rule that result launchers be registered before the fragment is started; setupWebView
     * hands them to the bluetooth bridge.
     */
    private final ActivityResultLauncher<String[]> firstResultLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(), this::onFileChooserGranted);
    private final ActivityResultLauncher<String[]> secondResultLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(), this::onFileChooserDenied);

    /**
     * Last vertical scroll offset seen by the scroll listener, used to report to the manager only
     * on real changes.
     */
    private int scrollY = 0;
    private ViewTreeObserver scrollObserver;
    private ViewTreeObserver.OnScrollChangedListener scrollChangedListener;

    /**
     * Set when a PDF was handed off before the web view had loaded any URL; nothing in this class
     * reads it.
     */
    protected boolean pendingPdfLoad = false;

    /**
     * Attached to this fragment in onCreateView only when the manager asks for refresh broadcasts,
     * while the context-changed receiver is always attached there.
     */
    private final WebViewReloadBroadcastReceiver reloadReceiver = new WebViewReloadBroadcastReceiver();
    private final ProxyContextChangedBroadcastReceiver contextChangedReceiver = new ProxyContextChangedBroadcastReceiver();

    /**
     * BroadcastReceiver that passes each received action to the manager, where the
     * downstream client can decide how to use it.
     */
    private final BroadcastReceiver webBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // This receiver is registered only when the manager lists at least one action, and the
            // action string is forwarded as received.
            if (manager != null && intent != null) {
                manager.onBroadcastReceived(MyChartWebViewFragment.this, intent.getAction());
            }
        }
    };

    /**
     * Used by hasExcludedGenericLink: a generic link matching any of these paths turns off the
     * alert refresh that would otherwise run on close.
     */
    private static final String[] epicHttpPaths = new String[] {
            "epichttp://medicalhistory",
            "epichttp://coveragedetails",
            "epichttp://insurance/coveragecard",
            "epichttp://insurance",
            "epichttp://app/implants",
            "epichttp://accountmanagement/sharemyrecord",
            "epichttp://continuingcare/viewlist",
            "epichttp://recordaccessed",
            "epichttp://authentication/oauth/review",
            "epichttp://app/immunization-details",
            "epichttp://growthcharts",
            "epichttp://app/community-resources",
            "epichttp://dayataglance",
            "epichttp://app/goals"
    };

    /**
     * Direct-URL fragment with the default manager, no title and a Close button.
     */
    public static MyChartWebViewFragment newInstance(DirectUrlArgs args) {
        return createDirectUrlFragment(args, null, null, ButtonStyle.CLOSE);
    }

    /**
     * A null manager is replaced by a default one; a direct-URL fragment never refreshes alerts or
     * other web views when it closes.
     */
    public static MyChartWebViewFragment createDirectUrlFragment(DirectUrlArgs args, MyChartWebViewFragmentManager manager, String title,
            ButtonStyle buttonStyle) {
        MyChartWebViewFragment fragment = new MyChartWebViewFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable(KEY_DIRECTURL_ARGS, args);
        MyChartWebViewFragmentManager fragmentManager = manager == null ? new MyChartWebViewFragmentManager() : manager;
        putArguments(bundle, fragmentManager, title, buttonStyle, false, false);
        fragment.setArguments(bundle);
        // Only used until onCreate, where initializeFromArguments replaces it with a new instance
        // built from the saved class and args; state not captured by getArgs does not carry over.
        fragment.manager = fragmentManager;
        return fragment;
    }

    /**
     * Same as newWebInstanceWithRefresh with refreshAlerts false.
     */
    public static MyChartWebViewFragment newWebInstance(MyChartWebArgs args, MyChartWebViewFragmentManager manager, String title,
            ButtonStyle buttonStyle) {
        return newWebInstanceWithRefresh(args, manager, title, buttonStyle, false);
    }

    public static MyChartWebViewFragment newWebInstanceWithRefresh(MyChartWebArgs args, MyChartWebViewFragmentManager manager, String title,
            ButtonStyle buttonStyle, boolean refreshAlerts) {
        return newInstance(args, manager, title, buttonStyle, refreshAlerts, false);
    }

    /**
     * Builds a web-args fragment: the web args go into the arguments, and the manager class,
     * title, button style and both refresh flags are stored by putArguments.
     */
    public static MyChartWebViewFragment newInstance(MyChartWebArgs args, MyChartWebViewFragmentManager manager, String title,
            ButtonStyle buttonStyle, boolean refreshAlerts, boolean refreshWebViews) {
        MyChartWebViewFragment fragment = new MyChartWebViewFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable(KEY_WEBVIEW_ARGS, args);
        if (manager == null) {
            manager = new MyChartWebViewFragmentManager();
        }
        putArguments(bundle, manager, title, buttonStyle, refreshAlerts, refreshWebViews);
        fragment.setArguments(bundle);
        fragment.manager = manager;
        return fragment;
    }

    /**
     * Everything needed to rebuild the fragment after process death is stored here as bundle
     * values; the button style is stored as its int value (NONE 0, CLOSE 1, FINISH_LATER 2).
     */
    protected static void putArguments(Bundle bundle, MyChartWebViewFragmentManager manager, String title, ButtonStyle buttonStyle,
            boolean refreshAlerts, boolean refreshWebViews) {
        bundle.putSerializable(KEY_MANAGER_CLASS, manager.getClass());
        bundle.putBundle(KEY_MANAGER_ARGS, manager.getArgs());
        bundle.putString(KEY_TITLE, title);
        bundle.putInt(KEY_BUTTON_STYLE, buttonStyle.getValue());
        bundle.putBoolean(KEY_SHOULD_REFRESH_ALERTS_AND_HOMEPAGE_FEED, refreshAlerts);
        bundle.putBoolean(KEY_SHOULD_REFRESH_WEBVIEWS, refreshWebViews);
    }

    /**
     * Opens the URI with ACTION_VIEW in a new task; a null URI or a detached fragment makes this a
     * no-op.
     */
    private void openInExternalBrowser(Uri uri) {
        if (uri != null && getActivity() != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                getActivity().startActivity(intent);
            } catch (Exception ex) {
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), R.string.wp_generic_missingapplicationbrowser, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * When the host is a popup-capable host this shows its popup, and onReenableCloseButton hides
     * it again; other hosts ignore both calls.
     */
    @Override
    public void onDisableCloseButton() {
        if (getComponentHost() instanceof IComponentHostPopup) {
            ((IComponentHostPopup)getComponentHost()).showPopup();
        }
    }

    @Override
    public void onReenableCloseButton() {
        if (getComponentHost() instanceof IComponentHostPopup) {
            ((IComponentHostPopup)getComponentHost()).hidePopup();
        }
    }

    /**
     * Menu button choices for the fragment; each maps to a stable int so it can travel in a
     * Bundle.
     */
    public enum ButtonStyle {
        NONE(0),
        CLOSE(1),
        FINISH_LATER(2);

        /**
         * The int written into the arguments by putArguments and read back through fromIntValue.
         */
        private final int _value;

        ButtonStyle(int value) {
            this._value = value;
        }

        /**
         * Package-visible wrapper over the private lookup; for example 2 gives FINISH_LATER.
         */
        static ButtonStyle fromIntValue(int value) {
            return ButtonStyle.fromValue(value);
        }

        private static ButtonStyle fromValue(int value) {
            switch (value) {
                case 0:
                    return NONE;
                case 1:
                    return CLOSE;
                case 2:
                    return FINISH_LATER;
                // Any value outside 0 to 2 yields null rather than a default style.
                default:
                    return null;
            }
        }

        public int getValue() {
            return _value;
        }
    }

    /**
     * Without arguments the style is NONE; with arguments but no stored key, getInt returns 0,
     * which also maps to NONE.
     */
    private ButtonStyle getButtonStyle() {
        if (getArguments() == null) {
            return ButtonStyle.NONE;
        }
        return ButtonStyle.fromIntValue(getArguments().getInt(KEY_BUTTON_STYLE));
    }

    /**
     * Reflects the URL the web view is showing now, which can differ from currentUrl after in-page
     * navigation or redirects.
     */
    public Uri getCurrentUri() {
        if (webView == null || webView.getUrl() == null) {
            return null;
        }
        return Uri.parse(webView.getUrl());
    }

    public MyChartWebViewFragmentManager getManager() {
        return manager;
    }

    public MyChartWebArgs getWebArgs() {
        return webArgs;
    }

    public WebView getWebView() {
        return webView;
    }

    @Override
    public void setInterruptionSuppressed(boolean suppressed) {
        this.interruptionSuppressed = suppressed;
    }

    public boolean isInterruptionSuppressed() {
        return interruptionSuppressed;
    }

    public void setReloadPending(boolean reloadPending) {
        this.reloadPending = reloadPending;
    }

    /**
     * Updates the stored class and args as well as the field, so a recreated fragment rebuilds
     * this manager type instead of the one passed at creation.
     */
    public void setManager(MyChartWebViewFragmentManager manager) {
        if (getArguments() != null) {
            getArguments().putSerializable(KEY_MANAGER_CLASS, manager.getClass());
            getArguments().putBundle(KEY_MANAGER_ARGS, manager.getArgs());
        }
        this.manager = manager;
    }

    /**
     * The supplied string is parsed as a URL and handled according to how the web view client
     * classifies it, using the {@link #loadPageUrl(Uri, boolean, boolean, String)} method for page loads.
     *
     * @param urlString
     *          The URL to parse and load (if possible).
     * @param trustedHosts
     *          The trusted hosts to hand to the web view client, or null to leave them unchanged.
     * @param shouldPost
     *          If true, the load will be initiated by a POST with ssoQuery as its body.
     * @param ssoQuery
     *          The body to POST when shouldPost is true.
     */
    private void handleUrl(String urlString, List trustedHosts, boolean shouldPost, String ssoQuery) {

        // Both an empty string and an unparsable URI are reported through onMyChartError, which
        // does nothing once loadFinished is set.
        if (StringUtils.isNullOrEmpty(urlString)) {
            onMyChartError();
            return;
        }

        Uri uri = Uri.parse(urlString);

        if (uri == null) {
            onMyChartError();
            return;
        }

        // Recorded before classification so the deferred session callback in loadPageUrl loads
        // this URL; pageLoaded is reset so the next real page finish counts as a first load.
        currentUrl = urlString;
        pageLoaded = false;

        WebUtil.prepareForLoad(uri);

        // decide what to do based on the URI

        if (webViewClient != null) {
            // Only fragments with web args adopt the URL's host as the client's own host;
            // direct-URL fragments get their host from setupWebView instead.
            if (uri.getHost() != null && hasWebArgs()) {
                webViewClient.setHost(uri.getHost());
            }

            if (trustedHosts != null) {
                webViewClient.setAllowedSites(trustedHosts);
            }

            WebSessionManager.handleNavigationUrl(uri);

            // For example, a URI classified as an own-site page loads with isMyChart true, another
            // allowed site loads with false, a disallowed site goes to the org-jump flow with no
            // token response, and a login-redirect result runs onLoginRedirect.
            switch (webViewClient.classifyDestination(uri, getContext())) {
                case MyChartWebsite:
                    loadPageUrl(uri, true, shouldPost, ssoQuery);
                    break;
                case EpicHttp:
                    openDeepLink(uri);
                    break;
                case OtherAllowedWebsite:
                    loadPageUrl(uri, false, shouldPost, ssoQuery);
                    break;
                case DisallowedWebsite:
                    // The null response tells the org-jump manager there is no login-token
                    // response for this jump.
                    onOrgJumpRequested(uri, null);
                    break;
                case AllowedPdf:
                    openPdf(uri, MimeType.PDF.getRawValue());
                    // Nothing has been loaded in the web view yet, so remember that a PDF load is pending.
                    if (webView != null && webView.getUrl() == null) {
                        pendingPdfLoad = true;
                    }
                    break;
                // Both go through the confirmation dialog; only TrustedExternalApp skips it.
                case DisallowedPdf:
                case ExternalApp:
                    launchExternalApp(uri, false);
                    break;
                case TrustedExternalApp:
                    launchExternalApp(uri, true);
                    break;
                case Error:
                    onMyChartError();
                    break;
                case LoginRedirect:
                    onLoginRedirect();
                    break;
                case LoginRedirectAbandonCurrent:
                    onLoginRedirectAbandon();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onPageStarted(String url) {
        getManager().onPageStarted(this, url);
    }

    @Override
    public void onPageFinished(String url) {
        // The session context is updated only on the first non-blank page finish while the
        // fragment is resumed, and only when a direct URL is available for the user context.
        if (isResumed() && !externalLaunch && !pageLoaded && !url.equalsIgnoreCase("about:blank") && getContext() != null) {
            if (webArgs != null && WebSessionManager.isDirectUrlAvailable(webArgs.getUserContext())) {
                WebSessionManager.updateSessionContext(getContext(), webArgs.getUserContext(), webArgs.getPatientContext(), webArgs.getEncounterContext());
            }
        }

        // Latches: once a real page has finished, a later "about:blank" finish does not clear it.
        pageLoaded = pageLoaded || !url.equalsIgnoreCase("about:blank");
        // Any finished page ends the wait for the login redirect, so a later LoginRedirect
        // classification is treated as an error rather than a token fallback.
        loginRedirectPending = false;

        IComponentHost componentHost = getComponentHost();
        // Pages without web args have no title given by arguments, so the page's own title is
        // shown.
        if (!hasWebArgs() && componentHost != null && webView != null) {
            //if this is an unauthenticated page, use the page title.
            componentHost.showTitle(webView.getTitle());
        }
        // Unlike onPageStarted's getManager(), this uses the field directly; both refer to the
        // same manager.
        manager.onPageFinished(this);
    }

    @Override
    public boolean shouldOverrideHttpError() {
        return manager.shouldOverrideHttpErrorWithStatusCode();
    }

    @Override
    public void onHttpErrorReported() {
        manager.onHttpError(this);
    }

    @Override
    public void onHttpErrorNotified() {
        manager.onMyChartError(this);
    }

    /**
     * A window close from the page is handled like a normal finish, which closes this component.
     */
    @Override
    public void onWindowClose() {
        onLoadFinishedOk();
    }

    @Override
    public void onRenderProcessGone(WebView view) {
        // Only a crash of this fragment's own web view closes the component and shows the crash
        // toast; other web views are ignored.
        if (view == webView) {
            onLoadFinishedOk();
            Context context = getContext();
            if (context != null) {
                WebViewGlobals.showCrashToast(context);
            }
        }
    }

    /**
     * Checks if we should override a mychart site page load.
     * @param url
     *          The url to load.
     * @param ownsOrigin
     *          Whether the origin of the url being loaded is our site.
     * @return True if we should override the mychart site load, false otherwise.
     */
    @Override
    public boolean shouldOverridePageLoad(Uri url, boolean ownsOrigin) {
        return manager.shouldOverrideAllowedPageLoad(this, url, ownsOrigin);
    }

    @Override
    public boolean onBackPressed() {
        // The manager is told first, then the Kotlin helper tries to go back; returning true
        // always consumes the back press here.
        manager.onBackNavigationStarted(this);
        MyChartWebViewFragmentKt.tryGoBack(this);
        return true;
    }

    public Set<String> getAllowedUrlSet() {
        if (webViewClient != null) {
            return webViewClient.getAllowedSites();
        }
        return null;
    }

    /**
     * Method to add query parameters that may or may not exist when the fragment is initialized.
     *
     * @param queryParameters List of query parameters
     */
    private void mergeQueryParameters(List queryParameters) {
        if (queryParameters != null) {
            // Raw list from the intent extra, cast to Parameter elements.
            for (Parameter parameter : (List<Parameter>) queryParameters) {
                // Don't modify the h2g value if the host app launches H2G Context locally
                if (Objects.equals(parameter.getName(), "h2g_org_id") && manager.launchesH2GContextLocally()) {
                    continue;
                }
                // Keep the existing value if the parameter is already present
                BiFunction<String, String, String> valueResolver = (value1, value2) -> value1;
                // The resolver returns the existing value, so the first value wins: with
                // "remoteOrgName" already "A", an incoming "B" leaves "A" in place.
                this.queryParameters.merge(parameter.getName(), parameter.getValue(), valueResolver);
            }
            // Recomputed after every merge because the merged parameters may now carry an
            // organization id.
            updateOrganizationInfo();
        }
    }

    /**
     * The host comes from the manager, so it is null before a manager exists.
     */
    protected IComponentHost getComponentHost() {
        if (manager == null) {
            return null;
        }

        return manager.getComponentHost(this);
    }

    /**
     * @return True if this fragment currently contains a MyChartWebArgs object, false otherwise. The
     * implementation of the fragment's lifecycle may be affected by this value, if this
     * returns false then certain actions (such as session establishment) will be skipped.
     */
    private boolean hasWebArgs() {
        return this.webArgs != null;
    }

    /**
     * @return True if this fragment currently contains a DirectUrlArgs object, false otherwise.
     */
    private boolean hasDirectUrl() {
        return this.directUrlArgs != null;
    }

    /**
     * @return True if the arguments contain a generic link that starts one of the listed epichttp workflows.
     */
    private boolean hasExcludedGenericLink(Bundle arguments) {
        // A missing or null link becomes "", and the link is lowercased before StringUtils.isMatch
        // compares it against each listed path.
        if (arguments != null && arguments.containsKey(KEY_GENERIC_LINK)) {
            String link = Optional.ofNullable(arguments.getString(KEY_GENERIC_LINK)).orElse("");
            return Arrays.stream(epicHttpPaths).anyMatch(path -> StringUtils.isMatch(path, link.toLowerCase(), Boolean.TRUE));
        }
        return false;
    }

    private void updateOrganizationInfo() {
        // The web args' organization is taken first, then may be replaced: a non-empty
        // "h2g_org_id" builds an external organization from the name, logo URL and
        // "isPayviderPayer" parameters, where a missing flag parses as false.
        if (this.webArgs != null) {
            this.organizationInfo = webArgs.getOrganizationInfo();
        }
        // Use the remote organization from the query parameters unless H2G Context is launched locally.
        if (!manager.launchesH2GContextLocally() && !StringUtils.isNullOrEmpty(queryParameters.get("h2g_org_id"))) {
            this.organizationInfo = new PEOrganizationInfo(
                    queryParameters.get("h2g_org_id"),
                    queryParameters.get("remoteOrgName"),
                    queryParameters.get("remoteOrgLogoUrl"),
                    0,
                    true,
                    Boolean.parseBoolean(queryParameters.get("isPayviderPayer"))
            );
        } else {
            // Keeps the current value, replacing null with the empty placeholder so callers can
            // rely on a non-null organization.
            this.organizationInfo = organizationInfo == null ? new PEOrganizationInfo("", "", "", 0, false) : organizationInfo;
        }
    }

    public PEOrganizationInfo getOrganizationInfo() {
        return organizationInfo;
    }

    public boolean isH2GPayerLaunch() {
        return externalLaunch;
    }

    /**
     * Static so callers without a fragment can use it; a null context shows nothing and calls no
     * listener.
     */
    public static void showOpenInBrowserDialog(Context context, DialogInterface.OnClickListener onClickListener, DialogInterface.OnClickListener onVoid, DialogInterface.OnDismissListener dismissListener) {
        if (context == null) {
            // Do not continue if we don't have a context to work with.
            return;
        }

        SharedPreferences preferences = context.getSharedPreferences("MyChartWebViewFragment.Preferences", Context.MODE_PRIVATE);
        // A stored "always" choice runs the positive listener at once with a null dialog and which
        // 0, so that listener must not depend on the dialog.
        if (preferences.contains("MyChartWebViewFragment.Preferences_Always_Launch") &&
                preferences.getBoolean("MyChartWebViewFragment.Preferences_Always_Launch", false)) {
            onClickListener.onClick(null, 0);
            return;
        }

        // The question is asked only when accessibility is enabled; otherwise the positive
        // listener runs directly, just as with the stored preference.
        if (!AccessibilityUtil.isAccessibilityEnabled(context)) {
            onClickListener.onClick(null, 0);
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder
                .setTitle(R.string.wp_mychart_feature_to_browser_title)
                .setMessage(R.string.wp_mychart_feature_to_browser_message)
                .setPositiveButton(R.string.wp_mychart_feature_to_browser_yes, onClickListener);
        // The neutral "always" choice saves the preference and then behaves exactly like the
        // positive button.
        builder.setNeutralButton(R.string.wp_mychart_feature_to_browser_yes_always, (dialog, which) -> {
            SharedPreferences.Editor editor = context.getSharedPreferences("MyChartWebViewFragment.Preferences", Context.MODE_PRIVATE).edit();
            editor.putBoolean("MyChartWebViewFragment.Preferences_Always_Launch", true);
            // commit writes synchronously, so the preference is stored before the listener starts
            // the browser.
            editor.commit();
            onClickListener.onClick(dialog, which);
        });
        builder.setNegativeButton(R.string.wp_mychart_feature_to_browser_no, onVoid);
        builder.setOnDismissListener(dismissListener);
        builder.show();
    }

    @Override
    public void openDeepLink(Uri uri) {
        // The deep-link component is optional; when it or the parsed link is missing, the URI is
        // dropped silently.
        IDeepLinkComponentAPI api = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.DeepLinkManager, IDeepLinkComponentAPI.class);
        if (api != null) {
            IDeepLink deepLink = api.parseUri(uri);
            if (deepLink != null) {
                // The current organization travels with the link so the manager can route it for
                // external organizations too.
                manager.onEpicHttpRequest(this, deepLink, organizationInfo);
            }
        }
    }

    @Override
    public void onLoadFinishedOk() {
        // A detached fragment ignores the finish entirely, including the refreshes.
        if (getActivity() == null) {
            return;
        }
        // Set before anything else so that errors reported during the close sequence are ignored
        // by onMyChartError.
        loadFinished = true;
        if (refreshAlertsOnLoad) {
            IMyChartRefComponentAPI component = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);
            if (component != null) {
                component.loadAlerts(getActivity());
            }
        }
        if (refreshWebViewsOnLoad) {
            Optional.ofNullable(getContext()).ifPresent(WebViewUtil::requestRefresh);
        }
        // Posted to the UI thread because this can be reached from page callbacks off the main
        // thread; closing continues in requestWebViewClose.
        getActivity().runOnUiThread(this::requestWebViewClose);
    }

    @Override
    public void onLoadError(String msg) {
        webErrorOccurred = true;
        loginRedirectPending = false;
    }

    @Override
    public void onLoginRedirect() {
        // A redirect to login while the server redirect is still pending means the session path
        // failed, so it retries with a login token; otherwise the manager reports an error.
        if (loginRedirectPending) {
            fallbackToJumpToken();
        } else {
            manager.onMyChartError(this);
        }
    }

    @Override
    public void onLoginRedirectAbandon() {
        fallbackToJumpToken();
    }

    /**
     * Starts the token path in its first state: no external URL request yet and no browser option.
     */
    protected void fallbackToJumpToken() {
        fetchLoginToken(false, false);
    }

    /**
     * Launches an external app, asking the user first unless the domain is trusted.
     * @param uri
     *          The uri of the external app to launch.
     * @param isTrustedDomain
     *          Whether this external app is from a trusted domain.
     */
    @Override
    public void launchExternalApp(Uri uri, boolean isTrustedDomain) {
        // A trusted domain skips the confirmation dialog and launches at once.
        launchExternalJump(ExternalJumpDialogFragment.Action.LAUNCH_APP, uri, null, isTrustedDomain);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state is restored before the arguments are read, so restored web args take
        // precedence and the arguments are read only when none were saved.
        restoreInstanceState(savedInstanceState);
        initializeFromArguments();
        Optional.ofNullable(getActivity()).ifPresent(this::registerReceivers);
    }

    private void restoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Restores the saved web args and flags; when arguments are present,
            // initializeFromArguments later overwrites both refresh flags from them.
            webArgs = (MyChartWebArgs) savedInstanceState.getParcelable(KEY_WEBVIEW_ARGS);
            buttonHidden = savedInstanceState.getBoolean(KEY_HIDE_BUTTON);
            closeOnResume = savedInstanceState.getBoolean(KEY_CLOSE_ON_RESUME, false);
            refreshAlertsOnLoad = savedInstanceState.getBoolean(KEY_SHOULD_REFRESH_ALERTS_AND_HOMEPAGE_FEED, false);
            refreshWebViewsOnLoad = savedInstanceState.getBoolean(KEY_SHOULD_REFRESH_WEBVIEWS);
            return;
        }
        buttonHidden = false;
    }

    private void initializeFromArguments() {
        if (getArguments() != null) {
            if (getArguments().containsKey(KEY_MANAGER_CLASS)) {
                // The manager is rebuilt from its class via the no-arg constructor; if that
                // throws, the stack trace is printed and the default manager is created further
                // down.
                Class managerClass = (Class) getArguments().getSerializable(KEY_MANAGER_CLASS);
                if (managerClass != null) {
                    try {
                        manager = (MyChartWebViewFragmentManager) managerClass.newInstance();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (manager != null && getArguments().containsKey(KEY_MANAGER_ARGS)) {
                        manager.setArgs(getArguments().getBundle(KEY_MANAGER_ARGS));
                    }
                }
            }
            // Arguments supply web args only when none were restored from saved state.
            if (webArgs == null) {
                webArgs = (MyChartWebArgs) getArguments().getParcelable(KEY_WEBVIEW_ARGS);
            }
            // The generic link is added to the web args as a parameter named "epichttp", so it
            // takes effect only for web-args fragments.
            if (getArguments().containsKey(KEY_GENERIC_LINK) && hasWebArgs()) {
                webArgs.addParameter(new Parameter("epichttp", getArguments().getString(KEY_GENERIC_LINK)));
            }
            directUrlArgs = (DirectUrlArgs) getArguments().getParcelable(KEY_DIRECTURL_ARGS);
            // For example, with refresh requested and a generic link matching one of the listed
            // paths, alerts are not refreshed on close.
            refreshAlertsOnLoad = getArguments().getBoolean(KEY_SHOULD_REFRESH_ALERTS_AND_HOMEPAGE_FEED)
                    && !hasExcludedGenericLink(getArguments());
            refreshWebViewsOnLoad = getArguments().getBoolean(KEY_SHOULD_REFRESH_WEBVIEWS);
            setHostTitleValue(getArguments().getString(KEY_TITLE));
        }
        if (manager == null) {
            manager = new MyChartWebViewFragmentManager();
        }
        // Host navigation is enabled only when the manager allows popup interruption; with no host
        // yet, this step is skipped.
        if (getComponentHost() != null && manager != null) {
            getComponentHost().setNavigationEnabled(manager.allowPopupInterruption());
        }
        // Runs even without arguments so the organization reflects the web args; registerReceivers
        // may update it again after merging intent parameters.
        updateOrganizationInfo();
    }

    private void registerReceivers(FragmentActivity activity) {
        BroadcastManager.registerReceiver(activity, reloadReceiver, WebViewReloadBroadcastReceiver.getIntentFilter());
        BroadcastManager.registerReceiver(activity, contextChangedReceiver, ProxyContextChangedBroadcastReceiver.getIntentFilter());
        // The manager's action list is read twice, once for the check and once to build the
        // filter; an empty or null list registers nothing, and unregisterReceivers uses the same
        // test.
        List<String> broadcastActions = manager.getBroadcastActionsToReceive();
        if (broadcastActions != null && !broadcastActions.isEmpty()) {
            IntentFilter filter = BroadcastGlobalsKt.createIntentFilter(manager.getBroadcastActionsToReceive());
            BroadcastManager.registerReceiver(activity, webBroadcastReceiver, filter);
        }
        // Intent query parameters are merged here, after initializeFromArguments, so the
        // organization derived from them overrides the one from the web args.
        Optional.ofNullable(activity.getIntent())
                .map(intent -> IntentCompat.getParcelableArrayListExtra(intent, "queryparameters", Parameter.class))
                .ifPresent(this::mergeQueryParameters);
    }

    private void unregisterReceivers(Context context) {
        // Mirrors registerReceivers: the web broadcast receiver is unregistered only under the
        // same non-empty-list condition that registered it.
        BroadcastManager.unregisterReceiver(context, reloadReceiver);
        BroadcastManager.unregisterReceiver(context, contextChangedReceiver);
        List<String> broadcastActions = manager.getBroadcastActionsToReceive();
        if (broadcastActions != null && !broadcastActions.isEmpty()) {
            BroadcastManager.unregisterReceiver(context, webBroadcastReceiver);
        }
    }

    @Override
    public void onDestroy() {
        // Releases the web view and the bluetooth bridge before the superclass tears the fragment
        // down.
        if (this.webView != null) {
            this.webView.destroy();
        }

        if (bluetoothHelper != null) {
            bluetoothHelper.dispose();
        }

        super.onDestroy();
    }

    private void updatePrintMenu(boolean enabled) {

        Context context = getContext();
        if (context == null) {
            return;
        }
        printMenuEnabled = enabled;

        // The print item is requested only for web-args pages; a print onboarding screen may open
        // as a new workflow unless the manager suppresses onboarding.
        if (printMenuEnabled && webArgs != null) {
            //only ask for a print menu if we're loading MyChart
            setHasOptionsMenu(true);

            IComponentHost componentHost = getComponentHost();
            if (componentHost != null && (!manager.shouldSuppressOnboarding())) {
                // Request a print onboarding flow if the conditions are met.
                Fragment printOnboarding = PrintUtil.getPrintOnboardingFragment(context);
                if (printOnboarding != null) {
                    componentHost.navigateTo(printOnboarding, NavigationType.NEW_WORKFLOW);
                }
            }
        }
        if (getActivity() != null) {
            // Invalidating makes onCreateOptionsMenu run again so the print item appears or
            // disappears.
            getActivity().invalidateOptionsMenu();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (printMenuEnabled) {
            // Each inflate is guarded by findItem because this method runs again on every
            // invalidate, and inflating twice would duplicate the item.
            if (menu.findItem(R.id.wp_mychartweb_print) == null) {
                inflater.inflate(R.menu.wp_mychart_print, menu);
            }
        }
        switch(getButtonStyle()) {
            case CLOSE:
                if (menu.findItem(R.id.wp_mychartweb_close) == null) {
                    inflater.inflate(R.menu.wp_mychart_close, menu);
                }
                closeMenuItem = menu.findItem(R.id.wp_mychartweb_close);
                buttonHidden = false;
                break;
            // The finish-later item starts hidden; configureFinishLaterButton shows it only after
            // the page reports that finishing later is possible.
            case FINISH_LATER:
                if (menu.findItem(R.id.wp_mychartweb_finishlater) == null) {
                    inflater.inflate(R.menu.wp_mychart_finishlater, menu);
                }
                closeMenuItem = menu.findItem(R.id.wp_mychartweb_finishlater);
                buttonHidden = true;
                break;
            case NONE:
                closeMenuItem = null;
                break;
        }

        // For NONE the reference is cleared, so a later configureFinishLaterButton does nothing.
        if (closeMenuItem != null) {
            // Do nothing if the caller doesn't want this button visible.
            closeMenuItem.setVisible(!buttonHidden);
        }

        // Update the theme of the menu
        UiUtil.applyThemeToMenu(getContext(), menu, ContextProvider.getCurrentTheme());

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.wp_mychartweb_finishlater) {
            finishLaterPressed();
            return true;
        }

        if (item.getItemId() == R.id.wp_mychartweb_close) {
            onCloseRequested();
            return true;
        }

        if (item.getItemId() == R.id.wp_mychartweb_print) {
            // After onLoadFinishedOk has set loadFinished, the print item no longer prints but
            // still consumes the click.
            if (!loadFinished) {
                printPage();
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * For FINISH_LATER the page decides through the JavaScript bridge, answering in
     * onFinishLaterChecked; CLOSE simply shows the item, and NONE leaves it as is.
     */
    void configureFinishLaterButton() {
        if (this.closeMenuItem != null) {
            ButtonStyle buttonStyle = getButtonStyle();
            if (buttonStyle == ButtonStyle.FINISH_LATER) {
                if (this.jsInterface != null) {
                    // Hide the menu item if they can't complete it right now.
                    this.jsInterface.queryContinueLater(this::onFinishLaterChecked);
                }
            } else if (buttonStyle == ButtonStyle.CLOSE) {
                this.buttonHidden = false;
                this.closeMenuItem.setVisible(true);
            }
        }
    }

    /**
     * Without web args there is no page bridge, so the component is dismissed directly; with web
     * args the page is asked first and answers in onCanGoBackChecked.
     */
    private void finishLaterPressed() {
        if (!hasWebArgs()) {
            if (getComponentHost() != null) {
                getComponentHost().dismissComponent(getId());
            }
        } else if (this.jsInterface != null) {
            this.jsInterface.queryMobileCloseAvailable(this::onCanGoBackChecked);
        }
    }

    @Override
    public void onMyChartError() {
        // Errors arriving after the close sequence has started are ignored so they cannot trigger
        // a second error flow.
        if (!loadFinished) {
            this.manager.onMyChartError(this);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wp_mychart_webview_fragment, container, false);

        webView = view.findViewById(R.id.wp_mychart_webview);

        // The download manager is set up before anything loads so downloads started by the first
        // page are handled.
        MyChartWebViewFragmentKt.initializeDownloadManager(this, requireContext(), webView);

        if (manager != null) {
            // The reload receiver listens only when the manager opts in, while the context-changed
            // receiver always listens.
            if (manager.shouldObserveRefreshBroadcast()) {
                reloadReceiver.attach(this);
            }

            contextChangedReceiver.attach(this);

            // Allow the manager to disallow layout transitions
            if (manager.shouldDisableLayoutTransitions()) {
                ((ViewGroup)view).setLayoutTransition(null);
            }
        }

        loadingView = view.findViewById(R.id.wp_mychart_loading);
        // The touch listener consumes every touch, so while the loading view is visible, taps do
        // not reach the web view beneath it.
        loadingView.setOnTouchListener((v, event) -> true);

        orgInfoLayout = view.findViewById(R.id.wp_mychart_orgInfoView);
        orgIconView = view.findViewById(R.id.wp_mychart_orgIcon);
        orgNameView = view.findViewById(R.id.wp_mychart_orgName);

        // A NONE style adds no menu items here; updatePrintMenu can still turn the options menu on
        // later.
        if (getButtonStyle() != ButtonStyle.NONE) {
            setHasOptionsMenu(true);
        }

        // When the fragment is recreated after a browser hand-off, nothing is set up or loaded,
        // because onResume will dismiss it.
        if (!closeOnResume) {
            if (this.webArgs != null) {
                IPEPerson person = webArgs.getPerson();

                IApplicationComponentAPI componentAPI = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);
                if (person != null && componentAPI != null) {
                    componentAPI.onPersonSelected(getContext(), person);
                    if (getContext() != null && webArgs.getEncounterContext() != null) {
                        WebSessionManager.updateCurrentSessionEncounter(getContext(), webArgs.getUserContext(), webArgs.getPatientContext(), webArgs.getEncounterContext());
                    }
                    Bundle args = getArguments();
                    String title = args != null ? args.getString(KEY_TITLE) : null;
                    // A title from the arguments wins; otherwise the person's nickname is shown.
                    title = title == null ? person.getNickname() : title;
                    setHostTitleValue(title);
                    onWebViewIconChanged("");
                }
            }

            setupWebView();

            // Web args start the session or token flow; a direct URL is handled immediately with
            // its own trusted hosts and no POST.
            if (hasWebArgs()) {
                checkNetworkAndLoad();
            } else if (hasDirectUrl()) {
                handleUrl(directUrlArgs.getUrl(), directUrlArgs.getTrustedHosts(), false, null);
            }
        }

        // Called even when closeOnResume skipped the setup, so the manager always sees the created
        // view.
        manager.onCreateView(this);

        if (webView != null) {
            // A one-shot global layout listener waits until the view is laid out, then swaps
            // itself for a scroll listener on the current tree observer.
            webView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (webView == null) {
                        return;
                    }
                    ViewTreeObserver viewTreeObserver = webView.getViewTreeObserver();
                    // Removed on the first pass so the scroll listener is installed once; onDetach
                    // uses the stored observer and listener to remove it.
                    viewTreeObserver.removeOnGlobalLayoutListener(this);
                    scrollObserver = viewTreeObserver;
                    scrollChangedListener = this::handleScrollChange;
                    viewTreeObserver.addOnScrollChangedListener(scrollChangedListener);
                }

                private void handleScrollChange() {
                    if (webView != null) {
                        IComponentHost componentHost = getComponentHost();
                        int scrollY = webView.getScrollY();
                        // Any downward scroll position collapses the host's app bar. The
                        // manager is told only when the position actually changes.
                        if (scrollY > 0 && componentHost != null) {
                            componentHost.setAppBarExpanded(false);
                        }
                        // For example, scrolling from 0 to 120 collapses the app bar and calls
                        // manager.onScroll; another event at 120 collapses the bar again but does
                        // not call onScroll.
                        if (scrollY != MyChartWebViewFragment.this.scrollY) {
                            manager.onScroll();
                            MyChartWebViewFragment.this.scrollY = scrollY;
                        }
                    }
                }
            });
        }
        return view;
    }

    private void updateOrgInfoView() {
        // The organization row shows only for an external organization on a web-args page; every
        // other case hides it.
        if (getOrganizationInfo() != null && getOrganizationInfo().isExternal() && getContext() != null && hasWebArgs()) {
            orgInfoLayout.setVisibility(View.VISIBLE);
            orgInfoLayout.setOnClickListener(this::onOrgInfoClicked);
            orgInfoLayout.setContentDescription(getOrganizationInfo().getOrganizationName());
            orgNameView.setText(getOrganizationInfo().getOrganizationName());
            // A failed icon load is ignored and leaves the current icon in place.
            ImageLoader.loadImage(getContext(), getOrganizationInfo(), new IImageLoaderListener() {
                @Override
                public void onImageLoadFailed(IImageDataSource imageDataSource) {

                }

                @Override
                public void onImageLoaded(BitmapDrawable drawable, IImageDataSource imageDataSource) {
                    orgIconView.setImageDrawable(drawable);
                }
            });
        } else {
            orgInfoLayout.setVisibility(View.GONE);
        }
    }

    private void onOrgInfoClicked(View view) {
        showH2GInfo();
    }

    private void showH2GInfo() {
        if (getOrganizationInfo() != null) {
            // The dialog is built from a one-item list holding the current organization and is
            // shown only when a fragment manager is available.
            DialogFragment dialogFragment = H2GDataSourceFragment.newInstance(new ArrayList<PEOrganizationInfo>(List.of(getOrganizationInfo())),getResources().getString(R.string.wp_generic_h2g_info_for), true, false);
            FragmentManager fragmentManager = null;
            if (getActivity() != null) {
                fragmentManager = getActivity().getSupportFragmentManager();
            }
            if (fragmentManager != null) {
                dialogFragment.show(fragmentManager, "h2g2_pop_up");
            }
        }
    }

    @Override
    public void onHostShown() {
    }

    private void loadPageUrl(Uri uri, boolean isMyChart, boolean shouldPost, String ssoQuery) {
        // The manager may take over the load entirely, in which case the web view is left
        // untouched.
        if (manager.shouldOverrideAllowedPageLoad(this, uri, isMyChart)) {
            return;
        }

        if (webView == null) {
            return;
        }

        webErrorOccurred = false;

        // Direct-URL pages load currentUrl at once, with no session wait and no extra headers.
        if (!hasWebArgs()) { // we're not showing mychart; don't try to do any session management
            webView.loadUrl(currentUrl);
            return;
        }

        manager.showLoadingView(this);
        // The actual load is deferred until the session manager calls back; the loading view shown
        // here is hidden in loadUrlAfterSession.
        WebSessionManager.registerSessionListener(true, success -> loadUrlAfterSession(shouldPost, ssoQuery, success));
    }

    private void loadUrlAfterSession(boolean shouldPost, String ssoQuery, boolean success) {
        // The session callback can arrive after the user has left, so a finishing activity or a
        // destroyed web view ends the flow without hiding the loading view.
        if (getActivity() == null || getActivity().isFinishing() || webView == null) {
            return;
        }
        manager.hideLoadingView(this);
        if (shouldPost) {
            // A POST sends ssoQuery as the body using the platform default charset, which is UTF-8
            // on Android; this branch expects ssoQuery to be non-null.
            webView.postUrl(currentUrl, ssoQuery.getBytes());
            return;
        }
        // The URL is read from the field at callback time, so if handleUrl ran again meanwhile,
        // the newer URL is loaded; a GET carries the shared HTTP header fields.
        webView.loadUrl(currentUrl, HttpHeaderFieldsManager.getInstance().getAllHttpHeaderFields());
    }

    @Override
    public void onAddToCalendar(String calendarJson) {
        if (manager != null) {
            manager.addToCalendar(this, calendarJson);
        }
    }

    @Override
    public void onLaunchShareSheet(String json) {
        if (manager != null) {
            manager.launchShareSheet(this, json);
        }
    }

    @Override
    public void onWebViewStateChanged(String state) {
        if (manager != null) {
            manager.onWebViewStateChanged(this, state);
        }
    }

    @Override
    public void onMobileIntegrationReady() {
        if (manager != null) {
            manager.onEpicPxMobileIntegrationReady();
        }
    }

    @Override
    public void onExternalJumpCancelled(Uri uri) {
        // Cancelling the jump closes the component only when no load error was recorded.
        if (!webErrorOccurred && getComponentHost() != null) {
            getComponentHost().dismissComponent(getId());
        }
    }

    @Override
    public void onExternalJumpConfirmed(ExternalJumpDialogFragment.Action action, Uri uri, FileDownloadArgs args) {
        switch (action) {
            case LAUNCH_APP:
                openInExternalBrowser(uri);
                // After a successful hand-off the component closes, unless a load error was
                // recorded.
                if (!webErrorOccurred && getComponentHost() != null) {
                    getComponentHost().dismissComponent(getId());
                }
                break;
            case DOWNLOAD_FILE:
                downloadFile(args);
                break;
            default:
                break;
        }
    }

    /**
     * Downloads a file with the provided arguments
     *
     * @param args Arguments
     */
    private void downloadFile(FileDownloadArgs args) {
        // The web args' user context is preferred over the direct URL's; with neither, or without
        // a context, nothing is downloaded.
        UserContext userContext = null;

        if (hasWebArgs()) {
            userContext = webArgs.getUserContext();
        } else if (hasDirectUrl()) {
            userContext = directUrlArgs.getUserContext();
        }

        if (userContext != null && getContext() != null) {
            // The request is built by the download args for this user context and queued with the
            // system DownloadManager, after which a short toast is shown.
            DownloadManager.Request request = args.createRequest(getContext(), userContext);

            DownloadManager downloadManager = (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);
            if (downloadManager != null) {
                downloadManager.enqueue(request);
                Toast.makeText(getActivity(), getString(R.string.wp_core_mychartweb_download_toast), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results that arrive before setupWebView has built the chrome client are ignored.
        if (chromeClient == null) {
            // not ready
            return;
        }
        FileChooserType type = FileChooserType.fromValue(requestCode);
        // The request code is the chooser type's value set in onUserChoseType; an unknown code or
        // a non-OK result cancels the pending upload.
        if (type != null && resultCode == Activity.RESULT_OK) {
            chromeClient.onFileReceived(type, data);
        } else {
            chromeClient.cancelUpload();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        UserContext userContext = null;
        // The web args are checked second, so when both args exist, their user context replaces
        // the direct URL's.
        if (hasDirectUrl()) {
            userContext = directUrlArgs.getUserContext();
        }
        if (hasWebArgs()) {
            userContext = webArgs.getUserContext();
        }
        if (userContext == null) {
            return;
        }
        // The permission result is handed on only when a user context exists; otherwise it is
        // dropped.
        FileUtil.onFragmentPermissionResult(requestCode, permissions, grantResults, this, userContext);
    }

    @Override
    public void onUserChoseType(FileChooserType type) {
        if (chromeClient != null) {
            // A null intent leaves the upload pending; a failed launch cancels it.
            Intent intent = chromeClient.getUploadIntent(type);
            if (intent != null) {
                try {
                    // A failed launch cancels the pending upload.
                    startActivityForResult(intent, type.getValue());
                } catch (Exception e) {
                    // catch all exceptions so the app doesn't crash when this fails
                    chromeClient.cancelUpload();
                }
            }
        }
    }

    @Override
    public void onUserCanceledTypeSelection() {
        if (chromeClient != null) {
            chromeClient.cancelUpload();
        }
    }

    @Override
    public void onWebViewIconChanged(String iconUrl) {
        // Posted to the UI thread so that callers on any thread can change the icon; despite its
        // name, setHostTitle sets the icon.
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> setHostTitle(iconUrl));
        }
    }

    private void setHostTitle(String iconUrl) {
        IComponentHost componentHost = getComponentHost();
        if (componentHost != null) {
            componentHost.setIcon(iconUrl);
        }
    }

    @Override
    public void onWebViewTitleChanged(String title) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        // Non-empty titles are debounced: each posts a delayed apply, but only the latest pending
        // title is used, and the first run clears it so later runs do nothing.
        if (!StringUtils.isNullOrEmpty(title)) {
            // Cache the title and apply it after a short delay.
            pendingTitle = title;
            // For example, titles "A" then "B" within 400 ms give two posts; the first shows "B"
            // and clears pendingTitle, and the second finds it null.
            new Handler(Looper.getMainLooper()).postDelayed(this::applyPendingTitle, 400L);
        } else {
            activity.runOnUiThread(this::applyArgumentTitle);
        }
    }

    /**
     * Reads the field at run time, not the title that scheduled it.
     */
    private void applyPendingTitle() {
        if (!StringUtils.isNullOrEmpty(pendingTitle)) {
            setHostTitleValue(pendingTitle);
        }
        pendingTitle = null;
    }

    private void applyArgumentTitle() {
        Bundle arguments = getArguments();
        if (arguments != null) {
            setHostTitleValue(arguments.getString(KEY_TITLE));
        }
    }

    /**
     * Writes the title into the arguments too, so that a later empty page title falls back to this
     * value through applyArgumentTitle.
     */
    public void updateTitle(String title) {
        if (getArguments() != null) {
            getArguments().putString(KEY_TITLE, title);
        }
        setHostTitleValue(title);
    }

    /**
     * A null title or a missing host is ignored; anything else is sanitized before display.
     */
    public void setHostTitleValue(String title) {
        IComponentHost componentHost = getComponentHost();
        if (componentHost != null && title != null) {
            componentHost.showTitle(StringUtils.sanitize(title));
        }
    }

    @Override
    public void onWebViewActive() {
        // When the page reports itself active, the application component's state is reset, if that
        // component exists.
        IApplicationComponentAPI api = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);
        if (api != null) {
            api.resetState();
        }
    }

    private void requestWebViewClose() {
        // The manager runs its own close steps first; the component is dismissed only after
        // ensureJumpToken completes.
        manager.onWebViewWillClose(this, (val) -> {
            ensureJumpToken(result -> onWebViewClosed(null));
        });
    }

    private void onWebViewClosed(Void response) {
        if (getComponentHost() != null) {
            getComponentHost().dismissComponent(getId());
        }
    }

    // Unless the session is persistent, the logout link is loaded before the listener is notified.
    private void ensureJumpToken(OnAsyncActionCompleteListener listener) {
        // When a direct URL is available, no logout load is needed and the listener completes at
        // once.
        if (hasWebArgs() && WebSessionManager.isDirectUrlAvailable(webArgs.getUserContext())) {
            listener.onComplete(null);
        } else {
            if (jsInterface != null && getActivity() != null && hasWebArgs()) {
                getActivity().runOnUiThread(() -> {
                    refreshTokenThenLoad(listener);
                });
            } else {
                listener.onComplete(null);
            }
        }
    }

    private void refreshTokenThenLoad(OnAsyncActionCompleteListener listener) {
        jsInterface.queryLogoutLink((path) -> {
            if (webView != null && !StringUtils.isNullOrEmpty(path) && !StringUtils.isNullOrEmpty(currentUrl)) {
                Uri currentUri = Uri.parse(currentUrl);
                webView.loadUrl(currentUri.getScheme() + "://" + currentUri.getHost() + path);
            }
            // The listener completes right after loadUrl is called, without waiting for that page
            // to finish, and also when no path was returned.
            listener.onComplete(null);
        });
    }

    /**
     * onComplete takes an Object whatever T is, so callers cast the result themselves.
     */
    public interface OnAsyncActionCompleteListener<T> {
        void onComplete(Object result);
    }

    @Override
    public boolean supportsH2GLaunchContext() {
        // Only support h2g contexts if the attached MyChartWebViewFragmentManager supports it
        return manager != null && manager.supportsH2GLaunchContext();
    }

    /**
     * Passes the result of the first permission request on to the bluetooth interface.
     */
    private void onFileChooserGranted(Map result) {
        // Only the bluetooth bridge is notified; the permission map itself is not read.
        if (bluetoothHelper != null) {
            bluetoothHelper.notifyBeaconPermissionResult();
        }
    }

    /**
     * Passes the result of the second permission request on to the bluetooth interface.
     */
    private void onFileChooserDenied(Map result) {
        if (bluetoothHelper != null) {
            bluetoothHelper.notifyScanDataPermissionResult();
        }
    }

    /**
     * @return True if the activity's query parameters contain an H2G organization id, false otherwise.
     */
    public boolean hasH2GQueryParameter() {
        // Reads the activity intent directly, so it can be true before mergeQueryParameters has
        // run.
        if (getActivity() != null && getActivity().getIntent() != null &&
                getActivity().getIntent().hasExtra("queryparameters")) {
            List queryParams = getActivity().getIntent()
                    .getParcelableArrayListExtra("queryparameters");
            if (queryParams != null) {
                for (Parameter parameter : (List<Parameter>) queryParams) {
                    // Parameter names are compared here without regard to case.
                    if (parameter.getName().equalsIgnoreCase("h2g_org_id")) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public boolean shouldAllowNavigation(Uri url) {
        return manager.shouldAllowNavigation(url);
    }

    private void setupWebView() {
        // Without an activity or a web view there is nothing to configure, and the clients stay
        // null.
        if (getActivity() == null || webView == null) {
            return;
        }

        chromeClient = new MyChartWebChromeClient(this);
        webView.setWebChromeClient(chromeClient);

        webViewClient = new MyChartWebViewClient(this);
        webView.setWebViewClient(webViewClient);

        WebSettings webSettings = webView.getSettings();
        // Pages need JavaScript and DOM storage; zoom works by gesture because the built-in
        // controls are on but not displayed.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE); // allows mixed content (e.g. http/https)
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT); // allows web content to load from cache if available
        webSettings.setDomStorageEnabled(true);
        // Media may start playing without a user gesture.
        webSettings.setMediaPlaybackRequiresUserGesture(false);

        // The JavaScript bridge is exposed as "Android" only to web-args pages; setWebArgs adds it
        // later when web args arrive after setup.
        if (hasWebArgs() && getContext() != null) {
            if (jsInterface == null) {
                jsInterface = new MyChartJavascriptInterface(getActivity(), webView,this);
                webView.addJavascriptInterface(jsInterface, "Android"); // add the java script interface to the web view
            }
        }

        // Direct-URL fragments get their allowed sites and host here, once, instead of from
        // handleUrl.
        if (hasDirectUrl()) {
            webViewClient.setAllowedSites(directUrlArgs.getTrustedHosts()); // sets the trusted hosts for directURL workflows
            if (directUrlArgs.getHost() != null) {
                webViewClient.setHost(directUrlArgs.getHost());
            }
        }

        // Add interface for bluetooth
        bluetoothHelper = MyChartWebViewFragmentKt.configureBluetoothJSInterface(this, webView, firstResultLauncher, secondResultLauncher);

        // Runs after the clients exist so the organization row matches the current web args.
        updateOrgInfoView();
    }

    private void checkNetworkAndLoad() {
        // Only web-args fragments load here; the loading view shown next stays up until a later
        // step hides it.
        if (!hasWebArgs() || getContext() == null) {
            return;
        }
        // Show the loading view while the page is prepared.
        manager.showLoadingView(this);

        // Without a network a dialog is shown; both its OK button and its dismissal close the
        // component and report an HTTP error.
        if (!WebUtil.isNetworkAvailable(getContext())) {
            // No network connection, show popup
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder
                    .setTitle(R.string.wp_generic_networkerrortitle)
                    .setMessage(R.string.wp_generic_networkerror)
                    .setPositiveButton(R.string.wp_generic_ok, this::onNetworkErrorOk)
                    .setOnDismissListener(this::onNetworkErrorCancel);
            Dialog dialog = builder.create();
            try {
                dialog.show();
            } catch (Exception ignored) {
                // Catch all exceptions when showing so ui does not crash
                dialog.cancel();
            }
            return;
        }

        // External organizations go straight to the login-token path; all others first wait for
        // the session and then request a portal URL.
        if (getOrganizationInfo() != null && getOrganizationInfo().isExternal()) {
            fallbackToJumpToken();
        } else {
            WebSessionManager.registerSessionListener(true, this::onSessionReadyForToken);
        }
    }

    /**
     * Clears the dismiss listener first because the button also dismisses the dialog, which would
     * otherwise run onNetworkErrorCancel and report the error twice.
     */
    private void onNetworkErrorOk(DialogInterface dialog, int which) {
        ((Dialog) dialog).setOnDismissListener(null);
        if (getComponentHost() != null) {
            getComponentHost().dismissComponent(getId());
            manager.onHttpError(this);
        }
    }

    private void onNetworkErrorCancel(DialogInterface dialog) {
        if (getComponentHost() != null) {
            getComponentHost().dismissComponent(getId());
            manager.onHttpError(this);
        }
    }

    /**
     * A failed session or a false result from shouldRefreshSession falls back to a login token, as
     * does a missing URL web service.
     */
    private void onSessionReadyForToken(boolean sessionSuccess) {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        if (!sessionSuccess || !WebSessionManager.shouldRefreshSession(webArgs.getUserContext(), webArgs.getPatientContext(), webArgs.getEncounterContext(), getOrganizationInfo().isExternal())) {
            fallbackToJumpToken();
            return;
        }

        // The service's complete and error listeners lead to onLoginUrlLoaded and
        // onLoginUrlFailed.
        IWebService webService = WebSessionWebServiceAPI.createMyChartUrlWebService(webArgs);
        if (webService == null) {
            fallbackToJumpToken();
            return;
        } else {
            webService
                    .setCompleteListener(response -> onLoginUrlLoaded((GetMyChartUrlResponse) response))
                    .setErrorListener(this::onLoginUrlFailed)
                    .run();
        }
    }

    /**
     * Callback for the MyChart URL request.
     * @param tokenResponse
     *          The server response to the request.
     */
    private void onLoginUrlLoaded(GetMyChartUrlResponse tokenResponse) {
        // An empty redirect or one MyChartWebErrorPages flags as an error page falls back to a
        // login token.
        manager.hideLoadingView(this);
        if (StringUtils.isNullOrEmpty(tokenResponse.getRedirectUrl()) || MyChartWebErrorPages.isErrorUrl(tokenResponse.getRedirectUrl())) {
            fallbackToJumpToken();
            return;
        }

        if (isPrintMenuEnabled()) {
            updatePrintMenu(true);
        }
        // Set just before loading, so a login redirect seen during this load triggers the token
        // fallback in onLoginRedirect.
        loginRedirectPending = true;
        handleUrl(tokenResponse.getRedirectUrl(), tokenResponse.getAllowedHosts(), false, "");
    }

    /**
     * The application component decides when it exists; without it, printing stays off.
     */
    private boolean isPrintMenuEnabled () {
        // Direct-URL pages without web args never enable the print menu.
        if (!hasWebArgs() && hasDirectUrl()) {
            return false;
        }
        IApplicationComponentAPI api = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);
        if (api == null) {
            return false;
        }

        return api.isPrintMenuEnabled();
    }

    /**
     * Callback for when the MyChart URL request failed.
     * @param error
     *          The error returned by the server.
     */
    private void onLoginUrlFailed(WebServiceFailedException error) {
        fallbackToJumpToken();
    }

    /**
     * Untrusted jumps show a confirmation dialog only when the fragment is added and its state is
     * not yet saved, since showing after the state is saved would throw; otherwise the jump is
     * dropped.
     */
    private void launchExternalJump(ExternalJumpDialogFragment.Action action, Uri url, FileDownloadArgs args, boolean isTrustedDomain) {
        if (!isTrustedDomain) {
            if (isAdded() && getActivity() != null && !isStateSaved()) {
                ExternalJumpDialogFragment externalJumpDialogFragment = ExternalJumpDialogFragment.newInstance(action, url, args);
                externalJumpDialogFragment.setTargetFragment(this, 0);
                externalJumpDialogFragment.show(getParentFragmentManager(), null);
            }
        } else {
            onExternalJumpConfirmed(action, url, args);
        }
    }

    /**
     * Requests a login token for the current web args and handles the response.
     *
     * @param loadExternalUrl whether the external url request was already made
     * @param canShowOpenInBrowser whether the url may be opened outside of the app
     */
    private void fetchLoginToken(boolean loadExternalUrl, boolean canShowOpenInBrowser) {
        // The manager is told about the fallback even when there are no web args; only web-args
        // fragments go on to request a token.
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        manager.onFallbackToJumpToken(this);

        if (!hasWebArgs()) {
            return;
        }

        manager.showLoadingView(this);
        loginRedirectPending = false;

        // The two flags travel to the web service and back into onLoginTokenReceived, which may
        // call this method again with different flags.
        IWebService linkRequest = WebSessionWebServiceAPI.getWebService(webArgs, getOrganizationInfo(), loadExternalUrl, canShowOpenInBrowser);
        if (linkRequest != null) {
            linkRequest.setCompleteListener(response -> onLoginTokenReceived(loadExternalUrl, canShowOpenInBrowser, (GetLoginTokenResponse) response))
                    .setErrorListener(this::onLoginTokenFailed)
                    .run();
        }
    }

    private void onLoginTokenReceived(boolean loadExternalUrl, boolean canShowOpenInBrowser, GetLoginTokenResponse loginTokenResponse) {
        if (getContext() == null) {
            return;
        }

        // The redirect URL is recorded as an authentication site in the deep cache before it is
        // loaded.
        WebViewDeepCache.addAuthenticationSite(loginTokenResponse.getRedirectUrl());

        boolean enablePrintMenu = isPrintMenuEnabled();
        if (loginTokenResponse.getOrganizationInfo() != null) {
            // The new organization from the response keeps the notification setting of the one it
            // replaces.
            boolean shouldAllowNotification = organizationInfo.shouldAllowNotifications();
            organizationInfo = loginTokenResponse.getOrganizationInfo();
            organizationInfo.setAllowNotifications(shouldAllowNotification);
            updateOrgInfoView();

            // An external organization that does not allow printing keeps the print menu disabled,
            // even when the application enables it.
            if (organizationInfo != null && organizationInfo.isExternal() && !loginTokenResponse.isSupportMobilePrinting()) {
                enablePrintMenu = false;
            }
        }

        // The page loads in the web view unless the response asks for an outside launch and the
        // manager allows it; the SSO POST flag and query come from the response.
        if (!loginTokenResponse.isLaunchOutsideApp() || !manager.allowLaunchOutsideApp()) {
            updatePrintMenu(enablePrintMenu);
            manager.hideLoadingView(this);
            handleUrl(loginTokenResponse.getRedirectUrl(), loginTokenResponse.getAllowedHosts(), loginTokenResponse.isSsoPost(), loginTokenResponse.buildSsoQuery());
        } else {
            // Trace of the outside path: an external organization first refetches with (true,
            // false) and then jumps; any other organization refetches with (false, true) and then
            // jumps, so at most two requests are made.
            if (getOrganizationInfo() != null && getOrganizationInfo().isExternal() && !loadExternalUrl) {
                fetchLoginToken(true, false);
                return;
            }

            manager.hideLoadingView(this);

            // A POST cannot be handed to a browser, so the user gets a toast and the component
            // closes.
            if (loginTokenResponse.isSsoPost()) {
                // not possible to open a post in external browser
                ToastUtil.makeText(getContext(), R.string.wp_webview_not_supported, Toast.LENGTH_SHORT).show();
                if (getComponentHost() != null) {
                    getComponentHost().dismissComponent(getId());
                }
            } else {
                if (getActivity() == null) {
                    return;
                }

                if (!loadExternalUrl && !canShowOpenInBrowser) {
                    this.fetchLoginToken(false, true);
                    return;
                }

                onOrgJumpRequested(Uri.parse(loginTokenResponse.getRedirectUrl()), loginTokenResponse);
            }
        }
    }

    private void onLoginTokenFailed(WebServiceFailedException error) {
        manager.hideLoadingView(this);
        onMyChartError();
    }

    /**
     * Printing needs a web view, an activity title and a brand name; if any is missing, the user
     * gets a print error instead.
     */
    private void printPage() {
        Activity activity = getActivity();
        if (webView == null || activity == null || activity.getTitle() == null || StringUtils.isNullOrEmpty(getBrandName())) {
            Context context = getContext();
            if (context != null) {
                PrintUtil.showPrintError(context);
            }
        } else {
            CharSequence title = activity.getTitle();
            // A deep link from the web args replaces the activity title in the print job name.
            if (webArgs != null && !StringUtils.isNullOrEmpty(webArgs.getDeeplink())) {
                title = webArgs.getDeeplink();
            }

            // Only a CoreActivity provides the base context used to print; any other activity
            // prints nothing and shows no error.
            if (activity instanceof CoreActivity) {
                Context context = ((CoreActivity)activity).getOriginalBaseContext();
                if (context != null) {
                    String printJobName = getString(R.string.wp_webview_print_job_name, getBrandName(), title);
                    PrintUtil.printWebView(context, webView, printJobName);
                }
            }
        }
    }

    /**
     * Returns "" when there are no web args or no brand name, which printPage treats as a print
     * error.
     */
    private String getBrandName() {
        String brandName = "";
        if (webArgs != null && webArgs.getUserContext().getOrganization() != null && !StringUtils.isNullOrEmpty(webArgs.getUserContext().getOrganization().getMyChartBrandName())) {
            brandName = webArgs.getUserContext().getOrganization().getMyChartBrandName();
        }

        return brandName;
    }

    @Override
    public void onSwitchMobileProxy(String personIdentifier, String switchData) {
        // Without web args or an organization, the page is told at once that the switch failed.
        PEOrganizationInfo info = getOrganizationInfo();
        if (webArgs != null && info != null) {
            UserContext userContext = webArgs.getUserContext();
            IPEPerson selectedPerson = null;
            // Each person in the user context is checked in order, and the first whose encrypted
            // identifier equals personIdentifier is chosen.
            for (IPEPerson person : userContext.getPersonList()) {
                if (personIdentifier.equals(person.getEncryptedIdentifier())) {
                    selectedPerson = person;
                    break;
                }
            }
            if (selectedPerson == null) {
                completeProxySwitch(false);
                return;
            }
            PatientContext patientContext = null;
            // Only patients get a patient context; any other person switches with a null one.
            if (selectedPerson instanceof IPEPatient) {
                IPEPatient patient = (IPEPatient) selectedPerson;
                patientContext = ContextProvider.getInstance().getPatientContext(userContext.getOrganization(), userContext.getUser(), patient);
            }
            PatientContext selectedPatientContext = patientContext;
            WebSessionManager.registerSessionListener(true, success -> onSessionReadyForProxySwitch(userContext, selectedPatientContext, info, personIdentifier, switchData, success));
            return;
        }
        completeProxySwitch(false);
    }

    private void onSessionReadyForProxySwitch(UserContext userContext, PatientContext patientContext, PEOrganizationInfo info,
            String personIdentifier, String switchData, boolean success) {
        if (getActivity() != null && !getActivity().isFinishing()) {
            if (webArgs != null) {
                // A successful and valid session confirms the switch to the page; otherwise the
                // manager performs the switch itself.
                boolean sessionValid = WebSessionManager.shouldRefreshSession(userContext, patientContext, webArgs.getEncounterContext(), info.isExternal());
                if (success && sessionValid) {
                    completeProxySwitch(true);
                    return;
                }
                manager.switchMobileProxyContext(this, personIdentifier, switchData);
            }
        }
    }

    /**
     * A deep link from the page could not be opened: the web view takes navigation again and the
     * page is told that its proxy switch did not happen.
     */
    public void onDeepLinkLaunchFailed() {
        setLoadLocked(false);
        completeProxySwitch(false);
    }

    /**
     * Tells the page the outcome through the bridge; without a bridge nothing is sent.
     */
    public void completeProxySwitch(boolean success) {
        if (jsInterface != null) {
            jsInterface.notifyProxySwitchComplete(success);
        }
    }

    @Override
    public void onOrgJumpRequested(Uri url, final GetLoginTokenResponse response) {
        final Context context = getContext();
        if (url != null && !StringUtils.isNullOrEmpty(url.getHost()) && context != null) {
            // URLs without a host, or a detached fragment, are ignored; otherwise the org-jump
            // manager tries a jump to the remote organization first.
            MyChartOrgToOrgJumpManager.tryToJumpToRemoteOrg(context, response, webArgs, jumpSuccess -> onJumpOrgChecked(url, jumpSuccess));
        }
    }

    /**
     * A successful remote jump ends the flow; otherwise the URL's host decides between the browser
     * dialog and the external-app dialog.
     */
    private void onJumpOrgChecked(Uri url, boolean jumpSuccess) {
        if (jumpSuccess) {
            return;
        }

        // URLs on another host are launched as an external app; otherwise offer to open them in the browser.
        String host = Optional.ofNullable(webViewClient).map(MyChartWebViewClient::getHost).orElse("");

        // With no known host, or the same host ignoring case, the user may open it in the browser;
        // a different host goes through the untrusted external-app dialog.
        if (StringUtils.isNullOrEmpty(host) || host.equalsIgnoreCase(url.getHost())) {
            showOpenInBrowserDialog(getContext(), (dialog, which) -> onOpenInBrowserConfirmed(url, dialog, which), MyChartWebViewFragment.this::onExternalJumpCancelledDialog, MyChartWebViewFragment.this::onExternalJumpDismissed);
        } else {
            launchExternalApp(url, false);
        }
    }

    private void onOpenInBrowserConfirmed(Uri url, DialogInterface dialog, int which) {
        openExternalUrl(url.toString());
    }

    /**
     * The negative button closes the component unless a load error was recorded.
     */
    private void onExternalJumpCancelledDialog(DialogInterface dialog, int which) {
        if (getComponentHost() != null && !webErrorOccurred) {
            getComponentHost().dismissComponent(getId());
        }
    }

    private void onExternalJumpDismissed(DialogInterface dialog) {
        // After the positive button, closeOnResume is already set, so dismissing the dialog leaves
        // closing to onResume instead of dismissing here.
        if (getComponentHost() != null && !closeOnResume && !webErrorOccurred) {
            getComponentHost().dismissComponent(getId());
        }
    }

    private void openExternalUrl(String url) {
        // The audit entry is written only when a patient context is selected.
        IApplicationComponentAPI api = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);
        if (api != null && api.getSelectedPatientContext() != null) {
            AuditUtil.log(AuditUtil.createEntry(AuditUtil.E1MEntryType.ACTIVITY_OPENED_IN_BROWSER));
        }

        WebUtils.tryOpenExternalBrowser(requireActivity(), url);

        // Set so that returning from the browser dismisses this component in onResume; after a
        // load error it stays false.
        closeOnResume = !webErrorOccurred;
    }

    /**
     * The page is first asked whether it can close itself; if it cannot, it is asked whether it
     * can continue later.
     */
    private void onCanGoBackChecked(Boolean canGoBack) {
        if (canGoBack) {
            jsInterface.invokeMobileClose();
        } else {
            jsInterface.queryContinueLater(this::onLeaveCheckResult);
        }
    }

    /**
     * Also updates buttonHidden so the saved state and a re-created menu keep the same visibility.
     */
    private void onFinishLaterChecked(Boolean canEndLater) {
        buttonHidden = !canEndLater;
        closeMenuItem.setVisible(canEndLater);
    }

    /**
     * If the page cannot leave through its own continue-later button, the component closes through
     * onLoadFinishedOk.
     */
    private void onLeaveCheckResult(Boolean canLeaveThroughJavascript) {
        if (canLeaveThroughJavascript) {
            jsInterface.clickContinueLater();
        } else {
            onLoadFinishedOk();
        }
    }

    /**
     * With a bridge the page decides in onCloseChecked whether it closes itself or the component
     * closes.
     */
    protected void onCloseRequested() {
        if (this.jsInterface == null) {
            // If there's no javascript interface, there must be no connected
            // web view, so close without worry.
            onLoadFinishedOk();
        } else {
            this.jsInterface.queryMobileCloseAvailable(this::onCloseChecked);
        }
    }

    private void onCloseChecked(Boolean canClose) {
        if (canClose) {
            jsInterface.invokeMobileClose();
        } else {
            onLoadFinishedOk();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Non-allow-listed cookies are cleared only for web-args pages without a direct URL.
        if (this.hasWebArgs() && !WebSessionManager.isDirectUrlAvailable(webArgs.getUserContext())) {
            clearWebCookies();
        }

        manager.onDetach(this);

        // The client's timer is cancelled and the client dropped, so the null checks elsewhere
        // treat it as gone.
        if (this.webViewClient != null) {
            this.webViewClient.cancelTimer();
            this.webViewClient = null;
        }

        Optional.ofNullable(getContext()).ifPresent(
                context -> unregisterReceivers(context));

        // The stored observer may no longer be alive, and removing a listener from a dead observer
        // throws, hence the check.
        if (scrollObserver != null && scrollObserver.isAlive()) {
            scrollObserver.removeOnScrollChangedListener(scrollChangedListener);
        }
        scrollObserver = null;
        scrollChangedListener = null;

        // The web view is destroyed and its field nulled, so later callbacks that check webView do
        // nothing.
        if (webView != null) {
            this.webView.destroy();
        }

        this.webView = null;
    }

    /**
     * Only cookies for the scheme and host of currentUrl are cleared; nothing happens if no URL
     * was handled or the domain holds no cookies.
     */
    private void clearWebCookies() {
        if (StringUtils.isNullOrEmpty(currentUrl)) {
            return;
        }
        Uri uri = Uri.parse(currentUrl);
        String domain = uri.getScheme() + "://" + uri.getHost();
        if (StringUtils.isNullOrEmpty(domain)) {
            return;
        }
        Set allowList = CookieAllowListManager.getInstance().getAllowedCookies();
        CookieManager cookieManager = CookieManager.getInstance();
        String oldCookies = cookieManager.getCookie(domain);
        if (StringUtils.isNullOrEmpty(oldCookies)) {
            return;
        }
        // For example, "a=1; b=2; c" splits into "a=1", " b=2" and " c"; "c" has no value part and
        // is skipped, and names are trimmed before the allow-list check.
        String[] allCookies = oldCookies.split(";");
        for (String cookie : allCookies) {
            String[] cookieParts = cookie.split("=");
            if (cookieParts.length > 1) {
                String cookieName = cookieParts[0].trim();
                if (!allowList.contains(cookieName)) {
                    // Each cookie not on the allow list is overwritten with an empty value and an
                    // expiry date that has already passed, so the cookie manager drops it.
                    cookieManager.setCookie(domain, cookieName + "=; expires=Wed, 30 Dec 2015 23:59:59 GMT;");
                }
            }
        }
        // Flushing writes the cookie changes to storage at once.
        cookieManager.flush();
    }

    @Override
    public void onPause() {
        super.onPause();
        manager.onPause(this);

        if (webView != null) {
            // A finishing activity gets a blank page to stop the content; onPageFinished ignores
            // that page for pageLoaded.
            if (getActivity() != null && getActivity().isFinishing()) {
                webView.loadUrl("about:blank");
            } else {
                webView.onPause();
            }
        }

        if (bluetoothHelper != null) {
            bluetoothHelper.pause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (webView != null) {
            webView.onResume();
        }
        manager.onResume(this);
        // After a browser hand-off with web args, the home page is refreshed and the component
        // closes instead of refreshing the page.
        if (closeOnResume && hasWebArgs()) {
            Context context = getContext();
            IHomePageComponentAPI api = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.HomePage, IHomePageComponentAPI.class);
            if (api != null && context != null) {
                api.refreshHomePage(context);
            }
            if (getComponentHost() != null) {
                getComponentHost().dismissComponent(getId());
            }
        } else {
            refreshIfNeeded();
        }
        if (bluetoothHelper != null) {
            bluetoothHelper.resume();
        }
    }

    /**
     * Saves the web args, button visibility and closeOnResume; the refresh flags are not written
     * here.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(KEY_WEBVIEW_ARGS, webArgs);
        outState.putBoolean(KEY_HIDE_BUTTON, buttonHidden);
        outState.putBoolean(KEY_CLOSE_ON_RESUME, closeOnResume);
    }

    public void refreshIfNeeded() {
        // Only a pending reload is replayed for external launches; otherwise the session is
        // refreshed only after a real page load while resumed, with web args, an organization and
        // a web view.
        if (externalLaunch) {
            if (reloadPending) {
                reloadWebView();
                reloadPending = false;
            }
        } else if (pageLoaded && getActivity() != null && !getActivity().isFinishing() && isResumed() && webArgs != null
                && getOrganizationInfo() != null && webView != null) {
            IPEPerson person = webArgs.getPerson();
            IApplicationComponentAPI api = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);
            if (person != null && api != null) {
                api.onPersonSelected(getContext(), person);
            }
            if (getContext() != null && webArgs.getEncounterContext() != null) {
                WebSessionManager.updateCurrentSessionEncounter(getContext(), webArgs.getUserContext(), webArgs.getPatientContext(), webArgs.getEncounterContext());
            }
            // The outcome is handled in onSessionRefreshedOnResume.
            WebSessionManager.registerSessionListener(true, this::onSessionRefreshedOnResume);
        }
    }

    private void onSessionRefreshedOnResume(boolean success) {
        if (getActivity() != null && !getActivity().isFinishing() && webArgs != null && getOrganizationInfo() != null) {
            // A valid session replays a pending reload and hides the loading view; otherwise an
            // error is reported only while still resumed.
            boolean sessionValid = WebSessionManager.shouldRefreshSession(webArgs.getUserContext(), webArgs.getPatientContext(), webArgs.getEncounterContext(), getOrganizationInfo().isExternal());
            if (success && sessionValid) {
                if (reloadPending) {
                    reloadWebView();
                    reloadPending = false;
                }
                hideLoadingIndicator();
                return;
            }
            if (isResumed()) {
                manager.onMyChartError(this);
            }
        }
    }

    /**
     * Reloads the web view once the session is refreshed, or marks a reload as pending if the fragment is not resumed.
     */
    public void requestReload() {
        // When not resumed, only the flag is set, and refreshIfNeeded or the resume session check
        // replays the reload later.
        if (isResumed()) {
            WebSessionManager.registerSessionListener(true, this::onSessionRefreshedForReload);
            return;
        }
        reloadPending = true;
    }

    private void onSessionRefreshedForReload(boolean success) {
        if (webArgs != null && getOrganizationInfo() != null) {
            boolean sessionValid = WebSessionManager.shouldRefreshSession(webArgs.getUserContext(), webArgs.getPatientContext(), webArgs.getEncounterContext(), getOrganizationInfo().isExternal());
            if (success && sessionValid) {
                reloadWebView();
                return;
            }
            // A failed or invalid session leaves the reload pending, as does missing web args or
            // organization.
            reloadPending = true;
            return;
        }
        reloadPending = true;
    }

    public void reloadWebView() {
        if (webView != null) {
            webView.reload();
        }
    }

    public void stopLoading() {
        if (webView != null) {
            webView.stopLoading();
        }
    }

    public void hideLoadingIndicator() {
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
    }

    public void showLoadingIndicator() {
        if (loadingView != null) {
            loadingView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Provides the MyChartWebArgs after creation and starts loading.
     */
    public void setWebArgs(MyChartWebArgs args) {
        // Lets web args arrive after creation: the bridge is added if missing, then the
        // organization row is updated and loading starts.
        webArgs = args;

        if (getActivity() != null && webView != null && jsInterface == null) {
            jsInterface = new MyChartJavascriptInterface(getActivity(), webView,this);
            webView.addJavascriptInterface(jsInterface, "Android");
        }

        updateOrgInfoView();
        checkNetworkAndLoad();
    }

    public void evaluateScript(String script, OnAsyncActionCompleteListener callback) {
        if (webView != null) {
            // The callback receives the script result as a JSON-encoded string; with no web view
            // the callback is never called.
            webView.evaluateJavascript(script, (String data) -> {
                if (callback != null) {
                    callback.onComplete(data);
                }
            });
        }
    }

    @Override
    public void openPdf(Uri uri, String mimetype) {
        // PDFs go through the shared download path with -1 for an unknown content length and no
        // user agent or content disposition.
        MyChartWebViewFragmentKt.onDownloadStart(this, uri.toString(), null, null, mimetype, -1L);
    }

    public void setLoadLocked(boolean loadLocked) {
        if (webViewClient == null) {
            return;
        }
        // The client's navigation flag is the inverse of the lock; with no client, for example
        // after onDetach, the call does nothing.
        webViewClient.navigationEnabled = !loadLocked;
    }
}
