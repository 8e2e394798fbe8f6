/*
 * Bridges a MyChart page loaded in a WebView and the native app in both directions. Methods marked
 * @JavascriptInterface are called by page script and mostly forward to the Listener, sometimes
 * after parsing JSON or showing a toast. Package-private query, invoke and click methods run fixed
 * script strings inside the page. Every outgoing script goes through runScriptOnUiThread, which
 * moves to the activity's UI thread and wraps the text in a function so it can use return. Boolean
 * queries turn the JSON-encoded result string into true or false through isTruthyResult.
 */
package com.brivitra.patientengagement.core.mychartweb;

import android.app.Activity;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI;
import com.brivitra.patientengagement.core.utilities.GooglePayUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to handle calling javascript on the MyChart web page.
 */
public class MyChartJavascriptInterface {

    private final WebView webView;
    /**
     * Called directly from the bridge methods without switching threads, so implementations run on
     * whatever thread the WebView uses for JavaScript calls.
     */
    private final Listener listener;
    /**
     * Used for runOnUiThread, toasts and the Google Pay availability check.
     */
    private final Activity activity;

    /**
     * Native handlers for the page's requests; only onWebViewIconChanged has a default empty body,
     * so implementers may leave it out.
     */
    public interface Listener {
        void onSwitchMobileProxy(@NonNull String instanceIdentifier, @NonNull String fallbackDeepLink);
        void onAddToCalendar(String dataAsJson);
        void onLaunchShareSheet(String dataAsJson);
        void onWebViewStateChanged(String stateFlags);
        void onWebViewTitleChanged(@Nullable String newTitle);
        default void onWebViewIconChanged(@Nullable String iconUrl) { }
        void onReenableCloseButton();
        void onDisableCloseButton();
        void onWindowClose();
        void onMobileIntegrationReady();
        void onWebViewActive();
    }

    public MyChartJavascriptInterface(Activity activity, WebView webView, Listener listener) {
        this.activity = activity;
        this.webView = webView;
        this.listener = listener;
    }

    /**
     * The wrapper turns the script into a function body, so the fixed scripts below can use return
     * to send back a value. evaluateJavascript gives the callback that value serialized as JSON
     * text, or gives nothing when the callback is null.
     */
    private void evaluateScript(String script, ValueCallback<String> callback) {
        String wrappedScript = "(function(){" + script + "})();";
        webView.evaluateJavascript(wrappedScript, callback);
    }

    private void runScriptOnUiThread(@NonNull final String script, @Nullable final ValueCallback<String> callback) {
        activity.runOnUiThread(() -> evaluateScript(script, callback));
    }

    /**
     * Null, "false", "0", "null" and "" count as false; anything else counts as true. Example: a
     * popup count of 0 arrives as "0" and gives false, while a count of 3 arrives as "3" and gives
     * true.
     */
    private boolean isTruthyResult(@Nullable String response) {
        return response != null && !response.equals("false") && !response.equals("0") && !response.equals("null") && !response.equals("");
    }

    /**
     * Called when the web page's mobile integration is ready.
     */
    @JavascriptInterface
    public void onEpicPxMobileIntegrationReady() {
        listener.onMobileIntegrationReady();
    }

    /**
     * Sets the title of the web view to the given string.
     */
    @JavascriptInterface
    public void setWebViewTitle(@Nullable String title) {
        listener.onWebViewTitleChanged(title);
    }

    /**
     * Sets the icon of the web view to the given URL.
     * @param iconUrl The URL of the icon to set.
     */
    @JavascriptInterface
    public void setWebViewIcon(String iconUrl) {
        listener.onWebViewIconChanged(iconUrl);
    }

    /**
     * Notifies the listener that the state of the web view changed.
     */
    @JavascriptInterface
    public void setWebViewStateChanged(String state) {
        listener.onWebViewStateChanged(state);
    }

    /**
     * Closes the web view.
     */
    @JavascriptInterface
    public void closeWindow() {
        // With no message the toast is skipped and only onWindowClose reaches the listener.
        closeWindow(null);
    }

