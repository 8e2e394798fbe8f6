/*
 * Shows one web page in a titled activity and routes each navigation and request to the web view,
 * to a native screen, or to an offer to open an external browser. onCreate reads the URL, allowed
 * hosts, optional POST body, menu button kind and mode flags from the intent. loadContent then
 * configures the WebView, installs the clients from createChromeClient and createWebViewClient,
 * and loads the URL. Same-host requests may be probed with HEAD, proxied over an HttpURLConnection
 * held in the shared connection field until onPageFinished closes it, or passed to a PDF viewer.
 * File inputs, geolocation and video-call exits run multi-step flows whose pending state lives in
 * fields.
 */
package epic.mychart.android.library.customactivities;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI;
import com.brivitra.patientengagement.core.component.IDeepLinkComponentAPI;
import com.brivitra.patientengagement.core.deeplink.DeepLinkFeatureIdentifier;
import com.brivitra.patientengagement.core.mychartweb.MyChartJavascriptInterface;
import com.brivitra.patientengagement.core.mychartweb.WebBlobUtil;
import com.brivitra.patientengagement.core.mychartweb.cache.WebViewDeepCache;
import com.brivitra.patientengagement.core.pdfviewer.PdfFragment;
import com.brivitra.patientengagement.core.permissions.PermissionGroup;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.utilities.AlertUtil;
import com.brivitra.patientengagement.core.utilities.IntentUtil;
import com.brivitra.patientengagement.core.utilities.PrintUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.WebUtil;
import com.brivitra.patientengagement.core.utilities.WebUtils;
import com.brivitra.patientengagement.core.utilities.file.FileChooserType;
import com.brivitra.patientengagement.core.utilities.file.FileUtil;
import com.brivitra.patientengagement.core.webview.CoreWebViewClient;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.material.appbar.AppBarLayout;

import epic.mychart.android.library.R;
import epic.mychart.android.library.accountsettings.AccountSettingsRequests;
import epic.mychart.android.library.api.enums.WPAPIDeepLinkExecuteResult;
import epic.mychart.android.library.components.ComponentActivity;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.dialogs.AlertDialogHelper;
import epic.mychart.android.library.general.DeepLink;
import epic.mychart.android.library.general.DeepLinkManager;
import epic.mychart.android.library.general.WPUser;
import epic.mychart.android.library.location.DeviceLocationProvider;
import epic.mychart.android.library.location.interfaces.ArrivalLocationListener;
import epic.mychart.android.library.prelogin.WebServer;
import epic.mychart.android.library.springboard.CustomFeature;
import epic.mychart.android.library.utilities.AuditLogger;
import epic.mychart.android.library.utilities.IntentFactory;
import epic.mychart.android.library.utilities.PermissionUtil;
import epic.mychart.android.library.utilities.TextUtil;
import epic.mychart.android.library.webapp.LoginTokenRequester;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

