/*
 * Shows the community "Manage My Accounts" web page. The static factories put extras on the
 * intent, and readIntentExtras reads them back to pick the server ID and build query parameters
 * before loading the web session. handleUrlOverride screens each navigation in a fixed order:
 * null, login redirect, non-hierarchical URI, organization update for async loading, epichttp deep
 * link, then the logout and workflow handling and the launchInBrowser check. A receiver registered
 * in onCreate and removed in onDestroy reloads or rewrites the page when a refresh-banner
 * broadcast arrives. The flags pageLoaded, refreshWebviews and welcomeWizardOpened carry state
 * between these callbacks.
 */
package epic.mychart.android.library.community;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.IntentCompat;

import com.brivitra.patientengagement.authentication.login.models.EpicServicesAvailable2019;
import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;
import com.brivitra.patientengagement.core.component.IDeepLinkComponentAPI;
import com.brivitra.patientengagement.core.component.IH2GManageMyAccountComponentAPI;
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI;
import com.brivitra.patientengagement.core.deeplink.DeepLinkFeatureIdentifier;
import com.brivitra.patientengagement.core.mychartweb.WebViewUtil;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.OrganizationContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.ui.CommunityDataSourceRefreshView;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.WebUtils;
import com.brivitra.patientengagement.core.utilities.broadcast.BroadcastGlobalsKt;
import com.brivitra.patientengagement.core.utilities.broadcast.BroadcastManager;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.JavaScriptWebViewActivity;
import epic.mychart.android.library.general.WPUser;
import epic.mychart.android.library.prelogin.WebServer;
import epic.mychart.android.library.springboard.CustomFeature;
import epic.mychart.android.library.utilities.AuditLogger;
import epic.mychart.android.library.utilities.CommunityUtil;
import epic.mychart.android.library.utilities.IntentFactory;
import epic.mychart.android.library.webapp.Parameter;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

public class WebCommunityManageMyAccountsActivity extends JavaScriptWebViewActivity
{
    /**
     * Protected so the update subclass can set it too. readIntentExtras falls back to the
     * MANAGEMYACCOUNT value. handleUrlOverride uses it to build the deep link for organization
     * updates.
     */
    protected DeepLinkFeatureIdentifier communityFeatureIdentifier;
    /**
     * Set only in onWorkflowCompleteAndClose. Until then isLogoutUrl ignores logout URLs.
     */
    private boolean pageLoaded = false;
    private boolean showToastWhenClose = false;
    /**
     * Starts from the "refreshWebviews" extra and is cleared as soon as an error page is detected.
     * finish requests a web view refresh only while it is still true.
     */
    private boolean refreshWebviews = false;
    /**
     * Set when a welcome-wizard deep link is opened. onResume then closes the activity.
     */
    private boolean welcomeWizardOpened = false;

    private final BroadcastReceiver refreshBannerReceiver = new BroadcastReceiver()
    {
        // Only acts on URLs with no query string. For example, ".../Community/Manage" is reloaded
        // with the linked tab and the flags added, while ".../Community/Manage?tab=linked" is left
        // alone.
        private void handleBannerUrl(String url)
        {
            Uri uri = Uri.parse(url);
            if (url.contains("/Community/Manage") && Objects.isNull(uri.getQuery())) {
                webView.loadUrl(url + "?showDXROrgInMO=1&tab=linked&canLaunchLinkInBrowser=1");
            } else if (url.contains("/Community/UpdateData") && Objects.isNull(uri.getQuery())) {
                // An Update Data page without a query is simply reloaded.
                webView.reload();
            }
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = BroadcastGlobalsKt.getBroadcastAction(intent);

            if ("epic.mychart.android.library.broadcast.IMyChartRefComponentAPI#ACTION_UPDATE_COMMUNITY_REFRESH_BANNER".equals(action)) {
                // The banner info arrives as a serializable extra and may be absent.
                CommunityDataSourceRefreshView.CommunityDataRefreshInfo info = (CommunityDataSourceRefreshView.CommunityDataRefreshInfo) IntentCompat.getSerializableExtra(intent, "IMyChartRefComponentAPI#EXTRA_COMMUNITY_REFRESH_BANNER_INFO", CommunityDataSourceRefreshView.CommunityDataRefreshInfo.class);
                // Reacts when the info is missing or its status is anything other than LOADING, so
                // the page is not touched while a refresh is still loading.
                if (info == null || info.getStatus() != CommunityDataSourceRefreshView.CommunityDataRefreshStatus.LOADING) {
                    // The current URL can be null, for example before anything has loaded. In that
                    // case nothing happens.
                    Optional.ofNullable(webView.getUrl())
                            .ifPresent(url -> handleBannerUrl(url));
                }
            }
        }
    };

