/*
 * Decides what a WebView does with each navigation and resource load, judged against a configured
 * host. classifyDestination sorts a URI by scheme, host, file name and query into a Destination,
 * and handleNavigation turns that result into one call on the Client; nothing is acted on unless
 * the Client is a Fragment. setHost and setAllowedSites supply the state that classification
 * reads. Page start and finish callbacks run a 20-second timer that reports a stalled load.
 * shouldInterceptRequest refetches blob URLs on the host with OkHttp, hands PDFs to the client or
 * streams HTML back, and otherwise falls back to WebViewDeepCache.
 */
package com.brivitra.patientengagement.core.mychartweb;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.URLUtil;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.annotation.VisibleForTesting;
import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI;
import com.brivitra.patientengagement.core.component.IDeepLinkComponentAPI;
import com.brivitra.patientengagement.core.deeplink.DeepLinkFeatureIdentifier;
import com.brivitra.patientengagement.core.extensions.uri.Uri_BlobSchemeKt;
import com.brivitra.patientengagement.core.mychartcentral.MyChartCentralHomepageWebViewFragment;
import com.brivitra.patientengagement.core.mychartweb.cache.WebViewDeepCache;
import com.brivitra.patientengagement.core.okhttp.OkHttpClientSingleton;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.WebUtil;
import com.brivitra.patientengagement.core.web.MimeType;
import com.brivitra.patientengagement.core.webview.CoreWebViewClient;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * The WebViewClient implementation for MyChart web content.
 */
class MyChartWebViewClient extends CoreWebViewClient {

    /**
     * A Client to receive callbacks from this WebViewClient.
     */
    interface Client {

        /**
         * Called at the end of onPageStarted, after the stall timer has been armed.
         */
        void onPageStarted(@Nullable String url);
        /**
         * Called from onPageFinished unless the finished URL is an error page or a home page.
         */
        void onPageFinished(@Nullable String url);
        /**
         * Called only for a LoginRedirect whose action parameter is "logout".
         */
        void onLoadFinishedOk();
        /**
         * Posted to the WebView's thread when 20 seconds pass after a page start with no finish,
         * new start or cancelTimer.
         */
        void onHttpErrorNotified();
        /**
         * Called from onReceivedError, and from onReceivedHttpError for status 400 or above when
         * shouldOverrideHttpError allows it.
         */
        void onHttpErrorReported();
        void onLoadError(@Nullable String destinationUri);
        void onRenderProcessGone(@NonNull WebView webView);
        void launchExternalApp(Uri destinationUri, boolean isTrustedExternal);
        /**
         * Last check in isAllowedSite, used only when the scheme and host checks have not already
         * allowed the URI.
         */
        boolean shouldAllowNavigation(@NonNull Uri destinationUri);
        /**
         * Its result becomes the value returned to WebView from shouldOverrideUrlLoading.
         */
        boolean shouldOverridePageLoad(@NonNull Uri destinationUri, boolean isMyChartHost);
        void openPdf(@NonNull Uri destinationUri, @NonNull String mimeType);
        /**
         * Returning false makes onReceivedHttpError ignore every HTTP error status.
         */
        boolean shouldOverrideHttpError();
        /**
         * Set to true just before a fetched HTML blob is streamed back to the WebView.
         */
        void setInterruptionSuppressed(boolean suppressed);
        void openDeepLink(Uri destination);
        /**
         * Called for DisallowedWebsite with a null session.
         */
        void onOrgJumpRequested(@Nullable Uri destination, @Nullable GetLoginTokenResponse session);
        void onMyChartError();
        void onLoginRedirect();
        void onLoginRedirectAbandon();
    }

    /**
     * Produced by classifyDestination; handleNavigation maps each value to one Client call.
     */
    enum Destination {
        MyChartWebsite,
        OtherAllowedWebsite,
        DisallowedWebsite,
        AllowedPdf,
        DisallowedPdf,
        ExternalApp,
        TrustedExternalApp,
        LoginRedirect,
        LoginRedirectAbandonCurrent,
        Error,
        EpicHttp
    }

    /**
     * When false, handleNavigation returns true without classifying or calling the client.
     */
    public boolean navigationEnabled = true;

    private final Client client;

