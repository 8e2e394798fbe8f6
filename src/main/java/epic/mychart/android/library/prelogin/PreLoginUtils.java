/*
 * Static helpers that run around sign-in: finishing a login, passcode and biometric secondary
 * login, loading branding, routing after login, and onboarding requests such as accepting terms or
 * deactivating. Several steps share global state: WebServer.currentServer, the current WPUser and
 * its user context, and the ContextProvider organization, so setWebServer should run before the
 * branding and custom string helpers that read the current server. Branding always ends in a
 * branding-complete broadcast, and post-login routing ends in a ref-tasks-complete broadcast whose
 * boolean extra tells success from failure. Secondary logins compare against values stored on the
 * device under the branded server's organization id and report failures through the listener's
 * onActivityResult with RESULT_CANCELED.
 */
package epic.mychart.android.library.prelogin;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import androidx.biometric.BiometricPrompt;

import com.brivitra.patientengagement.authentication.login.models.EpicServicesAvailable2020;
import com.brivitra.patientengagement.authentication.login.utilities.BiometricUtils;
import com.brivitra.patientengagement.authentication.login.utilities.LoginResultCode;
import com.brivitra.patientengagement.authentication.models.PushNotificationDetails;
import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI;
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;
import com.brivitra.patientengagement.core.component.IHomePageComponentAPI;
import com.brivitra.patientengagement.core.component.IMyChartNowComponentAPI;
import com.brivitra.patientengagement.core.component.IOnboardingComponentAPI;
import com.brivitra.patientengagement.core.deeplink.IDeepLink;
import com.brivitra.patientengagement.core.mychartweb.WebSessionManager;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.IPEUser;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.broadcast.BroadcastManager;
import com.brivitra.patientengagement.core.webservice.UrlProvider;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.core.webservice.annotation.UrlType;
import com.brivitra.patientengagement.homepage.menu.webservice.MenusLiveModel;

import epic.mychart.android.library.R;
import epic.mychart.android.library.accountsettings.AccountSettingsRequests;
import epic.mychart.android.library.api.enums.WPAPIDeepLinkExecuteResult;
import epic.mychart.android.library.api.interfaces.listeners.IWPOnLoginListener;
import epic.mychart.android.library.customobjects.MyChartError;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.deeplink.PushNotificationDeepLinkLoader;
import epic.mychart.android.library.general.CustomStrings;
import epic.mychart.android.library.general.DeepLink;
import epic.mychart.android.library.general.DeepLinkManager;
import epic.mychart.android.library.general.WPUser;
import epic.mychart.android.library.general.theme.BrandedTheme;
import epic.mychart.android.library.general.theme.BrandedThemeLoader;
import epic.mychart.android.library.springboard.DeepLinkHomeActivity;
import epic.mychart.android.library.timer.DeviceTimer;
import epic.mychart.android.library.timer.SessionTimer;
import epic.mychart.android.library.utilities.AuditLogger;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.LocaleUtil;
import epic.mychart.android.library.utilities.LoginAvailability;
import epic.mychart.android.library.utilities.PushNotificationUtil;
import epic.mychart.android.library.utilities.TextUtil;
import epic.mychart.android.library.utilities.ThisDevice;
import epic.mychart.android.library.utilities.XmlWritable;
import epic.mychart.android.library.utilities.XmlWriter;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import kotlin.Unit;

/**
 * Class that provides utility methods to initialize login and signup.
 */
public final class PreLoginUtils {
    /**
     * Only static members are used, so instances are not needed.
     */
    private PreLoginUtils() { /* Prevent instantiation */ }

    public interface LoginCompletionListener {
        /**
         * Callback returned during Biometric/Passcode login that contains the user's <b>UserName</b> and <b>Key</b>
         * needed to continue the login.
         * @param loginResultData The user's username and login key, or null if login did not succeed.
         */
        void onResult(LoginResultData loginResultData);
    }

    /**
     * Interface for the loginResultData object.
     */
    public interface LoginResultData {
        /**
         * Getter for UserName.
         *
         * @return Username associated with the account.
         */
        String getUsername();

        /**
         * Getter for TokenKey.
         *
         * @return The Key needed to authenticate with the user's username.
         */
        String getKey();
    }

