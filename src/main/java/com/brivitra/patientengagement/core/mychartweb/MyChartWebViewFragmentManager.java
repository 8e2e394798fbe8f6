package com.brivitra.patientengagement.core.mychartweb;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import com.brivitra.patientengagement.core.R;
import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI;
import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.IDeepLinkComponentAPI;
import com.brivitra.patientengagement.core.deeplink.DeepLinkFeatureIdentifier;
import com.brivitra.patientengagement.core.deeplink.DeepLinkOption;
import com.brivitra.patientengagement.core.deeplink.DeepLinkParam;
import com.brivitra.patientengagement.core.deeplink.IDeepLink;
import com.brivitra.patientengagement.core.deeplink.IRemoteOrganizationSupport;
import com.brivitra.patientengagement.core.extensions.StringExtensionsKt;
import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.webview.WebViewCrasher;

import java.time.ZoneId;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides app-specific behavior for a {@link MyChartWebViewFragment}.
 */
public class MyChartWebViewFragmentManager implements IRemoteOrganizationSupport
{
    /**
     * Created lazily by getArgs, so it is null only until the first get or after setArgs(null).
     */
    private Bundle _args;

    /**
     * Called before the web view loads a url. The base implementation handles the workflow step named in the url.
     *
     * @param requestUrl The url the web view was asked to navigate to
     * @param isUserGesture Whether the request was triggered by the user
     * @return False in the base implementation.
     */
    public boolean shouldOverrideAllowedPageLoad(MyChartWebViewFragment fragment, Uri requestUrl, boolean isUserGesture)
    {
        // The workflow step is handled before returning false, so its close or complete hooks run
        // while the load still goes ahead.
        handleWorkflowStep(fragment, requestUrl);
        return false;
    }

    /**
     * Determines whether the specified url should be allowed to navigate.
     */
    public boolean shouldAllowNavigation(Uri requestUrl)
    {
        return false;
    }

    /**
     * @return Whether HTTP error status codes should be overridden.
     */
    public boolean shouldOverrideHttpErrorWithStatusCode()
    {
        return false;
    }