    /**
     * Empty until setHost; compared ignoring case with a URI's host.
     */
    private String host = "";
    /**
     * Raw list filled by setAllowedSites and matched by WebUtil.isUrlAllowed.
     */
    private final List allowedSites = new ArrayList<String>();
    /**
     * At most one stall timer is live, since each page start cancels the previous one before
     * scheduling another.
     */
    private Timer timer;
    /**
     * Set from the first non-null URL seen in onPageStarted and not changed after that.
     */
    private Uri startUri;

    MyChartWebViewClient(Client client) {
        this.client = client;
    }

    /**
     * Pre-API 24 overload; both overloads route to handleNavigation, and a true result tells
     * WebView not to load the URL itself.
     */
    @Override
    @SuppressWarnings("deprecation")
    public boolean shouldOverrideUrlLoading(WebView webView, String url) {
        Uri destination = Uri.parse(url);

        return handleNavigation(webView, destination);
    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
        Uri destination = request.getUrl();

        return handleNavigation(webView, destination);
    }

    // Turns MyChart links carrying a "destination" address into a driving directions deep link
    private Uri resolveDestinationUri(Uri destination) {
        if (isMyChartHost(destination)) {
            Set<String> parameterNames = destination.getQueryParameterNames();

            if (parameterNames.contains("destination") &&
                    (StringUtils.isNullOrEmpty(destination.toString()) || !destination.toString().toLowerCase().contains("askfrompatientinitiated?destination"))) {
                final String address = destination.getQueryParameter("destination");
                if (address != null) {
                    IDeepLinkComponentAPI iDeepLinkComponentAPI = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.DeepLinkManager, IDeepLinkComponentAPI.class);
                    // With no deep link API registered, the original URI is returned unchanged.
                    if (iDeepLinkComponentAPI != null) {
                        destination = Uri.parse(iDeepLinkComponentAPI.createDeepLink(DeepLinkFeatureIdentifier.DRIVING_DIRECTIONS, new HashMap<String, String>() {{
                            put("address", address);
                        }}).getUrl());
                    }
                }
            }
        }

