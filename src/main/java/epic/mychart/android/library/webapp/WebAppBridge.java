package epic.mychart.android.library.webapp;

import android.app.Activity;
import android.webkit.JavascriptInterface;

import com.brivitra.patientengagement.core.utilities.GooglePayUtil;

/**
 * The JavaScript interface of the web app pages, added to the WebView as "Android". The page
 * answers the app's scripts through it (Android.findElement, Android.getUriPath,
 * Android.getAbsoluteUrl, Android.closeWindow) and reports its title and digital wallet check.
 * The page calls arrive on the WebView's JavaScript thread, not the UI thread.
 */
public class WebAppBridge {

    /**
     * Implemented by the activity that shows the web app.
     */
    public interface WebAppListener {
    }

    /**
     * Implemented by the activity that hosts the bridge's WebView.
     */
    public interface WebAppHost {
    }

    public interface TitleListener {
        void onTitleChanged(String title);
    }

    /**
     * Receives the answer of a script that asked the page for a link (Android.getUriPath).
     */
    public interface LoadCallback {
        void onPathReceived(String path);

        /**
         * The page asked to close the window (Android.closeWindow).
         */
        default void onWindowClosed() {
            onFailed();
        }

        /**
         * The page returned no path.
         */
        default void onFailed() {
        }
    }

    /**
     * Receives the answer of a script that asked the page for an absolute link (Android.getAbsoluteUrl).
     */
    public interface NavigationCallback {
        void onUrlReady(String absoluteUrl);

        void onUrlFailed();
    }

    /**
     * Receives the answer of a script that counted elements on the page (Android.findElement).
     */
    public interface PageEventCallback {
        void onElementFound();

        void onElementNotFound();
    }

    private final Activity activity;
    private WebAppListener webAppListener;
    private WebAppHost webAppHost;
    private TitleListener titleListener;
    private LoadCallback loadCallback;
    private NavigationCallback navigationCallback;
    private PageEventCallback pageEventCallback;
    private GooglePayUtil.IGooglePayAvailabilityCallback digitalWalletListener;
    private boolean isDownloadEnabled;

    public WebAppBridge(Activity activity) {
        this.activity = activity;
    }

    public void setWebAppListener(WebAppListener listener) {
        webAppListener = listener;
    }

    public void setWebAppHost(WebAppHost host) {
        webAppHost = host;
    }

    public void setTitleListener(TitleListener listener) {
        titleListener = listener;
    }

    public void setLoadCallback(LoadCallback callback) {
        loadCallback = callback;
    }

    public void setUriPathCallback(LoadCallback callback) {
        setLoadCallback(callback);
    }

    public void setAbsoluteUrlCallback(NavigationCallback callback) {
        navigationCallback = callback;
    }

    public void setPageEventCallback(PageEventCallback callback) {
        pageEventCallback = callback;
    }

    public void setDigitalWalletListener(GooglePayUtil.IGooglePayAvailabilityCallback listener) {
        digitalWalletListener = listener;
    }

    public void setDownloadEnabled(boolean enabled) {
        isDownloadEnabled = enabled;
    }

    /**
     * @param count the number (or 0/1 flag) of matching elements the page found
     */
    @JavascriptInterface
    public void findElement(int count) {
        PageEventCallback callback = pageEventCallback;
        if (callback == null) {
            return;
        }
        if (count > 0) {
            callback.onElementFound();
        } else {
            callback.onElementNotFound();
        }
    }

    @JavascriptInterface
    public void getUriPath(String path) {
        LoadCallback callback = loadCallback;
        if (callback == null) {
            return;
        }
        if (path == null || path.isEmpty()) {
            callback.onFailed();
        } else {
            callback.onPathReceived(path);
        }
    }

    @JavascriptInterface
    public void getAbsoluteUrl(String absoluteUrl) {
        NavigationCallback callback = navigationCallback;
        if (callback == null) {
            return;
        }
        if (absoluteUrl == null || absoluteUrl.isEmpty()) {
            callback.onUrlFailed();
        } else {
            callback.onUrlReady(absoluteUrl);
        }
    }

    /**
     * Closes the window: through the load callback when one is waiting, else by finishing the activity.
     */
    @JavascriptInterface
    public void closeWindow() {
        LoadCallback callback = loadCallback;
        if (callback != null) {
            callback.onWindowClosed();
        } else if (activity != null) {
            activity.runOnUiThread(activity::finish);
        }
    }

    @JavascriptInterface
    public void setWebViewTitle(String title) {
        if (titleListener != null) {
            titleListener.onTitleChanged(title);
        }
    }

    /**
     * Tells the page whether file downloads are supported.
     */
    @JavascriptInterface
    public boolean webViewDownloadEnabled() {
        return isDownloadEnabled;
    }

    /**
     * The page asks whether a digital wallet (Google Pay) can be offered; the answer goes to the
     * digital wallet listener.
     */
    @JavascriptInterface
    public void checkDigitalWalletSupport() {
        if (digitalWalletListener != null) {
            GooglePayUtil.checkGooglePayAvailability(activity, digitalWalletListener);
        }
    }
}