    /**
     * Runs only from handleLoginCompleted and only for users not restricted to proxy subject
     * access; the receiver is registered before the push registration request is sent.
     */
    private static void resetPushAndSettings(Context context) {
        PushNotificationUtil.registerRegistrationReceiver();
        AccountSettingsRequests.registerForPushNotifications(context, false, null);
    }

    /**
     * Marks the current user as fully authenticated and finishes the login setup.
     * Unless skipWebSessionCreation is set, a WebSession is established for the user.
     *
     * @param context                The context
     * @param skipWebSessionCreation True to skip the WebSession creation
     * @return True if a current user was available.
     */

    public static boolean handleLoginCompleted(Context context, boolean skipWebSessionCreation) {
        // Proceed if a user is available.
        WPUser user = WPUser.getCurrentUser();
        // With no current user nothing is changed and false is returned, so callers can tell that
        // login setup did not run.
        if (user != null) {
            user.setFullyAuthenticated(true);

            // A proxy-restricted user skips push and settings registration, but the web session,
            // audit logger and timers below still run.
            if (!user.isRestrictedToProxySubjectAccess()) {
                resetPushAndSettings(context);
            }
            if (!skipWebSessionCreation) {
                WebSessionManager.startSession(context,
                        WPUser.getUserContext(),
                        WPUser.getSelectedPatientContext());
            }

            AuditLogger.initialize();

            // Reset timers for device and session.
            DeviceTimer.reset();
            // Both timers restart only on a completed login; a false return leaves them as they
            // were.
            SessionTimer.reset();

            return true;
        }
        return false;
    }

    /**
     * Reports the outcome by passing a Boolean to the callback instead of returning a value,
     * because the request runs asynchronously.
     */
    public static void loadCustomStrings(Consumer callback) {
        // The Optional chain yields null both when there is no current server and when its
        // organization id is null; both cases answer FALSE at once without any request.
        String tokenKey = Optional.ofNullable(WebServer.currentServer).map(WebServer::getOrganizationId).orElse(null);
        if (tokenKey == null) {
            callback.accept(Boolean.FALSE);
            return;
        }
        // FALSE is passed on a web service error and TRUE on completion; the response text itself
        // is never inspected.
        new CustomAsyncTask(new XmlWritable() {
            @Override
            public void onWebServiceError(MyChartError myChartError) {
                callback.accept(Boolean.FALSE);
            }

            public void handleResponse(String response) {
                callback.accept(Boolean.TRUE);
            }

            @Override
            public void onWebServiceComplete(Object response) {
                // The cast assumes a String response; any other type throws ClassCastException
                // inside this callback instead of reaching onWebServiceError.
                handleResponse((String) response);
            }
        }).executeWithKey(tokenKey);
    }

    public static void setAffiliateBranding() {
        // Both callbacks are empty, so the request is fire-and-forget and the caller learns
        // nothing of its result.
        CustomAsyncTask asyncTask = new CustomAsyncTask(new XmlWritable() {
            @Override
            public void onWebServiceError(MyChartError myChartError) {}

            public void handleResponse(String response) {}

            @Override
            public void onWebServiceComplete(Object response) {
                handleResponse((String) response);
            }
        });
        // Any exception thrown while building or posting the request is swallowed, so
        // setAffiliateBranding never throws to its caller.
        try {
            CustomAsyncTask.Namespace namespace = CustomAsyncTask.Namespace.MyChart_2019_Service;
            XmlWriter writer = new XmlWriter(namespace);
            writer.startDocument();
            writer.startTag("SetAffiliateBrandingWebsiteRequest");
            writer.writeElement("WebsiteName", WebServer.getCurrent().getWebsiteName());
            writer.endTag("SetAffiliateBrandingWebsiteRequest");
            // The document is closed before toString so the body holds the complete request
            // element.
            writer.endDocument();
            String requestBody = writer.toString();
            // The task gets the same namespace the writer was built with, so the request and its
            // body agree.
            asyncTask.setNamespace(namespace);
            asyncTask.post("setaffiliatebranding", requestBody);
        } catch (Exception e) {
            // Failures of this request are ignored
        }
    }