        return destination;
    }

    /**
     * Returns the launch scheme used as the app's URL scheme, or null when no Application API is
     * registered; equalsIgnoreCase(null) is false, so then no scheme matches.
     */
    private static String getAppScheme(Context context) {
        return Optional.ofNullable(ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class))
                .map(api -> api.getLaunchScheme(context))
                .orElse(null);
    }

    /**
     * Rebuilds the request for OkHttp with the same URL and headers and runs it synchronously on
     * the calling thread; returns null on IOException, and the caller must close any non-null
     * Response.
     */
    private Response fetchBlob(WebResourceRequest request) {
        try {
            Request.Builder builder = new Request.Builder()
                    .url(request.getUrl().toString());
            for (Map.Entry<String, String> header : request.getRequestHeaders().entrySet()) {
                // Range headers are not forwarded
                if (WebBlobUtil.isRangeHeader(header.getKey())) {
                    continue;
                }
                else {
                    builder.addHeader(header.getKey(), header.getValue());
                }
            }
            Request okHttpRequest = builder.build();

            return OkHttpClientSingleton.getClient()
                .newCall(okHttpRequest)
                .execute();
        }
        catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns the response's content type, such as "application/pdf", not its body; yields null
     * unless the status is 200 and a body with a content type exists. The body stream is left
     * unread.
     */
    private String readBody(Response response) {
        int responseCode = response.code();
        ResponseBody responseBody = response.body();
        if (responseCode != 200) {
            return null;
        }
        if (responseBody == null) {
            return null;
        }
        if (responseBody.contentType() == null) {
            return null;
        }

        return Objects.requireNonNull(responseBody.contentType())
            .toString();
    }

    /**
     * True only for bye.asp on the host with skipAbandonCurrent set. For example,
     * bye.asp?skipAbandonCurrent=true gives true, while bye.asp alone gives false and is later
     * classed as LoginRedirect.
     */
    private boolean isAbandonCurrentUri(Uri destination) {
        if (!isMyChartHost(destination)) {
            return false;
        }

        String fileName = destination.getLastPathSegment();
        if (StringUtils.isNullOrEmpty(fileName)) {
            return false;
        }

        boolean skipAbandonCurrent = false;
        if (destination.isHierarchical()) {
            // Read 'skipAbandonCurrent' from query parameters, set to false if it doesn't exist
            skipAbandonCurrent = destination.getBooleanQueryParameter("skipAbandonCurrent", false);
        }

        // Check if destination is a logout page
        boolean isAbandonCurrentPage = (fileName.equalsIgnoreCase("bye.asp"));
        return isAbandonCurrentPage && skipAbandonCurrent;
    }

    /**
     * True when postlogoutmode is "intentredirect" or "welcomewizardoverview" in any case;
     * classifyDestination checks this before isLoginRedirect, so such a bye.asp URL loads as a
     * MyChart page.
     */
    private boolean isIntentRedirectLogout(Uri destination) {
        String key = "postlogoutmode";
        String value = destination.getQueryParameter(key);
        if (value != null) {
            return value.equalsIgnoreCase("intentredirect")
                    || value.equalsIgnoreCase("welcomewizardoverview");
        }

        return false;
    }

    /**
     * True for the MyChart host and for URLs that WebUtil.isUrlAllowed finds
     * in allowedSites.
     */
    private boolean isOffSite(Uri uri) {
        if (isMyChartHost(uri)) {
            // Pages on the MyChart host are always allowed
            return true;
        }

        return WebUtil.isUrlAllowed(uri.toString(), allowedSites);
    }

    /**
     * Matches either a last path segment of keepalive.asp, ignoring case, or a lowercased path
     * ending in /home/keepalive; classifyDestination treats both as Error.
     */
    private boolean isKeepAlive(Uri destination) {
        boolean isKeepAlive = false;

        if (destination.getLastPathSegment() != null) {
            if (destination.getLastPathSegment().equalsIgnoreCase("keepalive.asp")) {
                isKeepAlive = true;
            }
        }

        if (destination.getPath() != null) {
            if (destination.getPath().toLowerCase().endsWith("/home/keepalive")) {
                isKeepAlive = true;
            }
        }

        return isKeepAlive;
    }

    /**
     * True on the host for bye.asp, for any page with action=logout, and for "login" or
     * default.asp when no token parameter is present. For example, .../Authentication/Login gives
     * true, but .../Login?token=abc gives false.
     */
    private boolean isLoginRedirect(Uri destination) {
        if (!isMyChartHost(destination)) {
            return false;
        }

        String fileName = destination.getLastPathSegment();
        if (StringUtils.isNullOrEmpty(fileName)) {
            return false;
        }

        String token = null;
        String action = null;
        if (destination.isHierarchical()) {
            token = destination.getQueryParameter("token");
            action = destination.getQueryParameter("action");
        }

        boolean isByePage = fileName.equalsIgnoreCase("bye.asp");
        boolean isLogoutAction = "logout".equalsIgnoreCase(action);
        boolean isOkToLogin = StringUtils.isNullOrEmpty(token);
        boolean isLoginPage = fileName.equalsIgnoreCase("login");
        boolean isDefaultPageLoggedOut = fileName.equalsIgnoreCase("default.asp");

        if (isByePage) {
            return true;
        }
        else if (isLogoutAction) {
            return true;
        }
        else if (isOkToLogin) {
            if (isLoginPage) {
                return true;
            }
            else if (isDefaultPageLoggedOut) {
                return true;
            }
        }

        return false;
    }

    private boolean isErrorPage(Uri destination) {
        return MyChartWebErrorPages.isErrorPage(destination);

    }

    /**
     * A home page is inside.asp with no mode, no action and workflow step NONE, or a "home"
     * segment at any step but COMPLETE_AND_CLOSE; onPageFinished reports both as onMyChartError.
     */
    private boolean isHomePage(Uri destination) {
        if (!isMyChartHost(destination)) {
            return false;
        }

        String fileName = destination.getLastPathSegment();
        MyChartWebViewFragmentManager.MyChartWebWorkflowStep step = MyChartWebViewFragmentManager.MyChartWebWorkflowStep.NONE;
        String mode = null;
        String action = null;

        if (destination.isHierarchical()) {
            mode = destination.getQueryParameter("mode");
            action = destination.getQueryParameter("action");
            step = MyChartWebViewFragmentManager.MyChartWebWorkflowStep.fromUrl(destination);
        }

        if (StringUtils.isNullOrEmpty(fileName)) {
            return false;
        }
        boolean isLoginPage = (fileName.equalsIgnoreCase("inside.asp") && mode == null && action == null && step == MyChartWebViewFragmentManager.MyChartWebWorkflowStep.NONE);
        boolean isWorkflowPage = (fileName.equalsIgnoreCase("home") && step != MyChartWebViewFragmentManager.MyChartWebWorkflowStep.COMPLETE_AND_CLOSE);

        return isLoginPage || isWorkflowPage;
    }

    private boolean isMyChartHost(Uri uri) {
        if (uri == null) {
            return false;
        }

        if (uri.getHost() == null) {
            return false;
        }

        return uri.getHost().equalsIgnoreCase(host);
    }

    /**
     * Compares only the last path segment, so a query string is ignored, and the match is
     * case-sensitive: report.PDF gives false.
     */
    private boolean isPdfUri(Uri destination) {
        String fileName = destination.getLastPathSegment();
        if (fileName == null) {
            return false;
        }
        return fileName.endsWith(".pdf");
    }

    private boolean isWebBlobRequest(WebResourceRequest request) {
        return WebBlobUtil.isWebBlobUrl(request.getUrl());
    }

    /**
     * Allowed when the scheme equals the app launch scheme ignoring case, when isOffSite accepts
     * the URI, or when a non-null client allows it.
     */
    private boolean isAllowedSite(Uri uri, Context context) {
        IApplicationComponentAPI iApplicationComponentAPI = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);
        String appScheme = (iApplicationComponentAPI != null) ? iApplicationComponentAPI.getLaunchScheme(context) : null;

        return ((uri.getScheme() != null && uri.getScheme().equalsIgnoreCase(appScheme)) ||
                isOffSite(uri) ||
                client != null && client.shouldAllowNavigation(uri));
    }

    /**
     * For a MyChartCentralHomepageWebViewFragment client, returns whether the request goes to a URL
     * other than the first one that was loaded. Errors from such requests are not reported.
     */
    private boolean isCentralHomepageNavigation(WebResourceRequest request) {
        if (!(client instanceof MyChartCentralHomepageWebViewFragment)) {
            return false;
        }
        // Ensure request is not null and navigating to a different URL than what was initially loaded
        return request != null && request.getUrl() != null && startUri != null
                && !request.getUrl().toString().equalsIgnoreCase(startUri.toString());
    }

    /**
     * Returns true unchanged when navigation is disabled or the client is not a Fragment.
     * Otherwise the Destination picks one client call, and only the two website cases and
     * logged-out default.asp let the client decide the result.
     */
    private boolean handleNavigation(WebView webView, Uri destination) {
        boolean allowPageLoad = true;

        if (!navigationEnabled) {
            return allowPageLoad;
        }

        if (client instanceof Fragment) {
            Context context = ((Fragment)client).getContext();
            // The rewrite happens before classification, so a rewritten driving-directions link is
            // classified by its new scheme.
            destination = resolveDestinationUri(destination);
            boolean shouldStopMyChartLoad = true;

            switch (classifyDestination(destination, context)) {

                case MyChartWebsite:
                    allowPageLoad = client.shouldOverridePageLoad(destination, true);
                    break;

                case OtherAllowedWebsite:
                    allowPageLoad = client.shouldOverridePageLoad(destination, false);
                    break;

                case DisallowedWebsite:
                    client.onOrgJumpRequested(destination, null);
                    break;

                case AllowedPdf:
                    client.openPdf(destination, MimeType.PDF.getRawValue());
                    break;

                case DisallowedPdf:
                case ExternalApp:       // pass the URL to the OS
                    client.launchExternalApp(destination, false);
                    break;

                case TrustedExternalApp:
                    client.launchExternalApp(destination, true);
                    break;

                case LoginRedirect:
                    String fileName = destination.getLastPathSegment();
                    String action = destination.getQueryParameter("action");
                    String token = destination.getQueryParameter("token");
                    boolean isLogoutAction = !StringUtils.isNullOrEmpty(action) && "logout".equalsIgnoreCase(action);
                    boolean isDefaultPageLoggedOut = !StringUtils.isNullOrEmpty(fileName) && "default.asp".equalsIgnoreCase(fileName);

                    if (isLogoutAction) {
                        client.onLoadFinishedOk();
                    }
                    else {
                        // A default.asp URL with no token reaches this case through
                        // isLoginRedirect and is handed to the client like a normal MyChart page.
                        if (isDefaultPageLoggedOut && StringUtils.isNullOrEmpty(token)) {
                            // default.asp without a token is loaded as a MyChart page
                            allowPageLoad = client.shouldOverridePageLoad(destination, true);
                        }
                        else {
                            client.onLoginRedirect();
                        }
                    }
                    break;

                case LoginRedirectAbandonCurrent:
                    client.onLoginRedirectAbandon();
                    break;

                case Error:
                    client.onMyChartError();
                    break;

                case EpicHttp:
                    client.openDeepLink(destination);
                    shouldStopMyChartLoad = false;
                    break;

                default:
                    allowPageLoad = false;
                    break;
            }

            // When the result is true for any case except EpicHttp, the WebView's current load is
            // stopped as well.
            if (allowPageLoad && shouldStopMyChartLoad) {
                webView.stopLoading();
            }
        }

        return allowPageLoad;
    }

    // Classifies a URL without needing a client
    @SuppressWarnings("unused")
    static Destination classify(String url, Context context) {
        Uri uri = Uri.parse(url);
        MyChartWebViewClient myChartWebViewClient = new MyChartWebViewClient(null);
        return myChartWebViewClient.classifyDestination(uri, context);
    }

    @VisibleForTesting
    Set getAllowedSites() {
        Set specialCaseSet = new HashSet(allowedSites);
        if (!StringUtils.isNullOrEmpty(host)) {
            specialCaseSet.add(host);
        }
        return specialCaseSet;
    }

    @VisibleForTesting
    String getHost() {
        return host;
    }

    @Override
    public void onPageCommitVisible(WebView view, String url) {
        super.onPageCommitVisible(view, url);
    }

    /**
     * Cancels the stall timer first, so a page that finishes within 20 seconds never reports
     * onHttpErrorNotified.
     */
    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);

        if (client == null) {
            return;
        }

        if (timer != null) {
            timer.cancel();
        }

        Uri uri = Uri.parse(url);
        // Error and home pages are reported instead of a normal finish
        if (isErrorPage(uri) || isHomePage(uri)) {
            client.onMyChartError();
        }
        else {
            client.onPageFinished(url);
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);

        if (client == null) {
            return;
        }

        // Only the first started URL is kept; isCentralHomepageNavigation compares later requests
        // with it.
        if (startUri == null && url != null) {
            startUri = Uri.parse(url);
        }

        if (timer != null) {
            timer.cancel();
        }

        timer = new Timer();
        // TimerTask runs on the Timer's own thread, so the callback is posted to the view to reach
        // the client on the WebView's thread.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                view.post(client::onHttpErrorNotified);
            }
        }, 20000);

        client.onPageStarted(url);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // This check runs before super, so central homepage errors for other URLs skip the base
        // handling as well as the report.
        if (isCentralHomepageNavigation(request)) {
            return;
        }

        super.onReceivedError(view, request, error);

        if (client == null) {
            return;
        }

        client.onHttpErrorReported();
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        super.onReceivedHttpError(view, request, errorResponse);

        // Here super runs first, and the central homepage check then suppresses only the client
        // report.
        if (isCentralHomepageNavigation(request)) {
            return;
        }

        if (client == null || !client.shouldOverrideHttpError()) {
            return;
        }

        // Statuses below 400 and a null response are not reported.
        if (errorResponse != null && errorResponse.getStatusCode() >= 400) {
            client.onHttpErrorReported();
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.O)
    public boolean onRenderProcessGone(WebView webView, RenderProcessGoneDetail detail) {
        // With no view or client, the base class decides what happens after the crash.
        if (webView == null || client == null) {
            return super.onRenderProcessGone(null, detail);
        }

        client.onRenderProcessGone(webView);

        // Returning true after destroying the view tells WebView that the crash is handled, so the
        // app process keeps running.
        webView.destroy();

        return true;
    }

    /**
     * Replaces the whole list; passing an empty collection leaves only the host and client checks
     * to allow sites.
     */
    void setAllowedSites(Collection allowedSites) {
        this.allowedSites.clear();
        this.allowedSites.addAll(allowedSites);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest request) {
        if (client == null) {
            return super.shouldInterceptRequest(webView, request);
        }
        // Only blob URLs on the host are refetched. A failed fetch returns null, which lets
        // WebView load the request itself and skips the deep cache.
        if (isMyChartHost(request.getUrl()) && isWebBlobRequest(request)) {
            Response response = fetchBlob(request);
            if (response == null) {
                return null;
            }
            String contentType = readBody(response);
            // WebView calls this off the main thread, so stopLoading is posted to the view's
            // thread, while openPdf is called on the current thread.
            if (WebBlobUtil.isPdf(contentType)) {
                response.close();
                webView.post(webView::stopLoading);
                client.openPdf(request.getUrl(), contentType);
                // the PDF is opened by the client, so the WebView gets an empty response
                return new WebResourceResponse(null, null, new ByteArrayInputStream(new byte[0]));
            }
            if (WebBlobUtil.isTextHtml(contentType)) {
                int responseCode = response.code();
                ResponseBody responseBody = response.body();
                // The open Response is not closed here because its body stream is passed to the
                // WebView to read.
                if (responseCode == 200 && responseBody != null) {
                    client.setInterruptionSuppressed(true);
                    return new WebResourceResponse(contentType, null, responseBody.byteStream());
                }
            }
            // Other content types and non-200 HTML are closed and fall through to the deep cache.
            response.close();
        }
        WebResourceResponse response = WebViewDeepCache.interceptRequest(request, true);
        if (response != null) {
            return response;
        }

        return super.shouldInterceptRequest(webView, request);
    }

    void setHost(String host) {
        this.host = host;
    }

    /**
     * Timer.cancel drops the pending task, and clearing the field keeps a later page start or
     * finish from cancelling it twice.
     */
    void cancelTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    Destination classifyDestination(@NonNull Uri uri, Context context) {
        String appScheme = getAppScheme(context);
        boolean isEpicHttp = uri.toString().toLowerCase().startsWith("epichttp://") || (uri.getScheme() != null && uri.getScheme().equalsIgnoreCase(appScheme));
        if (isEpicHttp) {
            return Destination.EpicHttp;
        }

        if (WebUtil.isTrustedExternalAppUrl(uri.toString())) {
            return Destination.TrustedExternalApp;
        }

        // A blob URI whose base is not allowed falls through; as a non-network URL it then becomes
        // ExternalApp.
        if (Uri_BlobSchemeKt.isBlobUri(uri)) {
            Uri blobBaseUri = Uri_BlobSchemeKt.toBlobBaseUri(uri);
            if (blobBaseUri != null && isAllowedSite(blobBaseUri, context)) {
                return Destination.OtherAllowedWebsite;
            }
        }

        if (!URLUtil.isNetworkUrl(uri.toString())) {   // Non-network links are handed to other apps
            return Destination.ExternalApp;
        }

        if (uri.toString().toLowerCase().endsWith(".txt")) {
            return Destination.DisallowedWebsite;
        }

        if (isMyChartHost(uri)) {
            if (isErrorPage(uri) || isKeepAlive(uri)) {
                return Destination.Error;
            }

            if (isAbandonCurrentUri(uri)) {
                return Destination.LoginRedirectAbandonCurrent;
            }

            if (isIntentRedirectLogout(uri)) {
                return Destination.MyChartWebsite;
            }

            if (isLoginRedirect(uri)) {
                return Destination.LoginRedirect;
            }

            if (isPdfUri(uri)) {
                return Destination.AllowedPdf;
            }
        }
        else if (isAllowedSite(uri, context)) {
            if (isPdfUri(uri)) {
                return Destination.AllowedPdf;
            }

            return Destination.OtherAllowedWebsite;
        }
        else {
            return Destination.DisallowedWebsite;
        }

        return Destination.MyChartWebsite;
    }
}