public class TitledWebViewActivity extends TitledMyChartActivity
        implements FileUtil.FileChooserTypeSelectionListener,
                   ArrivalLocationListener,
                   MyChartJavascriptInterface.Listener {
    /**
     * Null until loadContent finds it in the layout, and it stays null when loadContent returns
     * early for an empty or refused URL, so code that can run in those cases checks it for null
     * first.
     */
    protected WebView webView = null;
    /**
     * Target URL, normalized from the intent extra in readIntentExtras and restored by
     * setUpContent. Its host defines which requests count as same-site in isSameHost and
     * isSiteHost, and only errors for exactly this URL reach the error hooks.
     */
    protected String baseUrl;
    /**
     * Becomes true once a page finishes loading or handleUrlOverride lets an allowed URL load. The
     * dialog dismissal callbacks close the activity only while it is still false, so a refused
     * first URL does not leave an empty screen.
     */
    protected boolean didLoadOnce = false;
    /**
     * Host list passed to WebUtil.isAllowedHost. readIntentExtras sets it only when the intent
     * carries a non-empty list, and it survives recreation through onSaveState.
     */
    protected ArrayList allowedHosts = null;
    /**
     * When non-empty, loadContent sends the first request as a POST with these bytes instead of a
     * GET with the login headers.
     */
    protected String postData = null;
    /**
     * Title supplied by the intent. While it is empty, titles reported by the page replace the
     * activity title.
     */
    protected String title = null;
    protected String geoOrigin = null;
    /**
     * Origin and callback of a geolocation prompt. They are stored only after the location
     * permission is granted, and onConnected or onConnectionSuspended answers them once the
     * location provider reports back.
     */
    protected GeolocationPermissions.Callback geoCallback = null;
    /**
     * Read by onCreateOptionsMenu to add the print item. Change it through setPrintEnabled so the
     * menu is rebuilt.
     */
    protected boolean printEnabled = false;
    /**
     * URL waiting for the user's choice to open it in an external browser. onRetryDismissed opens
     * it, and each of the three dismissal callbacks clears it to an empty string.
     */
    protected String outUrl;
    /**
     * Picks the single extra menu item: 1 close, 2 finish later, 3 help, 4 back. The default 0
     * from readIntentExtras, or any other value, adds none.
     */
    protected int button;
    /**
     * One-shot flag: when set, the next URL consumed by handleUrlOverride is not followed by
     * stopLoading, and the flag is cleared at that point.
     */
    protected boolean suppressStopLoading = false;
    protected boolean loadErrorOccurred = false;
    /**
     * Applied through setCacheMode. The default makes the web view load from the network rather
     * than from its cache.
     */
    private int cacheMode = WebSettings.LOAD_NO_CACHE;
    /**
     * Output location created for a camera capture. For taker selections it is returned to the
     * page in place of the result intent's data.
     */
    private Uri cameraUri;
    /**
     * Accept types of the pending file input, used to build the image and video chooser intents.
     * They are cleared together with the callback.
     */
    private String[] acceptTypes;
    /**
     * WebView callback for the pending file input. Each path that completes the request answers
     * it, with the chosen URI or an empty array, and then nulls it so a later result cannot answer
     * it again.
     */
    private ValueCallback filePathCallback;
    /**
     * Guard so that a web permission request reaches grantOrDenyWebkitRequest only once, even if
     * more than one result callback fires. onPermissionRequest resets it for each new request.
     */
    private boolean permissionResolved = false;
    /**
     * Video-call mode from the intent. It enables the application component lifecycle calls and
     * the leave-call checks, and it turns logout off.
     */
    private boolean isWebRtc = false;
    /**
     * When set together with video-call mode, leaving by back, close or logout first asks the page
     * whether a call is connected.
     */
    private boolean showWebRtcWarning = false;
    /**
     * Open-links-externally mode: user-tapped links get a leave-site dialog, and beforeunload
     * prompts are confirmed automatically.
     */
    private boolean openLinksExternally = false;

    /**
     * Proxied HTML connection whose stream the web view is still reading. shouldInterceptRequest
     * fills it on a background thread and onPageFinished clears it on the main thread, so both
     * swap it under synchronized(this), and only the side that takes it out closes it.
     */
    private HttpURLConnection connection;

    /**
     * Launches the resolution of a location problem from onConnectionFailed. Its result is handled
     * by onLoginResult.
     */
    private final ActivityResultLauncher< IntentSenderRequest > loginLauncher = registerForActivityResult(
            new ActivityResultContracts.StartIntentSenderForResult(),
            result -> onLoginResult(( ActivityResult ) result));

    /**
     * Opens the native PDF viewer for a PDF intercepted in shouldInterceptRequest. When the viewer
     * returns, finishOnResult closes this activity if the user is still fully authenticated.
     */
    private final ActivityResultLauncher< Intent > pdfLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> finishOnResult(( ActivityResult ) result));

    /**
     * Launchers are registered as field initializers because AndroidX requires
     * registerForActivityResult before the activity is started. Each of the five file launchers
     * routes to handleFileChooserResult with its own chooser type.
     */
    private final ActivityResultLauncher< Intent > imageTakerLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> onImageTakerResult(( ActivityResult ) result));

    private final ActivityResultLauncher< Intent > imageChooserLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> onImageChooserResult(( ActivityResult ) result));

    private final ActivityResultLauncher< Intent > videoTakerLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> onVideoTakerResult(( ActivityResult ) result));

    private final ActivityResultLauncher< Intent > videoChooserLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> onVideoChooserResult(( ActivityResult ) result));

    private final ActivityResultLauncher< Intent > fileChooserLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> onFileChooserResult(( ActivityResult ) result));

    private void onFileChooserResult(ActivityResult result) {
        handleFileChooserResult(FileChooserType.FileChooser, result);
    }

    /**
     * Releases the pending file input by answering with an empty array, which the page sees as no
     * file chosen, and forgets the accept types. When no callback is pending, only the accept
     * types are cleared.
     */
    private void resetFileCallback() {
        if (filePathCallback != null) {
            filePathCallback.onReceiveValue(new Uri[0]);
            filePathCallback = null;
        }
        this.acceptTypes = null;
    }

    /**
     * Creates an Intent for viewing a page in a TitledWebViewActivity with a close button.
     * @param context      The Context that is creating the intent
     * @param targetUrl    The page to be viewed
     * @param allowedHosts The allowed hosts to pass along, or null
     * @return A new intent for executing a TitledWebViewActivity, or null if there is no context or URL
     */
    public static Intent createWebIntent(Context context, String targetUrl, ArrayList allowedHosts) {
        // Returns null rather than an intent when the context is missing or the URL is null or
        // empty. The button extra 1 makes onCreateOptionsMenu add the close item, and the extra
        // keys must match those read in readIntentExtras.
        if (context == null || TextUtil.isNullOrEmpty(targetUrl)) {
            return null;
        }
        Intent i = new Intent(context, TitledWebViewActivity.class);
        i.putExtra("titled web url", targetUrl);
        i.putExtra("epic.mychart.android.library.customactivities.JavaScriptWebViewActivity#button", 1);
        // The hosts extra is added only when a list is given, and readIntentExtras also ignores an
        // empty list.
        if (allowedHosts != null) {
            i.putExtra("titled web allowed hosts", allowedHosts);
        }
        return i;
    }

    /**
     * Whether the page is shown for the signed-in user rather than for the selected patient; the title bar then
     * shows the user's nickname. Pages of this activity are shown for the selected patient.
     */
    public boolean isUserContext() {
        return false;
    }

    /**
     * Sets the cache mode that will be used by the web view
     * @param cacheMode See valid modes in WebSettings
     */
    protected void setCacheMode(int cacheMode) {
        // Stored first so that loadContent, which calls this again once the view exists, applies a
        // mode chosen before the web view was created.
        this.cacheMode = cacheMode;

        // If the web view is already created, set the cache mode on it
        if (webView != null) {
            webView.getSettings()
                   .setCacheMode(this.cacheMode);
        }
    }

    /**
     * Whether the passed in URL should be opened in an external application.
     * @param url The web url to open
     * @return True if the URL should be opened externally; false otherwise
     */
    protected boolean shouldOpenExternally(String url) {
        // True when the URL's host is not one of allowedHosts, or when the URL ends in ".txt" in
        // any case.
        return !WebUtil.isAllowedHost(url, allowedHosts) || url.toLowerCase()
                                                              .endsWith(".txt");
    }

    /**
     * Handles WebView print requests
     */
    protected void printPage() {
        // Without the original base context the call returns silently, while a missing web view or
        // an empty title shows the print error instead.
        Context context = getOriginalBaseContext();
        if (context == null) {
            return;
        }

        if (webView == null || StringUtils.isNullOrEmpty(getTitle())) {
            PrintUtil.showPrintError(this);
            return;
        }

        // The job name is a formatted string resource filled with the current server's brand name
        // and the page title.
        String jobName = getString(R.string.wp_webview_print_job_name,
                                   WebServer.getCurrent()
                                            .getMyChartBrandName(),
                                   getTitle());
        PrintUtil.printWebView(context, webView, jobName);
    }

    /**
     * True only in video-call mode when the branding boolean resource is set. loadContent then
     * hides the toolbar and title container, and the scroll listener stops collapsing the app bar.
     */
    public boolean shouldShowEpicLogo() {
        return isWebRtc && getApplicationContext().getResources().getBoolean(R.bool.Branding_ShowEpicLogo);
    }

    @Override
    public void onWebViewActive() {
        // Resets the application component's state when that component is registered. Otherwise
        // nothing happens.
        Object module = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);
        if (module != null) {
            ((IApplicationComponentAPI) module).resetState();
        }
    }

    @Override
    public void onDisableCloseButton() {
        // Not supported by default. Override to change it at the subclass level
    }

    @Override
    public void onReenableCloseButton() {
        // Not supported by default. Override to change it at the subclass level
    }

    @Override
    public void onAddToCalendar(String eventData) {
        // Not supported by default. Override to change it at the subclass level
    }

    @Override
    public void onLaunchShareSheet(String shareData) {
        // Not supported by default. Override to change it at the subclass level
    }

    @Override
    public void onMobileIntegrationReady() {
        // Not supported by default. Override to change it at the subclass level
    }

    @Override
    public void onWebViewStateChanged(String state) {
        // Not supported by default. Override to change it at the subclass level
    }

    @Override
    public void onSwitchMobileProxy(String proxyId, String additionalReason) {
        // Not supported by default. Override to change it at the subclass level
    }

    @Override
    public void onWebViewTitleChanged(String newTitle) {
        // Not supported by default. Override to change it at the subclass level
    }

    /**
     * Override to change whether or not the zoom buttons are built-in to this web view
     * @return True if this web view should use the built-in zoom controls; false otherwise
     */
    protected boolean shouldUseBuiltInZoom() {
        return true;
    }

    /**
     * Subclasses may override this. A null return leaves the web view's default chrome client in
     * place, because loadContent installs only non-null clients.
     */
    protected WebChromeClient createChromeClient() {
        return new WebChromeClient() {
            @Override
            public void onCloseWindow(WebView view) {
                super.onCloseWindow(view);
                // Closing the window from script closes the whole activity.
                finish();
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // Geolocation prompts go through the location permission flow, which answers the
                // callback on denial or after the location provider connects.
                requestLocationPermission(TitledWebViewActivity.this, origin, callback);
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                onLoadProgress(view, newProgress);
            }

            @Override
            public void onPermissionRequest(final PermissionRequest request) {
                // The first of the four outcomes below to fire hands the request to
                // grantOrDenyWebkitRequest and marks it resolved. The request is therefore
                // answered at most once, whatever mix of callbacks the permission helper delivers.
                TitledWebViewActivity.this.permissionResolved = false;
                PermissionUtil.requestPermissionsWithMessages(TitledWebViewActivity.this, request.getResources(),
                                               new PermissionUtil.PermissionResultCallback() {
                                                   @Override
                                                   public void onSkip() {
                                                       if (!permissionResolved) {
                                                           com.brivitra.patientengagement.core.permissions.PermissionUtil
                                                                   .grantOrDenyWebkitRequest(TitledWebViewActivity.this,
                                                                                    request);
                                                       }
                                                       permissionResolved = true;
                                                   }

                                                   @Override
                                                   public void onCancel() {
                                                       if (!permissionResolved) {
                                                           com.brivitra.patientengagement.core.permissions.PermissionUtil
                                                                   .grantOrDenyWebkitRequest(TitledWebViewActivity.this,
                                                                                    request);
                                                       }
                                                       permissionResolved = true;
                                                   }

                                                   @Override
                                                   public void onDismiss() {
                                                       if (!permissionResolved) {
                                                           com.brivitra.patientengagement.core.permissions.PermissionUtil
                                                                   .grantOrDenyWebkitRequest(TitledWebViewActivity.this,
                                                                                    request);
                                                       }
                                                       permissionResolved = true;
                                                   }

                                                   @Override
                                                   public void onGranted() {
                                                       if (!permissionResolved) {
                                                           com.brivitra.patientengagement.core.permissions.PermissionUtil
                                                                   .grantOrDenyWebkitRequest(TitledWebViewActivity.this,
                                                                                    request);
                                                       }
                                                       permissionResolved = true;
                                                   }
                                               });
            }

            @SuppressWarnings( "deprecation" )
            @Override
            public void onReceivedTitle(WebView view, String tryTitle) {
                super.onReceivedTitle(view, tryTitle);
                // A title holding a three-digit number that starts with 4 or 5 and is not joined
                // to other digits is treated as an error page: "404 Not Found" and "Error 503"
                // match, while "Room 4012" and "Page 45" do not. "Service Unavailable" in any case
                // also matches. showServerError then shows a toast and finishes the activity.
                if (tryTitle.matches("(^|.*\\D)[45]\\d\\d(\\D.*|$)") || tryTitle.equalsIgnoreCase("Service Unavailable")) {
                    showServerError();
                } else if (TextUtil.isNullOrEmpty(title)) {
                    // Page titles replace the activity title only when no fixed title came from
                    // the intent.
                    setTitle(tryTitle);
                }
            }

            @Override
            public void onReceivedIcon(WebView view, Bitmap icon) {
                super.onReceivedIcon(view, icon);
                // The page favicon becomes the home-as-up indicator whenever an action bar exists.
                if (actionBar != null) {
                    BitmapDrawable drawable = new BitmapDrawable(getResources(), icon);
                    actionBar.setHomeAsUpIndicator(drawable);
                }
            }

            @Override
            public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
                if (openLinksExternally) {
                    // Confirm the unload so navigation away from the page is not blocked by a prompt
                    result.confirm();
                    return true;
                }
                return super.onJsBeforeUnload(view, url, message, result);
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback filePathCallback,
                                             WebChromeClient.FileChooserParams fileChooserParams) {
                // Returning false when the page supplies no accept types tells the WebView that no
                // chooser was shown. A true return obliges this activity to answer the stored
                // callback later.
                return startFileChooser(filePathCallback, fileChooserParams.getAcceptTypes());
            }
        };
    }

    protected WebViewClient createWebViewClient() {
        // The page and error callbacks below call the base client first and then the activity's
        // overridable hooks.
        return new CoreWebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();

                // If the user clicked this link on the page, warn them that they are leaving the application.
                if (request.hasGesture() && openLinksExternally) {
                    // Only taps count here: redirects and script navigations have no gesture and
                    // fall through to handleUrlOverride. The dialog's positive button opens the
                    // URL in another app, and returning true keeps the current page.
                    showLeaveSiteDialog(url, ((FragmentActivity) view.getContext()),
                                                "",
                                                view.getContext()
                                                    .getString(R.string.wp_web_gotobrowser, url,
                                                               MyChartManager.getApplicationName(view.getContext())));
                    return true;
                }

                if (handleUrlOverride(view, url)) {
                    // A subclass can set suppressStopLoading before returning true from
                    // handleUrlOverride to keep the current load running once. The flag is reset
                    // here, so the next handled URL stops loading again.
                    if (suppressStopLoading) {
                        suppressStopLoading = false;
                    } else {
                        // Cancel the web view's loading of the handled URL
                        view.stopLoading();
                    }
                    return true;
                }

                return false;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Subclass hook, called after the base client's own handling.
                onPageStart(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                onPageLoaded(view, url);
                // The connection is taken out and cleared under the lock so a concurrent
                // shouldInterceptRequest cannot also disconnect it. Its stream is closed and the
                // connection disconnected here, outside the lock.
                HttpURLConnection finished;
                synchronized (TitledWebViewActivity.this) {
                    finished = connection;
                    connection = null;
                }
                if (finished != null) {
                    try {
                        finished.getInputStream().close();
                    } catch ( IOException e) {
                        e.printStackTrace();
                    }
                    finished.disconnect();
                }

                // Landing on the site's home or inside page is treated as a server error
                Uri currentPath = Uri.parse(url);
                // Compared against baseUrl's host. A page on another host, or one with no last
                // path segment, never counts.
                if (isHomeOrInsidePage(currentPath)) {
                    showServerError();
                }
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request,
                                            WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
                // Only an HTTP error for the exact base URL, compared ignoring case, reaches
                // onHttpError. For example, a 500 on a stylesheet is dropped, while a 500 on
                // baseUrl itself is forwarded.
                if (baseUrl != null && request.getUrl() != null &&
                        request.getUrl().toString().equalsIgnoreCase(baseUrl)) {
                    onHttpError(view, request, errorResponse);
                }
            }

            @Deprecated
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Limited to platforms before Android M, where the framework delivers errors
                // through this overload.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    onWebViewError(view, errorCode, description, failingUrl);
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // The same baseUrl-only rule applies to resource errors. The deprecated overload
                // above forwards every error without this filter, but only on older platforms.
                if (baseUrl != null && request.getUrl() != null &&
                        request.getUrl().toString().equalsIgnoreCase(baseUrl)) {
                    onWebViewError(view, error.getErrorCode(), error.getDescription().toString(),
                                           request.getUrl().toString());
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Delegates to the overridable onSslError, whose default cancels the load.
                onSslError(view, handler, error);
            }

            @Override
            public void onUnhandledKeyEvent(WebView view, KeyEvent event) {
                // Enter hides the soft keyboard and moves focus downward in the web view. The
                // event then continues to the default handling.
                if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
                    }
                    webView.requestFocus(View.FOCUS_DOWN);
                }
                super.onUnhandledKeyEvent(view, event);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view,
                                                              WebResourceRequest request) {
                // Runs on a WebView background thread, so UI work below is posted to the main
                // looper. Only requests to baseUrl's host are examined for blobs, PDFs and the
                // customer service mode, and every unanswered request then goes to the deep cache
                // before the default.
                if (isSameHost(request)) {
                    WebResourceResponse response = interceptBlobRequest(request);
                    Uri uri = request.getUrl();
                    if (response != null) {
                        // A non-null response is either proxied HTML, returned as is, or the empty
                        // response built for a PDF. The PDF case stops the web view and opens the
                        // native viewer for the same URI.
                        if (WebBlobUtil.isTextHtml(response.getMimeType())) {
                            return response;
                        } else {
                            // Stop the web view and show the content in the native PDF viewer
                            new Handler( getMainLooper()).post(view::stopLoading);

                            PdfFragment fragment = PdfFragment.newInstance(uri, null, true);
                            pdfLauncher.launch(ComponentActivity.createIntent(TitledWebViewActivity.this, fragment));
                            return response;
                        }
                    } else if ( DeepLinkFeatureIdentifier.CUSTOMER_SERVICE.getFeatureString().equalsIgnoreCase(uri.getQueryParameter("mode"))){
                        final String customerServiceUrl = "epichttp://" + DeepLinkFeatureIdentifier.CUSTOMER_SERVICE.getFeatureString() + "?" + uri.getQuery();
                        if (DeepLinkManager.executeDeepLinkObject(TitledWebViewActivity.this, new DeepLink(customerServiceUrl)) == WPAPIDeepLinkExecuteResult.ExecuteSuccess) {
                            new Handler( getMainLooper()).post(view::stopLoading);
                            return new WebResourceResponse(null, null, new ByteArrayInputStream(new byte[0]));
                        }
                    }
                }
                // Any request not answered above is offered to the deep cache. A null answer falls
                // back to the default handling.
                WebResourceResponse deepCacheResponse = WebViewDeepCache.interceptRequest(request, true);
                if (deepCacheResponse != null) {
                    return deepCacheResponse;
                }

                return super.shouldInterceptRequest(view, request);
            }

            // Null-safe host comparison with baseUrl's host, ignoring case. A URI without a host
            // never matches.
            private boolean isSiteHost( Uri uri) {
                if (uri == null) {
                    return false;
                }
                if (uri.getHost() == null) {
                    return false;
                }

                return uri.getHost().equalsIgnoreCase(Uri.parse(baseUrl).getHost());
            }

            // With base host h, h/x/inside.asp with no mode, action or moworkflow parameter is the
            // inside page, but h/x/inside.asp?mode=a is not. h/Home counts unless moworkflow is
            // completeandclose in any case, so h/home?moworkflow=CompleteAndClose is excluded.
            private boolean isHomeOrInsidePage(Uri uri) {
                if (!isSiteHost(uri)) {
                    return false;
                }
                String lastFileName = uri.getLastPathSegment();
                String mode = null;
                String action = null;
                String moworkflow = null;

                // Query parameters are read only for hierarchical URIs because
                // Uri.getQueryParameter throws for opaque ones. For opaque URIs all three values
                // stay null.
                if (uri.isHierarchical()) {
                    mode = uri.getQueryParameter("mode");
                    action = uri.getQueryParameter("action");
                    moworkflow = uri.getQueryParameter("moworkflow");
                }
                if (StringUtils.isNullOrEmpty(lastFileName)) {
                    return false;
                }
                boolean isInPage = lastFileName.equalsIgnoreCase("inside.asp") && mode == null && action == null && moworkflow == null;
                boolean isHomePage = lastFileName.equalsIgnoreCase("home") && (moworkflow == null || !moworkflow.equalsIgnoreCase("completeandclose"));
                return isInPage || isHomePage;
            }
        };
    }

    /**
     * Gets called when a page loads in the WebView
     * @param view       The WebView
     * @param currentUrl The URL that was loaded
     */
    protected void onPageLoaded(WebView view, String currentUrl) {
        // Subclasses that override this should call super, because the dismissal callbacks rely on
        // didLoadOnce to decide whether to close.
        didLoadOnce = true;
    }

    /**
     * Called when a page load progresses
     * @param view          The WebView
     * @param progressValue An int (0-100) showing progress (100 is complete)
     */
    protected void onLoadProgress(WebView view, int progressValue) {}

    /**
     * Called when the page begins loading
     * @param view    The WebView
     * @param url     The url being loaded
     * @param favicon The favicon image
     */
    protected void onPageStart(WebView view, String url, Bitmap favicon) {}

    /**
     * Overrides the default URL loading behavior before evaluation happens
     * @param view The WebView trying to load the URL
     * @param url  The URL trying to load
     * @return True if the url loading should be cancelled at this point;
     * false to continue the web view's standard url loading
     */
    protected boolean handleUrlOverride(WebView view, String url) {
        Uri requestUri = Uri.parse(url);
        // Scheme checks are case-sensitive: "http" and "https" count as web requests, and any
        // scheme starting with the deep-link prefix is consumed. Anything else, such as mailto: or
        // tel:, or a URL with no scheme, lands in the final branch.
        String requestScheme = requestUri.getScheme();

        // If it's an HTTP request
        boolean isHTTPSrequest = requestUri != null && requestScheme != null &&
                (requestScheme.equals("http") || requestScheme.equals("https"));

        // Intercept EPIC http URIs
        if (requestScheme != null && requestScheme.startsWith("epichttp")) {
            // Any scheme beginning with "epichttp" is always consumed, whether or not the deep
            // link API is available. The result of openDeepLinkUrl is not used.
            Object wpAPIDeepLinkActions = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.DeepLinkManager, IDeepLinkComponentAPI.class);
            // The deep-link component is optional. When it is not registered, the URL is still
            // consumed and nothing opens.
            if (wpAPIDeepLinkActions != null) {
                ((IDeepLinkComponentAPI) wpAPIDeepLinkActions).openDeepLinkUrl(view.getContext(), url);
            }
            return true;
        }
        // If it's an HTTP request
        else if (isHTTPSrequest) {
            // Refused hosts and .txt files are stored in outUrl and offered to the external
            // browser through the choice dialog. The web view stays on the current page.
            if (shouldOpenExternally(url)) {
                // Open browser
                outUrl = url;
                showChoiceDialog(R.string.wp_web_gotobrowser, 0, R.string.wp_web_yes, R.string.wp_web_no, url,
                                 getString(R.string.app_name));
                return true;
            } else if (openPdfIfNeeded(requestUri)) {
                return true;
            }
        } else {
            // Non-web schemes are consumed: a view intent for the URI is passed to
            // AuditLogger.logLaunch with an unknown feature type, and the web view never loads it.
            AuditLogger.logLaunch(this, IntentFactory.createViewIntent(requestUri, null), "UNKNOWN", false, 0,
                                  CustomFeature.WPFeatureType.UNKNOWN);
            return true;
        }

        // Letting an allowed URL load marks the activity as having loaded, even before
        // onPageFinished fires.
        didLoadOnce = true;
        return false;
    }

    protected boolean openPdfIfNeeded(Uri requestUri) {
        // The check is a case-insensitive suffix test on the full URL, so "/Doc.PDF" matches but
        // "/doc.pdf?x=1" does not.
        String url = requestUri.toString().toLowerCase();
        if (url.endsWith(".pdf")) {
            Fragment frag = PdfFragment.newInstance(requestUri, null, true);
            // Started with startActivity rather than pdfLauncher, so returning from this viewer
            // leaves the activity open, unlike the PDF path in shouldInterceptRequest.
            startActivity(ComponentActivity.createIntent(TitledWebViewActivity.this.getBaseContext(), frag));
            return true;
        }

        return false;
    }

    /**
     * Called when an HTTP error occurs.
     * @param view          The WebView
     * @param request       The request that had the error
     * @param errorResponse The WebResourceResponse with the error information in it
     */
    protected void onHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {}

    @Deprecated
    /**
     * Called when a non-HTTP error occurs.
     * @param view The WebView that received the error
     * @param errorCode The error code for the error
     * @param description The description of the error
     * @param failingUrl The URL that originated the error
     */
    protected void onWebViewError(WebView view, int errorCode, String description, String failingUrl) {}

    /**
     * Called when an SSL error occurs.
     * @param view    The WebView that received the error
     * @param handler The handler for the error
     * @param error   The error description
     */
    protected void onSslError(WebView view, SslErrorHandler handler, SslError error) {
        // By default every certificate error cancels the load. Subclasses override this to change
        // it.
        handler.cancel();
    }

    @Override
    public boolean shouldInterceptBack() {
        // Back first walks the web view history. With no history, video-call mode with the warning
        // enabled runs the leave-call check; only otherwise does the base class decide. A true
        // return means the event was consumed.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else if (isWebRtc && webView != null && showWebRtcWarning) {
            evaluateVideoCallAndLeave(null);
        } else {
            return super.shouldInterceptBack();
        }
        return true;
    }

    @Override
    protected boolean isDataAvailable() {
        return true;
    }

    @Override
    protected void onContentFailed() {
        // Not supported by default. Override to change it at the subclass level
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
    protected boolean hasCachedContent() {
        return true;
    }

    /**
     * @return True when JavaScript should be used in the web view, false otherwise
     */
    protected boolean isJavaScriptEnabled() {
        return true;
    }

    @Override
    protected void loadContent() {
        // An empty base URL has nothing to show, so the activity closes at once.
        if (TextUtil.isNullOrEmpty(baseUrl)) {
            finish();
            return;
        }

        // URLs that should not load in the web view are offered for the external browser instead
        if (!WebUtil.isAllowedHost(baseUrl, allowedHosts)) {
            outUrl = baseUrl;
            showChoiceDialog(R.string.wp_web_gotobrowser, 0, R.string.wp_web_yes, R.string.wp_web_no, baseUrl,
                             getString(R.string.app_name));
            // Returns before the web view is set up, so webView stays null and didLoadOnce stays
            // false. Dismissing the dialog then closes the activity.
            return;
        }

        if (!TextUtil.isNullOrEmpty(title)) {
            setTitle(title);
        }

        // The view comes from the layout returned by getLayoutResId, and the settings below are
        // applied before any URL is loaded.
        webView = findViewById(R.id.WebView_WebView);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(isJavaScriptEnabled());
        webSettings.setBuiltInZoomControls(shouldUseBuiltInZoom());
        // Pinch zoom follows shouldUseBuiltInZoom, but the on-screen zoom buttons are always
        // hidden.
        webSettings.setDisplayZoomControls(false);
        // Compatibility mode lets a secure page load some insecure subresources as the platform
        // decides. The next lines turn on DOM storage and let media play without a tap.
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        webSettings.setDomStorageEnabled(true);
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        // Applies the stored cache mode now that the view exists.
        setCacheMode(cacheMode);
        MyChartJavascriptInterface javascriptInterface = new MyChartJavascriptInterface(this, webView, this);
        // The interface is exposed to page scripts as the global "Android", and this activity
        // receives its listener callbacks.
        webView.addJavascriptInterface(javascriptInterface, "Android");

        WebChromeClient webChromeClient = createChromeClient();
        if (webChromeClient != null) {
            webView.setWebChromeClient(webChromeClient);
        }

        WebViewClient webViewClient = createWebViewClient();
        if (webViewClient != null) {
            webView.setWebViewClient(webViewClient);
        }

        // A GET carries the headers from LoginTokenRequester. A POST sends postData encoded with
        // the platform default charset and adds no extra headers.
        if (TextUtil.isNullOrEmpty(postData)) {
            webView.loadUrl(baseUrl, LoginTokenRequester.getHeaders());
        } else {
            webView.postUrl(baseUrl, postData.getBytes());
        }

        // The layout listener removes itself on the first layout and only then adds the scroll
        // listener, so scroll checks start once the view has been laid out.
        webView.getViewTreeObserver()
               .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                   @Override
                   public void onGlobalLayout() {
                       ViewTreeObserver vto = TitledWebViewActivity.this.webView.getViewTreeObserver();
                       vto.removeOnGlobalLayoutListener(this);
                       vto.addOnScrollChangedListener(() -> checkScrollForTitle());
                   }

                   private void checkScrollForTitle() {
                       // On the first scroll away from the top, the app bar collapses with
                       // animation. titleHidden keeps this from repeating, and logo mode skips it.
                       if (appBarLayout != null && toolbar != null
                               && TitledWebViewActivity.this.webView.getScrollY() > 0
                               && !TitledWebViewActivity.this.titleHidden
                               && !shouldShowEpicLogo()) {
                           TitledWebViewActivity.this.titleHidden = true;
                           appBarLayout.setExpanded(
                                   false, true);
                       }
                   }
               });

        // In logo mode the toolbar and title container are hidden.
        if (shouldShowEpicLogo()) {
            toolbar.setVisibility(View.GONE);
            titleContainer.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onContentReady() {
        // Not supported by default. Override to change it at the subclass level
    }

    /**
     * Saves the state of the web view
     * @param outState The Bundle to save the state to
     */
    @Override
    protected void onSaveState(Bundle outState) {
        // Only the URL, the pending outUrl, the load flag, the POST body and the host list are
        // saved. Title, button and the mode flags are read from the intent again in onCreate.
        outState.putString("epic.mychart.android.library.customactivities.TitledWebViewActivity#baseurl", baseUrl);
        outState.putString("epic.mychart.android.library.customactivities.TitledWebViewActivity#outurl", outUrl);
        outState.putBoolean("epic.mychart.android.library.customactivities.TitledWebViewActivity#didloadonce", didLoadOnce);
        if (postData != null) {
            outState.putString("epic.mychart.android.library.customactivities.TitledWebViewActivity#postdata", postData);
        }
        outState.putSerializable("epic.mychart.android.library.customactivities.TitledWebViewActivity#allowedhosts", allowedHosts);
    }

    /**
     * Retrieves saved state to rebuild this activity
     * @param state Saved state from onSaveState
     */
    @Override
    protected void setUpContent(Bundle state) {
        // Counterpart of onSaveState using the same keys. A missing POST body comes back as null,
        // which loadContent treats as a GET.
        baseUrl = state.getString("epic.mychart.android.library.customactivities.TitledWebViewActivity#baseurl");
        outUrl = state.getString("epic.mychart.android.library.customactivities.TitledWebViewActivity#outurl");
        didLoadOnce = state.getBoolean("epic.mychart.android.library.customactivities.TitledWebViewActivity#didloadonce");
        postData = state.getString("epic.mychart.android.library.customactivities.TitledWebViewActivity#postdata");
        allowedHosts = ( ArrayList ) state.getSerializable("epic.mychart.android.library.customactivities.TitledWebViewActivity#allowedhosts");
    }

    /**
     * Gets called when the web view is closed
     */
    protected void onCloseRequested() {
        // In video-call mode with the warning enabled, closing asks the page about an active call
        // first. Otherwise the activity finishes immediately.
        if (isWebRtc && webView != null && showWebRtcWarning) {
            evaluateVideoCallAndLeave( null);
        } else {
            finish();
        }
    }

    /**
     * Gets called when the web view is being closed through the "finish later" button
     */
    protected void finishLater() {
        finish();
    }

    /**
     * Display the help for this page
     */
    protected void showHelp() {
        // Not supported by default. Override to change it at the subclass level
    }

    /**
     * Whether the menu should be shown
     * @return True if this activity has a menu that should be shown; false otherwise
     */
    protected boolean shouldShowMenu() {
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Print
        if (printEnabled && menu.findItem(R.id.wp_mychartweb_print) == null) {
            // The findItem checks keep each menu resource from being inflated twice when the menu
            // is built again after invalidateOptionsMenu.
            getMenuInflater().inflate(R.menu.wp_mychart_print, menu);
        }

        if (shouldShowMenu()) {
            switch (button) {
                case 1:
                    if (menu.findItem(R.id.wp_webview_close) == null) {
                        getMenuInflater().inflate(R.menu.wp_web_view_close, menu);
                    }
                    break;
                case 2:
                    if (menu.findItem(R.id.wp_webview_finishlater) == null) {
                        getMenuInflater().inflate(R.menu.wp_web_view_finish_later, menu);
                    }
                    break;
                case 3:
                    if (menu.findItem(R.id.wp_webview_help) == null) {
                        getMenuInflater().inflate(R.menu.wp_web_view_help, menu);
                    }
                    break;
                case 4:
                    if (menu.findItem(R.id.wp_webview_back) == null) {
                        getMenuInflater().inflate(R.menu.wp_web_view_back, menu);
                    }
                    break;
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Invoked when an item in the option menu has been selected.
     * @param item The menu item that was selected
     * @return true to allow normal menu processing to proceed with processing, if not consumed here; false otherwise
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each item runs its handler, then the base class still sees the selection and its result
        // is returned.
        final int id = item.getItemId();
        if (id == R.id.wp_webview_close) {
            onCloseRequested();
        } else if (id == R.id.wp_webview_finishlater) {
            finishLater();
        } else if (id == R.id.wp_webview_help) {
            showHelp();
        } else if (id == R.id.wp_webview_back) {
            // The back item uses the same callback as the system back press.
            backPressedCallback.handleOnBackPressed();
        } else if (id == R.id.wp_mychartweb_print) {
            printPage();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Cleans up the web view
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Shut down the WebRTC application
        if(isWebRtc){
            // In video-call mode the application component prepared in readIntentExtras is shut
            // down. The web view may be null here when loadContent returned early.
            Object module =
                    ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);
            if(module != null) {
                ((IApplicationComponentAPI) module).shutdown();
            }
        }
        if (webView != null) {
            webView.stopLoading();
            webView.destroy();
        }
    }

    protected void readIntentExtras(Intent intent) {
        // The URL is normalized by WebUtil before use. A missing button extra means 0 and so no
        // extra menu item.
        baseUrl = WebUtil.normalizeUrl(intent.getStringExtra("titled web url"));
        title = intent.getStringExtra("epic.mychart.android.library.customactivities.JavaScriptWebViewActivity#title");
        button = intent.getIntExtra("epic.mychart.android.library.customactivities.JavaScriptWebViewActivity#button", 0);
        showWebRtcWarning = intent.getBooleanExtra("show popup warning for embedded WebRTC", false);

        ArrayList<String> allowedHostsExtra = intent.getStringArrayListExtra("titled web allowed hosts");
        // The host list is copied only when present and non-empty. Otherwise allowedHosts keeps
        // its current value, which is null on first creation.
        if (allowedHostsExtra != null && !allowedHostsExtra.isEmpty()) {
            allowedHosts = new ArrayList<>(allowedHostsExtra.size());
            allowedHosts.addAll(allowedHostsExtra);
        }

        postData = intent.getStringExtra("titled web post data");
        // Entering video-call mode also prepares the application component, and onDestroy shuts it
        // down again.
        if (intent.getBooleanExtra("is WebRTC", false)) {
            isWebRtc = true;
            Object module =
                    ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);
            if(module != null) {
                ((IApplicationComponentAPI) module).prepareApp();
            }
        }

        if ( intent.getBooleanExtra("open links externally", false)){
            openLinksExternally = true;
        }
    }

    /**
     * Whether the request goes to the same host as the base URL.
     */
    private boolean isSameHost(WebResourceRequest request) {
        // Null-safe at each step: a missing request, URI or host yields false. Otherwise the host
        // is compared with baseUrl's host, ignoring case.
        if ( request == null){
            return false;
        }
        if ( request.getUrl() == null){
            return false;
        }
        if ( request.getUrl().getHost() == null){
            return false;
        }
        return request.getUrl().getHost().equalsIgnoreCase(Uri.parse(baseUrl).getHost());
    }

    @Override
    public void onWindowClose() {
        // Closes this web view when called.
        finish();
    }

    /**
     * Starts the prepared view intent from the hosting activity when the positive button is
     * pressed.
     */
    private static void startIntentFromDialog( FragmentActivity context, Intent intent, DialogInterface dialog, int which) {
        context.startActivity(intent);
    }

    public static void showLeaveSiteDialog(String url, FragmentActivity context, String title, String message) {
        // Static, so any fragment activity can host this dialog. The positive button starts a view
        // intent for the URL, the negative button only dismisses, and the given title and message
        // are shown as they are.
        final Intent intent = IntentUtil.createViewIntent(Uri.parse(url));

        AlertUtil.AlertDialogFragment dialogFragment = AlertUtil.makeAlert(context,
                ContextProvider.getCurrentTheme(), title, message, true);
        dialogFragment
                .setPositiveButton(context.getString(R.string.wp_generic_continue),
                        (dialog, which) -> startIntentFromDialog( context, intent, dialog, which));
        dialogFragment.setNegativeButton(context.getString(R.string.wp_generic_stay_here), null);
        dialogFragment.show( context.getSupportFragmentManager(), null);
    }

    @Override
    public void onOkDismissed() {

        // Clears the pending external URL. The activity closes when no page has loaded yet, as
        // when loadContent refused the base URL.
        outUrl = "";
        if (!didLoadOnce) {
            finish();
        }
    }

    @Override
    public void onRetryDismissed() {
        // Opens the pending URL in an external browser before clearing it. The activity then
        // closes if nothing had loaded.
        WebUtils.tryOpenExternalBrowser(this, outUrl);
        outUrl = "";
        if (!didLoadOnce) {
            finish();
        }
    }

    @Override
    protected void onErrorDismissed() {
        outUrl = "";
        if (!didLoadOnce) {
            finish();
        }
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        super.onOffsetChanged(appBarLayout, verticalOffset);
        if (webView != null && appBarLayout != null) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) webView.getLayoutParams();
            // Sets the bottom margin to the app bar height plus the offset. verticalOffset is 0
            // when the bar is fully expanded and negative while it collapses, so a 150 px bar
            // gives a margin of 150 when expanded and 0 when fully scrolled off.
            params.setMargins(0, 0, 0, appBarLayout.getMeasuredHeight() + verticalOffset);
            webView.requestLayout();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent != null) {
            // Intent extras are read after the base onCreate. A null intent leaves all fields at
            // their defaults.
            readIntentExtras(intent);
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.wp_web_view_with_toolbar;
    }

    @Override
    protected boolean isLogoutEnabled(){
        // Logout is not offered during a video call.
        return !isWebRtc;
    }


    public void requestLocationPermission(MyChartActivity activity, final String origin,
                                          final GeolocationPermissions.Callback callback) {
        // Any denial outcome answers the prompt with no permission and no retention. A grant
        // stores the prompt and connects the location provider, but only when Play services are
        // available.
        PermissionUtil.requestPermissionGroupWithBehavior(activity, PermissionGroup.LOCATION,
                                                    PermissionUtil.DeniedPermissionBehaviorEnum.SHOW_IF_NEVER_ASK_AGAIN, 0, 0,
                                                    new PermissionUtil.PermissionResultCallback() {
                                                        @Override
                                                        public void onSkip() {
                                                            callback.invoke(origin, false, false);
                                                        }

                                                        @Override
                                                        public void onCancel() {
                                                            callback.invoke(origin, false, false);
                                                        }

                                                        @Override
                                                        public void onDismiss() {
                                                            callback.invoke(origin, false, false);
                                                        }

                                                        @Override
                                                        public void onGranted() {
                                                            geoCallback = callback;
                                                            geoOrigin = origin;
                                                            if (AccountSettingsRequests.isPlayServicesAvailable(
                                                                    TitledWebViewActivity.this, true)) {
                                                                DeviceLocationProvider.getInstance(TitledWebViewActivity.this)
                                                                                      .connectWithListener(
                                                                                              TitledWebViewActivity.this,
                                                                                              TitledWebViewActivity.this);
                                                            }
                                                        }
                                                    });
    }

    @Override
    public void onLocationChanged(Location location) {
        // Not supported by default. Override to change it at the subclass level
    }

    @Override
    public void onConnected() {
        try {
            if (geoCallback != null && geoOrigin != null) {
                // Grants the stored origin without retaining the decision, then connects the
                // provider with this activity as listener. Any exception here is swallowed.
                geoCallback.invoke(geoOrigin, true, false);
                DeviceLocationProvider.getInstance(this)
                                      .connect(this);
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onConnectionFailed(ResolvableApiException connectionResult) {
        // The resolution intent sender is launched through loginLauncher. onLoginResult then
        // grants through onConnected on RESULT_OK or denies through onConnectionSuspended.
        androidx.activity.result.IntentSenderRequest request =
                    new IntentSenderRequest.Builder(connectionResult.getResolution().getIntentSender())
                            .build();
        loginLauncher.launch(request);
    }

    @Override
    public void onConnectionSuspended() {
        // Denies the stored prompt, without retaining the decision, if one is waiting.
        if (geoCallback != null && geoOrigin != null) {
            geoCallback.invoke(geoOrigin, false, false);
        }
    }

    @Override
    protected void onLogoutMenuItem( MenuItem item){
        // Only the video-call path with the warning enabled acts here. It passes the menu item on,
        // so a confirmed exit through the logout item logs out.
        if(isWebRtc && webView != null && showWebRtcWarning ){
            evaluateVideoCallAndLeave( item);
        }
    }

    private void confirmLeaveVideoCall(Context context, final MenuItem item) {
        // Needs an Activity context because the leave path finishes that activity.
        if (context == null || !( context instanceof Activity)) {
            return;
        }

        AlertDialogHelper.showAlertDialog(context,
                getString(R.string.wp_leaving_video_visit_warning_title),
                getString(R.string.wp_leaving_video_visit_warning_message),
                getString(R.string.wp_leaving_video_visit_warning_leave_button),
                getString(R.string.wp_leaving_video_visit_warning_stay_button),
                new AlertDialogHelper.DialogActionListener() {
                    @Override
                    public void onNegativeClick(DialogInterface dialogInterface, int actionCode) { }

                    @Override
                    public void onPositiveClick(DialogInterface dialogInterface, int actionCode) {
                        // On leaving, the web view is stopped and destroyed. A null item then
                        // finishes the activity and the logout item logs out; any other item only
                        // destroys the web view.
                        webView.stopLoading();
                        webView.destroy();
                        if(item == null){
                            ((Activity) context).finish();
                        }else if(item.getItemId() == R.id.myc_postloginmenu_logout) {
                            logout();
                        }
                    }

                    @Override
                    public void onDismiss(DialogInterface dialogInterface) { }
                });
    }

    private void evaluateVideoCallAndLeave( final MenuItem item){
        // evaluateJavascript returns the result as JSON text, so only a script returning boolean
        // false yields "false" and leaves at once. "true", "null" or a null result shows the
        // confirmation first; for example, a page without the function produces "null" and the
        // user is asked.
        webView.evaluateJavascript("window.IsConnectedToVideoCall()", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String result) {
                if(result == null || !result.equals("false")){
                    confirmLeaveVideoCall(webView.getContext(), item);
                }else{
                    webView.stopLoading();
                    webView.destroy();
                    if(item == null){
                        finish();
                    }else if(item.getItemId() == R.id.myc_postloginmenu_logout) {
                        logout();
                    }
                }
            }
        });
    }

    private WebResourceResponse interceptBlobRequest(WebResourceRequest request) {
        Uri uri = request.getUrl();
        String urlString = uri.toString()
                              .toLowerCase();

        // Only blob URLs, or URLs containing ".pdf" anywhere in any case, are probed. Every other
        // request returns null and follows the normal path.
        if (WebBlobUtil.isWebBlobUrl(uri) || urlString.contains(".pdf")) {

            String contentType = fetchContentType(
                    uri,
                    request);

            if (contentType == null) {
                return null;
            }

            // PDFs get an empty body because the caller opens them in the native viewer. HTML is
            // fetched again with GET and streamed to the web view, while other types or a failed
            // probe return null.
            if (WebBlobUtil.isPdf(contentType)) {
                return new WebResourceResponse(null, null, new ByteArrayInputStream(new byte[0]));
            } else if (WebBlobUtil.isTextHtml(contentType)) {

                HttpURLConnection newConnection = null;
                try {
                    newConnection = (HttpURLConnection) new URL(request.getUrl()
                                                                    .toString()).openConnection();
                    newConnection.setRequestMethod("GET");
                    copyRequestHeaders(request, newConnection);
                    newConnection.connect();
                    // Only a 200 answer is proxied. The open connection is recorded as current so
                    // onPageFinished can close it, and any connection it replaces is disconnected.
                    if (newConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        WebResourceResponse proxied = new WebResourceResponse(contentType, null, newConnection.getInputStream());
                        HttpURLConnection previous;
                        synchronized (this) {
                            previous = connection;
                            connection = newConnection;
                        }
                        if (previous != null) {
                            previous.disconnect();
                        }
                        return proxied;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // On a non-200 code or an IOException, the new connection is released here and
                // null is returned.
                if (newConnection != null) {
                    newConnection.disconnect();
                }
            }
        }
        return null;
    }

    /**
     * Issues a HEAD with the web view's headers and returns the Content-Type only for a 200
     * response. The connection is disconnected in finally, and IO failures give null.
     */
    private String fetchContentType(Uri uri,
                                    WebResourceRequest request) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
            connection.setRequestMethod("HEAD");
            copyRequestHeaders(request, connection);
            connection.connect();
            return (connection.getResponseCode() == HttpURLConnection.HTTP_OK) ? connection.getContentType()
                                                                               : null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void copyRequestHeaders(WebResourceRequest request, HttpURLConnection conn) {
        // Copies each header the web view sent except those isRangeHeader matches, so the fetch
        // asks for the whole resource rather than a range.
        for (Map.Entry<String, String> header : request.getRequestHeaders().entrySet()) {
            String key = header.getKey();
            if (WebBlobUtil.isRangeHeader(key)) {
                continue;
            }
            conn.setRequestProperty(key, header.getValue());
        }
    }

    @SuppressWarnings( "MissingPermission" )
    private void onLoginResult(ActivityResult activityResult) {
        // Acts only while the user is fully authenticated. RESULT_OK from the resolution grants
        // the pending geolocation prompt, and any other result denies it.
        if (WPUser.getCurrentUser() != null && WPUser.getCurrentUser().isFullyAuthenticated()) {
            if (activityResult.getResultCode() == Activity.RESULT_OK) {
                onConnected();
            } else {
                // Tell Javascript API that we don't have a good location fix
                onConnectionSuspended();
            }
        }
    }

    private void onImageTakerResult(ActivityResult activityResult) {
        handleFileChooserResult(FileChooserType.ImageTaker, activityResult);
    }

    private void onImageChooserResult(ActivityResult activityResult) {
        handleFileChooserResult(FileChooserType.ImageChooser, activityResult);
    }

    private void onVideoTakerResult(ActivityResult activityResult) {
        handleFileChooserResult(FileChooserType.VideoTaker, activityResult);
    }

    private void onVideoChooserResult(ActivityResult activityResult) {
        handleFileChooserResult(FileChooserType.VideoChooser, activityResult);
    }

    /**
     * After the PDF viewer returns, the activity closes only while the user is still fully
     * authenticated.
     */
    private void finishOnResult(ActivityResult result) {
        if (WPUser.getCurrentUser() != null && WPUser.getCurrentUser().isFullyAuthenticated()) {
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Permission results are forwarded to FileUtil only when a user context exists for the
        // current server and user.
        UserContext userContext = ContextProvider.getInstance().getUserContext(WebServer.currentServer, WPUser.getCurrentUser());
        if (userContext != null) {
            FileUtil.onActivityPermissionResult(requestCode, permissions, grantResults, this, userContext);
        }
    }

    /**
     * Moves focus to the web view when the screen is touched
     **/
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        // Down and up events are consumed and move focus to the web view. Other actions go to the
        // base handling.
        if ((action == MotionEvent.ACTION_DOWN) || (action == MotionEvent.ACTION_UP)) {
            TitledWebViewActivity thisActivity = this;
            thisActivity.runOnUiThread(thisActivity::focusWebView);
            return true;
        } else {
            return super.onTouchEvent(event);
        }
    }

    private void focusWebView() {
        if (webView != null) {
            webView.requestFocus();
        }
    }

    private boolean startFileChooser(ValueCallback filePathCallback,
                                     String[] acceptTypes) {
        // Null or empty accept types return false and store nothing. Otherwise the callback is
        // stored and true returned, with a toast when no chooser type fits and a chooser prompt
        // when some do; onUserChoseType or onUserCanceledTypeSelection continue the flow.
        if (acceptTypes != null && acceptTypes.length != 0) {
            this.filePathCallback = filePathCallback;
            this.acceptTypes = acceptTypes;
            Set<FileChooserType> chooserTypes = FileUtil.getAllowedChooserTypes(acceptTypes);
            if (chooserTypes.isEmpty()) {
                Toast.makeText(this, R.string.wp_no_attachment_allowed_error, Toast.LENGTH_SHORT).show();
            } else {
                FileUtil.showChooserForActivity(this, chooserTypes);
            }
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected void onContentViewReady() {
        super.onContentViewReady();
        // Applies system bar insets to the status bar, action bar, root, main layout and web view
        // container views.
        MyChartActivitySystemBarsKt.applySystemBarInsets(this, findViewById(R.id.wp_sudo_status_bar),
                findViewById(R.id.wp_sudo_action_bar),
                findViewById(R.id.wp_root_component_view),
                findViewById(R.id.wp_main_layout_view),
                findViewById(R.id.wp_web_view_container));
    }

    /**
     * Shows a generic server error and closes this activity
     */
    protected void showServerError() {
        // Closes the activity right after the toast. It is used for error-like page titles and for
        // landing on the site's home or inside page.
        Toast.makeText(this, R.string.wp_generic_servererror, Toast.LENGTH_SHORT).show();
        finish();
    }

    /**
     * Turns the print menu item on or off
     * @param printEnabled True to show the print menu item
     */
    protected void setPrintEnabled(boolean printEnabled) {
        this.printEnabled = printEnabled;
        // Enabling print while a patient is selected also opens the print onboarding screen when
        // PrintUtil supplies one. The menu is rebuilt either way.
        if (printEnabled && WPUser.getSelectedPatient() != null) {
            Fragment fragment = PrintUtil.getPrintOnboardingFragment(this);
            if (fragment != null) {
                startActivity(ComponentActivity.createIntent(this, fragment));
            }
        }
        invalidateOptionsMenu();
    }

    @Override
    public void onUserChoseType(FileChooserType selection) {
        if (selection == null) {
            return;
        }

        Intent intent;
        Uri imageUri;
        switch (selection) {
            case ImageTaker:
                // Capture intents write to a URI made in advance and kept in cameraUri for the
                // result. If no URI can be made, the pending input is released with no file.
                imageUri = FileUtil.createImageUri(this);
                cameraUri = imageUri;
                if (imageUri != null) {
                    intent = FileUtil.createImageCaptureIntent(cameraUri);
                    imageTakerLauncher.launch(intent);
                } else {
                    resetFileCallback();
                }
                break;
            case ImageChooser:
                // Image and video choosers are built from the page's accept types, while the
                // any-file chooser ignores them.
                intent = FileUtil.createImageChooserIntent(acceptTypes);
                imageChooserLauncher.launch(intent);
                break;
            case VideoTaker:
                imageUri = FileUtil.createVideoUri(this);
                cameraUri = imageUri;
                if (imageUri != null) {
                    intent = FileUtil.createVideoCaptureIntent(cameraUri);
                    videoTakerLauncher.launch(intent);
                } else {
                    resetFileCallback();
                }
                break;
            case VideoChooser:
                intent = FileUtil.createVideoChooserIntent(acceptTypes);
                videoChooserLauncher.launch(intent);
                break;
            case FileChooser:
                intent = FileUtil.createAnyFileIntent();
                fileChooserLauncher.launch(intent);
                break;
        }
    }

    @Override
    public void onUserCanceledTypeSelection() {
        resetFileCallback();
    }

    private void handleFileChooserResult(FileChooserType selection, ActivityResult activityResult) {
        // Results are ignored unless the user is fully authenticated. With RESULT_OK a taker
        // returns cameraUri and a chooser returns the result intent's data, so content URI u gives
        // [u] and a missing URI gives an empty array. Any other result code, or a null selection,
        // releases the input with no file.
        if (WPUser.getCurrentUser() != null && WPUser.getCurrentUser().isFullyAuthenticated()) {
            if (selection != null && activityResult.getResultCode() == Activity.RESULT_OK) {
                if (filePathCallback == null) {
                    // A result that arrives with no pending callback shows an attachment error
                    // instead.
                    Toast.makeText(this, R.string.wp_attachment_generic_error, Toast.LENGTH_SHORT)
                         .show();
                    return;
                }

                Uri returnedUri = null;
                if (selection == FileChooserType.ImageTaker || selection == FileChooserType.VideoTaker) {
                    returnedUri = cameraUri;
                } else if (activityResult.getData() != null) {
                    returnedUri = activityResult.getData()
                                                .getData();
                }
                if (returnedUri != null) {
                    filePathCallback.onReceiveValue(new Uri[]{returnedUri});
                } else {
                    filePathCallback.onReceiveValue(new Uri[0]);
                }

                filePathCallback = null;
                acceptTypes = null;
            } else {
                resetFileCallback();
            }
        }
    }
}