    /**
     * Closes the web view with a message shown in a toast above it.
     *
     * @param message The message to display above the web view.
     */
    @JavascriptInterface
    public void closeWindow(String message) {
        // Null or empty messages skip the toast; the listener is told to close in every case.
        if (!StringUtils.isNullOrEmpty(message)) {
            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
        }
        listener.onWindowClose();
    }

    /**
     * Passes the calendar event data from the web page to the listener.
     *
     * @param occurrenceRecord A json string describing the event.
     */
    @JavascriptInterface
    public void addToCalendar(String occurrenceRecord) {
        listener.onAddToCalendar(occurrenceRecord);
    }

    @JavascriptInterface
    public void launchShareSheet(String shareContent) {
        listener.onLaunchShareSheet(shareContent);
    }

    @JavascriptInterface
    public void switchMobileProxyContext(String contextJson) {
        // A missing encryptedAccountId or unparsable text throws JSONException, and the page is
        // told the switch failed.
        try {
            JSONObject json = new JSONObject(contextJson);
            String instanceId = json.getString("encryptedAccountId");
            // An empty id is answered with failure at once, and the listener is never called.
            if (instanceId.isEmpty()) {
                notifyProxySwitchComplete(false);
                return;
            }
            // fallbackDeeplink is optional and defaults to an empty string, so the listener gets
            // non-null values.
            String deepLink = json.optString("fallbackDeeplink", "");
            // On this path nothing is sent back from here; the page learns the outcome only when
            // notifyProxySwitchComplete is called.
            listener.onSwitchMobileProxy(instanceId, deepLink);
        } catch (JSONException e) {
            notifyProxySwitchComplete(false);
        }
    }

    public void notifyProxySwitchComplete(boolean success) {
        // The boolean is concatenated into the call, producing onProxySwitchComplete(true) or
        // onProxySwitchComplete(false) in the page.
        runScriptOnUiThread("window.EpicPx.MobileIntegration.onProxySwitchComplete(" + success + ")", null);
    }

    @JavascriptInterface
    public void displayToast(String message) {
        if (!StringUtils.isNullOrEmpty(message)) {
            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
        }
    }

    @JavascriptInterface
    public void disableCloseButton() {
        listener.onDisableCloseButton();
    }

    @JavascriptInterface
    public void reenableCloseButton() {
        listener.onReenableCloseButton();
    }

    /**
     * If makeLink is missing or throws, the script returns an empty JavaScript string.
     */
    private final String logoutScript = "try { return makeLink('Home/Logout'); } catch(err) { return ''; }";

    /**
     * The callback gets the raw JSON-encoded result rather than a truthiness check, so it must
     * handle quoted strings itself.
     */
    void queryLogoutLink(@NonNull final ValueCallback<String> callback) {
        runScriptOnUiThread(logoutScript, callback);
    }

    private void replyPopupCount(ValueCallback<Boolean> callback, @Nullable String response) {
        callback.onReceiveValue(isTruthyResult(response));
    }

    private final String popupCountScript = "return document.getElementsByClassName('Popup').length;";

    void queryPopupCount(@NonNull final ValueCallback<Boolean> callback) {
        runScriptOnUiThread(popupCountScript, response -> replyPopupCount(callback, response));
    }

    /**
     * Only checks that the onMobileBack hook exists; invokeMobileBack calls it without any guard
     * of its own.
     */
    private final String mobileBackCheckScript = "if(window.EpicPx && window.EpicPx.MobileIntegration && window.EpicPx.MobileIntegration.onMobileBack) { return true } return false";

    void queryMobileBackAvailable(@NonNull final ValueCallback<Boolean> callback) {
        runScriptOnUiThread(mobileBackCheckScript, response -> replyMobileBackCheck(callback, response));
    }

    private final String mobileBackScript = "window.EpicPx.MobileIntegration.onMobileBack()";

    void invokeMobileBack() {
        runScriptOnUiThread(mobileBackScript, null);
    }

    private void replyMobileBackCheck(ValueCallback<Boolean> callback, @Nullable String response) {
        callback.onReceiveValue(isTruthyResult(response));
    }

    /**
     * Uses jQuery's $._data to see whether a mobile_back handler is bound on window;
     * triggerMobileBack fires that event.
     */
    private final String mobileBackEventCheckScript = "if($._data(window, \"events\") && $._data(window, \"events\")['mobile_back']) {return true;}return false;";