    /**
     * Returns the username and key on success; every failure path instead reports RESULT_CANCELED
     * with a result intent to the listener and returns null, so callers need only check for null.
     */
    public static LoginResultData passcodeLogin(final IWPOnLoginListener listener, final String passcode,
                                                final int loginRequestCode) {
        final LoginResultData result;

        Context context = listener.getContext();

        // An AssertionError is thrown rather than a result returned, since the organization id
        // used for every stored value comes from the branded server.
        final WebServer server = WebServer.getBrandedServer(context);
        if (server == null) {
            // The branded server should be available here. Specifically, libraryPasscodeLogin should only be called when we have a server.
            throw new AssertionError("The method libraryPasscodeLogin must be called in a branded app.");
        }
        final String tokenKey = server.getOrganizationId();

        // Setup parameters
        final String username = ThisDevice.getUsername(tokenKey);

        // Waterproof if auth token isn't valid
        if (!LoginAvailability.isPasscodeLoginEnabled() || !ThisDevice.hasPasscode(tokenKey) || TextUtil.isNullOrEmpty(username)) {
            // Covers passcode login being disabled, no stored passcode for this organization, or
            // no stored username; none of these counts as a failed attempt.
            Intent loginIntent = createLoginResultIntent(LoginResultCode.SECONDARY_LOGIN_INVALID_AUTH_TOKEN);
            listener.onActivityResult(loginRequestCode, Activity.RESULT_CANCELED, loginIntent, null);
            result = null;
        } else {

            // Validate input
            if (passcode.length() == 4 && TextUtil.isEqual(passcode, ThisDevice.getPasscode(tokenKey))) {
                // Reset the failed login attempt count
                ThisDevice.recordPasscodeAttempts(0, tokenKey);

                // Reached only when the passcode has exactly four characters and equals the stored
                // one; the attempt counter was reset to zero first.
                result = new LoginResultData() {
                    @Override
                    public String getUsername() {
                        return username;
                    }

                    @Override
                    public String getKey() {
                        // The token is read from the device store each time getKey is called, not
                        // captured when the result is built.
                        return ThisDevice.getToken(tokenKey);
                    }
                };

            } else {
                CustomStrings.loadForOrganization(tokenKey);

                // Increment the failed login attempt count
                int attempts = ThisDevice.getPasscodeAttempts(tokenKey);
                // The counter is stored per organization and reset only on success, so it counts
                // consecutive failures; with three earlier failures it becomes 4 here.
                attempts++;
                ThisDevice.recordPasscodeAttempts(attempts, tokenKey);

                Intent loginIntent;
                // The fifth consecutive failure disables passcode login and clears the
                // organization's session; for earlier failures the intent carries the remaining
                // count, for example 5 - 4 = 1.
                if (attempts == 5) {
                    loginIntent = createLoginResultIntent(LoginResultCode.SECONDARY_LOGIN_INCORRECT_PASSCODE_DISABLED);
                    LoginAvailability.clearSessionForOrg(context, tokenKey);
                } else {
                    loginIntent = createLoginResultIntent(LoginResultCode.SECONDARY_LOGIN_INCORRECT_PASSCODE);
                    loginIntent.putExtra("RemainingPasscodeAttemptsKey", 5 - attempts);
                }
                // Both failure codes go back through the same cancel result, and the intent extra
                // distinguishes a disabled passcode from a wrong one.
                listener.onActivityResult(loginRequestCode, Activity.RESULT_CANCELED, loginIntent, null);
                result = null;
            }
        }

        return result;
    }

    private static void sendBrandingComplete(Context context) {
        // Every branding path ends here, directly or through proceedToBrandingDone, whether or not
        // a theme was applied, so receivers waiting for this action are released either way.
        BroadcastManager.sendBroadcastAction(context, "com.brivitra.patientengagement.authentication.broadcast.IAuthenticationComponentAPI#ACTION_BRANDING_SETTINGS_TASKS_COMPLETE");
    }