    /**
     * Creates an intent to directly take the user to their "Manage Accounts" page.
     * @param context The context to use.
     * @return The Manage Accounts intent.
     */
    public static Intent createManageAccountsIntent(Context context)
    {
        return new Intent(context, WebCommunityManageMyAccountsActivity.class);
    }

    /**
     * Creates an intent to launch the user to their "Manage Accounts" page with the
     * linked tab pre-selected.
     * @param context The context to use.
     * @param communityContext Source of the Community Connection invocation
     * @return The Link Organization intent.
     */
    public static Intent createLinkOrgIntent(Context context, IH2GManageMyAccountComponentAPI.CommunityUpdateContext communityContext)
    {
        Intent intent = new Intent(context, WebCommunityManageMyAccountsActivity.class);
        // readIntentExtras turns "linkOrg" into the "tab=linked" query parameter.
        intent.putExtra("linkOrg", true);
        // Stores the context's value, which readIntentExtras reads back as a
        // DeepLinkFeatureIdentifier. communityContext must not be null.
        intent.putExtra("communityUpdateContextURL", communityContext.getValue());

        return intent;
    }

    /**
     * Creates an intent to launch the user to their "Manage Accounts" page, optionally showing a toast
     * when the workflow completes.
     * @param context The context to use.
     * @param showToast Whether to show a toast when the workflow completes.
     * @return The Manage Accounts intent.
     */
    public static Intent createIntentWithToast(Context context, boolean showToast)
    {
        Intent intent = createManageAccountsIntent(context);
        // Read back in readIntentExtras and used by onWorkflowCompleteAndClose.
        intent.putExtra("showToastWhenClose", showToast);
        return intent;
    }

    /**
     * Marks the intent so that the accounts are refreshed and all webviews are refreshed when the activity finishes.
     * @param refreshIntent The intent used to create an activity
     */
    public static void setRefreshExtras(Intent refreshIntent)
    {
        // "updateAccounts" makes readIntentExtras load the "communityrefresh" server ID instead of
        // "communitymanage".
        refreshIntent.putExtra("updateAccounts", true);
        // "refreshWebviews" makes finish request a web view refresh, unless an error page cleared
        // it first.
        refreshIntent.putExtra("refreshWebviews", true);
    }

    @Override
    protected void handleWorkflowUrl(String url)
    {
        super.handleWorkflowUrl(url);
        // After the base handling, every workflow URL ends the activity with a true result.
        finishWithResult(true);
    }

    //region WebView settings
    @Override
    protected boolean shouldOpenExternally(String url)
    {
        // Don't worry about opening the page externally.
        return false;
    }

    @Override
    protected boolean isNotErrorPage(String url)
    {
        boolean isNotErrorPage = CommunityUtil.isValidCommunityUrl(url);
        if (!isNotErrorPage) {
            // After an error page, finishing no longer triggers the web view refresh.
            refreshWebviews = false;
        }
        return isNotErrorPage;
    }

    @Override
    protected boolean isLogoutUrl(String url)
    {
        // Ignore logout URL until we load in
        return pageLoaded && super.isLogoutUrl(url);
    }

    @Override
    protected int getWebContextId()
    {
        OrganizationContext context = ContextProvider.getInstance().getOrganizationContext();
        // Each step of the chain is null-checked. The base web context is used only when the
        // organization supports the home page feature.
        if (context != null && context.getOrganization() != null && context.getOrganization().isFeatureAvailable(SupportedFeature.HOME_PAGE))
        {
            return super.getWebContextId();
        }
        else
        {
            // Without that feature, a patient gets context 0 and anyone else gets -1.
            return WPUser.getCurrentUserOrNew().isPatient() ? 0 : -1;
        }
    }

    @Override
    protected void loadContent()
    {
        setTitle(title);
    }