    void queryMobileBackHandler(@NonNull final ValueCallback<Boolean> callback) {
        runScriptOnUiThread(mobileBackEventCheckScript, response -> replyMobileBackEventCheck(callback, response));
    }

    /**
     * Fires the same mobile_back event that the check above looks for, but through $afe.jq instead
     * of $.
     */
    private final String triggerMobileBackScript = "$afe.jq(window).trigger(\"mobile_back\");";

    void triggerMobileBack() {
        runScriptOnUiThread(triggerMobileBackScript, null);
    }

    private void replyMobileBackEventCheck(ValueCallback<Boolean> callback, String response) {
        callback.onReceiveValue(isTruthyResult(response));
    }

    /**
     * Same existence check as for onMobileBack, applied to the onMobileClose hook that
     * invokeMobileClose calls.
     */
    private final String mobileCloseCheckScript = "if(window.EpicPx && window.EpicPx.MobileIntegration && window.EpicPx.MobileIntegration.onMobileClose) { return true } return false";

    void queryMobileCloseAvailable(@NonNull final ValueCallback<Boolean> callback) {
        runScriptOnUiThread(mobileCloseCheckScript, response -> replyMobileCloseCheck(callback, response));
    }

    private final String mobileCloseScript = "window.EpicPx.MobileIntegration.onMobileClose()";

    void invokeMobileClose() {
        runScriptOnUiThread(mobileCloseScript, null);
    }

    private void replyMobileCloseCheck(ValueCallback<Boolean> callback, @Nullable String response) {
        callback.onReceiveValue(isTruthyResult(response));
    }

    private final String navigateAwayCheckScript = "if(window.EpicPx && window.EpicPx.MobileIntegration && window.EpicPx.MobileIntegration.onNavigateAway) { return true } return false";

    private final String navigateAwayScript = "window.EpicPx.MobileIntegration.onNavigateAway()";

    private void replyContinueLaterCount(ValueCallback<Boolean> callback, @Nullable String response) {
        callback.onReceiveValue(isTruthyResult(response));
    }

    /**
     * An element is counted only if it has both the button and continuelater classes; the click
     * script below acts on the first such element.
     */
    private final String continueLaterCountScript = "return document.getElementsByClassName('button continuelater').length;";

    void queryContinueLater(@NonNull final ValueCallback<Boolean> callback) {
        runScriptOnUiThread(continueLaterCountScript, response -> replyContinueLaterCount(callback, response));
    }

    /**
     * With no matching button, indexing gives undefined, the click throws and the catch returns
     * false. The callback is null, so that result is discarded.
     */
    private final String clickContinueLaterScript = "try {document.getElementsByClassName('button continuelater')[0].click();} catch(err) {return false;}return true;";

    void clickContinueLater() {
        runScriptOnUiThread(clickContinueLaterScript, null);
    }

    private void replyPreviousStepCount(ValueCallback<Boolean> callback, @Nullable String response) {
        callback.onReceiveValue(isTruthyResult(response));
    }

    /**
     * Returns 1 once any visible previous-step button also has a display value other than none,
     * and 0 otherwise; any script error also gives 0.
     */
    private final String previousStepVisibleScript = "try {var n=0;$('.button.previousstep').filter(':visible').each( function() {if($(this).css('display')!=='none') {n=1;return;}});return n;} catch(err) {return 0;}";

    void queryPreviousStepVisible(@NonNull final ValueCallback<Boolean> callback) {
        runScriptOnUiThread(previousStepVisibleScript, response -> replyPreviousStepCount(callback, response));
    }

    /**
     * Returning false from the jQuery each callback ends the loop, so at most one visible
     * previous-step button is clicked.
     */
    private final String clickPreviousStepScript = "try {$('.button.previousstep').filter(':visible').each( function() {if($(this).css('display')==='none') {return;}$(this).click();return false;});} catch(err) {return false;}return true;";

    void clickPreviousStep() {
        runScriptOnUiThread(clickPreviousStepScript, null);
    }

    private void replyCancelWorkflowCount(ValueCallback<Boolean> callback, @Nullable String response) {
        callback.onReceiveValue(isTruthyResult(response));
    }