    /**
     * Switches to another account's context and launches the given deep link.
     *
     * @param fragment The current fragment to apply the action to.
     * @param MyChartProxyContext The encrypted account id to switch to
     * @param deepLinkUrl The deep link to launch
     */
    public void switchMobileProxyContext(final MyChartWebViewFragment fragment, final String MyChartProxyContext, final String deepLinkUrl)
    {
        // Disabled first and not re-enabled here, even when the url is empty or no deep link
        // manager is registered.
        fragment.setLoadLocked(true);
        final IDeepLinkComponentAPI deepLinkManager = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.DeepLinkManager, IDeepLinkComponentAPI.class);
        if (!StringUtils.isNullOrEmpty(deepLinkUrl) && deepLinkManager != null) {
            IDeepLink deepLink = deepLinkManager.parseDeepLink(deepLinkUrl);
            Map deepLinkParams = deepLink.getParameters();
            // The account id goes in as a parameter and SwitchPersonContext is added, so the
            // launched link carries the target person.
            deepLinkParams.put(DeepLinkParam.EncryptedAccountId, MyChartProxyContext);
            deepLink.setParameters(deepLinkParams);
            deepLink.getDeepLinkOptions().add(DeepLinkOption.SwitchPersonContext);
            deepLink.getDeepLinkOptions().add(DeepLinkOption.FromWebView);
            if (!deepLinkManager.openDeepLink(fragment.getContext(), deepLink)) {
                fragment.onDeepLinkLaunchFailed();
            }
        }
    }

    /**
     * Called when the fragment receives one of the broadcasts defined by {@link #getBroadcastActionsToReceive()}.
     */
    public void onBroadcastReceived(MyChartWebViewFragment fragment, String intentAction) {
        // The base response to any received action is a full reload, whatever the action string.
        fragment.reloadWebView();
    }

    /**
     * Specifies the list of broadcast actions to receive.
     *
     * @return The list of broadcasts to observe, or null if none should be observed.
     */
    public List<String> getBroadcastActionsToReceive()
    {
        return null;
    }

    /**
     * @return True if the web view is allowed to launch outside the app.
     */
    public boolean allowLaunchOutsideApp()
    {
        return true;
    }

    /**
     * @return True if the web view is allowed to interrupt with a popup.
     */
    public boolean allowPopupInterruption()
    {
        return true;
    }

    /**
     * Determines whether a deep link asks for the web view to close.
     * @param link The deep link to check.
     * @return True if the link jumps to MyChart Central or its workflow step is "completeandclose". Otherwise, false.
     */
    protected boolean deepLinkRequestsClose(IDeepLink link)
    {
        // Reads moworkflow from the url as given. onEpicHttpRequest calls this before it strips
        // that parameter.
        Uri deepLinkUri = Uri.parse(link.getUrl());
        String workflowParam = deepLinkUri.getQueryParameter("moworkflow");
        String url = link.getUrl();
        // Both checks ignore case: the url is lowercased before the feature match, and the
        // workflow value is compared case-insensitively.
        boolean isDeepLinkJumpToMyChartCentral= url.toLowerCase().contains(DeepLinkFeatureIdentifier.JUMP_TO_MYCHART_CENTRAL.getFeatureString());
        return isDeepLinkJumpToMyChartCentral || "completeandclose".equalsIgnoreCase(workflowParam);
    }

    /**
     * Called when falling back to a jump token.
     */
    public void onFallbackToJumpToken(final MyChartWebViewFragment fragment)
    {
    }

    /**
     * @return True if onboarding should be suppressed.
     */
    public boolean shouldSuppressOnboarding() {
        return false;
    }

    /**
     * @return True if layout transitions should be disabled.
     */
    public boolean shouldDisableLayoutTransitions()
    {
        return false;
    }

    /**
     * Called before the web view closes. The listener must be notified once the manager is done.
     */
    public void onWebViewWillClose(MyChartWebViewFragment fragment, MyChartWebViewFragment.OnAsyncActionCompleteListener<Void> onComplete)
    {
        // Completes at once with null. Overrides must still call onComplete, or the close never
        // proceeds.
        onComplete.onComplete(null);
    }

    /**
     * Called when the mobile integration of the web page is ready.
     */
    public void onEpicPxMobileIntegrationReady()
    {
    }

    /**
     * Called when MyChart requests that the web view should be closed.
     */
    public void onMyChartRequestsClose(MyChartWebViewFragment fragment)
    {
        fragment.onLoadFinishedOk();
    }

    /**
     * Called when the web view starts loading a page.
     */
    public void onPageStarted(MyChartWebViewFragment fragment, String url)
    {
        showLoadingView(fragment);
    }

    /**
     * Called when the web view has finished loading a page.
     */
    public void onPageFinished(MyChartWebViewFragment fragment)
    {
        // The page-complete callback always runs, but the loading view is hidden only when the
        // fragment's started flag is false.
        fragment.configureFinishLaterButton();
        if (!fragment.started) {
            hideLoadingView(fragment);
        }
    }

    /**
     * Called when the web view reports a state change.
     * @param newState A string describing the new state
     */
    public void onWebViewStateChanged(MyChartWebViewFragment fragment, String newState)
    {
    }

    /**
     * Called when the fragment creates its view.
     */
    public void onCreateView(MyChartWebViewFragment fragment)
    {
    }

    /**
     * Override this method to provide custom handling of an HTTP error
     */
    public void onHttpError(MyChartWebViewFragment fragment)
    {
    }

    /**
     * Called when the MyChartWebViewFragment has detached
     * @param fragment The fragment
     */
    public void onDetach(MyChartWebViewFragment fragment)
    {
    }

    /**
     * Called when the web view is paused.
     */
    public void onPause(MyChartWebViewFragment fragment)
    {
    }

    /**
     * Called when the web view is resumed.
     */
    public void onResume(MyChartWebViewFragment fragment)
    {
    }

    /**
     * Called when a scroll event occurs.
     */
    public void onScroll()
    {
    }

    /**
     * Called when the web page asks to close its window.
     */
    public void onCloseWindow(MyChartWebViewFragment fragment)
    {
        // Routed through onMyChartRequestsClose so that overrides of that method also apply to
        // window.close().
        onMyChartRequestsClose(fragment);
    }

    /**
     * Shows the system share sheet for the given text.
     * @param textToShare The plain text to share
     */
    public void launchShareSheet(MyChartWebViewFragment fragment, String textToShare)
    {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
        shareIntent.setType("text/plain");
        // A null chooser title leaves the system default heading.
        fragment.startActivity(Intent.createChooser(shareIntent, null));
    }


    //region JsBridgeDelegate methods
    /**
     * Launch the native add event screen with the event data as extras
     * @param eventData JSON string containing a fully declared event
     */
    @JavascriptInterface
    public void addToCalendar(final MyChartWebViewFragment fragment, final String eventData)
    {
        // A detached fragment has no activity, so the request is dropped silently.
        final Activity activity = fragment.getActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> {
                try {
                    JSONObject jsonObj = new JSONObject(eventData);
                    // Missing fields fall back to defaults: empty strings, time 0 and not all-day.
                    // Only malformed JSON reaches the toast.
                    String title = jsonObj.optString("title", "");
                    long startTime = jsonObj.optLong("startTime", 0);
                    long endTime = jsonObj.optLong("endTime", 0);
                    boolean isAllDay = jsonObj.optBoolean("isAllDay", false);
                    String location = jsonObj.optString("location", "");
                    String notes = jsonObj.optString("notes", "");
                    String ehrTimeZoneId = jsonObj.optString("timeZone", "");

                    final Intent intent = new Intent(Intent.ACTION_INSERT);
                    intent.setData(CalendarContract.Events.CONTENT_URI);
                    intent.putExtra(CalendarContract.Events.TITLE, title);
                    intent.putExtra(CalendarContract.Events.DESCRIPTION, notes);
                    // All-day events ignore endTime and the timeZone field, and always use the
                    // device zone.
                    if (isAllDay) {
                        // Take the UTC calendar date and start the event at local midnight of that date
                        Calendar t = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                        // MONTH is 0-based both here and in set(), so month passes through
                        // unchanged.
                        t.setTimeInMillis(startTime);
                        int year = t.get(Calendar.YEAR);
                        int month = t.get(Calendar.MONTH);
                        int day = t.get(Calendar.DATE);

                        Calendar startMillis = Calendar.getInstance();
                        startMillis.clear();
                        startMillis.set(year, month, day, 0, 0, 0);
                        long newStartTime = startMillis.getTimeInMillis();

                        // Start times exactly on a UTC day boundary are moved forward by one millisecond
                        if (startTime % (24 * 60 * 60 * 1000) == 0)
                            newStartTime += 1;

                        intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, newStartTime);
                        intent.putExtra(CalendarContract.Events.DTSTART, newStartTime);
                        intent.putExtra(CalendarContract.Events.ALL_DAY, true);
                        intent.putExtra(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
                    } else {
                        intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, startTime);
                        intent.putExtra(CalendarContract.Events.DTSTART, startTime);
                        intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endTime);
                        intent.putExtra(CalendarContract.Events.DTEND, endTime);
                        if (StringUtils.isNullOrEmpty(ehrTimeZoneId)) {
                            intent.putExtra(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
                        } else {
                            // If ehrTimeZoneId is not a valid zone, the device default is used
                            // instead of failing the insert.
                            try {
                                // Resolve the given zone id, also accepting short zone ids
                                intent.putExtra(CalendarContract.Events.EVENT_TIMEZONE, ZoneId.of(ehrTimeZoneId, ZoneId.SHORT_IDS).getId());
                            } catch (Exception ehrConvertException) {
                                intent.putExtra(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
                            }
                        }
                    }
                    // An empty location is left out rather than sent as a blank extra.
                    if (!StringUtils.isNullOrEmpty(location)) {
                        intent.putExtra(CalendarContract.Events.EVENT_LOCATION, location);
                    }

                    // Only JSONException is caught. Any other failure from here propagates out of
                    // the UI-thread runnable.
                    activity.startActivity(intent);
                } catch (JSONException be) {
                    Toast.makeText(activity, activity.getString(R.string.wp_appointment_calendar_add_error), Toast.LENGTH_LONG).show();
                }
            });
        }
    }
    //endregion

    /**
     * Called when back navigation starts.
     */
    public void onBackNavigationStarted(MyChartWebViewFragment fragment)
    {
    }

    /**
     * Called when a url with the "complete" workflow step is loaded.
     */
    protected void onWorkflowComplete(MyChartWebViewFragment fragment)
    {
    }

    /**
     * Called when the workflow is complete and the web view should close.
     */
    protected void onWorkflowCompleteAndClose(MyChartWebViewFragment fragment)
    {
        fragment.onLoadFinishedOk();
    }

    /**
     * Called when a deep link from the web view logs the user out or switches organizations.
     */
    public void onForcedLogout(MyChartWebViewFragment fragment)
    {
        // Steps run in this order: close the web view, log out when a context exists, then end the
        // activity with result code 10001.
        fragment.onLoadFinishedOk();
        IApplicationComponentAPI applicationComponentAPI = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);
        if (applicationComponentAPI != null && fragment.getContext() != null) {
            applicationComponentAPI.logOut(fragment.getContext(), null);
        }
        if (fragment.getActivity() != null) {
            fragment.getActivity().setResult(10001);
            fragment.getActivity().finish();
        }
    }

    /**
     * Called when a MyChart error has been encountered in the web view. Shows an error message and closes the web view.
     */
    public void onMyChartError(final MyChartWebViewFragment fragment)
    {
        Context context = fragment.getContext();
        Activity activity = fragment.getActivity();
        if (context != null && activity != null) {
            // Every link in the session chain is checked, because any of them may be null and both
            // names are read below.
            boolean hasOrgInfo = fragment.getOrganizationInfo() != null && fragment.getWebArgs() != null
                    && fragment.getWebArgs().getUserContext() != null && fragment.getWebArgs().getUserContext().getOrganization() != null;

            if (fragment.hasH2GQueryParameter() && hasOrgInfo) {
                final String targetOrg = fragment.getOrganizationInfo().getOrganizationName();
                final String orgWithFeature = fragment.getWebArgs().getUserContext().getOrganization().getMyChartBrandName();

                final String errorMessage;
                // An empty target name switches to the message variant that names only the
                // organization that has the feature.
                if (StringUtils.isNullOrEmpty(targetOrg)) {
                    // No organization name provided.
                    errorMessage = context.getString(R.string.wp_community_deeplink_error_message_no_org_name, orgWithFeature);
                } else {
                    errorMessage = context.getString(R.string.wp_community_deeplink_error_message, orgWithFeature, targetOrg);
                }

                // Toasts are posted to the UI thread because this callback may arrive off it.
                activity.runOnUiThread(() -> Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show());
            } else {
                activity.runOnUiThread(() -> Toast.makeText(context, R.string.wp_generic_servererror, Toast.LENGTH_SHORT).show());
            }
        }
        // Runs even when context or activity is null, so the web view always closes.
        fragment.onLoadFinishedOk();
    }

    /**
     * Show the loading view
     */
    protected void showLoadingView(MyChartWebViewFragment fragment) {
        fragment.showLoadingIndicator();
    }

    /**
     * Hide the loading view
     */
    protected void hideLoadingView(MyChartWebViewFragment fragment) {
        fragment.hideLoadingIndicator();
    }

    /**
     * Returns the component host of the fragment, if any.
     * This may be either the parent fragment or the containing activity, or null if
     * no component host is found.
     */
    public IComponentHost getComponentHost(MyChartWebViewFragment fragment){
        IComponentHost host = null;
        // The parent fragment takes precedence over the activity when both are hosts.
        if (fragment.getParentFragment() instanceof IComponentHost) {
            host = (IComponentHost) fragment.getParentFragment();
        } else if (fragment.getActivity() instanceof IComponentHost) {
            host = (IComponentHost) fragment.getActivity();
        }
        return host;
    }

    /**
     * @return True if H2G launch contexts are supported.
     */
    @Override
    public boolean supportsH2GLaunchContext()
    {
        return true;
    }

    /**
     * Called on deep link requests from the web view.
     * @param link Deep link with the request itself
     * @param targetOrganizationInfo The organization info to attach to the deep link
     */
    public void onEpicHttpRequest(final MyChartWebViewFragment fragment, IDeepLink link, PEOrganizationInfo targetOrganizationInfo)
    {
        WebView webView = fragment.getWebView();
        // A crash-trigger url is handled here and never launched as a deep link.
        if (webView != null && WebViewCrasher.isCrashTrigger(link.getUrl())) {
            WebViewCrasher.crashWebView(webView);
            return;
        }

        // This check must come before the moworkflow parameter is stripped below. Processing
        // continues afterwards, so the link is still launched.
        if (deepLinkRequestsClose(link)) {
            if (fragment.getWebArgs() != null && fragment.getWebArgs().getPatientContext() != null) {
                Map deepLinkParams = link.getParameters();
                // The patient identifier is attached only when a session and a patient exist.
                deepLinkParams.put(DeepLinkParam.WprId, fragment.getWebArgs().getPatientContext().getPatient().getIdentifier());
                link.setParameters(deepLinkParams);
            }

            onWorkflowCompleteAndClose(fragment);
        }

        IDeepLinkComponentAPI deepLinkManager = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.DeepLinkManager, IDeepLinkComponentAPI.class);
        if (deepLinkManager != null) {

            // The workflow marker is removed so that the launched link no longer carries the close
            // request.
            String absLink = StringExtensionsKt.removeQueryParam(link.getUrl(), "moworkflow");
            link = link.withUrl(absLink);
            String workingLink = link.toString().toLowerCase();
            // Matches anywhere in the lowercased link text. The link is still launched after the
            // forced logout.
            if (workingLink.contains(DeepLinkFeatureIdentifier.LOGOUT.getFeatureString()) ||
                    workingLink.contains(DeepLinkFeatureIdentifier.SWITCH_ORG.getFeatureString())) {
                onForcedLogout(fragment);
            }
            link.getDeepLinkOptions().add(DeepLinkOption.SwitchPersonContext);
            link.getDeepLinkOptions().add(DeepLinkOption.FromWebView);
            link.setOrganizationInfo(targetOrganizationInfo);
            if (!deepLinkManager.openDeepLink(fragment.getContext(), link)) {
                fragment.onDeepLinkLaunchFailed();
            }
        }
    }

    /**
     * Get the args bundle
     */
    public Bundle getArgs() {
        // Never returns null. A fresh empty Bundle is created and kept on first access.
        if (_args == null) {
            _args = new Bundle();
        }
        return _args;
    }

    public void setArgs(Bundle args) {
        _args = args;
    }

    /**
     * Whether to observe the refresh broadcast
     */
    public boolean shouldObserveRefreshBroadcast() {
        return true;
    }

    private void handleWorkflowStep(MyChartWebViewFragment fragment, Uri requestUri) {
        MyChartWebWorkflowStep workflowStep = MyChartWebWorkflowStep.fromUrl(requestUri);
        // NONE falls through with no action.
        switch (workflowStep) {
            case COMPLETE:
                onWorkflowComplete(fragment);
                break;
            case COMPLETE_AND_CLOSE:
                onWorkflowCompleteAndClose(fragment);
                break;
        }
    }

    /**
     * Raw values are matched case-insensitively against the moworkflow query parameter.
     */
    public enum MyChartWebWorkflowStep
    {
        NONE(""),
        COMPLETE("complete"),
        COMPLETE_AND_CLOSE("completeandclose");

        MyChartWebWorkflowStep(String rawValue)
        {
            _rawValue = rawValue;
        }

        public static MyChartWebWorkflowStep fromUrl(Uri requestUri)
        {
            // Opaque uris such as mailto: do not support query lookup, so they map to NONE before
            // getQueryParameter is called.
            if (requestUri == null || requestUri.isOpaque()) {
                return NONE;
            }

            String workflowParam = requestUri.getQueryParameter("moworkflow");
            for (MyChartWebWorkflowStep step : values()) {
                // A missing parameter is null and matches nothing, giving NONE. An empty
                // "moworkflow=" matches NONE's "" directly.
                if (step._rawValue.equalsIgnoreCase(workflowParam)) {
                    return step;
                }
            }

            return NONE;
        }

        private final String _rawValue;
    }
}
