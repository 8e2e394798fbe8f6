/*
 * Shows signed-in web pages in a WebView and steers them by running JavaScript and by listening to
 * a bridge object that page scripts reach as "Android". A load starts when a caller queues a
 * request: the session manager's callback enters requestWebSession, which either asks a web
 * service for a direct URL or falls back to loadPendingRequest, whose first pass registers the
 * session and whose second pass requests a login token. The token or redirect answer goes to
 * loadSessionUrl, which sets baseUrl and the allowed hosts, and the next session callback,
 * onSessionReady, builds the view through setUpWebView. Back, close and continue-later presses run
 * a chain of page probes that ends, when nothing on the page answers, in going back in history,
 * clicking a workflow button or logging out. Page callbacks keep a timeout timer and a
 * loading-overlay timer, spot logout and workflow-marker URLs, and finish the activity after a
 * logout page.
 */
package epic.mychart.android.library.customactivities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brivitra.patientengagement.authentication.login.models.AuthenticationCompletedActionResult;
import com.brivitra.patientengagement.authentication.login.models.AuthenticationFailedActionResult;
import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI;
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;
import com.brivitra.patientengagement.core.component.IHomePageComponentAPI;
import com.brivitra.patientengagement.core.deeplink.DeepLinkFeatureIdentifier;
import com.brivitra.patientengagement.core.deeplink.DeepLinkUtil;
import com.brivitra.patientengagement.core.deeplink.IRemoteOrganizationSupport;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.mychartweb.FileDownloadArgs;
import com.brivitra.patientengagement.core.mychartweb.GetMyChartUrlResponse;
import com.brivitra.patientengagement.core.mychartweb.IWebSessionEventListener;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebArgs;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebErrorPages;
import com.brivitra.patientengagement.core.mychartweb.WebSessionManager;
import com.brivitra.patientengagement.core.mychartweb.WebSessionWebServiceAPI;
import com.brivitra.patientengagement.core.mychartweb.cache.WebViewDeepCache;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.OrganizationContext;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.utilities.DeviceUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.WebUtil;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.google.android.material.appbar.AppBarLayout;

import epic.mychart.android.library.R;
import epic.mychart.android.library.authentication.WPAPIAuthenticationManager;
import epic.mychart.android.library.customobjects.MyChartError;
import epic.mychart.android.library.deeplink.StartMyChartDeepLinkAction;
import epic.mychart.android.library.general.WPUser;
import epic.mychart.android.library.prelogin.WebServer;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.CommunityUtil;
import epic.mychart.android.library.utilities.DownloadUtil;
import epic.mychart.android.library.utilities.TextUtil;
import epic.mychart.android.library.utilities.UrlHelper;
import epic.mychart.android.library.utilities.XmlUtils;
import epic.mychart.android.library.webapp.GetLoginTokenResponse;
import epic.mychart.android.library.webapp.LoginTokenRequester;
import epic.mychart.android.library.webapp.Parameter;
import epic.mychart.android.library.webapp.WebAppBridge;
import epic.mychart.android.library.webapp.WebAppSessions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Web view activity that drives MyChart web pages through a JavaScript bridge.
 */