    @Override
    protected void readIntentExtras(Intent intent)
    {
        // With no intent, no fields are read and no web session is loaded.
        if (Objects.isNull(intent)) {
            return;
        }

        // The button is set to 3 only when the user lacks this feature bit.
        if (!WPUser.hasFeatureBit(EpicServicesAvailable2019.NewCommunityConnectionAlert)) {
            button = 3;
        }
        showToastWhenClose = intent.getBooleanExtra("showToastWhenClose", false);
        refreshWebviews = intent.getBooleanExtra("refreshWebviews", false);
        // For example, an intent from setRefreshExtras has "updateAccounts" set to true, which
        // selects "communityrefresh".
        String appWebServerId = intent.getBooleanExtra("updateAccounts", false) ? "communityrefresh" : "communitymanage";

        title = getString(R.string.wp_community_link_my_accounts_title);
        loadingContainer = findViewById(R.id.Loading_Container);

        boolean shouldJumpToLinkOrganization = intent.getBooleanExtra("linkOrg", false);
        communityFeatureIdentifier = (DeepLinkFeatureIdentifier) intent.getSerializableExtra("communityUpdateContextURL");
        // A missing or null extra falls back to the Manage My Account identifier, so this field is
        // never null afterwards.
        if (communityFeatureIdentifier == null) {
            // Fall back to the Manage My Account context
            communityFeatureIdentifier = IH2GManageMyAccountComponentAPI.CommunityUpdateContext.MANAGEMYACCOUNT.getValue();
        }
        List<Parameter> queryParameters = new ArrayList<>();
        // Caller-supplied parameters come first. A null or empty list is replaced with a new list,
        // because parameters are appended below.
        if (intent.hasExtra("queryparameters")) {
            queryParameters = intent.getParcelableArrayListExtra("queryparameters");
            if (Objects.isNull(queryParameters) || queryParameters.isEmpty()) {
                queryParameters = new ArrayList<>();
            } else {
                for (Parameter parameter : queryParameters) {
                    parameter.setValue(parameter.getValue());
                }
            }
        }
        // These two flags are always sent, and "tab=linked" only for link-organization intents.
        queryParameters.add(new Parameter("showDXROrgInMO", "1"));
        queryParameters.add(new Parameter("canLaunchLinkInBrowser", "1"));
        if (shouldJumpToLinkOrganization) {
            queryParameters.add(new Parameter("tab", "linked"));
        }

        String shouldShowDynamicAccessListParameter = "1";
        IMyChartRefComponentAPI myChartRefComponentAPI = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);
        // "1" is sent only when the MyChartRef component API exists and reports the dynamic
        // patient access list as enabled. Otherwise "0" is sent.
        boolean isDynamicPatientAccessListEnabled = Objects.nonNull(myChartRefComponentAPI) && myChartRefComponentAPI.isDynamicPatientAccessListEnabled(this);
        if (!isDynamicPatientAccessListEnabled) {
            shouldShowDynamicAccessListParameter = "0";
        }