    /**
     * Same visibility test as for the previous-step button, applied to cancel-workflow buttons.
     */
    private final String cancelWorkflowVisibleScript = "try {var n=0;$('.button.cancelworkflow').filter(':visible').each( function() {if($(this).css('display')!=='none') {n=1;return;}});return n;} catch(err) {return 0;}";

    void queryCancelWorkflowVisible(@NonNull final ValueCallback<Boolean> callback) {
        runScriptOnUiThread(cancelWorkflowVisibleScript, response -> replyCancelWorkflowCount(callback, response));
    }

    /**
     * Unlike the visibility query, this clicks the first matching button in document order,
     * whether or not it is visible.
     */
    private final String clickCancelWorkflowScript = "try {document.getElementsByClassName('button cancelworkflow')[0].click();} catch(err) {return false;}return true;";

    void clickCancelWorkflow() {
        runScriptOnUiThread(clickCancelWorkflowScript, null);
    }

    /**
     * Clicks every visible lightbox overlay, then the first element with both the button and
     * cancel classes. If no such button exists the script throws, the error is caught and false is
     * returned, though no callback reads it.
     */
    private final String closeLightboxScript = "try {$('.lightbox_overlay:visible').each(function(index) {$(this).click();});document.getElementsByClassName('button cancel')[0].click();} catch(err) { return false;}return true;";

    void closeLightboxes() {
        runScriptOnUiThread(closeLightboxScript, null);
    }

    private final String setActivityScript = "try {$$WPUtil.setActivity();} catch(err) {return false;}return true;";

    /**
     * Tells the web page that downloads are supported.
     */
    @JavascriptInterface
    public boolean webViewDownloadEnabled() {
        return true;
    }

    /**
     * Notifies the listener that the web view is active.
     */
    @JavascriptInterface
    public void webViewIsActive() {
        listener.onWebViewActive();
    }

    @JavascriptInterface
    public void checkDigitalWalletSupport() {
        // The availability check reports back through a callback, and its boolean chooses which
        // script is pushed into the page.
        GooglePayUtil.checkGooglePayAvailability(activity, this::applyDigitalWalletSupport);
    }

    private void applyDigitalWalletSupport(boolean isSupported) {
        if (isSupported) {
            enableDigitalWallet();
        } else {
            disableDigitalWallet();
        }
    }

    /**
     * Appends an entry only when the page's MobileSupportedDigitalWallets array exists, and each
     * call appends again. Errors are turned into a string result, but nothing reads it because no
     * callback is passed.
     */
    private final String enableDigitalWalletScript = "try {if ($$WP && $$WP.Payments && $$WP.Payments.MobileSupportedDigitalWallets != null) {$$WP.Payments.MobileSupportedDigitalWallets.push({digitalWallet: 2, isSupported: true});}} catch(err) { return String(err); }";

    void enableDigitalWallet() {
        runScriptOnUiThread(enableDigitalWalletScript, null);
    }

    /**
     * Same as the enable script except that isSupported is false.
     */
    private final String disableDigitalWalletScript = "try {if ($$WP && $$WP.Payments && $$WP.Payments.MobileSupportedDigitalWallets != null) {$$WP.Payments.MobileSupportedDigitalWallets.push({digitalWallet: 2, isSupported: false});}} catch(err) { return String(err); }";

    void disableDigitalWallet() {
        runScriptOnUiThread(disableDigitalWalletScript, null);
    }

    private final String videoCallConnectedScript = "try {return window.IsConnectedToVideoCall()} catch(err) { return null }";

    @JavascriptInterface
    public String getSupportedApplications() {
        // If the component API is missing, or it returns no list, the page gets an empty string.
        IMyChartRefComponentAPI mychartRefApi =
                ComponentAPIProvider
                    .getSharedInstance()
                    .getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);
        if (mychartRefApi != null) {
            List<String> supportedApplications = mychartRefApi.getAccountList();
            if (supportedApplications != null) {
                // Joins the account entries with commas, so ["a", "b"] becomes "a,b"; an empty
                // list also gives "".
                return String.join(",", supportedApplications);
            }
        }
        return "";
    }
}