public class JavaScriptWebViewActivity extends TitledWebViewActivity implements WebAppBridge.WebAppListener,
        IRemoteOrganizationSupport, WebAppBridge.TitleListener, WebAppBridge.WebAppHost {

    /**
     * Built in setUpWebView and added to the page under the name "Android"; the probe methods
     * below set its PageEventCallback and then run a script that calls Android.findElement with a
     * count or test expression, and the callback just set decides the next step.
     */
    protected WebAppBridge jsBridge;
    /**
     * Holds the last URL whose moworkflow query parameter equals start, compared ignoring case, as
     * handleWorkflowUrl records it.
     */
    protected String workflowStartUrl;
    protected RelativeLayout webViewContainer;
    protected View loadingContainer;
    /**
     * Yields 1 when at least one visible previous-step button is not styled display none, and 0
     * otherwise, including when jQuery throws; handlePreviousStep passes it to
     * Android.findElement.
     */
    protected final String previousStepVisibleScript = "(function(){try{var n=0;$('.button.previousstep').filter(':visible').each(function(){if($(this).css('display')!=='none'){n=1;return;}});return n;}catch(err){return 0;}})()";
    /**
     * Clicks only the first visible previous-step button that is not display none, since returning
     * false ends the jQuery each loop; if the script throws, it calls Android.closeWindow instead.
     */
    protected final String clickPreviousStepScript = "try{$('.button.previousstep').filter(':visible').each(function(){if($(this).css('display')==='none'){return;}$(this).click();return false;});}catch(err){Android.closeWindow();}";
    /**
     * Counts elements carrying both the button and cancelworkflow classes;
     * getCancelWorkflowCountScript returns it unless a subclass overrides that method.
     */
    protected final String cancelWorkflowCountScript = "document.getElementsByClassName('button cancelworkflow').length";
    /**
     * Clicks the first such element; when there is none, [0] is undefined, calling click on it
     * throws, and the catch calls Android.closeWindow.
     */
    protected final String clickCancelWorkflowScript = "try{document.getElementsByClassName('button cancelworkflow')[0].click();}catch(err){Android.closeWindow();}";
    /**
     * Counts continue-later buttons; checkContinueLater reaches it through getContinueLaterScript,
     * while handleContinueLater uses this field directly.
     */
    protected final String continueLaterCountScript = "document.getElementsByClassName('button continuelater').length";
    protected final String clickContinueLaterScript = "try{document.getElementsByClassName('button continuelater')[0].click();}catch(err){Android.closeWindow();}";
    /**
     * Counts elements with the Popup class; checkPopups treats only the answer "1" as a popup, so
     * with two such elements the answer "2" sends the press on to the mobile back checks instead.
     */
    protected final String popupCountScript = "document.getElementsByClassName('Popup').length";
    /**
     * Counts elements matching either .childOrgPopup or .editrelpopup; handlePopups likewise acts
     * only on the exact answer "1".
     */
    protected final String childOrgPopupCountScript = "document.querySelectorAll('.childOrgPopup, .editrelpopup').length";
    /**
     * Clicks every visible lightbox overlay; handlePopups runs it when its popup probe finds an
     * element.
     */
    protected final String closeLightboxScript = "try{$(\".lightbox_overlay:visible\").each(function(index){$(this).click();});}catch(err){Android.closeWindow();}";
    /**
     * Navigates through the page's makeLink helper to the logout path with skipCommunityLogout
     * set; if makeLink throws, it calls Android.closeWindow instead.
     */
    protected final String logoutScript = "try{makeLink('Home/Logout?skipCommunityLogout=1');}catch(err){Android.closeWindow();}";
    /**
     * The same makeLink call as a bare expression; logoutSession passes its value to
     * Android.getUriPath, and the LoadCallback set there turns a received path into a full URL on
     * baseUrl's scheme and host.
     */
    protected final String logoutCallScript = "makeLink('Home/Logout?skipCommunityLogout=1')";
    /**
     * Fires a jQuery "mobile_back" event on the window through the page's $afe.jq object.
     */
    protected final String triggerMobileBackScript = "$afe.jq(window).trigger(\"mobile_back\");";
    /**
     * Answers the string "true" only when jQuery's internal event data lists a mobile_back
     * handler; otherwise the function returns undefined, which evaluateJavascript reports as
     * "null".
     */
    protected final String hasMobileBackHandlerScript = "(function(){if($._data(window, \"events\") && $._data(window, \"events\")['mobile_back']) {return \"true\"}})();";
    /**
     * Answers "true" or "false" as strings depending on whether the page exposes an onMobileBack
     * function; evaluateJavascript JSON-encodes strings, so callers compare against "\"true\""
     * with the quotes.
     */
    protected final String isMobileBackAvailableScript = "(function() {if(window.EpicPx != null && window.EpicPx.MobileIntegration != null && window.EpicPx.MobileIntegration.onMobileBack) {return \"true\"}return \"false\";})();";
    /**
     * Calls the page's onMobileBack function; checkPopups runs it only after the previous script
     * answered "\"true\"".
     */
    protected final String invokeMobileBackScript = "window.EpicPx.MobileIntegration.onMobileBack();";
    /**
     * Becomes true on the first page load that is not a logout page; until then back, close and
     * continue-later presses simply finish, and onWorkflowComplete clears it again.
     */
    protected boolean hasLoadedPage = false;
    /**
     * Set when a back or close press starts its probe chain and cleared by the next page load that
     * is not an error page.
     */
    protected boolean isNavigatingBack = false;
    /**
     * Set by handleUrlOverride once a logout URL is seen; after that the next page load or
     * unhandled navigation finishes the activity, and onPageStart starts no timeout.
     */
    protected boolean isLogoutPage = false;
    /**
     * Read by shouldShowMenu; checkContinueLater flips it to match whether the page has a
     * continue-later button.
     */
    protected boolean isNavigationEnabled = true;
    /**
     * Pushes an entry with isSupported true into the page's list of mobile digital wallets when
     * that list exists; each call appends, so repeated toggles add entries rather than replace
     * one.
     */
    private final String enableDigitalWalletScript = "try {if ($$WP && $$WP.Payments && $$WP.Payments.MobileSupportedDigitalWallets != null) {$$WP.Payments.MobileSupportedDigitalWallets.push({digitalWallet: 2, isSupported: true});}} catch(err) { return String(err); }";
    /**
     * Same as the enable script but pushes isSupported false; onDigitalWalletChanged picks between
     * the two.
     */
    private final String disableDigitalWalletScript = "try {if ($$WP && $$WP.Payments && $$WP.Payments.MobileSupportedDigitalWallets != null) {$$WP.Payments.MobileSupportedDigitalWallets.push({digitalWallet: 2, isSupported: false});}} catch(err) { return String(err); }";
    private String referrerBaseUrl;
    /**
     * Set while the download prompt is up; onWebViewError returns early while it is true.
     */
    protected boolean isDownloading = false;
    /**
     * Mirrors the boolean last passed to setActivityResult.
     */
    protected boolean resultOk;
    /**
     * The patient a subclass sets for the web session; when null, the context index's patient.
     */
    protected PatientContext patientContext;
    /**
     * The page address that createUrl took from a web app's login token response.
     */
    protected String url;
    /**
     * Parsed by createUrl; requestWebView reads its hosts, sign-in data and organization, so
     * createUrl has to run first.
     */
    private GetLoginTokenResponse webAppResponse;
    /**
     * Set when handleUrlResponse loads a redirect; a later login redirect then runs the queued
     * request instead of showing an error and finishing.
     */
    private boolean isRequestPending;
    /**
     * Splits loadPendingRequest into two passes: the first only notifies and registers the
     * session, the second requests the login token.
     */
    private boolean isSessionInitialized;
    /**
     * The request built by requestWebSession; loadPendingRequest reads it for the token request
     * and clears it once that request is issued.
     */
    private PendingWebRequest pendingRequest;
    private LinearLayout orgInfoView;
    private ImageView orgIconView;
    private TextView orgNameView;
    private IWebSessionEventListener sessionListener;
    /**
     * Replaced by each queueWebSessionRequest call; it forwards the session manager's success flag
     * into requestWebSession together with that call's arguments.
     */
    private IWebSessionEventListener loginListener;
    /**
     * Set by requestWebSession when the request does not skip the session and the organization has
     * a direct URL; it chooses between a JavaScript logout and a plain finish, and decides whether
     * onPause clears the session or onDestroy clears cookies.
     */
    private boolean isSessionActive;
    /**
     * Starts as a default object and is replaced from the intent's h2g_org_id parameter, from a
     * login token response, or from loadSessionUrl's argument when that is not null.
     */
    protected OrganizationInfo organizationInfo = new OrganizationInfo();

    /**
     * Lets only one back or continue-later press start a probe chain at a time: getAndSet(true)
     * admits the first press, and loadUrl, which every runJavascript call goes through, and
     * handleBackNavigation's goBack set it back to false.
     */
    protected final AtomicBoolean backPressGuard = new AtomicBoolean(false);
    /**
     * Fires a server error 20 seconds after a page starts loading unless onPageLoaded or the next
     * onPageStart cancels it first.
     */
    private Timer pageTimeoutTimer = null;
    /**
     * Non-null while a load is in progress and the one-second overlay delay is pending or has
     * already fired.
     */
    private Timer loadingTimer = null;

    protected void handleWorkflowUrl(String url) {
        Uri tempUri = Uri.parse(url);
        Set<String> parameters = tempUri.getQueryParameterNames();
        if (parameters.contains("moworkflow")) {
            String moWorkflow = tempUri.getQueryParameter("moworkflow");
            if (moWorkflow != null) {
                if (moWorkflow.equalsIgnoreCase("complete")) {
                    onWorkflowComplete(tempUri);
                } else if (moWorkflow.equalsIgnoreCase("completeandclose")) {
                    onWorkflowCompleteAndClose(tempUri);
                } else if (moWorkflow.equalsIgnoreCase("start")) {
                    workflowStartUrl = tempUri.toString();
                }
            }
        }
    }

    /**
     * Only records the result with no data intent; nothing here finishes the activity.
     */
    protected void finishWithResult(boolean result) {
        setActivityResult(result, null);
    }

    /**
     * Handles only http and https URLs; when one is a login redirect it either runs the queued
     * request, if handleUrlResponse left one pending, or shows a server-error toast and finishes,
     * and in both cases returns true so handleUrlOverride skips its other checks.
     */
    protected boolean handleLoginRedirect(String url) {
        Uri tempUri = Uri.parse(url);
        if (tempUri != null) {
            String protocol = tempUri.getScheme();
            if (protocol != null && (protocol.equals("http") || protocol.equals("https"))) {
                if (isLoginRedirect(tempUri)) {
                    // Clearing the flag here means a second login redirect in the same activity is
                    // treated as a failure and finishes.
                    if (isRequestPending) {
                        isRequestPending = false;
                        loadPendingRequest();
                    } else {
                        Toast.makeText(this, getResources().getString(R.string.wp_generic_servererror), Toast.LENGTH_SHORT).show();
                        finish();
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Determines whether the given URL is a valid, non-error URL.
     *
     * @param url The URL we've navigated to after a page load.
     * @return true if the given URL is a valid, non-error URL; false if it points to an error.
     */
    protected boolean isNotErrorPage(String url) {
        return !MyChartWebErrorPages.isErrorUrl(url);
    }

    /**
     * Runs in two passes driven by isSessionInitialized. The first pass notifies the session
     * manager and registers onSessionResult, which calls back into this method; the second pass
     * asks LoginTokenRequester for a token with the queued request's fields and loads the answer
     * through loadSessionUrl.
     */
    private void loadPendingRequest() {
        // A finishing activity gets no further loading or error toasts.
        if (isFinishing()) return;

        // With no queued request, for example when this runs again after the token request cleared
        // it, the user sees a server-error toast and the activity finishes.
        if (pendingRequest == null || getBaseContext() == null) {
            Toast.makeText(this, getResources().getString(R.string.wp_generic_servererror), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        isRequestPending = false;
        try {
            if (!isSessionInitialized) {
                isSessionInitialized = true;
                WebSessionManager.notifyActiveSession(getBaseContext());
                // The registered callback ignores its result, so the second pass runs whether or
                // not the session notification succeeded.
                WebSessionManager.registerSessionListener(true, this::onSessionResult);
            } else {
                LoginTokenRequester.requestLoginToken(null, pendingRequest.getUrl(),
                        pendingRequest.getQueryParameters(),
                        pendingRequest.isRequiresAuth(),
                        pendingRequest.getContextIndex(),
                        new LoginTokenRequester.LoginTokenCallback() {
                            @Override
                            public void onLoginError(MyChartError error) {
                                showErrorResponse(error, true);
                            }

                            @Override
                            public void onLoginSuccess(String response, boolean hasNoInternetConnection) {
                                // The token answer is XML; its first response element of the named
                                // type is read into the response object.
                                GetLoginTokenResponse tokenResponse = (GetLoginTokenResponse) XmlUtils.parseFirstObject(response, "GetMyChartLoginTokenResponse", GetLoginTokenResponse.class);
                                boolean isActive = isApplicationActive();
                                // An organization in the answer replaces the current one and
                                // refreshes the header. Printing stays off when the app lacks
                                // printing permission, or when the organization is external and
                                // the answer says external is not supported; with permission, an
                                // external organization and no support, setPrintEnabled gets
                                // false.
                                if (tokenResponse.getOrganizationInfo() != null) {
                                    organizationInfo = tokenResponse.getOrganizationInfo();
                                    updateOrgInfoView(JavaScriptWebViewActivity.this);
                                    if (organizationInfo != null && organizationInfo.isExternal() && !tokenResponse.isExternalSupported()) {
                                        isActive = false;
                                    }
                                }
                                setPrintEnabled(isActive);

                                // Registers the answer's URL with the web view deep cache as an
                                // authentication site before the page is loaded.
                                WebViewDeepCache.addAuthenticationSite(tokenResponse.getUrl());
                                loadSessionUrl(tokenResponse.getUrl(), tokenResponse.getAllowedHosts(),
                                        tokenResponse.isSsoPost(), tokenResponse.getUriEncodedSsoPostData(),
                                        tokenResponse.getOrganizationInfo());
                            }
                        }, pendingRequest.isSkipSession(), pendingRequest.getOrganizationId());
                // Cleared right after the request is issued, before its callback runs, so only a
                // newly queued request can pass the null check above on a later call.
                pendingRequest = null;
            }
        } catch (IOException exception) {
            MyChartError myChartError = new MyChartError();
            myChartError.setException(exception);
            showErrorResponse(myChartError, true);
        }
    }

    /**
     * Loads the given URL in the Webview
     *
     * @param url the URL of the Webview
     */
    private void loadUrl(String url) {
        // Before setUpWebView has run, webView may be null and the load is skipped, but the back
        // guard is still released.
        if (webView != null) {
            webView.loadUrl(url);
        }
        backPressGuard.set(false);
    }

    private void setTitleText(String title) {
        setTitle(title);
    }

    /**
     * Clears cookies for the scheme and host that onPageLoaded recorded.
     */
    private void clearWebSessionData() {
        UrlHelper.clearCookies(referrerBaseUrl, true);
    }

    /**
     * Lets the anonymous token callback in loadPendingRequest refresh the header views of the
     * given activity.
     */
    static void updateOrgInfoView(JavaScriptWebViewActivity context) {
        context.setUpOrgInfoView();
    }

    /**
     * The registered callback, onSessionReady, builds the web view once baseUrl is known;
     * loadContent and loadSessionUrl both call this.
     */
    protected final void registerSessionListener() {
        sessionListener = this::onSessionReady;
        WebSessionManager.registerSessionListener(sessionListener);
    }

    protected void setUpWebView() {
        super.loadContent();
        setUpOrgInfoView();

        webViewContainer = findViewById(R.id.wp_web_view_container);
        if (allowedHosts == null) {
            Uri base = Uri.parse(baseUrl);
            if (base != null) {
                String host = base.getHost();
                if (!TextUtil.isNullOrEmpty(host)) {
                    allowedHosts = new ArrayList<>();
                    allowedHosts.add(host);
                }
            }
        }

        jsBridge = new WebAppBridge(this);
        // Downloads are wired up only when shouldDownloadFiles allows it, which this class always
        // does.
        if (shouldDownloadFiles()) {
            webView.setDownloadListener(createDownloadListener());
            jsBridge.setDownloadEnabled(true);
        }
        // Digital wallet changes reported by the bridge become the enable or disable script.
        jsBridge.setDigitalWalletListener(this::onDigitalWalletChanged);
        jsBridge.setWebAppListener(this);
        jsBridge.setWebAppHost(this);
        jsBridge.setTitleListener(this);
        // "Android" is the name every injected script uses for callbacks such as findElement,
        // closeWindow and getUriPath.
        webView.addJavascriptInterface(jsBridge, "Android");
    }

    /**
     * First step of a back press, tried in order: exactly one Popup element goes to handlePopups;
     * otherwise a page-level onMobileBack function is invoked; otherwise a jQuery mobile_back
     * handler is triggered; and only when none exists does handleBackNavigation use history or
     * workflow buttons. Each check runs inside the previous one's callback, so they run one after
     * another.
     */
    private void checkPopups() {
        webView.evaluateJavascript(popupCountScript, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                if (!TextUtil.isNullOrEmpty(value) && value.equals("1")) {
                    handlePopups();
                } else {
                    webView.evaluateJavascript(isMobileBackAvailableScript, new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String value) {
                            // evaluateJavascript returns results JSON-encoded, so a script
                            // returning the string true arrives as "\"true\"" with its quotes.
                            if (!TextUtil.isNullOrEmpty(value) && value.equals("\"true\"")) {
                                runJavascript("javascript:(function(){" + invokeMobileBackScript + "})()");
                            } else {
                                webView.evaluateJavascript(hasMobileBackHandlerScript, new ValueCallback<String>() {
                                    @Override
                                    public void onReceiveValue(String value) {
                                        if (!TextUtil.isNullOrEmpty(value) && value.equals("\"true\"")) {
                                            runJavascript("javascript:(function(){" + triggerMobileBackScript + "})()");
                                        } else {
                                            handleBackNavigation();
                                        }
                                    }
                                });
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * evaluateJavascript has to be called on the UI thread, and shouldInterceptBack hands the
     * chain off through here.
     */
    private void checkPopupsOnUi() {
        runOnUiThread(() -> checkPopups());
    }

    /**
     * Sets up the org info views.
     */
    private void setUpOrgInfoView() {
        // Finds the header views on every call; only an external organization makes the header
        // visible with its logo and name, and nothing here hides it again.
        orgInfoView = findViewById(R.id.webview_orgInfoView);
        orgIconView = findViewById(R.id.webview_orgIconView);
        orgNameView = findViewById(R.id.webview_orgNameView);
        // Show the org info view for an external organization
        if (organizationInfo.isExternal()) {
            orgInfoView.setVisibility(View.VISIBLE);
            CommunityUtil.loadOrgLogo(this, organizationInfo, orgIconView);
            orgNameView.setText(organizationInfo.getOrganizationName());
        }
    }

    private void showServerErrorToast() {
        Toast.makeText(this, R.string.wp_generic_servererror, Toast.LENGTH_SHORT).show();
    }

    /**
     * The session result is ignored; the web view is set up either way, once the page's address is known (a
     * subclass whose readIntentExtras queued a session request has none yet when loadContent registers; loadSessionUrl
     * registers again).
     */
    private void onSessionReady(boolean result) {
        if (baseUrl != null) {
            setUpWebView();
        }
    }

    /**
     * Turns on printing when the app has printing permission. An empty redirect URL falls back to
     * the token flow; otherwise the redirect is loaded with isRequestPending set, so that when the
     * site later redirects to its login page handleLoginRedirect runs the queued request.
     */
    private void handleUrlResponse(GetMyChartUrlResponse response) {
        if (isApplicationActive()) {
            setPrintEnabled(true);
        }

        if(StringUtils.isNullOrEmpty(response.getRedirectUrl())) {
            loadPendingRequest();
        } else {
            isRequestPending = true;
            loadSessionUrl(response.getRedirectUrl(), response.getAllowedHosts(), false, "", null);
        }
    }

    /**
     * A failed URL request shows nothing; it falls back to the login token flow.
     */
    private void handleUrlFailure(WebServiceFailedException e) {
        loadPendingRequest();
    }

    /**
     * Downloads are offered only for URLs on baseUrl's host, compared ignoring case, whose mode
     * parameter is not the customer-service feature string; anything else is ignored without a
     * prompt. isDownloading stays true until the dialog is dismissed, so onWebViewError skips
     * errors in the meantime.
     */
    private void onFileDownload(String url, String userAgent, String contentDisposition,
                                String mimetype, long contentLength) {
        if (null != url) {
            Uri uri = Uri.parse(url);
            if (uri != null && !DeepLinkFeatureIdentifier.CUSTOMER_SERVICE.getFeatureString().equalsIgnoreCase(uri.getQueryParameter("mode")) &&
                    !TextUtil.isNullOrEmpty(uri.getHost()) && uri.getHost().equalsIgnoreCase(Uri.parse(baseUrl).getHost())) {
                isDownloading = true;
                androidx.appcompat.app.AlertDialog.Builder aDialog = new androidx.appcompat.app.AlertDialog.Builder(this);
                FileDownloadArgs fileDownloadArgs = new FileDownloadArgs(uri, userAgent, contentDisposition, mimetype, contentLength);

                // The current organization is read when the prompt is built, not when the user
                // confirms.
                Context context = this;
                OrganizationContext currentOrg = ContextProvider.getInstance().getOrganizationContext();
                aDialog.setMessage(getString(R.string.wp_webview_download_prompt))
                        .setPositiveButton(getString(R.string.wp_generic_yes), (dialog, which)
                                -> {
                            WPAPIAuthenticationManager.getSharedInstance().runWithAuthentication(context, new com.brivitra.patientengagement.authentication.login.interfaces.IAuthenticationStatusListener() {
                                @Override
                                public void onAuthenticationCompleted(AuthenticationCompletedActionResult actionResult) {
                                    String downloadUrl;
                                    if (StartMyChartDeepLinkAction.getMyChartDownloadOverrideSupplier().get()) {
                                        downloadUrl = DeepLinkUtil.appendOrgId(fileDownloadArgs.getUri().toString(), currentOrg.getOrganization().getIdentifier()).toString();
                                    } else if (fileDownloadArgs.getUri().toString().toLowerCase(Locale.US).startsWith("href:") ||
                                            fileDownloadArgs.getUri().toString().toLowerCase(Locale.US).startsWith("javascript:")) {
                                        downloadUrl = fileDownloadArgs.getUri().toString();
                                    } else {
                                        downloadUrl = fileDownloadArgs.getUri().getPath();
                                    }
                                    String token = actionResult.getBearerToken();
                                    // Without a bearer token the download waits for the next
                                    // session callback and runs, with no token, only if that
                                    // callback reports success; a failure shows a file error
                                    // toast.
                                    if (token == null) {
                                        WebSessionManager.registerSessionListener(false, result -> {
                                            if (result) {
                                                DownloadUtil.safeDownloadWithBitmap(webView, JavaScriptWebViewActivity.this, fileDownloadArgs.getBitmap(), Uri.parse(downloadUrl),
                                                        fileDownloadArgs.getUserAgent(), fileDownloadArgs.getContentDisposition(), fileDownloadArgs.getMimetype(), null);
                                            } else {
                                                Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.wp_show_file_error), Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                    } else {
                                        DownloadUtil.safeDownloadWithBitmap(webView, JavaScriptWebViewActivity.this, fileDownloadArgs.getBitmap(), Uri.parse(downloadUrl), fileDownloadArgs.getUserAgent(),
                                                fileDownloadArgs.getContentDisposition(), fileDownloadArgs.getMimetype(), token);
                                    }
                                }

                                @Override
                                public void onAuthenticationFailed(AuthenticationFailedActionResult actionResult) {
                                    // Calls the page's DownloadCompleted function before showing
                                    // the file error toast.
                                    runJavascript("javascript:(function(){DownloadCompleted()})()");
                                    Toast.makeText(JavaScriptWebViewActivity.this, R.string.wp_show_file_error, Toast.LENGTH_SHORT).show();
                                }
                            });
                        })
                        .setNegativeButton(getString(R.string.wp_generic_no), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Declining only dismisses any progress indicator; the dismiss
                                // listener below then clears isDownloading.
                                dismissProgressIfShowing();
                            }
                        })
                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                isDownloading = false;
                            }
                        });
                aDialog.show();
            }
        }
    }

    /**
     * Queues the request, then picks how to get its page: when the call was not successful, the
     * session cannot be reused or no direct URL is available, it goes straight to
     * loadPendingRequest; otherwise it asks the web session service for a URL.
     * queueWebSessionRequest passes its isExternalOrg flag as skipSession, so
     * external-organization requests always take the token path.
     */
    private void requestWebSession(String url, List queryParameters, boolean requiresAuth,
                                   int contextIndex, boolean skipSession, String organizationId, boolean isSuccessful) {
        // Try to load the web session from the Web Session API.
        pendingRequest = new PendingWebRequest(url, queryParameters, requiresAuth, contextIndex, skipSession, organizationId);
        // Evaluated before the early return, so isSessionActive is false for every skipped request
        // and steers logout and cleanup later.
        isSessionActive = !skipSession && WebSessionManager.isDirectUrlAvailable(ContextProvider.getInstance().getOrganizationContext());
        if (!isSuccessful || !isSessionReusable(skipSession) || !isSessionActive) {
            loadPendingRequest();
            return;
        }

        UserContext userContext = ContextProvider.getInstance().getUserContext(WebServer.currentServer, WPUser.getCurrentUser());
        // A patient set with setPatientContext wins; otherwise the patient at contextIndex of the
        // current user is used.
        PatientContext patientContext = this.patientContext != null ? this.patientContext : ContextProvider.getInstance().getPatientContext(WebServer.currentServer,
                WPUser.getCurrentUser(), WPUser.getCurrentUserOrNew().getPatientAt(contextIndex));
        ArrayList<com.brivitra.patientengagement.core.mychartweb.Parameter> parameters = null;
        // The bridge's Parameter objects are copied into the session service's own Parameter type;
        // a null list stays null.
        if (queryParameters != null) {
            parameters = new ArrayList<>();
            for (Parameter parameter : (List<Parameter>) queryParameters) {
                parameters.add(new com.brivitra.patientengagement.core.mychartweb.Parameter(parameter.getName(), parameter.getValue()));
            }
        }

        // Without a user context no service request is built and the token flow runs instead.
        IWebService request = (userContext == null) ? null : WebSessionWebServiceAPI.createMyChartUrlWebService(new MyChartWebArgs(userContext, patientContext, url, parameters));
        if (request != null)
            request.setCompleteListener(response -> handleUrlResponse((GetMyChartUrlResponse) response))
                    .setErrorListener(this::handleUrlFailure)
                    .run();
        else
            loadPendingRequest();
    }

    private void onDigitalWalletChanged(boolean isChecked) {
        if (isChecked) {
            enableDigitalWallets();
        } else {
            disableDigitalWallets();
        }
    }

    /**
     * The result is ignored; the second pass of loadPendingRequest runs either way.
     */
    private void onSessionResult(boolean result) {
        loadPendingRequest();
    }

    /**
     * All the checks below must pass; for instance an active context id of 1 while getWebContextId
     * returns 0 fails, and requestWebSession then uses the token flow.
     */
    private boolean isSessionReusable(boolean skipSession) {
        if (skipSession)
            return false;

        // The OrganizationContext must still be the one of the Web Session API.
        if (!WebSessionManager.isDirectUrlAvailable(ContextProvider.getInstance().getOrganizationContext()))
            return false;

        // The Web Session must still be alive.
        if (!WebSessionManager.hasActiveSession())
            return false;

        // The active Web Session context id must match the current one.
        return WebAppSessions.getActiveContextId() == getWebContextId();
    }

    /**
     * Page scripts run by loading "javascript:" URLs on the UI thread, and each one also releases
     * the back guard through loadUrl.
     */
    protected void runJavascript(String jsCommand) {
        runOnUiThread(() -> loadUrl(jsCommand));
    }

    /**
     * Same as logoutSession; handleCancelWorkflow reaches logout through this method, while
     * handleContinueLater calls logoutSession directly.
     */
    protected void logoutWithFinish() {
        logoutSession();
    }

    protected boolean isLogoutUrl(String url) {
        Uri tempUri = Uri.parse(url);
        String path = tempUri.getLastPathSegment();
        if (TextUtil.isNullOrEmpty(path))
            return false;

        if (path.equalsIgnoreCase("bye.asp"))
            return true;

        String urlLower = TextUtil.toLowerCase(url);
        return urlLower.contains("action=logout");
    }

    /**
     * Ends the web session and the activity. The LoadCallback turns the path that the logout
     * script reports into a full URL on baseUrl's scheme and host and loads it, and finishes when
     * the page closes its window. The JavaScript logout runs only when no direct web session is
     * active and the sign-in is not headless; otherwise the activity just finishes.
     */
    protected void logoutSession() {
        if (jsBridge != null) {
            jsBridge.setLoadCallback(new WebAppBridge.LoadCallback() {
                @Override
                public void onPathReceived(final String path) {
                    Uri tempUri = Uri.parse(baseUrl);
                    runJavascript(tempUri.getScheme() + "://" + tempUri.getHost() + path);
                }

                @Override
                public void onWindowClosed() {
                    finish();
                }
            });
        }

        IAuthenticationComponentAPI authAPI = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.Authentication, IAuthenticationComponentAPI.class);
        // A missing authentication component counts as not headless.
        boolean supportsHeadlessLogout = Optional.ofNullable(authAPI).map(api -> api.isCurrentSessionHeadlessAuth()).orElse(false);

        // If the WebSessionManager isn't active, we can explicitly logout of the WebView's session.
        if (!isSessionActive && !supportsHeadlessLogout) {
            runJavascript("javascript:(function(){" + logoutScript + "Android.getUriPath(" + logoutCallScript + ");})()");
        } else {
            finish();
        }
    }

    protected void enableDigitalWallets() {
        runJavascript("javascript:(function(){" + enableDigitalWalletScript + "})()");
    }

    protected void disableDigitalWallets() {
        runJavascript("javascript:(function(){" + disableDigitalWalletScript + "})()");
    }

    /**
     * Returning false leaves the web view without the download listener and without calling
     * setDownloadEnabled.
     */
    protected boolean shouldDownloadFiles() {
        return true;
    }

    /**
     * Last native step of a back press: history first, and only when there is no history the
     * page's previous-step, cancel and logout chain.
     */
    protected void handleBackNavigation() {
        if (webView.canGoBack()) {
            webView.goBack();
            backPressGuard.set(false);
        } else {
            handlePreviousStep();
        }
    }

    @Override
    protected void finishLater() {
        if (!hasLoadedPage) {
            finish();
            return;
        }

        if (!backPressGuard.getAndSet(true)) {
            isNavigatingBack = true;
            handleContinueLater();
        }
    }

    @Override
    protected void onCloseRequested() {
        if (!hasLoadedPage) {
            finish();
            return;
        }

        isNavigatingBack = true;
        logoutSession();
    }

    protected DownloadListener createDownloadListener() {
        // Every WebView download goes to onFileDownload, which checks host and mode before
        // prompting.
        return (url, userAgent, contentDisposition, mimetype, contentLength) -> {
            onFileDownload(url, userAgent, contentDisposition, mimetype, contentLength);
        };
    }

    /**
     * Used only by checkContinueLater; handleContinueLater reads continueLaterCountScript
     * directly.
     */
    protected String getContinueLaterScript() {
        return continueLaterCountScript;
    }

    /**
     * The cancel pair drives handleCancelWorkflow: the count script decides found or not found,
     * and the click script acts on a find.
     */
    protected String getCancelWorkflowClickScript() {
        return clickCancelWorkflowScript;
    }

    protected String getCancelWorkflowCountScript() {
        return cancelWorkflowCountScript;
    }

    /**
     * A script whose truthy result on a loaded page completes the workflow, as a moworkflow=complete
     * URL does; subclasses add the markers of their pages.
     */
    protected String getWorkflowCompleteScript() {
        return "false";
    }

    protected void setPatientContext(PatientContext patientContext) {
        this.patientContext = patientContext;
    }

    /**
     * Takes the page address from a web app's login token response (GetMyChartLoginTokenResponse);
     * null when the response holds none.
     */
    protected void createUrl(String webAppJSON) {
        webAppResponse = (GetLoginTokenResponse) XmlUtils.parseFirstObject(webAppJSON, "GetMyChartLoginTokenResponse", GetLoginTokenResponse.class);
        url = webAppResponse == null ? null : webAppResponse.getUrl();
    }

    /**
     * Loads the page that createUrl found, with the allowed hosts and sign-in data of its response.
     */
    protected void requestWebView() {
        loadSessionUrl(url, webAppResponse.getAllowedHosts(), webAppResponse.isSsoPost(),
                webAppResponse.getUriEncodedSsoPostData(), webAppResponse.getOrganizationInfo());
    }

    /**
     * The web app answered without a page to show.
     */
    protected void showUnknownPageState() {
        showServerError();
    }

    /**
     * Runs only when the inherited button field equals 2; the probe shows the menu when a
     * continue-later button exists and hides it when none does, calling invalidateMenu only when
     * the flag actually changes.
     */
    protected void checkContinueLater() {
        if (button == 2) {
            jsBridge.setPageEventCallback(new WebAppBridge.PageEventCallback() {
                @Override
                public void onElementFound() {
                    if (!isNavigationEnabled) {
                        isNavigationEnabled = true;
                        invalidateMenu();
                    }
                }

                @Override
                public void onElementNotFound() {
                    if (isNavigationEnabled) {
                        isNavigationEnabled = false;
                        invalidateMenu();
                    }
                }
            });
            runJavascript("javascript:(function(){Android.findElement(" + getContinueLaterScript() + ");})()");
        }
    }

    /**
     * The web context id is the current proxy index; loadWebSession and isSessionReusable both use
     * it.
     */
    protected int getWebContextId() {
        return WPUser.getProxyIndex();
    }

    public void invalidateMenu() {
        invalidateOptionsMenu();
    }

    @Override
    protected void loadContent() {
        // onLoadProgress shows and hides this container, so it is found here before any page can
        // report progress.
        loadingContainer = findViewById(R.id.Loading_Container);
        registerSessionListener();
        // Running setUpWebView on the callback from registerSessionListener instead of the one here
    }

    @Override
    protected void readIntentExtras(Intent intent) {
        super.readIntentExtras(intent);
        if (intent.hasExtra("queryparameters")) {
            ArrayList<Parameter> queryParams = intent.getParcelableArrayListExtra("queryparameters");
            if (queryParams != null && !queryParams.isEmpty()) {
                for (Parameter param : queryParams) {
                    if ("h2g_org_id".equalsIgnoreCase(param.getName())) {
                        organizationInfo = new OrganizationInfo(param.getValue(), "", true);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Printing permission comes from the application component; without that component printing
     * counts as not allowed.
     */
    protected boolean isApplicationActive() {
        IApplicationComponentAPI applicationComponentAPI = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);
        if (applicationComponentAPI == null) {
            return false;
        }
        return applicationComponentAPI.hasPrintingPermission();
    }

    @Override
    public boolean shouldInterceptBack() {
        if (!hasLoadedPage) {
            finish();
            return true;
        }
        if (!backPressGuard.getAndSet(true)) {
            isNavigatingBack = true;
            checkPopupsOnUi();
        }
        return true;
    }

    @Override
    protected void onLoadProgress(WebView view, int progress) {
        if (progress != 100) {
            if (loadingTimer != null) {
                return;
            }
            // Display the loading view if the page takes too long to load.
            view.setClickable(false);
            loadingTimer = new Timer();
            loadingTimer.schedule(new TimerTask() {
                private void showLoadingContainer() {
                    setWebViewAlpha(false);
                    loadingContainer.setVisibility(View.VISIBLE);
                }

                @Override
                public void run() {
                    // The timer runs on its own thread, so the view changes are posted to the UI
                    // thread.
                    runOnUiThread(() -> showLoadingContainer());
                }
            }, 1000);
            return;
        }

        if (loadingTimer != null) {
            loadingTimer.cancel();
            loadingTimer = null;
        }
        if (loadingContainer.getVisibility() == View.VISIBLE) {
            loadingContainer.setVisibility(View.GONE);
            setWebViewAlpha(true);
        }
        view.setClickable(true);
    }

    /**
     * Called when exactly one Popup element exists. A single child-organization or relationship
     * popup is closed with the mobile_back event; otherwise a second probe closes visible
     * lightboxes when a Popup element is found, or falls back to handlePreviousStep.
     */
    protected void handlePopups() {
        webView.evaluateJavascript(childOrgPopupCountScript, new ValueCallback<String>() {
            public void handleChildPopupResult(String value) {
                if (!TextUtil.isNullOrEmpty(value) && value.equals("1")) {
                    runJavascript("javascript:(function(){" + triggerMobileBackScript + "})()");
                } else {
                    jsBridge.setPageEventCallback(new WebAppBridge.PageEventCallback() {
                        @Override
                        public void onElementFound() {
                            runJavascript("javascript:(function(){" + closeLightboxScript + "})()");
                        }

                        @Override
                        public void onElementNotFound() {
                            handlePreviousStep();
                        }
                    });
                    runJavascript("javascript:(function(){Android.findElement(" + popupCountScript + ");})()");
                }
            }

            @Override
            public void onReceiveValue(String value) {
                handleChildPopupResult(value);
            }
        });
    }

    @Override
    public void onTitleChanged(String title) {
        runOnUiThread(() -> setTitleText(title));
    }

    @Override
    protected void onWebViewError(WebView view, int errorCode, String description, String failingUrl) {

        if (isDownloading) {
            // An error is reported while downloading; ignore it.
            Log.d("JavaScriptWebView", "ReceivedError called while downloading:" + description);
            return;
        }

        if (errorCode == WebViewClient.ERROR_HOST_LOOKUP) {
            MyChartError error = new MyChartError();
            showNetworkError(true, error, false);
            return;
        }
        //Show the default error screen
        showServerError();
    }

    /**
     * Tries the page's cancel-workflow button and, when none exists, logs out through
     * logoutWithFinish on the UI thread.
     */
    protected void handleCancelWorkflow() {
        jsBridge.setPageEventCallback(new WebAppBridge.PageEventCallback() {
            private void performLogout() {
                logoutWithFinish();
            }

            @Override
            public void onElementFound() {
                runJavascript("javascript:(function(){" + getCancelWorkflowClickScript() + "})()");
            }

            @Override
            public void onElementNotFound() {
                runOnUiThread(() -> performLogout());
            }

        });
        runJavascript("javascript:(function(){Android.findElement(" + getCancelWorkflowCountScript() + ");})()");
    }

    /**
     * Clicks the page's continue-later button when one exists; otherwise logs out through
     * logoutSession on the UI thread.
     */
    protected void handleContinueLater() {
        jsBridge.setPageEventCallback(new WebAppBridge.PageEventCallback() {
            private void performLogout() {
                logoutSession();
            }

            @Override
            public void onElementFound() {
                runJavascript("javascript:(function(){" + clickContinueLaterScript + "})()");
            }

            @Override
            public void onElementNotFound() {
                runOnUiThread(() -> performLogout());
            }
        });
        runJavascript("javascript:(function(){Android.findElement(" + continueLaterCountScript + ");})()");
    }

    @Override
    protected void onHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        showServerError();
    }

    /**
     * Back chain once history runs out: a visible previous-step button is clicked; without one,
     * handleCancelWorkflow tries cancel and then logout.
     */
    protected void handlePreviousStep() {
        jsBridge.setPageEventCallback(new WebAppBridge.PageEventCallback() {
            @Override
            public void onElementFound() {
                runJavascript("javascript:(function(){" + clickPreviousStepScript + "})()");
            }

            @Override
            public void onElementNotFound() {
                handleCancelWorkflow();
            }
        });
        runJavascript("javascript:(function(){Android.findElement(" + previousStepVisibleScript + ");})()");
    }

    @Override
    protected void onPageStart(WebView view, String url, Bitmap favicon) {
        if (!isLogoutPage) {
            if (pageTimeoutTimer != null) {
                pageTimeoutTimer.cancel();
            }

            // Create a timeout here, so we don't risk spinning forever.
            pageTimeoutTimer = new Timer();
            pageTimeoutTimer.schedule(new TimerTask() {
                private void showTimeoutError() {
                    JavaScriptWebViewActivity.super.showServerError();
                }

                @Override
                public void run() {
                    runOnUiThread(() -> showTimeoutError());
                }
            }, 20000);
        }
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        super.onOffsetChanged(appBarLayout, verticalOffset);

        // The app bar offset changes when it folds up or out when scrolled.
        // This code section allows the webview to update correspondingly below the app bar.
        if (webViewContainer != null && appBarLayout != null) {
            ((ViewGroup.MarginLayoutParams) webViewContainer.getLayoutParams()).setMargins(0, 0, 0, appBarLayout.getMeasuredHeight() + verticalOffset);
            ((ViewGroup.MarginLayoutParams) webView.getLayoutParams()).setMargins(0, 0, 0, 0);
            webViewContainer.requestLayout();
        }
    }

    /**
     * Loads the given URL through a web session with the given parameters.
     *
     * @param url             The URL to load.
     * @param queryParameters The parameters to pass, or null if no parameters are needed.
     * @param requiresAuth    indicating what type of auth the url requires.
     */
    protected void loadWebSession(String url, List queryParameters, boolean requiresAuth) {
        loadWebSessionForOrg(url, queryParameters, requiresAuth, getWebContextId());
    }

    /**
     * Loads the given URL through a web session with the given parameters for the given context.
     *
     * @param url             The URL to load.
     * @param queryParameters The parameters to pass, or null if no parameters are needed.
     * @param requiresAuth    indicating what type of auth the url requires.
     * @param contextId       the web context id to use.
     */
    protected void loadWebSessionForOrg(String url, List queryParameters, boolean requiresAuth, int contextId) {

        // An organization with an id, such as one from the intent's h2g_org_id parameter, is
        // queued as external with that id; otherwise as not external with an empty id.
        if (organizationInfo != null && !TextUtil.isNullOrEmpty(organizationInfo.getOrganizationID())) {
            queueWebSessionRequest(url, queryParameters, requiresAuth, contextId, true, organizationInfo.getOrganizationID());
        } else {
            queueWebSessionRequest(url, queryParameters, requiresAuth, contextId, false, "");
        }
    }

    /**
     * Drops any earlier queued request and registers a listener; when the session manager calls
     * it, requestWebSession builds the new request from these arguments and the success flag.
     */
    protected void queueWebSessionRequest(String url, List queryParameters, boolean requiresAuth, int contextId, boolean isExternalOrg, String orgId) {
        pendingRequest = null;
        loginListener = isSuccessful
                -> requestWebSession(url, queryParameters, requiresAuth, contextId, isExternalOrg, orgId, isSuccessful);
        WebSessionManager.registerSessionListener(loginListener);
    }

    @Override
    protected boolean handleUrlOverride(WebView view, String url) {
        boolean handled = handleLoginRedirect(url);
        if (!handled)
            handled = super.handleUrlOverride(view, url);

        // Once a logout URL has been reached, any further navigation finishes the activity.
        if (!handled) {
            if (isLogoutPage) {
                finish();
            } else {
                // Set after the check above, so the logout URL itself still loads and only what
                // follows it finishes the activity.
                isLogoutPage = isLogoutUrl(url);
                // Monitor for workflow actions so that we can auto-close or auto-complete the workflow when
                // the user selects Complete or Complete and Close.
                handleWorkflowUrl(url);
            }
        }
        return handled;
    }

    /**
     * Clears hasLoadedPage, so the next back, close or continue-later press finishes at once
     * unless another page load sets it again.
     */
    protected void onWorkflowComplete(Uri uri) {
        hasLoadedPage = false;
    }

    /**
     * Completing and closing logs out, which either runs the logout script or finishes.
     */
    protected void onWorkflowCompleteAndClose(Uri uri) {
        logoutSession();
    }

    /**
     * Takes over a page address: the organization is replaced only by a non-null argument, given
     * hosts are appended, then baseUrl and its host are set, and SSO post data is stored for a
     * POST load. Only a URL that URLUtil accepts registers the session listener that builds the
     * view; any other gets the server error.
     */
    protected void loadSessionUrl(String url, List<String> allowedHosts, boolean isSsoPost, String uriEncodedSsoPostData, OrganizationInfo organizationInfo) {
        if (organizationInfo != null) {
            this.organizationInfo = organizationInfo;
        }
        if (allowedHosts != null) {
            for (String host : allowedHosts) {
                addAllowedHost(host);
            }
        }

        baseUrl = url;
        Uri buildUrl = Uri.parse(url);
        String host = buildUrl.getHost();
        // The URL's own host always counts as allowed, even when the given list leaves it out; a
        // null host is skipped by addAllowedHost.
        addAllowedHost(host);

        if (isSsoPost) {
            postData = uriEncodedSsoPostData;
        }

        WebUtil.prepareForLoad(buildUrl);
        if (URLUtil.isValidUrl(baseUrl)) {
            // Go to the WebView
            registerSessionListener();
            // Running setUpWebView on the callback from registerSessionListener instead of the one here
        } else {
            showServerError();
        }
    }

    /**
     * Hosts are lowercased with Locale.US so that a device locale such as Turkish cannot change
     * letters like I. Duplicates are appended again. The method returns false without changes when
     * StringUtils.isNullOrEmpty rejects the host.
     */
    protected boolean addAllowedHost(String host) {
        if (StringUtils.isNullOrEmpty(host)) {
            return false;
        }

        if (allowedHosts == null) {
            allowedHosts = new ArrayList<>();
        }

        allowedHosts.add(host.toLowerCase(Locale.US));
        return true;
    }

    /**
     * Like loadWebSession, but with an explicit organization flag and id instead of those taken
     * from organizationInfo.
     */
    protected void loadWebSessionForContext(String url, List queryParameters, boolean requiresAuth, boolean isExternalOrg, String orgId) {
        queueWebSessionRequest(url, queryParameters, requiresAuth, getWebContextId(), isExternalOrg, orgId);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.wp_web_view_with_loader;
    }

    /**
     * Sets the result to be returned from the activity
     *
     * @param result if true, sets the result to RESULT_OK; otherwise, set it to RESULT_CANCELED
     * @param i      the data to return with the result
     */
    protected void setActivityResult(boolean result, Intent i) {
        // Stores the flag in resultOk and sets RESULT_OK or RESULT_CANCELED, attaching the intent
        // only when one is given.
        resultOk = result;
        final int typeResult = result ? RESULT_OK : RESULT_CANCELED;
        if (i == null) {
            setResult(typeResult);
        } else {
            setResult(typeResult, i);
        }
    }

    /**
     * Makes sure the web view is visible, then sets it to half opacity behind the loading overlay
     * or to full opacity once the page is ready.
     */
    protected void setWebViewAlpha(boolean isShowingWebView) {
        if (webView.getVisibility() != View.VISIBLE) {
            webView.setVisibility(View.VISIBLE);
        }
        webView.setAlpha(isShowingWebView ? 1.0f : 0.5f);
    }

    @Override
    protected void showServerError() {
        // Show the toast message and log out
        showServerErrorToast();
        logoutSession();
    }

    @Override
    public void setTitle(CharSequence s) {
        // A subclass's title read from the intent's extras is not known yet when the toolbar is set up.
        super.setTitle(s == null ? null : StringUtils.sanitize(s.toString()));
    }

    @Override
    public boolean supportsH2GLaunchContext() {
        return true;
    }

    @Override
    protected void onDestroy() {
        // The timers are cancelled so no callback fires after destruction; the recorded site's
        // cookies are cleared only when no direct web session was used, and the home page feed is
        // invalidated.
        super.onDestroy();

        if (pageTimeoutTimer != null) {
            pageTimeoutTimer.cancel();
        }
        if (loadingTimer != null) {
            loadingTimer.cancel();
            loadingTimer = null;
        }
        if (!isSessionActive) {
            clearWebSessionData();
        }
        IHomePageComponentAPI api = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.HomePage, IHomePageComponentAPI.class);
        if (api != null) {
            api.invalidateHomePageFeed(this);
        }
    }

    @Override
    protected void onPause() {
        // isFinishing separates a real exit from a pause; only then, and only with a direct web
        // session, is the session for the current context id cleared.
        super.onPause();
        // Clear the web session when the activity is finishing
        if (isFinishing()) {
            if (isSessionActive) {
                WebAppSessions.clearSession(getApplicationContext(), getWebContextId());
            }
        }
    }

    @Override
    protected void onResume() {
        // Leave the pre-login state when entering the WebView.
        if (DeviceUtil.isLaunchingExternalBrowser()) {
            DeviceUtil.setLaunchingExternalBrowser(false);
        }

        super.onResume();
    }

    @Override
    protected void onContentViewReady() {
        // Applies system bar insets to the status bar, action bar, root, main layout and web view
        // container views.
        super.onContentViewReady();

        MyChartActivitySystemBarsKt.applySystemBarInsets(this,
                findViewById(R.id.wp_sudo_status_bar),
                findViewById(R.id.wp_sudo_action_bar),
                findViewById(R.id.wp_root_component_view),
                findViewById(R.id.wp_main_layout_view),
                findViewById(R.id.wp_web_view_container));
    }

    @Override
    protected void onPageLoaded(WebView view, String url) {
        if (pageTimeoutTimer != null) {
            pageTimeoutTimer.cancel();
        }
        if (StringUtils.isNullOrEmpty(url)) {
            super.showServerError();
        } else if (isLogoutPage) {
            webView.setVisibility(View.GONE);
            // We finish if we are logging out
            if (!isNotErrorPage(url))
                showServerErrorToast();

            // Terminate the activity
            finish();
        } else {
            // Set before the error check, so an error page also enables the back and close probe
            // chains.
            if (!hasLoadedPage) {
                hasLoadedPage = true;
            }

            didLoadOnce = true;

            if (isNotErrorPage(url)) {
                isNavigatingBack = false;
                checkContinueLater();
                webView.evaluateJavascript(getWorkflowCompleteScript(), value -> {
                    // Any answer other than empty, "0", "false" or "null" completes the workflow:
                    // a script returning true gives "true" and completes, while one returning 0 or
                    // undefined does not.
                    if (!TextUtil.isNullOrEmpty(value) && !value.equals("0") && !value.equals("false") && !value.equals("null")) {
                        onWorkflowComplete(Uri.parse(url));
                    }
                });
            } else {
                // If our URL is an error page, show the user some kind of feedback.
                showServerError();
                return;
            }

            // Remember the scheme and host of the first loaded page for clearing its cookies later.
            if (TextUtil.isNullOrEmpty(referrerBaseUrl)) {
                Uri parsedUrl = Uri.parse(url);
                referrerBaseUrl = parsedUrl.getScheme() + "://" + parsedUrl.getHost();
            }
        }
    }

    private boolean isLoginRedirect(Uri uri) {
        if(baseUrl != null) {
            Uri urlUri = Uri.parse(baseUrl);
            if (urlUri != null && urlUri.getHost() != null && urlUri.getHost().equalsIgnoreCase(uri.getHost())) {
                if (isLoginUri(uri)) {
                    return true;
                }
                if (isDefaultAspUri(uri)) {
                    return true;
                }
            }
        }
        return hasLoginErrorStatus(uri);
    }

    /**
     * Matches a last segment of login, ignoring case, unless the action parameter is logout or a
     * token parameter holds a value; "token=" with nothing after it counts as no token.
     */
    private boolean isLoginUri(Uri uri) {
        String lastSegment = uri.getLastPathSegment();
        if(TextUtil.isNullOrEmpty(lastSegment))
            return false;

        String token = uri.getQueryParameter("token");
        String action = uri.getQueryParameter("action");
        return lastSegment.equalsIgnoreCase("login")
                && !"logout".equalsIgnoreCase(action)
                && StringUtils.isNullOrEmpty(token);
    }

    /**
     * Same rule as isLoginUri, for a last segment of default.asp.
     */
    private boolean isDefaultAspUri(Uri uri) {
        String lastSegment = uri.getLastPathSegment();
        if(TextUtil.isNullOrEmpty(lastSegment))
            return false;

        String token = uri.getQueryParameter("token");
        String action = uri.getQueryParameter("action");
        return lastSegment.equalsIgnoreCase("default.asp")
                && !"logout".equalsIgnoreCase(action)
                && StringUtils.isNullOrEmpty(token);
    }

    /**
     * Checks every status value, ignoring case, so "?status=other&status=errorduringlogin" counts.
     */
    private boolean hasLoginErrorStatus(Uri uri) {
        List<String> statusValues = uri.getQueryParameters("status");
        if(statusValues == null)
            return false;

        for(String status : statusValues) {
            if (!StringUtils.isNullOrEmpty(status) && "ErrorDuringLogin".equalsIgnoreCase(status))
                return true;
        }

        return false;
    }

    @Override
    protected boolean shouldShowMenu() {
        // The isNavigationEnabled flag determines whether or not to enable navigation to continue a workflow later.
        return isNavigationEnabled;
    }

    /**
     * Holds a web session request to be loaded when an authenticated session is open.
     */
    private class PendingWebRequest {
        /**
         * A snapshot of one requestWebSession call; loadPendingRequest reads it into the login
         * token request.
         */
        private final String url;
        private final List queryParameters;
        private final boolean requiresAuth;
        private final int contextIndex;
        /**
         * Carries queueWebSessionRequest's isExternalOrg flag, and organizationId is empty when
         * loadWebSessionForOrg found no organization id.
         */
        private final boolean skipSession;
        private final String organizationId;

        public PendingWebRequest(String url, List queryParameters, boolean requiresAuth, int contextIndex, boolean skipSession, String organizationId) {
            this.url = url;
            this.queryParameters = queryParameters;
            this.requiresAuth = requiresAuth;
            this.contextIndex = contextIndex;
            this.skipSession = skipSession;
            this.organizationId = organizationId;
        }

        public boolean isRequiresAuth() {
            return requiresAuth;
        }

        public String getUrl() {
            return url;
        }

        public String getOrganizationId() {
            return organizationId;
        }

        public List getQueryParameters() {
            return queryParameters;
        }

        public int getContextIndex() {
            return contextIndex;
        }

        public boolean isSkipSession() {
            return skipSession;
        }
    }
}