        queryParameters.add(new Parameter("mobileHasDynamicAccessList", shouldShowDynamicAccessListParameter));
        // Starts the session with the chosen server ID, the assembled parameters and the context
        // from getWebContextId.
        loadWebSessionForOrg(appWebServerId, queryParameters, true, getWebContextId());
    }

    @Override
    protected void onSslError(WebView view, SslErrorHandler handler, SslError error)
    {
        // Cancels the load before the dialog is shown, so the close button only dismisses the
        // dialog.
        handler.cancel();
        new AlertDialog.Builder(this)
                .setTitle(R.string.wp_community_untrusted_ssl_certificate_title)
                .setMessage(R.string.wp_community_untrusted_ssl_certificate_body_text)
                .setPositiveButton(R.string.wp_generic_close, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                    }
                })
                .create().show();
    }

    @Override
    public void finish()
    {
        // The refresh request must come before super.finish.
        if (refreshWebviews) {
            WebViewUtil.requestRefresh(this);
        }
        super.finish();
    }

    @Override
    protected boolean handleUrlOverride(WebView view, String url)
    {
        // A null URL is not handled here.
        if (url == null) {
            return false;
        }

        // See if the login workflow needs to handle this instead
        if (handleLoginRedirect(url))
        {
            // A URL consumed by the login redirect handling skips all of the steps below.
            return true;
        }

        Uri uri = Uri.parse(url);
        // Opaque URIs such as "mailto:" or "tel:" links are launched through a view intent via
        // AuditLogger and marked handled.
        if (!uri.isHierarchical()) {
            Intent intent = IntentFactory.createViewIntent(uri, null);
            AuditLogger.launchIntent(this, intent, "UNKNOWN", false, 0, CustomFeature.WPFeatureType.UNKNOWN, false);
            return true;
        }

        if (WPUser.hasFeatureBit(EpicServicesAvailable2019.H2GPP_ASYN_LOADING)) {
            String fhirOrgId = uri.getQueryParameter("linkedFhirOrgId");
            // With async loading on and a "linkedFhirOrgId" in the URL, the update preferences are
            // saved under a deep link built from the feature identifier, the selected person's
            // account ID and the current server. An update check then starts.
            if (!StringUtils.isNullOrEmpty(fhirOrgId)) {
                String depType = CommunityUtil.buildDeepLink(communityFeatureIdentifier,
                        WPUser.getSelectedPersonOrNew().accountId,
                        WebServer.currentServer.getIdentifier());
                CommunityUtil.updateUpdatingPrefs(this, Boolean.TRUE, fhirOrgId, depType);
                CommunityUpdateManager.checkForUpdates(this);
                CommunityUpdateManager.getInstance().setUpdateMarker("-1");
            }
        }

        if (url.toLowerCase().startsWith("epichttp://")) {
            IDeepLinkComponentAPI deepLinkComponentAPI = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.DeepLinkManager, IDeepLinkComponentAPI.class);
            // Marks the wizard as opened before the deep link is dispatched, so onResume can close
            // this page when the user returns.
            if (url.contains(DeepLinkFeatureIdentifier.WELCOME_WIZARD.getFeatureString())) {
                welcomeWizardOpened = true;
            }

            // If the deep-link component API is unavailable, the URL falls through to the normal
            // workflow handling below.
            if (Objects.nonNull(deepLinkComponentAPI)) {
                deepLinkComponentAPI.openDeepLinkUrl(this, url);

                // The link is handled by the Deeplink Component API directly
                return true;
            }
        }

        // Same sequence as the initial connection page. Once a logout page has been recorded, the
        // next navigation finishes. Otherwise the URL goes to handleWorkflowUrl, which, as
        // overridden above, also ends the activity with a true result.
        didLoadOnce = true;
        if (isLogoutPage)
        {
            finish();
        } else {
            isLogoutPage = isLogoutUrl(url);
            handleWorkflowUrl(url);
        }

        String launchInDeviceBrowserVal = uri.getQueryParameter("launchInBrowser");
        // "launchInBrowser=1" sends the URL to the device browser and marks it handled, after the
        // workflow handling above has already run.
        if (!StringUtils.isNullOrEmpty(launchInDeviceBrowserVal) && "1".equals(launchInDeviceBrowserVal)) {
            WebUtils.tryOpenExternalBrowser(this, url);
            return true;
        }
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy, so banner broadcasts reach only a live
        // activity.
        BroadcastManager.registerReceiverForAction(this, refreshBannerReceiver, "epic.mychart.android.library.broadcast.IMyChartRefComponentAPI#ACTION_UPDATE_COMMUNITY_REFRESH_BANNER");
    }

    @Override
    protected void onDestroy()
    {
        // Unregisters first, so no banner broadcast can reach the web view while teardown runs.
        BroadcastManager.unregisterReceiver(this, refreshBannerReceiver);
        IAuthenticationComponentAPI authComponentApi = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.Authentication,  IAuthenticationComponentAPI.class);
        if (Objects.nonNull(authComponentApi)) {
            // Passes a null second argument to the authentication component's full-feature-access
            // call.
            authComponentApi.getFullFeatureAccessInformation(getApplicationContext(), null);
        }

        // Requests a web view refresh on every destroy, whatever refreshWebviews holds.
        Optional.ofNullable(getApplicationContext()).ifPresent(WebViewUtil::requestRefresh);

        super.onDestroy();
    }

    @Override
    protected void onResume(){
        super.onResume();
        // Close once the welcome wizard deep link has been opened
        if(welcomeWizardOpened) {
            // Returning from the welcome wizard closes this page.
            finish();
        }
    }

    @Override
    public boolean supportsH2GLaunchContext()
    {
        // Always false, so this page does not support an H2G launch context.
        return false;
    }

    @Override
    protected boolean isAgentModeHidden()
    {
        // Hidden when there is no organization context or its organization lacks the home page
        // feature.
        return ContextProvider.getInstance().getOrganizationContext() == null || !ContextProvider.getInstance().getOrganizationContext().getOrganization().isFeatureAvailable(SupportedFeature.HOME_PAGE);
    }
    //endregion

    @Override
    protected void onWorkflowCompleteAndClose(Uri uri)
    {
        // The R2D2 refresh broadcast goes out only when async loading is enabled. The update
        // subclass reloads its page when it receives it.
        if (CommunityUtil.isAsyncLoadingEnabled()) {
            CommunityUtil.broadcastRefreshR2D2Page(this);
        }

        // No matter what, let everyone know that the connection has been updated.
        CommunityUtil.sendConnectionUpdateBroadcast(this);
        // The connection update is broadcast before the info call and the logout.
        CommunityUtil.showCommunityInfo(this);

        // Logout now that our redirection was successful and we've sent the broadcast messages
        logoutSession();

        // From now on, logout URLs are recognized
        pageLoaded = true;

        // Shown only when the intent asked for it through createIntentWithToast.
        if (showToastWhenClose) {
            Toast.makeText(this, getString(R.string.wp_community_onboarding_go_to_link_my_accounts), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows the onBoarding page.
     */
    @Override
    protected void showHelp()
    {
        // Uses the generic title and 0, so no subtitle is shown.
        startActivity(CommunityOnboardingActivity.createOnboardingIntent(this, R.string.wp_community_onboarding_title_generic, 0));
    }
}
