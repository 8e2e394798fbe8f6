/*
 * Routes a link opened before sign-in to a handler, first by its URI scheme and then by its host.
 * Links with the app's custom schemes go through a host switch. Some hosts are handed to helper
 * functions in PreloginDeeplinkManagerKtx: organization select, SAML, OIDC, token login and query
 * parsing. Others are launched here: an in-app prelogin web view, the external browser, another
 * installed app, or a long message shown as an alert or as rendered HTML. Unrecognised hosts fall
 * through to the shared deep link component after the login workflow starts. All members are
 * static, and the only shared state is the public static feature-name strings.
 */
package com.brivitra.patientengagement.authentication.login.utilities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.brivitra.patientengagement.authentication.IAuthenticationComponentHostingApplication;
import com.brivitra.patientengagement.authentication.R;
import com.brivitra.patientengagement.authentication.login.activities.PreloginInternalWebViewActivity;
import com.brivitra.patientengagement.authentication.login.models.LoginWorkflowData;
import com.brivitra.patientengagement.authentication.login.models.OrganizationLogin;
import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI;
import com.brivitra.patientengagement.core.component.IDeepLinkComponentAPI;
import com.brivitra.patientengagement.core.deeplink.DeepLinkContext;
import com.brivitra.patientengagement.core.deeplink.DeepLinkFeatureIdentifier;
import com.brivitra.patientengagement.core.deeplink.DeepLinkParam;
import com.brivitra.patientengagement.core.deeplink.IDeepLink;
import com.brivitra.patientengagement.core.extensions.StringExtensionsKt;
import com.brivitra.patientengagement.core.utilities.AlertUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.ToastUtil;
import com.brivitra.patientengagement.core.utilities.WebUtil;
import com.brivitra.patientengagement.core.utilities.WebUtils;
import com.brivitra.patientengagement.core.webservice.UserAgentProvider;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Map;
import java.util.Optional;

public class PreloginDeeplinkManager {

    public static String EpicHttpPrefix = "epichttp://";

    /**
     * Handles the deeplink passed in based on whether it is for a web external uri link that should be
     * opened in an external browser or an internal feature of the app
     * @param organizationLogin The selected organization to login to
     * @param deeplinkString The deeplink to handle
     */
    public static boolean handleDeeplink(Context context, OrganizationLogin organizationLogin, String deeplinkString) {
        // Any exception thrown while routing, including from the nested handlers, is printed and
        // then treated like an unsupported scheme: the failure toast is shown and false is
        // returned.
        try {
            Uri deeplinkUri = Uri.parse(deeplinkString);
            if (deeplinkUri == null) {
                return false;
            }
            String deeplinkScheme = deeplinkUri.getScheme();

            // A link without a scheme, such as a bare path, cannot be routed, so the user sees the
            // failure toast and gets false.
            if (StringUtils.isNullOrEmpty(deeplinkScheme)) {
                ToastUtil.makeText(context, R.string.wp_login_feature_failed, Toast.LENGTH_SHORT).show();
                return false;
            }

            // Unlike the other failures, a missing hosting application returns false without
            // showing the toast.
            if (IAuthenticationComponentHostingApplication.getInstance() == null) {
                return false;
            }

            // The app's own launch scheme is read through the component registry. If the
            // application component is absent, the name stays null and only the fixed scheme
            // literals can match below.
            String internalSchemeName = Optional.ofNullable(
                    (IApplicationComponentAPI) ComponentAPIProvider
                            .getSharedInstance()
                            .getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class))
                    .map(componentAPI -> componentAPI.getLaunchScheme(context))
                    .orElse(null);

            // Scheme comparisons ignore case, so an upper-case scheme routes the same way.
            if (deeplinkScheme.equalsIgnoreCase("epichttp")) {
                return handleEpicHttpDeeplink(context, organizationLogin, deeplinkUri);
            } else if (deeplinkScheme.equalsIgnoreCase("epicmychart") || deeplinkScheme.equalsIgnoreCase(internalSchemeName)) {
                return handleEpicHttpDeeplink(context, organizationLogin, deeplinkUri);
            } else if (deeplinkScheme.equalsIgnoreCase("https") || deeplinkScheme.equalsIgnoreCase("http")) {
                // The cast requires an Activity context; any other context throws
                // ClassCastException, which the catch below turns into the failure path.
                WebUtils.tryOpenExternalBrowser((Activity)context, deeplinkString);
                return true;
            }

        } catch(Exception e) {
            e.printStackTrace();
        }