    public static void performLoadingBrandingTasks(final Context context) {
        // A server whose theme settings are already configured skips the network entirely, only
        // clearing the asset cache before announcing completion.
        if (WebServer.currentServer != null &&
                WebServer.currentServer.getThemeSettings() != null &&
                WebServer.currentServer.getThemeSettings().isConfigured()) {
            // We have already configured branding for this server so don't use network call
            WebServer.currentServer.getThemeSettings().clearAssetCache();
            sendBrandingComplete(context);
        } else {
            // The component lookup may yield null; then the Interconnect path is skipped and
            // applyBranding runs instead.
            final IAuthenticationComponentAPI iAuthenticationComponentAPI = (IAuthenticationComponentAPI) ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.Authentication, IAuthenticationComponentAPI.class);
            if (MyChartManager.isSelfSubmittedApp() && WebServer.currentServer != null && iAuthenticationComponentAPI != null) {
                // Only a self-submitted app with a current server and the authentication component
                // loads its theme from Interconnect; the result goes to applyThemeOrBranding.
                iAuthenticationComponentAPI.loadThemeFromInterconnect(WebServer.currentServer, iPETheme -> applyThemeOrBranding(context, iPETheme));
            } else {
                applyBranding(context);
            }
        }
    }

    /**
     * A result that is not a BrandedTheme, including null, falls back to applyBranding, so a
     * failed Interconnect load still tries the user's branding URL.
     */
    private static Unit applyThemeOrBranding(Context context, IPETheme iPETheme) {
        IPETheme theme = iPETheme;
        if (theme instanceof BrandedTheme) {
            BrandedTheme brandedTheme = (BrandedTheme) theme;
            WebServer.currentServer.applyTheme(brandedTheme, true);
            brandedTheme.clearAssetCache();
            sendBrandingComplete(context);
        } else {
            applyBranding(context);
        }
        return null;
    }

    private static void applyBranding(final Context context) {
        // Without a current user or a branding URL no theme is loaded, but completion is still
        // broadcast.
        if (WPUser.getCurrentUser() == null) {
            sendBrandingComplete(context);
        } else {
            final String brandingConfigurationUrl = WPUser.getCurrentUser().getMyChartBrandingConfigurationUrl();
            if (StringUtils.isNullOrEmpty(brandingConfigurationUrl)) {
                sendBrandingComplete(context);
            } else {
                // Passes the user's branding URL, whether the branding paths lookup feature bit is
                // set, and the command locale identifier; the result arrives in one of the two
                // listener callbacks.
                BrandedThemeLoader.loadThemeAsync(brandingConfigurationUrl, WPUser.hasFeatureBit(EpicServicesAvailable2020.BRANDING_PATHS_LOOKUP), LocaleUtil.getCommandLocale().getIdentifier(), false, new BrandedThemeLoader.ThemeLoadListener() {
                    @Override
                    public void onThemeLoaded(BrandedTheme theme) {
                        // currentServer is read again when the callback runs; if it is null by
                        // then no theme is applied, but completion is still broadcast.
                        if (WebServer.currentServer == null) {
                            proceedToBrandingDone(context);
                        } else {
                            WebServer.currentServer.applyTheme(theme, false);
                            theme.clearAssetCache();
                            proceedToBrandingDone(context);
                        }
                    }

                    @Override
                    public void onThemeFailed() {
                        if (WebServer.currentServer == null) {
                            proceedToBrandingDone(context);
                        } else {
                            // On failure a BrandedTheme built from the same URL and locale with
                            // null remaining arguments is applied, so the server still ends up
                            // with a theme for this URL.
                            WebServer.currentServer.applyTheme(new BrandedTheme(brandingConfigurationUrl, LocaleUtil.getCommandLocale().getIdentifier(), null, null), false);
                            proceedToBrandingDone(context);
                        }
                    }
                });

            }
        }
    }

    /**
     * Stores the web services URL from MyChartManager in the shared UrlProvider as the
     * Interconnect entry.
     */
    public static void configureInterconnectUrl() {
        String url = MyChartManager.getUrlForWebServices();
        UrlProvider.getInstance().setUrl(UrlType.Interconnect, url);
    }

    /**
     * Public entry point for post-login routing; all the work is in routeAfterLogin, and
     * completion is signalled by broadcast, not by a return value.
     */
    public static void performAsyncLoginTasks(final Context context) {
        routeAfterLogin(context);
    }

    /**
     * Runs the pending deep link and hands the resulting deep link to forwardDeepLink, which
     * broadcasts it.
     */
    private static void processDeepLink(final Context context) {
        executeDeepLink(context, (detailsModel, newPendingDeepLink) -> forwardDeepLink(context, detailsModel, newPendingDeepLink));
    }

    /**
     * Uses the same action as sendDeepLinkResult, but with the completion extra false and no deep
     * link, so receivers tell the two apart by that boolean.
     */
    private static void sendRefTasksIncomplete(final Context context) {
        Intent intent = new Intent("com.brivitra.patientengagement.authentication.broadcast.IAuthenticationComponentAPI#ACTION_MY_CHART_REF_TASKS_COMPLETE");
        intent.putExtra("IAuthenticationComponentAPI#EXTRA_MY_CHART_REF_TASKS_COMPLETE", false);
        BroadcastManager.sendBroadcast(context, intent);
    }

    /**
     * Helper Method:
     * This method routes the user into the home page menu if applicable and then the deep link.
     * @param context context
     */
    private static void routeAfterLogin(final Context context) {
        // The current server's flag that asks for homepage menus; with no current server, menus
        // are never loaded.
        boolean loadMenus = WebServer.currentServer != null && WebServer.currentServer.isLoadHomepageMenus();
        boolean isSelfSubmitted = MyChartManager.isSelfSubmittedApp();
        UserContext userContext = WPUser.getUserContext();

        // Without a user context neither menus nor deep links are processed, and the incomplete
        // broadcast is sent.
        if (userContext == null) {
            sendRefTasksIncomplete(context);
        } else {
            IHomePageComponentAPI iHomePageComponentAPI = (IHomePageComponentAPI) ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.HomePage, IHomePageComponentAPI.class);
            boolean canViewMenus =  iHomePageComponentAPI != null && iHomePageComponentAPI.checkHomePageOverlayAccess(userContext) == ComponentAccessResult.ACCESS_ALLOWED;

            // Menus load only when all three hold; for example an app that is not self-submitted
            // goes straight to deep link processing even if menus are allowed.
            if (isSelfSubmitted && canViewMenus && loadMenus) {
                IApplicationComponentAPI iApplicationComponentAPI = (IApplicationComponentAPI) ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);
                // A missing application component or a null Application throws
                // IllegalStateException here instead of loading menus.
                Application application = Optional.ofNullable(iApplicationComponentAPI).map(IApplicationComponentAPI::getApplication)
                        .orElseThrow(PreLoginUtils::applicationNotReadyError);
                // Menu success continues to the deep link, while menu failure sends the incomplete
                // broadcast, so the deep link is not run in that case.
                new MenusLiveModel(application) {
                    @Override
                    public void onMenuLoadFailed() {
                        proceedToRefTasks(context);
                    }

                    @Override
                    public void onMenuLoadSucceeded() {
                        proceedToDeepLink(context);
                    }

                }.getMenus(com.brivitra.patientengagement.core.utilities.LocaleUtil.createLocalizedContext(context, null), userContext);
            } else {
                processDeepLink(context);
            }
        }
    }

    /**
     * Supplies the exception for orElseThrow when no Application is available.
     */
    private static IllegalStateException applicationNotReadyError() {
        return new IllegalStateException("Application is null!");
    }

    /**
     * Package-visible steps that the menu and theme callbacks call; each forwards to the matching
     * private step.
     */
    static void proceedToDeepLink(final Context context) {
        processDeepLink(context);
    }

    static void proceedToRefTasks(final Context context) {
        sendRefTasksIncomplete(context);
    }

    static void proceedToBrandingDone(final Context context) {
        sendBrandingComplete(context);
    }

    /**
     * Adapts the DetailsCallback signature to sendDeepLinkResult; only the deep link is passed on.
     */
    private static void forwardDeepLink(final Context context, PushNotificationDetails updatedDetails, IDeepLink newPendingDeepLink) {
        final IDeepLink updatedPendingDeepLink = newPendingDeepLink;
        sendDeepLinkResult(context, updatedPendingDeepLink);
    }

    private static void sendDeepLinkResult(final Context context, IDeepLink updatedPendingDeepLink) {
        Intent intent = new Intent("com.brivitra.patientengagement.authentication.broadcast.IAuthenticationComponentAPI#ACTION_MY_CHART_REF_TASKS_COMPLETE");
        // True marks the ref tasks as finished, with the deep link carried under
        // DeepLinkHomeActivity.EXTRA_DEEP_LINK for the receiver.
        intent.putExtra("IAuthenticationComponentAPI#EXTRA_MY_CHART_REF_TASKS_COMPLETE", true);
        intent.putExtra(DeepLinkHomeActivity.EXTRA_DEEP_LINK, updatedPendingDeepLink);
        BroadcastManager.sendBroadcast(context, intent);
    }

    static void executeDeepLink(final Context context, final PushNotificationDeepLinkLoader.DetailsCallback detailsCallback) {
        // For the two results excluded below, this method does not call the callback itself.
        final WPAPIDeepLinkExecuteResult result = DeepLinkManager.executeWithLoaderResult(context, detailsCallback);
        // If the deep link was neither executed nor is pending data, report it back to the callback.
        if (result != WPAPIDeepLinkExecuteResult.ExecuteSuccess && result != WPAPIDeepLinkExecuteResult.ExecutePendingRetrievingData && detailsCallback != null) {
            // DeepLinkManager.pendingDeepLink is passed as it stands at this moment, together with
            // null details.
            detailsCallback.onComplete(null, DeepLinkManager.pendingDeepLink);
        }
    }

    public static void setWebServer(Context context, WebServer webServer) {
        // A null server is ignored, leaving the current server and organization as they were.
        if(webServer == null) {
            return;
        }
        // The static current server and the ContextProvider organization are set together so the
        // two stay in step.
        WebServer.currentServer = webServer;
        ContextProvider.getInstance().setOrganization(webServer);
    }

    public static void pendPostSignupDeepLink(Context context, String deepLinkUrl) {
        if (!deepLinkUrl.startsWith("epichttp://")) {
            deepLinkUrl = "epichttp://" + deepLinkUrl;
        }

        DeepLinkManager.executeDeepLinkObject(context, new DeepLink(deepLinkUrl));

    }

    public static void acceptOrgTerms(IOnboardingComponentAPI.IOnAcceptOrgTermsConditionsListener listener) {
        UserContext userContext = WPUser.getUserContext();
        // Sends the request for the current user context; the result reaches the listener only
        // through onAcceptTermsResult or onAcceptTermsFailed.
        OnboardingApiProvider.getInstance().acceptTermsConditions(userContext)
                .setCompleteListener(resultBoolean -> onAcceptTermsResult(listener, resultBoolean))
                .setErrorListener(exception -> onAcceptTermsFailed(listener, exception))
                .run();
    }

    private static void onAcceptTermsFailed(IOnboardingComponentAPI.IOnAcceptOrgTermsConditionsListener listener, WebServiceFailedException exception) {
        // A null listener is allowed, and the failure is then dropped.
        if (listener != null) {
            listener.onFailed();
        }
    }

    private static void onAcceptTermsResult(IOnboardingComponentAPI.IOnAcceptOrgTermsConditionsListener listener, Boolean resultBoolean) {
        if (listener != null) {
            // Only Boolean.TRUE counts as success; false and null both report onFailed.
            if (resultBoolean != null && resultBoolean) {
                listener.onSucceeded();
            } else {
                listener.onFailed();
            }
        }
    }

    public static void deactivateAccount(IOnboardingComponentAPI.IOnDeactivateAccountListener listener) {
        UserContext userContext = WPUser.getUserContext();
        // Same pattern as acceptOrgTerms: true completion reports onSucceeded, while false, null
        // or an error reports onFailed.
        OnboardingApiProvider.getInstance().deactivateAccount(userContext)
                .setCompleteListener(resultBoolean -> notifyDeactivateResult(listener, resultBoolean))
                .setErrorListener(e -> onDeactivateFailed(listener, e))
                .run();
    }

    private static void onDeactivateFailed(IOnboardingComponentAPI.IOnDeactivateAccountListener listener, WebServiceFailedException exception) {
        if (listener != null) {
            listener.onFailed();
        }
    }

    private static void notifyDeactivateResult(IOnboardingComponentAPI.IOnDeactivateAccountListener listener, Boolean resultBoolean) {
        if (listener != null) {
            // A null Boolean is treated as failure rather than unboxed, which would throw
            // NullPointerException.
            if (resultBoolean != null && resultBoolean) {
                listener.onSucceeded();
            } else {
                listener.onFailed();
            }
        }
    }

    public static void switchOrganization(IPEOrganization organization, IPEUser user) {
        // A null organization changes nothing; with a null user the organization is still set, but
        // its users and MyChartNow are left alone.
        if (organization != null) {
            ContextProvider.getInstance().setOrganization(organization);

            if (user != null) {
                // set organization user
                List<IPEUser> usersInOrganizations = new ArrayList<>();
                usersInOrganizations.add(user);
                // The organization's users are set to a one-element list holding just this user.
                ContextProvider.getInstance().setUsersForOrganization(organization, usersInOrganizations);
                // refresh MyChartNow
                IMyChartNowComponentAPI iMyChartNowComponentAPI = (IMyChartNowComponentAPI) ComponentAPIProvider.getSharedInstance()
                        .getComponentAPI(ComponentAPIKey.MyChartNow, IMyChartNowComponentAPI.class);
                // The MyChartNow component may be absent; then no refresh happens.
                if (iMyChartNowComponentAPI != null) {
                    iMyChartNowComponentAPI.refresh();
                    iMyChartNowComponentAPI.setRefreshEnabled(false);
                }
            }
        }
    }

    /**
     * Unlike passcodeLogin, the result arrives through completionListener: each path shown calls
     * onResult once, with null on failure, and only failures also report RESULT_CANCELED to the
     * listener.
     */
    public static void libraryBiometricLogin(final IWPOnLoginListener listener, int loginRequestCode, LoginCompletionListener completionListener) {
        Context context = listener.getContext();

        // Get branded server
        final WebServer server = WebServer.getBrandedServer(context);
        if (server == null) {
            // The branded server should be available here. Specifically, libraryBiometricLogin should only be called when we have a server.
            throw new AssertionError("The method libraryBiometricLogin must be called in a branded app.");
        }

        // Setup parameters
        final String tokenKey = server.getOrganizationId();
        // Username and stored values are keyed by the branded server's organization id, as in
        // passcodeLogin.
        final String username = ThisDevice.getUsername(tokenKey);

        // Waterproof when biometric data isn't available
        if (!LoginAvailability.isSecondaryLoginRequired() || !ThisDevice.hasFingerprint(tokenKey) || TextUtil.isNullOrEmpty(username)) {
            // Reports the same code as onMaxAttempts, so receivers cannot tell missing biometric
            // setup from too many attempts.
            Intent loginIntent = createLoginResultIntent(LoginResultCode.SECONDARY_LOGIN_INCORRECT_BIOMETRIC_DISABLED);
            listener.onActivityResult(loginRequestCode, Activity.RESULT_CANCELED, loginIntent, null);
            completionListener.onResult(null);
        } else {
            // Run biometrics prompt and do login when successful
            BiometricUtils.IOnBiometricLogin callback = new BiometricUtils.IOnBiometricLogin() {
                @Override
                public void onCancel() {
                    // The biometrics login flow was canceled by the user
                    Intent loginIntent = createLoginResultIntent(LoginResultCode.USER_CANCELED);
                    listener.onActivityResult(loginRequestCode, Activity.RESULT_CANCELED, loginIntent, null);
                    completionListener.onResult(null);
                }

                @Override
                public void onPermanentLockout() {
                    // The device no longer supports biometrics, go back to normal username/password
                    Intent loginIntent = createLoginResultIntent(LoginResultCode.SECONDARY_LOGIN_DEVICE_BIOMETRIC_PERMANENT_LOCKOUT);
                    listener.onActivityResult(loginRequestCode, Activity.RESULT_CANCELED, loginIntent, null);
                    completionListener.onResult(null);
                }

                @Override
                public void onSuccess(final BiometricPrompt.AuthenticationResult result) {
                    // Success skips onActivityResult; the caller continues the login with the
                    // returned username and key.
                    completionListener.onResult(new PreLoginUtils.LoginResultData() {
                        @Override
                        public String getUsername() {
                            return username;
                        }

                        @Override
                        public String getKey() {
                            // The key is decrypted on each call, and getKey returns null when
                            // the result has no crypto object.
                            return result.getCryptoObject() == null ? null : ThisDevice.decryptBiometricToken(tokenKey, result.getCryptoObject().getCipher());
                        }
                    });
                }

                @Override
                public void onMaxAttempts() {
                    // Maximum attempts reached
                    Intent loginIntent = createLoginResultIntent(LoginResultCode.SECONDARY_LOGIN_INCORRECT_BIOMETRIC_DISABLED);
                    // Reached when the prompt reports its attempt limit; no counter is kept here,
                    // unlike passcodeLogin.
                    listener.onActivityResult(loginRequestCode, Activity.RESULT_CANCELED, loginIntent, null);
                    completionListener.onResult(null);
                }

                @Override
                public void onBiometricsChanged() {
                    // The biometric credentials available on the device have changed
                    Intent loginIntent = createLoginResultIntent(LoginResultCode.SECONDARY_LOGIN_DEVICE_BIOMETRIC_CHANGED);
                    // Biometric enrollment changes get their own code, separate from a permanent
                    // lockout.
                    listener.onActivityResult(loginRequestCode, Activity.RESULT_CANCELED, loginIntent, null);
                    completionListener.onResult(null);
                }
            };
            // The prompt is attached to the listener's fragment when it has one, otherwise to its
            // activity, with the app name as its title.
            if (listener.getFragment() != null) {
                BiometricUtils.showBiometricPrompt(listener.getFragment(), context.getString(R.string.app_name), callback, tokenKey);
            } else {
                BiometricUtils.showBiometricPrompt(listener.getFragmentActivity(), context.getString(R.string.app_name), callback, tokenKey);
            }

        }
    }

    /**
     * The only extra is the result code's value under the KEY_LOGIN_RESULT key; passcodeLogin adds
     * the remaining attempts afterwards.
     */
    public static Intent createLoginResultIntent(LoginResultCode resultCode) {
        Intent intent = new Intent();
        intent.putExtra("epic.mychart.android.library.prelogin.AuthenticationService#KEY_LOGIN_RESULT", resultCode.getValue());
        return intent;
    }

    /**
     * Fetches the organization's terms, or the proxy disclaimer for a user restricted to proxy
     * access. No loading indicator is shown by this request.
     */
    public static void fetchOrgTerms(boolean displayLoadingIndicator, final IOnboardingComponentAPI.IOnGetOrgTermsConditionsListener callback) {
        // With no current user the regular terms are requested, not the proxy disclaimer.
        WPUser user = WPUser.getCurrentUser();
        fetchTermsConditions(user != null && user.isRestrictedToProxySubjectAccess(), callback);
    }

    public static AsyncTask fetchTermsConditions(boolean isProxyAccount, final IOnboardingComponentAPI.IOnGetOrgTermsConditionsListener callback) {
        // A null response or one with empty text counts as failure, so onSucceeded only ever
        // receives non-empty text.
        CustomAsyncTask asyncTask = new CustomAsyncTask(new XmlWritable() {
            public void handleResponse(TermsConditions response) {
                if(response == null || TextUtil.isNullOrEmpty(response.getText())) {
                    if(callback != null) {
                        callback.onFailed();
                    }
                } else {
                    if(callback != null) {
                        callback.onSucceeded(response.getText());
                    }
                }
            }

            @Override
            public void onWebServiceComplete(Object response) {
                // The cast expects the TermsConditions class requested below; any other type
                // throws ClassCastException here.
                handleResponse((TermsConditions) response);
            }

            @Override
            public void onWebServiceError(MyChartError myChartError) {
                if(callback != null) {
                    callback.onFailed();
                }
            }
        });
        asyncTask.setNamespace(CustomAsyncTask.Namespace.MyChart_2011_Service);
        String objectName = "termsConditions";
        // Proxy accounts fetch the proxyDisclaimer object instead of termsConditions, using the
        // same parsing and callbacks.
        if (isProxyAccount) {
            objectName = "proxyDisclaimer";
        }

        // The command locale identifier is the only parameter, so the text comes back in the app's
        // current language.
        asyncTask.getObjectWithTimeout(objectName, new String[]{ LocaleUtil.getCommandLocale().getIdentifier() }, TermsConditions.class, "string", -1);
        // The task is returned so the caller holds a reference to the running request.
        return asyncTask;
    }
}