        // Reached for any scheme not matched above and after any caught exception.
        ToastUtil.makeText(context, R.string.wp_login_feature_failed, Toast.LENGTH_SHORT).show();
        return false;
    }

    /**
     * Dispatches a custom-scheme link on its lower-cased host. For example, the host samlexternal
     * starts the SAML workflow with the external flag true, while an unknown host is passed on as
     * a general deep link.
     */
    private static boolean handleEpicHttpDeeplink(Context context, OrganizationLogin organizationLogin, Uri deeplinkUri) {
        String deeplinkHost = deeplinkUri.getHost();

        if (StringUtils.isNullOrEmpty(deeplinkHost)) {
            return false;
        }

        deeplinkHost = deeplinkHost.toLowerCase();

        if (StringUtils.isNullOrEmpty(deeplinkHost)) {
            return false;
        }

        // Organization select is checked before query parsing because its handler takes the whole
        // link string rather than the parameter map.
        if (deeplinkHost.equalsIgnoreCase(DeepLinkFeatureIdentifier.ORG_SELECT.getFeatureString())) {
            return PreloginDeeplinkManagerKtx.handleOrgSelectDeeplink(context, deeplinkUri.toString());
        }

        // Parsed once here and shared by every branch below.
        Map<String, String> parameters = PreloginDeeplinkManagerKtx.parseQueryStringParameters(deeplinkUri);

        if (deeplinkHost.equalsIgnoreCase("saml")) {
            return PreloginDeeplinkManagerKtx.launchSamlWorkflow(context, organizationLogin, parameters, false);
        } else if (deeplinkHost.equalsIgnoreCase("samlexternal")) {
            return PreloginDeeplinkManagerKtx.launchSamlWorkflow(context, organizationLogin, parameters, true);
        }
        else if (deeplinkHost.equalsIgnoreCase("oidcexternal")) {
            return PreloginDeeplinkManagerKtx.launchOidcWorkflow(context, organizationLogin, parameters, true);
        }
        else if (deeplinkHost.equalsIgnoreCase("oidcinternal")) {
            return PreloginDeeplinkManagerKtx.launchOidcWorkflow(context, organizationLogin, parameters, false);
        }
        else if (deeplinkHost.equalsIgnoreCase("internalwebview")) {
            return PreloginDeeplinkManager.launchInternalWebView(context, organizationLogin, parameters, false);
        }
        else if (deeplinkHost.equalsIgnoreCase("preloginpage")) {
            // Org details are added to the prelogin page URL only when the application component
            // reports a submitted app for the ANY server type. A missing component means no extra
            // parameters.
            IApplicationComponentAPI appComponentAPI = (IApplicationComponentAPI) ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);
            return PreloginDeeplinkManager.launchInternalWebView(
                    context, organizationLogin, parameters, appComponentAPI != null && appComponentAPI.isEpicSubmittedApp(IApplicationComponentAPI.EpicSubmittedServerType.ANY));
        }
        else if (deeplinkHost.equalsIgnoreCase("externalwebview")) {
            return PreloginDeeplinkManager.launchExternalWebView(context, parameters);
        }
        else if (deeplinkHost.equalsIgnoreCase("nativeapp")) {
            return PreloginDeeplinkManager.launchApplication(context, parameters);
        }
        else if (deeplinkHost.equalsIgnoreCase(PreloginDeeplinkManager.LongStringFeature)) {
            return PreloginDeeplinkManager.launchLongString(context, organizationLogin, parameters, false);
        }
        else if (deeplinkHost.equalsIgnoreCase(PreloginDeeplinkManager.LongStringHtmlFeature)) {
            return PreloginDeeplinkManager.launchLongString(context, organizationLogin, parameters, true);
        }
        else if(deeplinkHost.equalsIgnoreCase(DeepLinkFeatureIdentifier.TOKEN_LOGIN.getFeatureString())){
            return PreloginDeeplinkManagerKtx.handleTokenLoginDeepLink(context,deeplinkUri);
        }
        else {
            // Without an organization an empty id is passed, which makes the general handler skip
            // adding org parameters.
            return handlePreloginMyChartDeepLink(context, organizationLogin != null ? organizationLogin.getOrgId() : "", deeplinkUri);
        }

    }

    /**
     * Host names and the parameter key for the long-message features; every comparison that uses
     * them ignores case.
     */
    public static String LongStringFeature = "longstring";
    public static String LongStringFeatureParameter = "string";
    public static String LongStringHtmlFeature = "longstringhtml";

    /**
     * Parses the link through the deep link component and, when an id is given, tags it with that
     * organization and the prelogin context. It then starts the login workflow for that id and
     * asks the component to open the link. Returns false only when the deep link component is not
     * registered.
     */
    public static boolean handlePreloginMyChartDeepLink(Context context, String organizationId, Uri deeplinkUri) {
        // Navigate to Deep Link
        IDeepLinkComponentAPI deepLinkComponentAPI = (IDeepLinkComponentAPI)ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.DeepLinkManager, IDeepLinkComponentAPI.class);
        if (deepLinkComponentAPI == null) {
            return false;
        }
        IDeepLink deepLink = deepLinkComponentAPI.parseUri(deeplinkUri);
        // With an empty id the parsed parameters are left untouched, but the login workflow still
        // starts with that empty id.
        if(!StringUtils.isNullOrEmpty(organizationId)){
            Map<DeepLinkParam, Object> parameters = deepLink.getParameters();
            parameters.put(DeepLinkParam.OrgId, organizationId);
            parameters.put(DeepLinkParam.Context, DeepLinkContext.PreLoginInternalDeeplink.INSTANCE);
        }
        PreloginDeeplinkManagerKtx.launchLoginWorkflow(context, new LoginWorkflowData(organizationId, LoginWorkflowData.Workflow.PreLoginDeepLink.INSTANCE));
        // The link is opened only after the login workflow has been launched for the same
        // organization id.
        deepLinkComponentAPI.openDeepLink(context, deepLink);
        return true;
    }

    /**
     * Opens another app from androidappuri or appuri, matched case-insensitively; if several such
     * keys exist, the last one seen while iterating the map wins. If starting the app throws, the
     * androidappstoreurl value is opened instead; without that value the method returns false.
     */
    private static boolean launchApplication(Context context, Map<String, String> deeplinkParameters) {
        String uri = null;
        for (String key : deeplinkParameters.keySet()) {
            if (key.equalsIgnoreCase("androidappuri") || key.equalsIgnoreCase("appuri")) {
                uri = deeplinkParameters.get(key);
            }
        }

        if (!StringUtils.isNullOrEmpty(uri)) {
            String urlString = PreloginDeeplinkManagerKtx.stringValueForKey(deeplinkParameters, "androidappstoreurl");
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
            try {
                context.startActivity(intent);
                return true;
            } catch (Exception e) {
                if (!StringUtils.isNullOrEmpty(urlString)) {
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
                    // The fallback link is started with NEW_TASK, so it can open even from a
                    // non-Activity context.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    // An exception from this second start is not caught here; the outer handler in
                    // handleDeeplink catches it and shows the failure toast.
                    context.startActivity(intent);
                    return true;
                } else {
                    return false;
                }

            }
        }
        return false;
    }

    /**
     * Opens the url parameter in the external browser and returns false when it is missing or
     * empty. The context must be an Activity for the cast.
     */
    private static boolean launchExternalWebView(Context context, Map<String, String> deeplinkParameters) {
        String urlString = PreloginDeeplinkManagerKtx.stringValueForKey(deeplinkParameters, "url");
        if (!StringUtils.isNullOrEmpty(urlString)) {
            WebUtils.tryOpenExternalBrowser((Activity)context, urlString);
            return true;
        }
        return false;
    }

    /**
     * Needs an organization because the web view is configured from it: allowed hosts, org id,
     * server URL and login theme.
     */
    private static boolean launchInternalWebView(Context context, OrganizationLogin organizationLogin, Map<String, String> deeplinkParameters, boolean addParameters) {
        if (organizationLogin == null) {
            return false;
        }

        String urlString = PreloginDeeplinkManagerKtx.stringValueForKey(deeplinkParameters, "url");
        if (!StringUtils.isNullOrEmpty(urlString))
        {
            // In this branch passcode=1 is added only when the entry has a passcode, and
            // biometrics=1 only when biometric login is available on this device; orgId is always
            // added.
            if (addParameters)
            {
                if (organizationLogin.getPhonebookEntry().hasPasscode())
                {
                    urlString = StringExtensionsKt.appendQueryParam(urlString, "passcode", "1");
                }
                if (organizationLogin.getPhonebookEntry().isBiometricLoginAvailable(context))
                {
                    urlString = StringExtensionsKt.appendQueryParam(urlString, "biometrics", "1");
                }

                urlString = StringExtensionsKt.appendQueryParam(urlString, "orgId", organizationLogin.getOrgId());
            }

            // appversion is appended in every case, before the URL is normalized and launched.
            urlString = WebUtil.normalizeUrl(StringExtensionsKt.appendQueryParam(urlString, "appversion", UserAgentProvider.getInstance().getAppVersion()));

            // The allowed hosts go into the intent as an array, and the addParameters flag is
            // passed through as well.
            Intent intent = PreloginInternalWebViewActivity.getWebViewIntent(context, urlString, (String[]) organizationLogin.getPhonebookEntry().getPreloginAllowedHosts().toArray(new String[0]), addParameters, organizationLogin.getOrgId(), organizationLogin.getPhonebookEntry().getUrl(), organizationLogin.getLoginTheme(context));
            context.startActivity(intent);
            return true;
        }
        return false;
    }

    /**
     * Shows the decoded string parameter, either as an alert or, for the HTML variant, as content
     * in the prelogin web view.
     */
    private static boolean launchLongString(Context context, OrganizationLogin organizationLogin, Map<String, String> deeplinkParameters, boolean isHtml) {
        if (organizationLogin == null) {
            return false;
        }
        String message = null;
        for (String key : deeplinkParameters.keySet()) {
            if (!key.equalsIgnoreCase(PreloginDeeplinkManager.LongStringFeatureParameter)) {
                continue;
            }

            // A value such as Hello%20World decodes to Hello World, and a plus sign becomes a
            // space. A malformed escape throws IllegalArgumentException, which this catch does not
            // handle, so it reaches the outer handler.
            try {
                message = URLDecoder.decode(deeplinkParameters.get(key), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                message = deeplinkParameters.get(key);
            }
        }

        if (StringUtils.isNullOrEmpty(message)) {
            return false;
        }

        FragmentManager manager = null;
        // A fragment manager is required even for the HTML variant, which never uses it, so a
        // context that is not a FragmentActivity returns false in both cases.
        if (context instanceof FragmentActivity) {
            manager = ((FragmentActivity)context).getSupportFragmentManager();
        }

        if (manager == null) {
            return false;
        }

        String[] deeplinkTabs = (String[]) organizationLogin.getPhonebookEntry().getPreloginAllowedHosts().toArray(new String[0]);

        if (isHtml) {
            Intent intent = PreloginInternalWebViewActivity.getWebViewContentIntent(context, message, deeplinkTabs, organizationLogin.getOrgId(), organizationLogin.getPhonebookEntry().getUrl(), organizationLogin.getLoginTheme(context), organizationLogin.getOrgName());
            context.startActivity(intent);
        } else {
            // The alert carries only the message, and an OK button is attached before it is shown
            // through the fragment manager.
            AlertUtil.AlertDialogFragment messageDialog = AlertUtil.makeAlert(context, (String)null, (String) null, message, (Boolean) true);
            messageDialog.setOkButton(context, null);
            messageDialog.show(manager, null);
        }
        return true;
    }


}
