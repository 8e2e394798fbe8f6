/*
 * Connects the shared patient-engagement component interfaces to this library's own helpers. A
 * single object implements the application, authentication hosting, onboarding, billing,
 * medications, questionnaire, test result and other bridging interfaces. Nearly every method
 * forwards to a static helper such as MyChartManager, ThisDevice, WPUser, WebServer,
 * PhonebookCache or LoginAvailability. The class holds no fields. Results therefore depend on
 * which server, user and selected patient are current, and on flags stored through
 * PreferenceStore, some of which the onboarding getters write as a side effect. Several intent and
 * fragment factories first run an access check and return null unless it allows access. Other
 * components are looked up through ComponentAPIProvider and null-checked, since any of them may be
 * unregistered.
 */
package epic.mychart.android.library.utilities;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.view.View;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.PackageManagerCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.DialogFragment;

import com.brivitra.patientengagement.authentication.IAuthenticationComponentHostingApplication;
import com.brivitra.patientengagement.authentication.IAuthenticationComponentHostingKtx;
import com.brivitra.patientengagement.authentication.enums.WebServerTechnology;
import com.brivitra.patientengagement.authentication.login.models.AuthenticateResponse;
import com.brivitra.patientengagement.authentication.login.models.EpicServicesAvailable2017;
import com.brivitra.patientengagement.authentication.login.models.EpicServicesAvailable2019;
import com.brivitra.patientengagement.authentication.login.models.MyChartPatient;
import com.brivitra.patientengagement.authentication.login.utilities.BiometricUtils;
import com.brivitra.patientengagement.authentication.models.LoadPhonebookEntriesResponse;
import com.brivitra.patientengagement.authentication.models.PushNotificationDetails;
import com.brivitra.patientengagement.authentication.models.TicketEncryptionMethod;
import com.brivitra.patientengagement.core.component.ApplicationType;
import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI;
import com.brivitra.patientengagement.core.component.IAppointmentComponentAPI;
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;
import com.brivitra.patientengagement.core.component.IBillingComponentAPI;
import com.brivitra.patientengagement.core.component.IH2GManageMyAccountComponentAPI;
import com.brivitra.patientengagement.core.component.IH2GOrgPopupComponentAPI;
import com.brivitra.patientengagement.core.component.IHealthSummaryBridgingComponentAPI;
import com.brivitra.patientengagement.core.component.IHomePageComponentAPI;
import com.brivitra.patientengagement.core.component.IMedicationsBridgingComponentAPI;
import com.brivitra.patientengagement.core.component.IMessagingComponentAPI;
import com.brivitra.patientengagement.core.component.IMyChartNowComponentAPI;
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI;
import com.brivitra.patientengagement.core.component.INativeMessagesComponentAPI;
import com.brivitra.patientengagement.core.component.IOnboardingComponentAPI;
import com.brivitra.patientengagement.core.component.IQuestionnairesBridgingComponentAPI;
import com.brivitra.patientengagement.core.component.ITestResultDetailComponentAPI;
import com.brivitra.patientengagement.core.deeplink.DeepLinkContext;
import com.brivitra.patientengagement.core.deeplink.IDeepLink;
import com.brivitra.patientengagement.core.locales.LocaleSettings;
import com.brivitra.patientengagement.core.locales.PELocale;
import com.brivitra.patientengagement.core.locales.PreloginLocaleManager;
import com.brivitra.patientengagement.core.model.IOrganizationInfo;
import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebArgs;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragmentManager;
import com.brivitra.patientengagement.core.mychartweb.Parameter;
import com.brivitra.patientengagement.core.permissions.IOnProminentDisclosuresCompleted;
import com.brivitra.patientengagement.core.permissions.PermissionGroup;
import com.brivitra.patientengagement.core.pushnotifications.IEnableDetailedPushCallback;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPEPatient;
import com.brivitra.patientengagement.core.session.IPEPatientIndex;
import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.IPEPhonebookEntry;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.theme.models.ThemeSettings;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.ui.H2GDataSourceFragment;
import com.brivitra.patientengagement.core.utilities.AlertUtil;
import com.brivitra.patientengagement.core.utilities.AuditUtil;
import com.brivitra.patientengagement.core.utilities.ErrorUtil;
import com.brivitra.patientengagement.core.utilities.PrintUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.broadcast.BroadcastManager;
import com.brivitra.patientengagement.core.utilities.file.IOnDownloadFileListener;
import com.brivitra.patientengagement.core.utilities.tooltips.ToolTipManager;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.UserAgentProvider;
import com.brivitra.patientengagement.core.webservice.annotation.TokenType;

import epic.mychart.android.library.LibraryConfig;
import epic.mychart.android.library.R;
import epic.mychart.android.library.accountsettings.PasswordChangeActivity;
import epic.mychart.android.library.accountsettings.accountsettings.passcode.PasscodeCapturedWorkflowFragment;
import epic.mychart.android.library.accountsettings.AccountSettingsRequests;
import epic.mychart.android.library.accountsettings.BiometricLogin;
import epic.mychart.android.library.alerts.AlertManager;
import epic.mychart.android.library.api.classes.WPAPIActivity;
import epic.mychart.android.library.api.classes.WPAPIApplication;
import epic.mychart.android.library.api.classes.WPAPIUserManager;
import epic.mychart.android.library.api.enums.WPAPIActivityIdentifier;
import epic.mychart.android.library.api.enums.WPAPIAuthenticationStatus;
import epic.mychart.android.library.api.interfaces.listeners.IWPProminentDisclosureListener;
import epic.mychart.android.library.appointments.FutureAppointmentFragment;
import epic.mychart.android.library.billing.BillingAccountsFragmentManager;
import epic.mychart.android.library.community.CommunityUpdateManager;
import epic.mychart.android.library.components.ComponentActivity;
import epic.mychart.android.library.customactivities.MyChartActivity;
import epic.mychart.android.library.customobjects.LogoDrawable;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.customobjects.MyChartError;
import epic.mychart.android.library.customobjects.ParsedResultList;
import epic.mychart.android.library.deeplink.PushNotificationDeepLinkLoader;
import epic.mychart.android.library.externalaccounts.healthconnect.HealthConnectUtils;
import epic.mychart.android.library.externalaccounts.shared.healthdata.HealthDataChecker;
import epic.mychart.android.library.externalaccounts.shared.models.LinkedOrganizationMap;
import epic.mychart.android.library.externalaccounts.shared.supportclasses.LinkedOrganizationStorage;
import epic.mychart.android.library.general.AccessResult;
import epic.mychart.android.library.general.AuditLogEntry;
import epic.mychart.android.library.general.DeepLinkManager;
import epic.mychart.android.library.general.ThemeProvider;
import epic.mychart.android.library.general.WPPatient;
import epic.mychart.android.library.general.WPUser;
import epic.mychart.android.library.general.theme.BrandedColorsMap;
import epic.mychart.android.library.general.theme.BrandedTheme;
import epic.mychart.android.library.general.theme.BrandedThemeLoader;
import epic.mychart.android.library.healthadvisories.HealthAdvisoryMarkCompleteActivity;
import epic.mychart.android.library.healthsummary.HealthSummaryFragment;
import epic.mychart.android.library.locales.LanguagePickerFragment;
import epic.mychart.android.library.location.AppointmentArrivalMonitoringManager;
import epic.mychart.android.library.location.models.MonitoredForArrivalAppointment;
import epic.mychart.android.library.medications.MedicationsWebViewManager;
import epic.mychart.android.library.medications.MedicationsFragment;
import epic.mychart.android.library.messages.ComposeActivity;
import epic.mychart.android.library.preferences.MyChartPreferencesActivity;
import epic.mychart.android.library.prelogin.AccountManagementWebViewActivity;
import epic.mychart.android.library.prelogin.FavoriteOrganizations;
import epic.mychart.android.library.prelogin.OrgIdStore;
import epic.mychart.android.library.prelogin.PreLoginUtils;
import epic.mychart.android.library.prelogin.WebServer;
import epic.mychart.android.library.prelogin.organizationSelection.OrgSelectionActivity;
import epic.mychart.android.library.prelogin.phonebook.PhonebookCache;
import epic.mychart.android.library.pushnotifications.PushNotificationRegistrar;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.sharedmodel.WPProvider;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.springboard.ProviderCardView;
import epic.mychart.android.library.testresults.TestResultDetailActivity;
import epic.mychart.android.library.timer.DeviceTimer;
import epic.mychart.android.library.todo.PatientAssignedQuestionnaireWebViewActivity;
import epic.mychart.android.library.webapp.WebAppUtil;

import java.security.KeyStoreException;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import javax.crypto.Cipher;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public class MyChartRefComponentAPI
        implements IMyChartRefComponentAPI,
                   IQuestionnairesBridgingComponentAPI,
                   IAppointmentComponentAPI,
                   IHealthSummaryBridgingComponentAPI,
                   ITestResultDetailComponentAPI,
                   IMedicationsBridgingComponentAPI,
                   IH2GManageMyAccountComponentAPI,
                   IApplicationComponentAPI,
                   IH2GOrgPopupComponentAPI,
                   INativeMessagesComponentAPI,
                   IBillingComponentAPI,
                   IAuthenticationComponentHostingApplication,
                   IAuthenticationComponentHostingKtx {

    /**
     * Reports whether it switched the current user's proxy context. A match switches back to index
     * -1. Otherwise the id is looked up, falling back to ekt when nullIfEmpty gives null for the
     * id, and a WPPatient found switches to its own patient index. With no current user, or no
     * matching patient, nothing changes and the result is false.
     */
    public static boolean switchAccountIfMatches(Context context, String accountId, String ekt) {
        WPUser user = WPUser.getCurrentUser();
        if (user == null) {
            return false;
        }

        // && binds tighter than ||. The literal "-1" matches for any user, but an equal account id
        // matches only when the user is not a patient. Example: a patient user with accountId "A1"
        // and an argument of "A1" does not match here and goes on to the person lookup.
        boolean accountMatches = "-1".equals(accountId)
                                         || user.accountId
                                                    .equals(accountId) && ! user.isPatient();
        // The encrypted-id rule also applies only to users that are not patients, and only with a
        // non-blank ekt. It can turn a failed account id match into a match, but never the
        // reverse.
        if ( ! user.isPatient() && ! StringUtils.isNullOrWhiteSpace(ekt) && ekt.equals(user.getEncryptedAccountId())) {
            accountMatches = true;
        }

        WPUser wpUser = WPUser.getCurrentUser();
        if (wpUser == null) {
            return false;
        }


        /* If logged in account, then switch context back to the account holder */
        if (accountMatches) {
            wpUser.switchProxyContext(context, -1);
            return true;
        }

        // Example: accountId "A7" looks up "A7" and ignores ekt. An empty accountId with ekt "E1"
        // looks up "E1" instead.
        String safeAcctId = Optional.ofNullable(StringUtils.nullIfEmpty(accountId)).orElse(ekt);
        IPEPerson person = WPUser.findPersonById(safeAcctId);
        // Only a WPPatient supplies the patient index the switch needs. Any other person type, or
        // no person, leaves the context unchanged.
        if (person instanceof WPPatient) {
            wpUser.switchProxyContext(context, ((WPPatient) person).getPatientIndex());
            return true;
        }
        return false;
    }

    /**
     * With no encrypted id, only the "-1" and plain account id rules can match before the person
     * lookup.
     */
    public static boolean switchAccount(Context context, String accountId) {
        return switchAccountIfMatches(context, accountId, null);
    }

    @Override
    public boolean isBrandedApp() {
        return MyChartManager.isBrandedApp();
    }

    @Override
    public boolean shouldEnableLogoutButton() {
        return MyChartManager.shouldEnableLogoutButton();
    }

    @Override
    public boolean isDebugMode() {
        // Reported from whether server communication is disabled in MyChartManager, not from the
        // build type; isDebugBuild reads LibraryConfig.DEBUG instead, and
        // shouldUseDefaultPhonebook returns the same flag as this method.
        return MyChartManager.isEpicServerCommunicationDisabled();
    }

    @Override
    public boolean isAppReviewModeEnabled() {
        return MyChartManager.isAppReviewModeEnabled();
    }

    @Override
    public boolean isDemoModeEnabled() {
        return MyChartManager.isDemoModeEnabled();
    }

    @Override
    public boolean isHealthConnectEnabled() {
        // Health Connect counts as enabled until a false value is stored; setHealthConnectEnabled
        // writes this same key.
        return PreferenceStore.getBoolean(MyChartManager.sPrefKeyHealthConnect, true);
    }

    @Override
    public List<SecondaryLoginMethod> getEnabledSecondaryLoginMethods(Context context) {
        // A new list is built on each call, in a fixed order: passcode, biometric, passkey. Each
        // is added only if its own check passes, and the list stays empty when secondary login is
        // off. Example: passcode enabled, no biometric hardware and passkey available gives
        // [PASSCODE, PASSKEY].
        List<SecondaryLoginMethod> enabledLogins = new ArrayList<>();

        if (! LoginAvailability.isSecondaryLoginEnabled()) {
            return enabledLogins;
        }

        if (LoginAvailability.isPasscodeLoginEnabled()) {
            enabledLogins.add(SecondaryLoginMethod.PASSCODE);
        }

        // Biometric needs both the LoginAvailability.isSecondaryLoginRequired() flag and biometric
        // support reported for this context by BiometricUtils.
        if (LoginAvailability.isSecondaryLoginRequired() && BiometricUtils.isBiometricAvailable(context)) {
            enabledLogins.add(SecondaryLoginMethod.BIOMETRIC);
        }

        if (LoginAvailability.isPasskeyLoginAvailable()) {
            enabledLogins.add(SecondaryLoginMethod.PASSKEY);
        }

        return enabledLogins;
    }

    @Override
    public boolean isDotNetOnlyServer() {
        // The static current server is read once, so the null check and the technology check see
        // the same object. With no current server the answer is false.
        WebServer server = WebServer.currentServer;
        return server != null && server.getTechnology() == WebServerTechnology.DotNetOnly;
    }

    @Override
    public void resetState() {
        // Only resets DeviceTimer. prepareApp, onFullLoginStarted, onInitialLoginCompleted and
        // shutdown make the other DeviceTimer calls.
        DeviceTimer.reset();
    }

    @Override
    public void shutdown() {
        DeviceTimer.stop();
    }

    @Override
    public Context getAppContext() {
        return MyChartManager.applicationContext;
    }

    @Override
    public String getBrandedOrganizationId(Context context) {
        // Only a single-instance submitted app has a branded organization; every other build gets
        // the empty string.
        if (!MyChartManager.isEpicSubmittedApp(EpicSubmittedServerType.SINGLE_INSTANCE)) {
            return "";
        }

        // For single-instance apps getBrandedServer must return a server, or requireNonNull throws
        // NullPointerException.
        return Objects.requireNonNull(WebServer.getBrandedServer(context)).getOrganizationId();
    }

    @Override
    public String getAppIdentifier() {
        // Branded apps report their own app id, and all other apps report the literal "2".
        return MyChartManager.isBrandedApp() ? MyChartManager.getAppId() : "2";
    }

    @Override
    public String getDeviceAppId() {
        return ThisDevice.getDevice().getAppId();
    }

    @Override
    public String getDeviceToken() {
        return ThisDevice.getDevice().getPnToken();
    }

    @Override
    public String getLaunchScheme(Context context) {
        // A null context yields null rather than the branding scheme string.
        if (context != null) {
            return context.getResources().getString(R.string.Branding_Launch_Scheme);
        }
        return null;
    }

    @Override
    public String getLegacyCacheStringForTheme(IPETheme theme) {
        // This and convertLegacyCacheStringToTheme convert in opposite directions between a theme
        // and its cached string form, both through BrandedThemeLoader.
        return BrandedThemeLoader.getSourceString(theme);
    }

    @Override
    public IPETheme convertLegacyCacheStringToTheme(String str) {
        return BrandedThemeLoader.parseThemeString(str);
    }

    @Override
    public void loadLegacyThemeForServer(IPEPhonebookEntry phonebookEntry,
                                         boolean forceReload,
                                         String themeString,
                                         IAuthenticationComponentHostingApplication.IThemeListener listener) {
        BrandedThemeLoader.loadThemeForEntry(phonebookEntry, forceReload, themeString, listener);
    }

    /**
     * Server locale settings are refreshed before the prelogin locale manager. The home page
     * component, when registered, gets reloadHomePageMenus before invalidateHomePageFeed.
     */
    @Override
    public void onAppStart(Context context) {
        // Before any server is current, the server locale refresh is skipped, but the prelogin
        // locales still refresh.
        if (WebServer.currentServer != null) {
            WebServer.currentServer.refreshLocaleSettings(context);
        }
        PreloginLocaleManager.refresh();
        // If the home page component is unregistered, app start does nothing more after the locale
        // refresh.
        IHomePageComponentAPI hpAPI = (IHomePageComponentAPI) ComponentAPIProvider.getSharedInstance()
                .getComponentAPI(ComponentAPIKey.HomePage, IHomePageComponentAPI.class);
        if (hpAPI != null) {
            hpAPI.reloadHomePageMenus(context);
            hpAPI.invalidateHomePageFeed(context);
        }
    }

    @Override
    public void prepareApp() {
        DeviceTimer.prepare();
    }

    @Override
    public boolean isWebViewDebuggingAllowed(Context context) {
        // Only self-submitted apps read the branding flag; every other build returns false without
        // touching resources.
        return MyChartManager.isSelfSubmittedApp() && context.getResources().getBoolean(
                R.bool.Branding_Allow_Webview_Debugging);
    }

    @Override
    public boolean isPasscodeSet() {
        return ThisDevice.hasPasscodeForCurrent();
    }

    @Override
    public boolean hasUserViewedAppHibernationOnboarding() {
        Context context = getAppContext();
        // Below VERSION_CODES.S (API level 31) there is no hibernation prompt to show, so it
        // counts as seen without reading any preference.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return true;
        }
        // An unset flag is checked against the system status. When
        // areUnusedAppRestrictionsDisabled is true, the flag is stored so later calls skip the
        // blocking query. Any exception, including the 3 second timeout, falls through to the
        // stored flag.
        if (! PreferenceStore.getBoolean("Preference_Show_App_Hibernation_Prompt", false)) {
            try {
                if (areUnusedAppRestrictionsDisabled(context)) {
                    setAppHibernationPromptShown();
                    return true;
                }
            } catch (Exception e) {
                // Fall back to the stored preference below.
            }
        }
        // Reached when the flag was already set (true), or when restrictions are still on or could
        // not be read (false, so the prompt is still due).
        return PreferenceStore.getBoolean("Preference_Show_App_Hibernation_Prompt", false);
    }

    @Override
    public void setAppHibernationPromptShown() {
        // Also written by hasUserViewedAppHibernationOnboarding when restrictions turn out to be
        // off already.
        PreferenceStore.putBoolean("Preference_Show_App_Hibernation_Prompt", true);
    }

    @Override
    public boolean shouldShowShareWarning() {
        // The warning keeps showing until suppressShareWarning sets the stored flag.
        return ! ThisDevice.isStoredFlagSet();
    }

    @Override
    public boolean hasAcceptedTerms() {
        WebServer server = WebServer.getCachedBrandedServer();
        // Apps that are not self-submitted always count as accepted and never read the server. A
        // self-submitted app needs a non-null cached branded server, or the call throws.
        return ! MyChartManager.isSelfSubmittedApp() || server.hasCustomThemeSetting();
    }

    @Override
    public boolean isNotAuthenticated() {
        return WPAPIUserManager.getAuthenticationStatus() == WPAPIAuthenticationStatus.NOT_AUTHENTICATED;
    }

    @Override
    public void suppressShareWarning() {
        ThisDevice.setStoredFlag(true);
    }

    @Override
    public boolean isSelfSubmittedApp() {
        return MyChartManager.isSelfSubmittedApp();
    }

    @Override
    public boolean isEpicSubmittedApp(EpicSubmittedServerType serverType) {
        return MyChartManager.isEpicSubmittedApp(serverType);
    }

    @Override
    public boolean hasLinkedAccounts() {
        return CommunityUtil.hasLinkedAccounts();
    }

    @Override
    public void launchPhonebookCacheRestore() {
        PhonebookCache.launchCacheRestore();
    }

    @Override
    public IMyChartRefComponentAPI.HealthConnectBackgroundAccessStatus getHealthConnectStatus() {
        return HealthConnectUtils.getBackgroundAccessStatus();
    }

    @Override
    public void requestHealthConnectBackgroundAccess(androidx.activity.ComponentActivity componentActivity, boolean fromManualEntry) {
        HealthConnectUtils.requestBackgroundAccess(componentActivity, fromManualEntry);
    }

    @Override
    public void onPersonSelected(Context context, IPEPerson ipePerson) {
        // A person that is not an IPEPatient keeps the literal "-1", which switchAccountIfMatches
        // treats as a match and uses to switch back to the account holder.
        String proxyID = "-1";
        boolean isCurrentAccount = false;
        if (ipePerson instanceof IPEPatient) {
            proxyID = ((IPEPatient) ipePerson).getIdentifier();
        }

        // This runs before switchAccount so that it compares against the person selected before
        // the change. Picking the already-selected person skips both the alert and the refresh
        // change below.
        if (WPUser.getSelectedPerson() != null && WPUser.getSelectedPerson()
                .getIdentifier()
                .equals(proxyID)) {
            isCurrentAccount = true;
        }

        switchAccount(context, proxyID);
        // The newly selected person's alerts (asked at that person's index) are shown over the home page.
        if (!isCurrentAccount) {
            AlertManager.getInstance().showAlert(context, WPUser.getSelectedPatient());
        }

        IMyChartNowComponentAPI mcnAPI = (IMyChartNowComponentAPI) ComponentAPIProvider.getSharedInstance()
                .getComponentAPI(ComponentAPIKey.MyChartNow, IMyChartNowComponentAPI.class);
        // The refresh is turned off only when the selection actually changed and that component is
        // registered.
        if (mcnAPI != null && ! isCurrentAccount) {
            mcnAPI.setRefreshEnabled(false);
        }
    }

    @Override
    public PELocale getServerLocale() {
        // This and the other locale getters forward to this package's LocaleUtil. wrapContext
        // instead uses the core utilities' LocaleUtil.
        return LocaleUtil.getServerLocale();
    }

    @Override
    public PELocale getFormatterLocale() {
        return LocaleUtil.getFormatterLocale();
    }

    @Override
    public PELocale getCurrencyFormatterLocale() {
        return LocaleUtil.getCurrencyFormatterLocale();
    }

    @Override
    public PELocale getCommandLocale() {
        return LocaleUtil.getCommandLocale();
    }

    @Override
    public PELocale getOverrideLocale() {
        return LocaleUtil.getCurrentLocaleOverride();
    }

    @Override
    public PELocale getCurrentLocale() {
        return LocaleUtil.getCurrentPELocale();
    }

    @Override
    public UserContext getUserContext() {
        return WPUser.getUserContext();
    }

    @Override
    public PatientContext getSelectedPatientContext() {
        return WPUser.getSelectedPatientContext();
    }

    @Override
    public ApplicationType getApplicationType() {
        // Fixed: this implementation always reports ApplicationType.MyChart, whatever the build.
        return ApplicationType.MyChart;
    }

    /**
     * The base list is "MYCHART" and "MYCHART ANDROID". Example: the application API reports not
     * self-submitted, not Epic-submitted for any server type, and the app id "X". The result has
     * four entries: the two base names, "MYCHART ANDROID MAIN APP ONLY", then "X". A blank app id
     * is not appended.
     */
    @Override
    public List<String> getAccountList() {
        List<String> list = new ArrayList<>();
        list.add("MYCHART");
        list.add("MYCHART ANDROID");

        // The application component may not be registered. A null API skips both the extra entry
        // and the app id.
        IApplicationComponentAPI iApplicationComponentAPI = (IApplicationComponentAPI) ComponentAPIProvider.getSharedInstance()
                .getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);
        if (iApplicationComponentAPI != null && !iApplicationComponentAPI.isSelfSubmittedApp()
                && !iApplicationComponentAPI.isEpicSubmittedApp(EpicSubmittedServerType.ANY)) {
            list.add("MYCHART ANDROID MAIN APP ONLY");
        }

        String appId = iApplicationComponentAPI != null
                ? iApplicationComponentAPI.getAppId() : null;
        if (StringUtils.isNullOrWhiteSpace(appId)) {
            return list;
        }

        list.add(appId);

        return list;
    }

    @Override
    public boolean isDebugBuild() {
        return LibraryConfig.DEBUG;
    }

    @Override
    public boolean shouldSuppressPrintingOnboarding(Context context) {
        // Apps that are not self-submitted never suppress printing onboarding; self-submitted apps
        // read the branding flag.
        if (!MyChartManager.isSelfSubmittedApp()) {
            return false;
        }
        return context.getResources().getBoolean(R.bool.Branding_Suppress_Printing_Onboarding);
    }

    @Override
    public boolean isErrorLoggingForAuthDisabled() {
        // Both this flag and the headless-auth flag below default to false when nothing is stored.
        return PreferenceStore.getBoolean(MyChartManager.sPrefKeyDisableLoggingOfMismatchedResponses, false);
    }

    @Override
    public boolean isHeadlessAuthDisabled() { return PreferenceStore.getBoolean(MyChartManager.sPrefKeyUseLegacyAuthentication, false); }

    /**
     * Short-circuit order matters. The two onboarding checks write preferences as a side effect,
     * and the possibly blocking app hibernation check runs only after the other three pass.
     */
    @Override
    public boolean hasUserViewedPreLoginOnboarding(Context context) { return isNotificationsEnabled(context) && hasUserViewedNotificationsOnboarding() &&
            hasUserViewedLocationOnboarding() && hasUserViewedAppHibernationOnboarding(); }

    @Override
    public boolean hasUserViewedNotificationsOnboarding() {
        // With secondary login disabled, the prompt is marked shown and true returned at once.
        // Because hasUserViewedPreLoginOnboarding calls this, reading the onboarding state can
        // write this preference.
        if (! isSecondaryLoginEnabled()) {
            setNotificationsPromptShown();
            return true;
        }
        // An empty notification permission list skips the checks below. It falls to the end, which
        // marks the prompt shown and returns true.
        if (PermissionGroup.NOTIFICATION.getPermissions().length != 0 && isSecondaryLoginEnabled()) {
            // Example: flag unset and the system already allows notifications, so the flag is
            // stored and true returned. Flag unset and notifications blocked returns the stored
            // false, so the prompt is still due.
            if (! PreferenceStore.getBoolean("Preference_Show_Notification_Prompt", false)
                    && NotificationManagerCompat.from(getAppContext()).areNotificationsEnabled()) {
                setNotificationsPromptShown();
                return true;
            }
            return PreferenceStore.getBoolean("Preference_Show_Notification_Prompt", false);
        }
        setNotificationsPromptShown();
        return true;
    }

    /**
     * The location prompt counts as seen once either coarse or fine location is granted.
     * setLocationPromptShown() stores that flag, so later calls return true from preferences.
     */
    @Override
    public boolean hasUserViewedLocationOnboarding() {
        Context context = getAppContext();
        // Example: flag unset and only fine location granted stores the flag and returns true.
        // Flag unset and neither permission granted returns false.
        if (! PreferenceStore.getBoolean("Preference_Show_Location_Prompt", false)
                && (ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED)) {
            setLocationPromptShown();
            return true;
        }
        return PreferenceStore.getBoolean("Preference_Show_Location_Prompt", false);
    }

    @Override
    public boolean isWebSessionToolOn() {
        // Only the first element of the array from ToolTipManager.getEnabled() is reported.
        return ToolTipManager.getEnabled()[0];
    }

    @Override
    public boolean isCustomServerEnabled() {
        // Defaults to true. If getting the manager or calling it throws, the stack trace is
        // printed and custom servers still count as enabled.
        boolean isCustomServerEnabled = true;
        try {
            isCustomServerEnabled = MyChartManager.getMyChartManager().isCustomServerEnabled();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isCustomServerEnabled;
    }

    /**
     * False for apps that are not branded. Branded apps read the hide-EULA branding flag.
     * getApplication() throws when no application is set.
     */
    @Override
    public boolean hasCompletedOnboarding() {
        if (!isBrandedApp()) {
            return false;
        }
        return getApplication().getResources().getBoolean(R.bool.Branding_Hide_Eula_Checkbox);
    }

    @Override
    public boolean isNotificationsEnabled(Context context) {
        // True when a self-submitted app's branding skips the EULA on the new login page, or when
        // "Preference_EULAAccepted_01" is stored true. It is first in
        // hasUserViewedPreLoginOnboarding, so false here skips the later checks and their
        // preference writes.
        return (context.getResources().getBoolean(R.bool.Branding_New_Login_Page_Skip_EULA) && MyChartManager.isSelfSubmittedApp())
                || PreferenceStore.getBoolean("Preference_EULAAccepted_01", false);
    }

    @Override
    public boolean isSaveUsernameDisabled() {
        return MyChartManager.isSaveUsernameDisabled();
    }

    @Override
    public boolean isBiometricLoginFeatureAvailable() {
        // The same LoginAvailability.isSecondaryLoginRequired() flag that
        // getEnabledSecondaryLoginMethods pairs with hardware support; hardware is not checked
        // here.
        return LoginAvailability.isSecondaryLoginRequired();
    }

    public boolean isSecondaryLoginEnabled() {
        // Reads AccountSettingsRequests, a different source from isSecondaryLoginFeatureAvailable,
        // which reads LoginAvailability. The notification onboarding decides with this one.
        return AccountSettingsRequests.isSecondaryLoginEnabled();
    }

    @Override
    public boolean isPasscodeLoginFeatureAvailable() {
        return LoginAvailability.isPasscodeLoginEnabled();
    }

    @Override
    public boolean isSecondaryLoginFeatureAvailable() {
        return LoginAvailability.isSecondaryLoginEnabled();
    }

    @Override
    public boolean isWebMedicationsAvailable() {
        // Needs the web app unrestricted and the MO_MEDICATIONS feature bit on the current user;
        // isMedicationsBridgeEnabled returns this same value.
        return ! WebAppUtil.isRestricted(false)
                && WPUser.hasFeatureBit(EpicServicesAvailable2019.MO_MEDICATIONS);
    }

    @Override
    public boolean recordBiometricFailure(String secondaryLoginFailCountKey) {
        return ThisDevice.recordBiometricFailure(secondaryLoginFailCountKey);
    }

    @Override
    public Boolean isDynamicPatientAccessListEnabled(Context context) {
        WebServer currentServer = WebServer.currentServer;
        // No current server gives FALSE before branding is consulted.
        if (currentServer == null) {
            return Boolean.FALSE;
        }
        // Branded apps need both the branding flag and server support for PATIENT_ACCESS_UPDATES;
        // other apps need only the server support.
        if (MyChartManager.isBrandedApp()) {
            return context.getResources().getBoolean(R.bool.Branding_Use_Dynamic_Patient_Access_List) && currentServer.isFeatureAvailable(SupportedFeature.PATIENT_ACCESS_UPDATES);
        }
        return currentServer.isFeatureAvailable(SupportedFeature.PATIENT_ACCESS_UPDATES);
    }

    @Override
    public boolean biometricTokenExists(String secondaryLoginFailCountKey) {
        return ThisDevice.hasBiometricToken(secondaryLoginFailCountKey);
    }

    @Override
    public String getStoredString(String key, boolean useEncryption) {
        return ThisDevice.getStoredString(key, useEncryption);
    }

    @Override
    public String getDeviceLoginToken(String deviceTokenKey) {
        return ThisDevice.getToken(deviceTokenKey);
    }

    @Override
    public String getDeviceBiometricLoginToken(String deviceTokenKey, Cipher cryptoObject) {
        return ThisDevice.loadBiometricToken(deviceTokenKey, cryptoObject);
    }

    @Override
    public String getDeviceTokenLoginUsername(String deviceTokenKey) {
        return ThisDevice.getStoredUsername(deviceTokenKey);
    }

    @Override
    public Cipher getBiometricLoginCipher() throws KeyPermanentlyInvalidatedException, KeyStoreException {
        // Exceptions from BiometricCipherProvider propagate. KeyPermanentlyInvalidatedException is
        // the Android keystore's signal that the key can no longer be used.
        return BiometricCipherProvider.getLoginCipher();
    }

    @Override
    public int tryPasscodeLogin(Context context, String deviceTokenKey, String passcode) {
        return ThisDevice.tryPasscodeLogin(context, deviceTokenKey, passcode);
    }

    @Override
    public String getMonitoredAppointmentCsn(Context context) {
        MonitoredForArrivalAppointment monitoredForArrivalAppointment = AppointmentArrivalMonitoringManager.getMonitoredAppointment(
                context);
        // With no monitored appointment, the CSN is an empty string rather than null.
        if (monitoredForArrivalAppointment != null) {
            return monitoredForArrivalAppointment.getCsn();
        }
        return "";
    }

    @Override
    public void setDetailedPushEnabled(Context context,
                                       UserContext userContext,
                                       boolean enabled,
                                       IEnableDetailedPushCallback callback) {
        PushNotificationRegistrar.setDetailedPushEnabled(context, userContext, enabled, callback);
    }

    @Override
    public String getPrivacyPolicyUrl() {
        return MyChartManager.getPrivacyPolicyURL();
    }

    @Override
    public ZonedDateTime getPrivacyPolicyLastUpdate() {
        // Apps that are not submitted have no last-update instant and get null.
        if (! isEpicSubmittedApp(EpicSubmittedServerType.ANY)) {
            return null;
        }
        // getApplication() throws if MyChartManager has no application yet.
        String lastUpdateInstant = getApplication().getResources().getString(R.string.Branding_Privacy_Policy_Last_Update_Instant);
        if (StringUtils.isNullOrWhiteSpace(lastUpdateInstant)) {
            return null;
        }
        // Instant.parse needs the ISO-8601 instant form. A blank string or a parse failure yields
        // null instead of an exception, and a parsed value is expressed in UTC.
        try {
            return ZonedDateTime.ofInstant(Instant.parse(lastUpdateInstant), ZoneOffset.UTC);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public boolean isOrderMonthWeekday() {
        return LocaleUtil.isOrderMonthWeekday();
    }

    @Override
    public Date parseServerDate(String dateString) {
        return DateUtil.parseDate(dateString, DateUtil.DateFormatType.SERVER_DATE);
    }

    @Override
    public void onLogout(Context onLogout) {
        // Both sign-outs go through AuditLogger.signOut. This one passes true and no completion;
        // logOut passes false and runs onComplete afterwards.
        AuditLogger.signOut(onLogout, true);
    }

    @Override
    public void logOut(Context context, Runnable onComplete) {
        AuditLogger.signOut(context, false, onComplete);
    }

    @Override
    public void setLocationPromptShown() {
        PreferenceStore.putBoolean("Preference_Show_Location_Prompt", true);
    }

    @Override
    public boolean isOfflineCapable() {
        // True only for branded apps with a pending privacy policy update. The update date is
        // moved to the end of its day, so the result turns true once that day is over, not at the
        // update moment itself.
        if (MyChartManager.isBrandedApp() && PrivacyPolicyState.hasUpdate()) {
            Date effective = DateUtil.getEndOfDay(PrivacyPolicyState.getUpdateDate());
            return new Date().after(effective);
        }
        return false;
    }

    @Override
    public void loadAlerts(Context context) {
        // Alerts load for the selected patient, so the result changes after onPersonSelected
        // switches people.
        AlertManager.getInstance().loadAlerts(context, WPUser.getSelectedPatient());
    }

    @Override
    public void suppressAlerts() {
        // Alerts are suppressed by the current user's account id, taken from
        // WPUser.getCurrentUserOrNew().
        ThisDevice.suppressAlerts(WPUser.getCurrentUserOrNew().accountId);
    }

    @Override
    public void clearCachedData() {
        // Clearing cached data here consists only of suppressing alerts for the current account.
        suppressAlerts();
    }

    /**
     * Opens the organization's terms and conditions screen (the onboarding component's).
     */
    @Override
    public void showTermsDialog() {
        IOnboardingComponentAPI onboardingAPI = (IOnboardingComponentAPI) ComponentAPIProvider.getSharedInstance()
                .getComponentAPI(ComponentAPIKey.Onboarding, IOnboardingComponentAPI.class);
        if (onboardingAPI != null) {
            Context context = getAppContext();
            // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the
            // application context, not from an Activity.
            context.startActivity(onboardingAPI.getOrgTermsConditionsActivityIntent(context).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    @Override
    public void setNotificationsPromptShown() {
        PreferenceStore.putBoolean("Preference_Show_Notification_Prompt", true);
    }

    @Override
    public Boolean isOrgBrandingLoaded(Context context) {
        return OrgBrandingUtil.isBrandingLoaded(context);
    }

    @Override
    public void applyOrganizationBranding(Context context, IPEPhonebookEntry phonebookEntry) {
        OrgBrandingUtil.applyBranding(context, phonebookEntry);
    }

    @Override
    public void storeUserPreference(String key, String value, boolean enableBiometric) {
        ThisDevice.storeValue(key, value, enableBiometric);
    }

    @Override
    public void signOut() {
        // Only the device session in ThisDevice is cleared; the AuditLogger sign-out is done by
        // onLogout and logOut.
        ThisDevice.clearSession();
    }

    @Override
    public void clearNotifications() {
        NotificationUtil.clearAll(getAppContext());
    }

    @Override
    public void incrementLoginCount() {
        ThisDevice.incrementLoginCount();
    }

    @Override
    public void performAsyncLoginTasks(Context context) {
        PreLoginUtils.performAsyncLoginTasks(context);
    }

    @Override
    public void performLoadingBrandingTasks(Context context) {
        PreLoginUtils.performLoadingBrandingTasks(context);
    }

    @Override
    public void pendPostSignupDeepLink(Context context, String deepLink) {
        PreLoginUtils.pendPostSignupDeepLink(context, deepLink);
    }

    @Override
    public boolean handleLoginCompleted(Context context, boolean isInitialLogin) {
        return PreLoginUtils.handleLoginCompleted(context, isInitialLogin);
    }

    @Override
    public void loadCustomStrings(Consumer consumer) {
        PreLoginUtils.loadCustomStrings(consumer);
    }

    @Override
    public void deactivateAccount(IOnboardingComponentAPI.IOnDeactivateAccountListener listener) {
        PreLoginUtils.deactivateAccount(listener);
    }

    @Override
    public String getAppId() {
        return MyChartManager.getAppId();
    }

    @Override
    public String getAppName(Context context) {
        if (context == null) {
            return "";
        }
        return context.getString(R.string.app_name);
    }

    @Override
    public void clearBiometricFailures(String orgId) {
        ThisDevice.clearBiometricFailures(orgId);
    }

    @Override
    public void updateOrgSetting(String orgId, boolean enabled) {
        OrgSettingsUtil.update(orgId, enabled);
    }

    @Override
    public void loadOrgTerms(Context context, OnWebServiceCompleteListener onWebServiceCompleteListener) {
        // The listener receives the list of entries rather than the response wrapper. A failed
        // load reaches it as null, through notifyPhonebookLoaded.
        loadPhonebookEntries(context, response -> notifyPhonebookLoaded(onWebServiceCompleteListener, (LoadPhonebookEntriesResponse) response));
    }

    @Override
    public void loadMyChartCentralPhonebookEntries(Context context, OnWebServiceCompleteListener listener) {
        // Calls PhonebookCache.loadPhonebook with true, unlike loadPhonebookEntries, which uses
        // getPhonebook. No custom server entry is appended here.
        PhonebookCache.loadPhonebook(context, new PhonebookCache.GetPhonebookCallback() {
            @Override
            public void onError(MyChartError error) {
                listener.onWebServiceComplete(null);
            }

            @Override
            public void onSuccess(ParsedResultList results, boolean fromCache, boolean isStale) {
                // The results are copied into a new list before being wrapped, so later changes to
                // the cached result list do not touch this one.
                ArrayList entries = new ArrayList<>(results.getResults());
                LoadPhonebookEntriesResponse response = new LoadPhonebookEntriesResponse(entries, fromCache, isStale);
                listener.onWebServiceComplete(response);
            }
        }, true);
    }

    @Override
    public void loadPhonebookEntries(Context context, OnWebServiceCompleteListener listener) {
        PhonebookCache.getPhonebook(context, new PhonebookCache.GetPhonebookCallback() {
            @Override
            public void onSuccess(ParsedResultList results, boolean fromCache, boolean isStale) {
                List entries = new ArrayList<>(results.getResults());
                LoadPhonebookEntriesResponse response = new LoadPhonebookEntriesResponse(entries, fromCache, isStale);
                // Non-null only for non-branded apps configured with a webserver-type custom
                // server. That entry is appended after the response is built, so it comes after
                // the cached entries.
                IPEPhonebookEntry customServerPhonebookEntry = MyChartRefComponentAPI.this.getCustomServerPhonebookEntry(context);
                if (customServerPhonebookEntry != null) {
                    entries.add(customServerPhonebookEntry);
                }
                listener.onWebServiceComplete(response);
            }

            @Override
            public void onError(MyChartError error) {
                // Errors are not passed on. The listener gets null and must treat it as a failed
                // load.
                listener.onWebServiceComplete(null);
            }
        });
    }

    @Override
    public Object fetchAppReviewModeConfig(Continuation continuation) {
        // The coroutine continuation is passed straight through, so the suspend function's result,
        // or its suspension marker, comes back as a plain Object.
        return PhonebookCache.fetchAppReviewModeConfig(continuation);
    }

    @Override
    public void clearFavoriteOrganizations() {
        // Favorites become the immutable shared empty list, then the valid phonebook cache is
        // cleared.
        FavoriteOrganizations.setFavorites(Collections.EMPTY_LIST);
        PhonebookCache.clearValidCache();
    }

    @Override
    public boolean canLaunchForgotUsernameWorkflow(Context context, IPEPhonebookEntry phonebookEntry) {
        // Only WebServer entries carry recovery URLs. Any other IPEPhonebookEntry type, or null,
        // returns false, and a non-blank URL is enough to offer the workflow.
        WebServer server = phonebookEntry instanceof WebServer ? (WebServer) phonebookEntry : null;
        return server != null && ! StringUtils.isNullOrWhiteSpace(server.getUsernameRecoveryUrl());
    }

    @Override
    public boolean canLaunchForgotPasswordWorkflow(Context context, IPEPhonebookEntry phonebookEntry) {
        WebServer server = phonebookEntry instanceof WebServer ? (WebServer) phonebookEntry : null;
        return server != null && ! StringUtils.isNullOrWhiteSpace(server.getPasswordRecoveryUrl());
    }

    @Override
    public boolean canLaunchSignUpWorkflow(IPEPhonebookEntry phonebookEntry) {
        WebServer server = phonebookEntry instanceof WebServer ? (WebServer) phonebookEntry : null;
        return server != null && ! StringUtils.isNullOrWhiteSpace(server.getSignupUrl());
    }

    @Override
    public boolean canLaunchResetPasswordWorkflow(Context context, IPEPhonebookEntry phonebookEntry) {
        WebServer server = phonebookEntry instanceof WebServer ? (WebServer) phonebookEntry : null;
        // Reset password is offered on the password recovery URL, the same one the forgot password
        // check uses.
        return server != null && ! StringUtils.isNullOrWhiteSpace(server.getPasswordRecoveryUrl());
    }

    @Override
    public void launchForgotUsernameWorkflow(Context context, IPEPhonebookEntry phonebookEntry, IPETheme theme) {
        WebServer server = phonebookEntry instanceof WebServer ? (WebServer) phonebookEntry : null;
        // The launchers repeat their check, so a non-WebServer entry or a blank URL silently
        // starts nothing.
        if (server != null && ! StringUtils.isNullOrWhiteSpace(server.getUsernameRecoveryUrl())) {
            launchUsernameRecovery(context, server, theme);
        }
    }

    @Override
    public void launchForgotPasswordWorkflow(Context context, IPEPhonebookEntry phonebookEntry, IPETheme theme) {
        WebServer server = phonebookEntry instanceof WebServer ? (WebServer) phonebookEntry : null;
        if (server != null && ! StringUtils.isNullOrWhiteSpace(server.getPasswordRecoveryUrl())) {
            launchPasswordRecovery(context, server, theme);
        }
    }

    @Override
    public void launchAccountRecoveryWorkflow(Context context, IPEPhonebookEntry phonebookEntry, IPETheme theme) {
        WebServer server = phonebookEntry instanceof WebServer ? (WebServer) phonebookEntry : null;
        // Account recovery is gated on the password recovery URL, not the username one.
        if (server != null && ! StringUtils.isNullOrWhiteSpace(server.getPasswordRecoveryUrl())) {
            startAccountRecoveryActivity(context, server, theme);
        }
    }

    @Override
    public void launchResetPasswordWorkflow(Context context, IPEPhonebookEntry phonebookEntry, IPETheme theme) {
        WebServer server = phonebookEntry instanceof WebServer ? (WebServer) phonebookEntry : null;
        // Here only a WebServer entry is needed; no URL is checked before the reset-password
        // screen opens.
        if (server == null) {
            return;
        }
        context.startActivity(AccountManagementWebViewActivity.createIntent(context,
                                                                  server,
                                                                  AccountManagementWebViewActivity.AcctManagementType.ResetPasswordOnMaxPasswordAttemptsExceeded,
                                                                  theme));
    }

    @Override
    public void launchSignUpWorkflow(Context context, IPEPhonebookEntry phonebookEntry, IPETheme theme, HashMap<String, String> metadata) {
        // A null metadata map is replaced by an empty one, so createIntentWithParams always
        // receives a map.
        if (metadata == null) {
            metadata = new HashMap<>();
        }
        WebServer server = phonebookEntry instanceof WebServer ? (WebServer) phonebookEntry : null;
        if (server == null) {
            return;
        }
        context.startActivity(AccountManagementWebViewActivity.createIntentWithParams(context, server, AccountManagementWebViewActivity.AcctManagementType.SignUp, theme, metadata));
    }

    @Override
    public void launchPlayStoreForAppUpdate(Activity activity) {
        AuditLogger.launchPlayStore(activity);
    }

    @Override
    public boolean isUsingStandardRecoveryURLs(Context context, IPEPhonebookEntry phonebookEntry) {
        WebServer server = phonebookEntry instanceof WebServer ? (WebServer) phonebookEntry : null;
        if (server == null) {
            return false;
        }

        String forgotUsernameURL = server.getUsernameRecoveryUrl();
        String forgotPasswordURL = server.getPasswordRecoveryUrl();

        // Both URLs must be present; if either is null the answer is false. The match is a
        // case-insensitive substring test. Example: a username URL containing RecoverLogin.asp and
        // a password URL containing app/account-recovery are both standard, so the result is true.
        // A password URL with neither fragment makes it false.
        if (forgotUsernameURL != null && forgotPasswordURL != null) {
            forgotUsernameURL = forgotUsernameURL.toLowerCase();
            forgotPasswordURL = forgotPasswordURL.toLowerCase();
            boolean usernameURLStandard = (forgotUsernameURL.contains("recoverlogin.asp") || forgotUsernameURL.contains("app/account-recovery"));
            boolean passwordURLStandard = (forgotPasswordURL.contains("passwordreset.asp") || forgotPasswordURL.contains("app/account-recovery"));
            return (usernameURLStandard && passwordURLStandard);
        }

        return false;
    }

    @Override
    public boolean isRegistered() {
        // Every custom server type other than CUSTOM_SERVER_NONE counts as registered, including
        // the phonebook type.
        return WebServer.getCustomServerType() != WebServer.CustomServerType.CUSTOM_SERVER_NONE;
    }

    @Override
    public int getLoginBannerResId() {
        return R.drawable.branding_login_banner;
    }

    @Override
    public int getSplashLogoResId() {
        // getOnboardingLogoResId reuses this splash logo resource.
        return R.drawable.branding_splash_logo;
    }

    /**
     * With expandAccountId true and a user logged in, the id comes from the session.
     * Proxy-subject-restricted users get the first patient's identifier, or null if there is none.
     * Users launched for the user context get their own account id. Otherwise the patient tied to
     * the redeemed OAuth token is used. When none of these applies, ThisDevice resolves userId. A
     * null expandAccountId throws on unboxing.
     */
    @Override
    public String getDefaultPersonId(String userId, Boolean expandAccountId) {
        WPUser user = WPUser.getCurrentUser();
        if (expandAccountId && user != null) {
            if (user.isRestrictedToProxySubjectAccess()) {
                // findFirst takes the first patient in list order. The ThisDevice fallback is
                // never used for restricted users, even when their list is empty.
                return user.getPatientData()
                        .stream()
                        .findFirst()
                        .map(IPEPerson::getIdentifier)
                        .orElse(null);
            }
            if (user.isLaunchedForTheUserContext()) {
                return user.accountId;
            } else {
                // Scanned in list order, so the first patient marked for the redeemed token wins.
                // If none is marked, the loop ends and ThisDevice decides.
                for (MyChartPatient patient : user.getPatientData()) {
                    if (patient.isContextForRedeemedOauthToken()) {
                        return patient.accountId;
                    }
                }
            }
        }

        return ThisDevice.getCurrentDefaultPerson(userId);
    }

    @Override
    public Context wrapContext(Context context) {
        // A null second argument is passed to the core utilities'
        // LocaleUtil.createLocalizedContext.
        return com.brivitra.patientengagement.core.utilities.LocaleUtil.createLocalizedContext(context, null);
    }

    @Override
    public boolean hasPrintingPermission() {
        WPUser user = WPUser.getCurrentUser();
        // No current user means no printing permission; otherwise PrintUtil decides for that user.
        if (user == null) {
            return false;
        }

        return PrintUtil.hasMobilePrintingPermission(user);
    }

    @Override
    public boolean areUnusedAppRestrictionsDisabled(Context context) throws InterruptedException, ExecutionException, TimeoutException {
        // Blocks the calling thread up to 3 seconds on the status future. A timeout, interruption
        // or failed future surfaces as the declared exception, and only a status equal to 2 gives
        // true.
        Integer result = (Integer) PackageManagerCompat.getUnusedAppRestrictionsStatus(context).get(3L, TimeUnit.SECONDS);
        return result == 2;
    }

    @Override
    public boolean shouldHideOrgSelection(Context context) {
        // Hidden only in single-instance submitted apps, and shown again when the custom server
        // type is the phonebook one.
        return MyChartManager.isEpicSubmittedApp(EpicSubmittedServerType.SINGLE_INSTANCE)
                && WebServer.getCustomServerType() != WebServer.CustomServerType.CUSTOM_SERVER_PHONEBOOK;
    }

    @Override
    public boolean shouldSuppressNotificationsOnboarding(Context context) {
        if (!MyChartManager.isSelfSubmittedApp()) {
            return false;
        }
        // Same rule as printing onboarding: only self-submitted apps read the branding flag.
        return context.getResources().getBoolean(R.bool.Branding_Suppress_Notifications_Onboarding);
    }

    @Override
    public boolean shouldHideToolBar() {
        return MyChartManager.shouldHideToolBar();
    }

    @Override
    public boolean areAppPreferencesEnabled(Context context) {
        return context.getResources().getBoolean(R.bool.Branding_Enable_App_Preferences);
    }

    @Override
    public Intent getPreferencesIntent(Context context) {
        // With app preferences turned off in branding there is no intent, so callers, including
        // createPreferencesIntent, must handle null.
        if (! areAppPreferencesEnabled(context)) {
            return null;
        }
        return new Intent(context, MyChartPreferencesActivity.class);
    }

    @Override
    public List<IPEPhonebookEntry> getCachedPhonebookEntries() {
        // A null cache is replaced by a new ParsedResultList before its results are copied, so the
        // caller always gets a new list it can change.
        return new ArrayList<>(Objects.requireNonNullElse(PhonebookCache.getCachedPhonebook(), new ParsedResultList())
                                       .getResults());
    }

    @Override
    public void dismissDialogs() {
        // Dismissing the dialogs records the EULA as accepted on this device.
        ThisDevice.markEulaAccepted();
    }

    @Override
    public void setAppReviewCardDismissed(boolean dismissed) {
        ThisDevice.setAppReviewCardDismissed(dismissed);
    }

    @Override
    public boolean isManageAccountEnabled() {
        return CommunityUtil.canManageExternalAccounts();
    }

    @Override
    public boolean hasPendingPushNotificationDeepLink() {
        // Only a pending deep link whose context is a push notification counts. A pending link
        // with no context, or with another context type, returns false.
        if (DeepLinkManager.hasPendingDeepLink()) {
            DeepLinkContext context = DeepLinkManager.pendingDeepLink.getContext();
            if (context != null) {
                return context instanceof DeepLinkContext.PushNotification;
            }
        }
        return false;
    }

    @Override
    public Drawable getSplashBackground() {
        Resources resources = getAppContext().getResources();
        // Loaded from the application context's resources with no theme, so theme attributes in
        // the drawable are not resolved against an activity.
        return ResourcesCompat.getDrawable(resources, R.drawable.branding_splash_background, null);
    }

    @Override
    public IPEPhonebookEntry getCustomServerPhonebookEntry(Context context) {
        // Only non-branded apps set to the webserver custom server type get a synthetic entry,
        // built from fixed literal arguments.
        if (!MyChartManager.isBrandedApp()
                && WebServer.getCustomServerType() == WebServer.CustomServerType.CUSTOM_SERVER_WEBSERVER) {
            return WebServer.createCustomServer(context, "Custom Server", "Username", "Password");
        }
        return null;
    }

    @Override
    public Application getApplication() {
        // Throws NullPointerException while MyChartManager has no application;
        // hasCompletedOnboarding and getPrivacyPolicyLastUpdate go through here.
        return Objects.requireNonNull(MyChartManager.application);
    }

    @Override
    public ComponentAccessResult getHealthRemindersAccess(PatientContext patientContext) {
        // Checks run in order. A missing patient context, patient or organization gives
        // NOT_AUTHENTICATED. Next comes the HEALTHREMINDERS security point, then server support
        // for MARK_HMTOPIC_COMPLETE. Example: a patient with the security point on a server
        // without that feature gets MISSING_SERVER_UPDATE.
        if (patientContext != null
                && patientContext.getPatient() != null
                && patientContext.getOrganization() != null) {
            if ( ! patientContext.getPatient().hasSecurityPoint("HEALTHREMINDERS")) {
                return ComponentAccessResult.MISSING_SECURITY;
            } else if ( ! patientContext.getOrganization()
                                  .isFeatureAvailable(SupportedFeature.MARK_HMTOPIC_COMPLETE)) {
                return ComponentAccessResult.MISSING_SERVER_UPDATE;
            } else {
                return ComponentAccessResult.ACCESS_ALLOWED;
            }
        }
        return ComponentAccessResult.NOT_AUTHENTICATED;
    }

    /**
     * Null unless getHealthRemindersAccess allows access.
     */
    @Override
    public Intent createHealthReminderMarkCompleteIntent(PatientContext patientContext,
                                                         Context context,
                                                         String id,
                                                         String name,
                                                         String topicCode,
                                                         String actionIds) {
        if (getHealthRemindersAccess(patientContext) != ComponentAccessResult.ACCESS_ALLOWED) {
            return null;
        }
        return HealthAdvisoryMarkCompleteActivity.makeIntent(context, id, name, topicCode, actionIds);
    }

    @Override
    public void setDefaultPerson(String userId, String personId) {
        ThisDevice.setDefaultPerson(userId, personId);
    }

    @Override
    public TokenType getTokenType() {
        // OAuth2 only when a current user has a ticket whose encryption method is
        // OAUTH2_WITH_AES128. No user, no ticket or any other method falls back to
        // MyChartLegacyTicket.
        if (WPUser.getCurrentUser() != null && WPUser.getCurrentUser().getTicket() != null
                && WPUser.getCurrentUser().getTicket().getEncryptionMethod()
                == TicketEncryptionMethod.OAUTH2_WITH_AES128) {
            return TokenType.OAuth2;
        } else {
            return TokenType.MyChartLegacyTicket;
        }
    }

    @Override
    public boolean isFullyAuthenticated() {
        // Only the fully authenticated status counts; isNotAuthenticated tests for the
        // NOT_AUTHENTICATED status instead.
        return WPAPIUserManager.getAuthenticationStatus() == WPAPIAuthenticationStatus.FULLY_AUTHENTICATED;
    }

    /**
     * The home page welcome belongs to the home page, so it is offered only where the current
     * organization shows the home page.
     */
    @Override
    public boolean canShowHomePageWelcome() {
        WebServer server = WebServer.getCurrent();
        return server != null && server.shouldShowHomePage();
    }

    /**
     * The alerts depend on the passcode and biometric login state, so they are refreshed once the
     * secondary login setup of a login is done.
     */
    @Override
    public void onSecondaryLoginSetupCompleted() {
        // Offered once a user and organization: the offer is not made again at later logins (hasUserViewedSecondaryLoginOnboarding).
        ThisDevice.markOnboardingViewedIfNeeded();
        AlertManager.getInstance().refresh(getAppContext());
    }

    @Override
    public boolean hasUserViewedSecondaryLoginOnboarding() {
        // && binds tighter than ||. The onboarding counts as viewed when secondary login is disabled,
        // or when isSelfSubmittedApp() holds and the server supports auto-lock. With no current
        // server the decision goes straight to ThisDevice.
        WebServer server = WebServer.currentServer;
        // If Passcode or Biometrics is disabled, consider the onboarding viewed.
        if (server != null && (! LoginAvailability.isSecondaryLoginEnabled() || isSelfSubmittedApp() && server.isOnboardingSecondaryLoginOff())) {
            return true;
        }

        return ThisDevice.isSecondaryLoginOnboardingViewed();
    }

    @Override
    public void setCommunityUpdateMarker(String marker) {
        CommunityUpdateManager.getInstance().setUpdateMarker(marker);
    }

    @Override
    public void checkForCommunityUpdates(Context context) {
        CommunityUpdateManager.checkForUpdates(context);
    }

    @Override
    public Intent getCommunityUpdateIntent(PatientContext patientContext,
                                           Context context,
                                           IH2GManageMyAccountComponentAPI.CommunityUpdateContext updateContext) {
        if (patientContext != null && patientContext.getPatient() != null && patientContext.getOrganization() != null) {
            return CommunityUtil.createCommunityUpdateIntent(context,
                    updateContext == null ? IH2GManageMyAccountComponentAPI.CommunityUpdateContext.MANAGEMYACCOUNT : updateContext);
        }
        return null;
    }

    @Override
    public void updateBiometricTokenAndSyncWithPasscodeToken(String deviceTokenKey) {
        ThisDevice.refreshBiometricToken(deviceTokenKey);
    }

    @Override
    public AsyncTask savePreferencesReview(String email, String phone) {
        return AccountSettingsRequests.savePreferencesReview(email, phone, null);
    }

    @Override
    public void enableBiometrics(IOnboardingComponentAPI.IOnEnableBiometricsListener listener) {
        // BiometricLogin.promptToEnable takes three callbacks. The first two, including the error
        // one, report failure. The last saves this device through enableBiometricsForAccount, and
        // its BiometricsEnableCallback reports the save outcome. So success reaches the listener
        // only through a completed device save.
        BiometricLogin.promptToEnable(getAppContext(),
                () -> notifyBiometricsListener(listener),
                error -> notifyBiometricsListenerWithError(listener, (MyChartError) error),
                () -> enableBiometricsForAccount(listener));
    }

    @Override
    public IPETheme buildTheme(String brandedTitle,
                               java.util.List objects,
                               String brandedColorToken,
                               boolean solidColorStrategy,
                               IPEPhonebookEntry orgEntry) {
        // Only WebServer entries carry theme settings to build on; any other entry passes null as
        // the base theme.
        BrandedTheme theme = orgEntry instanceof WebServer ? ((WebServer) orgEntry).getThemeSettings() : null;
        return new BrandedTheme(brandedTitle, objects, brandedColorToken, solidColorStrategy, theme);
    }

    /**
     * Builds an organization's theme from the theme settings of its login information. The locale
     * is the theme's branding id and themeName picks the settings to apply over the entry's current
     * theme; the theme's images are preloaded only for an organization in the user's list.
     */
    @Override
    public IPETheme getMyChartTheme(String locale, List<ThemeSettings> themeSettings, String themeName, String orgId,
                                    IPEPhonebookEntry phonebookEntry) {
        return buildTheme(locale, themeSettings, themeName, OrgIdStore.getOrgIds().contains(orgId), phonebookEntry);
    }

    @Override
    public Bitmap cropBitmap(Context context,
                             Bitmap bitmapToCrop,
                             int defaultRID,
                             int customRID,
                             int bitmapWidth,
                             int bitmapHeight) {
        // A null source gives null without creating a LogoDrawable.
        if (bitmapToCrop == null) {
            return null;
        }

        LogoDrawable logoDrawable = new LogoDrawable(context, defaultRID, customRID);
        logoDrawable.setBitmap(bitmapToCrop);

        try {
            // The output is a new ARGB_8888 bitmap of exactly bitmapWidth by bitmapHeight. Any
            // failure, such as a non-positive size that createBitmap rejects, returns null.
            Bitmap output = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(output);
            // Bounds equal to the output size make the drawable cover the whole canvas; a smaller
            // rectangle would leave transparent pixels.
            logoDrawable.setBounds(0, 0, bitmapWidth, bitmapHeight);
            logoDrawable.draw(canvas);

            return output;
        } catch (Exception ex) {
            return null;
        }
    }

    @Override
    public List<String> getWebCSSColorKeys(IPETheme.BrandedColor brandedColor) {
        BrandedColorsMap brandedColorsMap = BrandedColorsMap.getMapping(brandedColor);
        // A color without a mapping gives null, not an empty list.
        if (brandedColorsMap == null) {
            return null;
        }
        return brandedColorsMap.getWebCSSColorKeys();
    }

    @Override
    public IPETheme getTheme() {
        return ThemeProvider.getInstance();
    }

    @Override
    public View createProviderView(Context context, String providerId, String name, String photoUrl, String specialty,
                                   String department, boolean isPcp, boolean canMessage, boolean canSchedule,
                                   boolean canRequestAppointment, String providerType, boolean isExternal,
                                   String organizationId, String organizationName) {
        WPProvider provider = new WPProvider(providerId, name, photoUrl, specialty, department, isPcp, canMessage,
                canSchedule, canRequestAppointment, providerType, isExternal, organizationId, organizationName, false);
        // Only the view is returned; the ProviderCardView wrapper is not kept by this class.
        return new ProviderCardView(context, provider, false, false).getView();
    }

    @Override
    public DialogFragment createDataSourceFragment(List dataSources, String title, boolean showCloseButton) {
        // The two middle flags are fixed, and only the close button can be chosen. The
        // two-argument overload shows it.
        return H2GDataSourceFragment.newInstance(dataSources, title, false, true, showCloseButton);
    }

    @Override
    public DialogFragment createDataSourceFragment(List dataSources, String title) {
        return createDataSourceFragment(dataSources, title, true);
    }

    @Override
    public void downloadFile(FragmentActivity activity, androidx.activity.result.ActivityResultLauncher launcher, String fileName,
                             String mimeType, byte[] fileData, boolean shouldOpen, IOnDownloadFileListener listener) {
        // Only a MyChartActivity host can save. For any other activity nothing is saved and none
        // of the listener's methods is called.
        if (activity instanceof MyChartActivity) {
            DeviceUtil.saveFileChecked((MyChartActivity) activity, launcher, fileName, mimeType, fileData, shouldOpen,
                    new DeviceUtil.FileSaveCallback() {
                @Override
                public void onDismiss() {
                    // A dismissed save dialog is reported to the listener as a cancel, not a
                    // failure.
                    listener.onCancel();
                }

                @Override
                public void onFailure() {
                    listener.onFailure();
                }

                @Override
                public void onSuccess() {
                    listener.onSuccess();
                }
            });
        }
    }

    @Override
    public boolean handleProminentDisclosure(Context context, String[] permissions, IOnProminentDisclosuresCompleted completed) {
        // Returns false, without calling completed, when there is no WPAPIApplication or it has no
        // disclosure listener. Otherwise the listener's own return value is passed back, and its
        // allowed flag later maps to onCompleted or onSkipped.
        if (WPAPIApplication.getApplication() == null) {
            return false;
        }
        IWPProminentDisclosureListener prominentDisclosureListener = WPAPIApplication.getApplication()
                .getProminentDisclosureListener();
        if (prominentDisclosureListener == null) {
            return false;
        }
        return prominentDisclosureListener.handleProminentDisclosure(context, permissions,
                allowed -> notifyDisclosureResult(completed, allowed));
    }

    @Override
    public Intent getMainActivityIntent(Context context, IDeepLink deepLink) {
        return MyChartManager.getMainActivityIntentInternal(context, deepLink);
    }

    @Override
    public void onInitialLoginCompleted(Context context, AuthenticateResponse response, IPEPhonebookEntry phonebookEntry,
                                        PushNotificationDetails details) {
        // The device timer restarts from zero on each initial login.
        DeviceTimer.reset();
        // Non-empty push details rewrite a deep link that is already pending. With no pending link
        // the details are ignored.
        if (details != null && details.notEmpty()) {
            IDeepLink deepLink = DeepLinkManager.pendingDeepLink;
            if (deepLink != null) {
                DeepLinkManager.pendingDeepLink = PushNotificationDeepLinkLoader.buildDeepLink(deepLink, details);
            }
        }
        // Only a WebServer entry can take the authenticate response. Any other entry type is
        // reported as an unexpected state, and the response is not applied.
        if (phonebookEntry instanceof WebServer) {
            LoginSessionHelper.applyAuthenticateResponse(context, response, (WebServer) phonebookEntry);
            return;
        }
        ErrorUtil.reportUnexpectedState();
    }

    @Override
    public void onPatientsLoaded(List patients, String accountId) {
        // Patient accesses are updated before the default person is resolved below.
        LoginSessionHelper.updatePatientAccesses(patients, accountId);
        WPUser user = WPUser.getCurrentUser();
        if (user != null) {
            String currentAccountId = WPUser.getCurrentUser().accountId;
            // A blank account id skips the switch. Otherwise the expanded default person is found,
            // and if it carries a patient index the proxy context switches to it with a null
            // context.
            if (! StringUtils.isNullOrWhiteSpace(currentAccountId)) {
                IPEPerson person = WPUser.findPersonById(getDefaultPersonId(currentAccountId, Boolean.TRUE));
                if (person instanceof IPEPatientIndex) {
                    user.switchProxyContext(null, ((IPEPatientIndex) person).getPatientIndex());
                }
            }
        }
    }

    @Override
    public void onPatientsUpdated(List patients, Context context, String accountId) {
        // Unlike onPatientsLoaded, no proxy context switch follows the sync.
        LoginSessionHelper.syncPatientAccesses(patients, context, accountId);
    }

    @Override
    public IAuthenticationComponentAPI.FeatureLoadStatus getFeatureLoadStatusForPatient(String patientId) {
        return WPUser.getFeatureStatusForAccount(patientId);
    }

    @Override
    public void setAllFeaturesAsDone() {
        // Ends feature loading for each patient of the current user. LOADING becomes FAILED,
        // PARTIALLY_LOADED becomes FULLY_LOADED, and other states stay. Example: [LOADING,
        // FULLY_LOADED] becomes [FAILED, FULLY_LOADED] and sends the broadcast.
        UserContext userContext = getUserContext();
        if (userContext == null) {
            return;
        }
        List<IPEPatient> patients = getUserContext().getPatients();
        if (patients == null) {
            return;
        }
        boolean statusChanged = false;
        for (IPEPatient patient : patients) {
            IAuthenticationComponentAPI.FeatureLoadStatus featureLoadStatus = patient.getFeatureLoadStatus();
            // Patients in either changing state must be MyChartPatient instances, or the cast
            // throws ClassCastException.
            if (featureLoadStatus == IAuthenticationComponentAPI.FeatureLoadStatus.LOADING) {
                ((MyChartPatient) patient).setFeatureLoadStatus(IAuthenticationComponentAPI.FeatureLoadStatus.FAILED);
            } else if (featureLoadStatus == IAuthenticationComponentAPI.FeatureLoadStatus.PARTIALLY_LOADED) {
                ((MyChartPatient) patient).setFeatureLoadStatus(IAuthenticationComponentAPI.FeatureLoadStatus.FULLY_LOADED);
            } else {
                // Untouched states skip the statusChanged flag, so a list with nothing to change
                // sends no broadcast.
                continue;
            }
            statusChanged = true;
        }
        // The patients are always written back to ContextProvider, even when no status changed.
        ContextProvider.getInstance().setPatientsForUser(WebServer.currentServer, userContext.getUser(), patients);
        if (statusChanged) {
            BroadcastManager.sendBroadcast(getAppContext(), new Intent("patientAccessesUpdated"));
        }
    }

    @Override
    public void removeOrganization(Context context, String orgId) {
        // A blank id or no cached phonebook does nothing. Otherwise only the first cached server
        // whose id matches, ignoring case, is handled.
        if (StringUtils.isNullOrWhiteSpace(orgId)) {
            return;
        }
        ParsedResultList phonebook = PhonebookCache.getCachedPhonebook();
        if (phonebook == null) {
            return;
        }
        for (Object item : phonebook.getResults()) {
            // Each cached result is cast to WebServer, so the cache must hold only WebServer
            // entries or the loop throws.
            WebServer server = (WebServer) item;
            if (! server.getOrganizationId().equalsIgnoreCase(orgId)) {
                continue;
            }
            server.clearAuthData();
            // Org-wide cleanup needs the authentication component. The favorite count includes the
            // entry being removed, so at most one means no other favorite still refers to this
            // org. With the component absent, only the auth data and the saved server list change.
            IAuthenticationComponentAPI authApi = (IAuthenticationComponentAPI) ComponentAPIProvider.getSharedInstance()
                    .getComponentAPI(ComponentAPIKey.Authentication, IAuthenticationComponentAPI.class);
            // Only clean up org data when no other favorite refers to the same org
            if (authApi != null && authApi.getFavoritedOrgs().stream().filter(entry -> matchesEntryId(orgId, entry)).count() <= 1L) {
                // Login availability for the org is reset. Health data is disconnected only if
                // connected to this org, and the linked organization map is unlinked only if it
                // links this org.
                LoginAvailability.clearAndInitializeForOrg(context, orgId);
                HealthDataChecker healthDataManager = new HealthDataChecker(context);
                if (healthDataManager.isConnectedToOrg(orgId)) {
                    healthDataManager.disconnect();
                }
                LinkedOrganizationMap linkedOrganizationMap = LinkedOrganizationStorage.getMap();
                if (linkedOrganizationMap != null && linkedOrganizationMap.isLinkedToOrg(orgId)) {
                    LinkedOrganizationStorage.unlinkMap();
                }
            }
            if (! StringUtils.isNullOrEmpty(orgId)) {
                SharedPreferences sharedPreferences = context.getSharedPreferences("_sys", Context.MODE_PRIVATE);
                String savedServers = sharedPreferences.getString("Preference_Webservers", "");
                // The saved value holds org ids each followed by a caret. The middle pattern turns
                // ^id^ into one ^, and the end pattern, anchored at the start, drops a leading
                // id^. Example: "A^B^C^" with "B" becomes "A^C^"; with "A" it becomes "B^C^".
                // Pattern.quote keeps regex characters in the id literal.
                String middlePattern = "\\^" + Pattern.quote(orgId) + "\\^";
                String endPattern = "^" + Pattern.quote(orgId) + "\\^";
                String updatedServers = savedServers.replaceAll(middlePattern, "^").replaceAll(endPattern, "");
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("Preference_Webservers", updatedServers);
                // apply() writes to disk in the background, while readers of these preferences see
                // the new value at once.
                editor.apply();
            }
            // Returns after the first match, so later cache entries with the same id are left
            // alone.
            return;
        }
    }

    @Override
    public String getLocaleDebugInfo(Context context, boolean includeDetails) {
        LocaleSettings currentLocaleSettingsForDebug = LocaleUtil.getCurrentLocaleSettingsForDebug();
        if (currentLocaleSettingsForDebug != null) {
            return currentLocaleSettingsForDebug.getDebugDescription(context, includeDetails);
        }
        // Without server locale settings, a fixed message is returned instead of null.
        return "Server locale settings not available";
    }

    public ComponentAccessResult checkAppointmentAccess(PatientContext patientContext) {
        // An incomplete context is NOT_AUTHENTICATED. Either APPTDETAILS or PREADMISSION then
        // grants access; with neither, MISSING_SECURITY.
        if (patientContext == null || patientContext.getPatient() == null || patientContext.getOrganization() == null) {
            return ComponentAccessResult.NOT_AUTHENTICATED;
        }

        if (patientContext.getPatient().hasSecurityPoint("APPTDETAILS") || patientContext.getPatient().hasSecurityPoint("PREADMISSION")) {
            return ComponentAccessResult.ACCESS_ALLOWED;
        }
        return ComponentAccessResult.MISSING_SECURITY;
    }

    @Override
    public Intent createOnDemandVideoVisitIntent(PatientContext patientContext,
                                                 Context context,
                                                 String deepLinkUrl) {
        // Access is decided by DeepLinkManager for the on-demand video visit deep link and the
        // current user. Only ACCESS_ALLOWED produces an intent.
        ComponentAccessResult checkResponse = checkOnDemandVideoVisitAccess(patientContext);
        if (checkResponse != ComponentAccessResult.ACCESS_ALLOWED) {
            return null;
        }
        return WPAPIActivity.makeIntentForActivity(new WPAPIActivityIdentifier.OnDemandVideoVisit(deepLinkUrl), context);
    }

    @Override
    public Intent createFutureAppointmentIntent(PatientContext patientContext, Context context, String appointmentId, String orgId) {
        // If access is disallowed, return null
        if (checkAppointmentAccess(patientContext) != ComponentAccessResult.ACCESS_ALLOWED)
        {
            return null;
        }

        // The organization id is stored in a non-external OrganizationInfo.
        OrganizationInfo orgInfo = new OrganizationInfo();
        orgInfo.setOrganizationId(orgId);
        orgInfo.setExternal(false);

        boolean displayInPager = false;

        return FutureAppointmentFragment.createIntent(context, appointmentId, displayInPager, orgInfo, null, null);
    }

    public ComponentAccessResult checkVideoVisitAccess(PatientContext patientContext) {
        // Only a complete patient context is required; no security point is checked.
        // createQuestionnaireBridgeIntent uses this as its login check.
        if (patientContext == null || patientContext.getPatient() == null || patientContext.getOrganization() == null) {
            return ComponentAccessResult.NOT_AUTHENTICATED;
        }

        return ComponentAccessResult.ACCESS_ALLOWED;
    }

    public ComponentAccessResult checkOnDemandVideoVisitAccess(PatientContext patientContext) {
        WPAPIActivityIdentifier activityIdentifier = new WPAPIActivityIdentifier.OnDemandVideoVisit(null);
        // A null deep link URL becomes "", so UNKNOWN_ERROR comes only from having no current
        // user. Any other denial from DeepLinkManager maps to NOT_AUTHENTICATED.
        String urlString = activityIdentifier.deepLinkUrl() == null ? "" : activityIdentifier.deepLinkUrl();
        if (urlString == null || WPUser.getCurrentUser() == null) {
            return ComponentAccessResult.UNKNOWN_ERROR;
        } else if (DeepLinkManager.checkUrlAccess(urlString, WPUser.getCurrentUser()) == AccessResult.ACCESS_ALLOWED) {
            return ComponentAccessResult.ACCESS_ALLOWED;
        } else {
            return ComponentAccessResult.NOT_AUTHENTICATED;
        }
    }

    //region Questionnaires Bridging
    @Override
    public Intent createQuestionnaireBridgeIntent(PatientContext patientContext,
                                                  Context context,
                                                  String deeplinkUrl,
                                                  String questionnaireTitle,
                                                  String acknowledgementAction) {
        // If this user isn't logged in, we should not display
        // the questionnaires to him or her.
        if (checkVideoVisitAccess(patientContext) != ComponentAccessResult.ACCESS_ALLOWED) {
            return null;
        }

        // Create the appropriate intent to be sent back.
        return PatientAssignedQuestionnaireWebViewActivity.makeIntent(context,
                                                              deeplinkUrl,
                                                              questionnaireTitle,
                                                              acknowledgementAction);
    }

    @Override
    public Intent createNewPasscodeIntent(Context context) {
        Intent intent = PasscodeCapturedWorkflowFragment.makeIntent(context,
                                                                     PasscodeCapturedWorkflowFragment.PasscodeSettingType.New);
        // The extra marks this new-passcode workflow as started from onboarding.
        intent.putExtra("PostLoginMyChartActivity#isOnboarding", true);
        return intent;
    }

    @Override
    public Intent createLanguagePickerIntent(Context context, UserContext userContext) {
        // The language picker fragment for this user context is hosted inside ComponentActivity.
        return ComponentActivity.createIntent(context, LanguagePickerFragment.newInstance(userContext));
    }

    @Override
    public Fragment createHealthSummaryFragment(Context context) {
        // Created by class name with no arguments.
        return Fragment.instantiate(context, HealthSummaryFragment.class.getName());
    }

    @Override
    public void showScanQrCodePrompt(Context context) {
        AlertUtil.AlertDialogFragment scanQrCodePrompt = AlertUtil.makeAlert(
                context,
                getTheme(),
                context.getString(R.string.wp_org_selection_scan_qr_code_title),
                context.getString(R.string.wp_org_selection_scan_qr_code_message_android),
                true);
        scanQrCodePrompt.setPositiveButton(context.getString(R.string.wp_generic_continue), (dialog, which) -> {
            MyChartRefComponentAPI.openOrgSelection(context, dialog, which);
        });
        // The context must be a FragmentActivity, since the alert is shown on its support fragment
        // manager; any other context throws ClassCastException.
        scanQrCodePrompt.show(((FragmentActivity) context).getSupportFragmentManager(), null);
    }
    //endregion

    @Override
    public Intent getOrgSelectionIntent(Context context) {
        return OrgSelectionActivity.getIntent(context);
    }

    @Override
    public Intent getPasswordChangeExpireActivity(Context context) {
        return PasswordChangeActivity.createIntent(context, PasswordChangeActivity.PasswordChangeType.PasswordExpiryRef);
    }

    @Override
    public void fetchOrgTerms(boolean displayLoadingIndicator, IOnboardingComponentAPI.IOnGetOrgTermsConditionsListener listener) {
        PreLoginUtils.fetchOrgTerms(displayLoadingIndicator, listener);
    }

    @Override
    public void initializeFavoritedOrgs(Context context) {
        // Without the authentication component nothing is set up. Otherwise each favorited org
        // gets its own login availability through forEachFavoritedOrg.
        Optional.ofNullable((IAuthenticationComponentAPI) ComponentAPIProvider.getSharedInstance()
                        .getComponentAPI(ComponentAPIKey.Authentication, IAuthenticationComponentAPI.class))
                .ifPresent(api -> forEachFavoritedOrg(context, api));
    }

    @Override
    public void initializeLoginAvailabilityForOrg(Context context, String orgId) {
        LoginAvailability.initializeForOrg(context, orgId);
    }

    @Override
    public void clearAndInitializeLoginAvailability(Context context, String orgId) {
        // A blank org id resets login availability as a whole; a real id resets only that org.
        // resetLoginAvailability forwards here.
        if (!StringUtils.isNullOrWhiteSpace(orgId)) {
            LoginAvailability.clearAndInitializeForOrg(context, orgId);
        } else {
            LoginAvailability.clearAndInitialize(context);
        }
    }

    @Override
    public void logTermsDeclined() {
        // Send a log to the server indicating that the terms and conditions were declined
        AuditLogger.log(new AuditLogEntry(AuditUtil.LogType.DeclineTermsAndConditions,
                AuditUtil.CommandActionType.Put,
                "",
                true));
    }

    @Override
    public void sendAuditLog(AuditUtil.LogType logType, AuditUtil.CommandActionType actionType, String data, boolean flag) {
        // Same entry type as logTermsDeclined, with caller-supplied fields. logAuditEvent forwards
        // here, passing its token as the data.
        AuditLogger.log(new AuditLogEntry(logType, actionType, data, flag));
    }

    @Override
    public void setHealthConnectEnabled(boolean enabled) {
        // Written under the same key isHealthConnectEnabled reads, whose default is true.
        PreferenceStore.putBoolean(MyChartManager.sPrefKeyHealthConnect, enabled);
    }

    //region Messaging Bridging
    @Override
    public Intent createMessagesIntent(PatientContext patientContext,
                                       Context context,
                                       IMessagingComponentAPI.IMessageProvider messageProvider) {
        return ComposeActivity.createIntentForProvider(context, messageProvider);
    }
    //endregion

    //region Billing Bridging
    @Override
    public Bundle createBillingArgs(Context context, String title, List<Parameter> departments) {
        // No patient context is passed, so buildWebArgs uses the selected patient when a patient
        // applies. A null result means no user context or current server.
        return buildBillingAccountsBundle(context, title, null, departments);
    }

    @Override
    public Bundle createPatientEstimatesArgs(Context context, String title, PatientContext patientContext, List<Parameter> departments) {
        // Null when buildWebArgs finds no user context or no current server; no bundle is built
        // then.
        MyChartWebArgs webArgs = buildWebArgs(title, patientContext, departments);
        if (webArgs == null) {
            return null;
        }
        return buildWebViewBundle(BaseFeatureType.PATIENT_ESTIMATES.getName(context), webArgs,
                BaseFeatureType.PATIENT_ESTIMATES);
    }

    @Override
    public ComponentAccessResult getBillingAccess(PatientContext patientContext) {
        // No user context, user, organization or current server gives NOT_AUTHENTICATED.
        UserContext userContext = ContextProvider.getInstance().getUserContext(WebServer.currentServer, WPUser.getCurrentUser());
        if (userContext == null) {
            return ComponentAccessResult.NOT_AUTHENTICATED;
        }
        IPEPerson user = userContext.getUser();
        IPEOrganization organization = userContext.getOrganization();
        if (user == null || organization == null || WebServer.currentServer == null) {
            return ComponentAccessResult.NOT_AUTHENTICATED;
        }

        boolean homePageAvailable = WebServer.currentServer.isFeatureAvailable(SupportedFeature.HOME_PAGE);
        IPEPerson patient = patientContext != null ? patientContext.getPatient() : null;
        // The patient's points decide when a patient is given and the server shows the home page
        // or the user is a patient; otherwise the user's own points decide. Any one of the three
        // account inquiry points grants access. Example: a user that is not a patient, on a server
        // without HOME_PAGE, is judged by their own points even when a patient is passed.
        if (patient != null && (homePageAvailable || WPUser.getCurrentUserOrNew().isPatient())) {
            if (!patient.hasSecurityPoint("ACCOUNTINQUIRY") && !patient.hasSecurityPoint("HBACCOUNTINQUIRY")
                    && !patient.hasSecurityPoint("SBOACCOUNTINQUIRY")) {
                return ComponentAccessResult.MISSING_SECURITY;
            }
        } else if (!user.hasSecurityPoint("ACCOUNTINQUIRY") && !user.hasSecurityPoint("HBACCOUNTINQUIRY")
                && !user.hasSecurityPoint("SBOACCOUNTINQUIRY")) {
            return ComponentAccessResult.MISSING_SECURITY;
        }
        return ComponentAccessResult.ACCESS_ALLOWED;
    }

    @Override
    public ComponentAccessResult getPatientEstimatesAccess(PatientContext patientContext) {
        UserContext userContext = ContextProvider.getInstance().getUserContext(WebServer.currentServer, WPUser.getCurrentUser());
        if (userContext == null) {
            return ComponentAccessResult.NOT_AUTHENTICATED;
        }
        IPEPerson user = userContext.getUser();
        IPEOrganization organization = userContext.getOrganization();
        if (user == null || organization == null || WebServer.currentServer == null) {
            return ComponentAccessResult.NOT_AUTHENTICATED;
        }
        // The server check comes before any security point. A missing PATIENT_ESTIMATES feature
        // bit or an unavailable web app gives MISSING_SERVER_UPDATE even for users without the
        // point.
        if (!WPUser.hasFeatureBit(EpicServicesAvailable2017.PATIENT_ESTIMATES) || !WebAppUtil.isAvailable()) {
            return ComponentAccessResult.MISSING_SERVER_UPDATE;
        }

        IPEPerson patient = patientContext != null ? patientContext.getPatient() : null;
        boolean homePageAvailable = WebServer.currentServer.isFeatureAvailable(SupportedFeature.HOME_PAGE);
        // Same patient-or-user choice as getBillingAccess, with the single PATIENTESTIMATES point.
        if (patient != null && (homePageAvailable || WPUser.getCurrentUserOrNew().isPatient())) {
            if (!patient.hasSecurityPoint("PATIENTESTIMATES")) {
                return ComponentAccessResult.MISSING_SECURITY;
            }
        } else if (!user.hasSecurityPoint("PATIENTESTIMATES")) {
            return ComponentAccessResult.MISSING_SECURITY;
        }
        return ComponentAccessResult.ACCESS_ALLOWED;
    }

    @Override
    public List<IPEPhonebookEntry> getOrganizations() {
        // Single-instance submitted apps without a custom server have no organization list and get
        // null.
        if (MyChartManager.isEpicSubmittedApp(EpicSubmittedServerType.SINGLE_INSTANCE)
                && WebServer.getCustomServerType() == WebServer.CustomServerType.CUSTOM_SERVER_NONE) {
            return null;
        }

        if (MyChartManager.isEpicSubmittedApp(EpicSubmittedServerType.MULTI_INSTANCE)
                && WebServer.getCustomServerType() == WebServer.CustomServerType.CUSTOM_SERVER_NONE) {
            // Multi-instance submitted apps without a custom server see only the valid cached
            // list, or null when there is none.
            ParsedResultList parsedResultList = PhonebookCache.getValidCachedList();
            if (parsedResultList != null) {
                return new ArrayList<>(parsedResultList.getResults());
            }

            return null;
        }

        // Self-Submitted OR (Epic-Submitted && Custom Server enabled)
        return new ArrayList<>(Objects.requireNonNullElse(
                PhonebookCache.getCachedPhonebook(),
                new ParsedResultList()).getResults());
    }

    @Override
    public List<IPEPhonebookEntry> getSubmittedServerPhonebookEntries() {
        ParsedResultList parsedResultList = PhonebookCache.getValidCachedList();
        // Null, not an empty list, when there is no valid cache; otherwise a new copy.
        // getPhonebookEntries follows the same rule for the full cached phonebook.
        return parsedResultList == null ? null : new ArrayList<>(parsedResultList.getResults());
    }

    @Override
    public List<IPEPhonebookEntry> getPhonebookEntries() {
        ParsedResultList parsedResultList = PhonebookCache.getCachedPhonebook();
        return parsedResultList == null ? null : new ArrayList<>(parsedResultList.getResults());
    }

    @Override
    public MyChartWebViewFragment createBillingAccountsFragment(Context context) {
        // The one-argument overloads pass no patient context, so buildWebArgs falls back to the
        // selected patient.
        return createBillingAccountsFragment(context, null);
    }

    @Override
    public MyChartWebViewFragment createPatientEstimatesFragment(Context context) {
        return createPatientEstimatesFragment(context, null);
    }

    @Override
    public MyChartWebViewFragment createBillingAccountsFragment(Context context, PatientContext patientContext) {
        // buildWebArgs receives the literal "accounts" in its title slot, while the fragment's
        // title comes from the billing feature type.
        MyChartWebArgs webArgs = buildWebArgs("accounts", patientContext, null);
        if (webArgs == null) {
            return null;
        }
        return MyChartWebViewFragment
                .newWebInstanceWithRefresh(webArgs, new BillingAccountsFragmentManager(),
                        BaseFeatureType.BILLING_ACCOUNTS_LIST.getName(context), MyChartWebViewFragment.ButtonStyle.CLOSE, true);
    }

    @Override
    public MyChartWebViewFragment createPatientEstimatesFragment(Context context, PatientContext patientContext) {
        MyChartWebArgs webArgs = buildWebArgs("patientestimates", patientContext, null);
        if (webArgs == null) {
            return null;
        }

        // No fragment manager is passed here, unlike the billing fragment, which uses
        // BillingAccountsFragmentManager.
        return MyChartWebViewFragment.newWebInstanceWithRefresh(webArgs,
                                                                null,
                                                                BaseFeatureType.PATIENT_ESTIMATES.getName(context),
                                                                MyChartWebViewFragment.ButtonStyle.CLOSE,
                                                                true);
    }

    public Bundle buildBillingAccountsBundle(Context context, String title, PatientContext patientContext, List<Parameter> departments) {
        MyChartWebArgs webArgs = buildWebArgs(title, patientContext, departments);
        if (webArgs == null) {
            return null;
        }
        return buildWebViewBundle(BaseFeatureType.BILLING_ACCOUNTS_LIST.getName(context), webArgs,
                BaseFeatureType.BILLING_ACCOUNTS_LIST);
    }

    /**
     * Stores the web args, title, manager class and manager args, the close button style and a
     * refresh flag set to true, under MyChartWebViewFragment key names. Only the manager's class
     * and args are stored, not the instance.
     */
    private Bundle buildWebViewBundle(String title, MyChartWebArgs webArgs, BaseFeatureType activityType) {
        Bundle billingArguments = new Bundle();
        billingArguments.putParcelable("MyChartWebViewFragment.KEY_WEBVIEW_ARGS", webArgs);
        billingArguments.putString("MyChartWebViewFragment.KEY_TITLE", title);
        MyChartWebViewFragmentManager mgr;
        // Only the billing accounts list gets BillingAccountsFragmentManager; every other feature
        // type, patient estimates included, gets the base manager.
        if (activityType == BaseFeatureType.BILLING_ACCOUNTS_LIST) {
            mgr = new BillingAccountsFragmentManager();
        } else {
            mgr = new MyChartWebViewFragmentManager();
        }
        billingArguments.putSerializable("MyChartWebViewFragment.KEY_MANAGER_CLASS", mgr.getClass());
        billingArguments.putBundle("MyChartWebViewFragment.KEY_MANAGER_ARGS", mgr.getArgs());
        billingArguments.putInt("MyChartWebViewFragment.KEY_BUTTON_STYLE", MyChartWebViewFragment.ButtonStyle.CLOSE.getValue());
        billingArguments.putBoolean("MyChartWebViewFragment.KEY_SHOULD_REFRESH_ALERTS_AND_HOMEPAGE_FEED", true);
        return billingArguments;
    }

    private MyChartWebArgs buildWebArgs(String title, PatientContext patientContext, List<Parameter> departments) {
        UserContext userContext = ContextProvider.getInstance().getUserContext(WebServer.currentServer, WPUser.getCurrentUser());
        // No user context or current server gives null, which the callers turn into a null bundle
        // or fragment.
        if (userContext == null || WebServer.currentServer == null) {
            return null;
        }

        MyChartWebArgs webArgs;
        // A patient is attached only when the server shows the home page or the user is a patient.
        // The given context is used, or the selected patient's context when it is null. Otherwise
        // the args carry no patient at all.
        if (WebServer.currentServer.isFeatureAvailable(SupportedFeature.HOME_PAGE) || WPUser.getCurrentUserOrNew().isPatient()) {
            if (patientContext != null) {
                webArgs = new MyChartWebArgs(userContext, patientContext, title, departments);
            } else {
                webArgs = new MyChartWebArgs(userContext, WPUser.getSelectedPatientContext(), title, departments);
            }
        } else {
            webArgs = new MyChartWebArgs(userContext, null, title, departments);
        }
        return webArgs;
    }
    //endregion

    //region Test Bridging
    @Override
    public Intent createTestResultDetailIntent(PatientContext patientContext,
                                               EncounterContext encounterContext,
                                               Context activityContext,
                                               String id,
                                               String testResultName,
                                               IOrganizationInfo organization,
                                               String title,
                                               String activityTitle,
                                               boolean logEncounterCsn) {

        // The access check rejects an incomplete context, so past it patientContext and its
        // organization are non-null.
        if (getTestResultDetailAccess(patientContext, organization) != ComponentAccessResult.ACCESS_ALLOWED) {
            return null;
        }

        // A null organization counts as not DXR-linked. Otherwise its link type is compared with
        // the value of OrganizationLinkType.Dxr.
        boolean isFromDxr = (organization != null)
                && organization.getOrganizationLinkType()
                        == PEOrganizationInfo.OrganizationLinkType.Dxr.getValue();

        if (patientContext.getPatient() == null) {
            return null;
        }
        // The patient must implement IPEPatientIndex, or the cast throws ClassCastException.
        Intent intent = TestResultDetailActivity.createIntentWithOverride(activityContext,
                                                                          ((IPEPatientIndex) patientContext.getPatient()).getPatientIndex(),
                                                                          id,
                                                                          title,
                                                                          isFromDxr);

        if (intent != null) {
            intent.putExtra("patientContext", patientContext);
            intent.putExtra("encounterContext", encounterContext);
            intent.putExtra("id", id);
            // A null organization is stored as an empty OrganizationInfo. The Parcelable cast
            // picks the putExtra overload for parcelable values.
            intent.putExtra("fromOrganization",
                            (Parcelable) (organization != null ? new OrganizationInfo(organization) : new OrganizationInfo()));
            intent.putExtra("testResultName", testResultName);
            intent.putExtra("activityTitle", activityTitle);
            intent.putExtra("logencountercsn", logEncounterCsn);
        }
        return intent;
    }

    @Override
    public ComponentAccessResult getTestResultDetailAccess(PatientContext patientContext, IOrganizationInfo orgInfo) {
        if (patientContext == null || patientContext.getPatient() == null || patientContext.getOrganization() == null) {
            return ComponentAccessResult.NOT_AUTHENTICATED;
        }

        // LABDETAILS grants access, and so does any DXR-linked organization, whatever the
        // patient's security points.
        if (patientContext.getPatient().hasSecurityPoint("LABDETAILS") || (orgInfo != null && orgInfo.getOrganizationLinkType() == PEOrganizationInfo.OrganizationLinkType.Dxr.getValue())) {
            return ComponentAccessResult.ACCESS_ALLOWED;
        }
        return ComponentAccessResult.MISSING_SECURITY;
    }
    //endregion

    //region Medications Bridging
    @Override
    public Fragment createMedicationsFragment() {
        // The web-based list needs the MO_MEDICATIONS feature bit, an enabled web app and a user
        // context. Missing any of these falls back to the fragment from
        // MedicationsFragment.
        if (WPUser.hasFeatureBit(EpicServicesAvailable2019.MO_MEDICATIONS) && WPUser.isWebAppEnabled(false)) {
            UserContext userContext = ContextProvider.getInstance().getUserContext(WebServer.currentServer, WPUser.getCurrentUser());
            // The patient context is looked up for the patient at the current proxy index.
            PatientContext patientContext = ContextProvider.getInstance().getPatientContext(WebServer.currentServer, WPUser.getCurrentUser(), WPUser.getCurrentUserOrNew().getPatientAt(WPUser.getProxyIndex()));
            if (userContext != null) {
                // The web list uses MedicationsWebViewManager, no title and no button.
                return MyChartWebViewFragment.newWebInstance(new MyChartWebArgs(userContext, patientContext, "medslist", null),
                        new MedicationsWebViewManager(), null,
                        MyChartWebViewFragment.ButtonStyle.NONE);
            }
        }
        return MedicationsFragment.newInstance();
    }
    //endregion

    //region Activation/Validation Code Bridging
    @Override
    public void acceptOrgTerms(IOnboardingComponentAPI.IOnAcceptOrgTermsConditionsListener onAcceptOrgTermsConditionsListener) {
        PreLoginUtils.acceptOrgTerms(onAcceptOrgTermsConditionsListener);
    }
    //endregion

    private static void openOrgSelection(Context context, DialogInterface dialog, int which) {
        OrgSelectionActivity.openCamera(context);
    }

    private static void forEachFavoritedOrg(
            final Context context,
            IAuthenticationComponentAPI authApi) {
        authApi.getFavoritedOrgs()
                        .forEach((entry) -> applyFavoritedOrg(context, entry));
    }

    private static void applyFavoritedOrg(Context context, IPEPhonebookEntry entry) {
        // Each favorited organization's id gets its own login availability setup.
        LoginAvailability.initializeForOrg(context, entry.getOrganizationId());
    }

    private static Unit notifyBiometricsListener(
            IOnboardingComponentAPI.IOnEnableBiometricsListener listener) {
        // Returns null in place of Unit for the Kotlin function type the prompt expects. Like the
        // error callback below, it reports failure.
        listener.onFailed();
        return null;
    }

    private static Unit notifyBiometricsListenerWithError(
            IOnboardingComponentAPI.IOnEnableBiometricsListener listener,
            MyChartError error) {
        listener.onFailed();
        return null;
    }

    private static void notifyDisclosureResult(
            IOnProminentDisclosuresCompleted completed,
            boolean allowed) {
        if (allowed) {
            completed.onCompleted();
        } else {
            completed.onSkipped();
        }
    }

    private static void notifyPhonebookLoaded(
            OnWebServiceCompleteListener listener,
            LoadPhonebookEntriesResponse response) {
        // The listener receives the entry list, not the response. A null response is passed on as
        // null.
        listener.onWebServiceComplete(response == null ? null : response.getPhonebookEntries());
    }

    private void launchPasswordRecovery(
            Context context, WebServer server,
            IPETheme theme) {
        context.startActivity(AccountManagementWebViewActivity.createIntent(context,
                                                                  server,
                                                                  AccountManagementWebViewActivity.AcctManagementType.PasswordRecovery,
                                                                  theme));
    }

    private void startAccountRecoveryActivity(Context context, WebServer server, IPETheme theme) {
        context.startActivity(AccountManagementWebViewActivity.createIntent(context,
                                                                  server,
                                                                  AccountManagementWebViewActivity.AcctManagementType.AccountRecovery,
                                                                  theme));
    }

    private void launchUsernameRecovery(
            Context context, WebServer server,
            IPETheme theme) {
        context.startActivity(AccountManagementWebViewActivity.createIntent(context,
                                                                  server,
                                                                  AccountManagementWebViewActivity.AcctManagementType.UsernameRecovery,
                                                                  theme));
    }

    private static boolean matchesEntryId(String id, IPEPhonebookEntry ipePhonebookEntry) {
        return StringUtils.areEqual(ipePhonebookEntry.getOrganizationId(), id);
    }

    private Unit enableBiometricsForAccount(IOnboardingComponentAPI.IOnEnableBiometricsListener onEnableBiometricsListener) {
        // Saves the current device with false as the second argument. BiometricsEnableCallback
        // turns the save outcome into the listener's success or failure.
        AccountSettingsRequests.saveDevice(ThisDevice.getDevice()
                , false
                , new BiometricsEnableCallback(this, onEnableBiometricsListener));
        return null;
    }

    //region Members the interfaces name that the first version had no body for

    /**
     * The biometric keys were invalidated (for example by a new enrollment), so the saved login of
     * the current organization is reset.
     */
    @Override
    public void resetLoginForCurrentOrg(Context context) {
        ThisDevice.resetLoginForCurrent(context);
    }

    @Override
    public void logAuditEvent(AuditUtil.LogType type, AuditUtil.CommandActionType action, String token, boolean fromHere) {
        sendAuditLog(type, action, token, fromHere);
    }

    @Override
    public View createLoginView(Context context, String providerId, String name, String photoUrl, String specialty,
                                String department, boolean isPcp, boolean canMessage, boolean canSchedule,
                                boolean canRequestAppointment, String providerType, boolean isExternal,
                                String organizationId, String organizationName) {
        // Login views are the same provider cards that createProviderView builds.
        return createProviderView(context, providerId, name, photoUrl, specialty, department, isPcp, canMessage,
                canSchedule, canRequestAppointment, providerType, isExternal, organizationId, organizationName);
    }

    @Override
    public boolean requestPermissions(Context context, String[] permissions, IOnProminentDisclosuresCompleted completed) {
        // Permission requests go through the same prominent disclosure path. False means no
        // disclosure listener was available or it returned false.
        return handleProminentDisclosure(context, permissions, completed);
    }

    /**
     * Saves the patient's review of the email and cell phone of their notification preferences.
     */
    @Override
    public AsyncTask saveNotificationPreferencesReview(String email, String phone) {
        return savePreferencesReview(email, phone);
    }

    /**
     * The privacy policy update instant MyChart last synced.
     */
    @Override
    public ZonedDateTime getLastSyncTime() {
        // Null for apps that are not submitted and when the branding instant is blank or cannot be
        // parsed.
        return getPrivacyPolicyLastUpdate();
    }

    /**
     * The branded logo the onboarding shows in a branded app.
     */
    @Override
    public int getOnboardingLogoResId() {
        return getSplashLogoResId();
    }

    @Override
    public Date parseDate(String dateString) {
        return parseServerDate(dateString);
    }

    /**
     * Called when the user confirmed removing an organization from the login screen.
     */
    @Override
    public void onOrganizationRemovalConfirmed(Context context, String orgId) {
        removeOrganization(context, orgId);
    }

    @Override
    public void resetLoginAvailability(Context context, String orgId) {
        clearAndInitializeLoginAvailability(context, orgId);
    }

    /**
     * True when the system allows this app to show notifications.
     */
    @Override
    public boolean areNotificationsEnabled(Context context) {
        // Reads the system notification setting directly, unlike isNotificationsEnabled, which
        // reads the EULA state.
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    @Override
    public void requestBiometricsEnable(IOnboardingComponentAPI.IOnEnableBiometricsListener listener) {
        // Same flow as enableBiometrics: success comes only after the device save succeeds.
        enableBiometrics(listener);
    }

    @Override
    public Intent createDeepLinkIntent(Context context, IDeepLink deepLink) {
        return getMainActivityIntent(context, deepLink);
    }

    /**
     * Opens the app preferences; null when they are turned off by branding.
     */
    @Override
    public Intent createPreferencesIntent(Context context) {
        return getPreferencesIntent(context);
    }

    /**
     * Clears the device cookies of the domain, ending its passcode verification session.
     */
    @Override
    public void clearCookies(String url, boolean flush) {
        UrlHelper.clearCookies(url, flush);
    }

    /**
     * The alerts depend on the login, passcode and biometric state, so refreshing the app state
     * refreshes them.
     */
    @Override
    public void refreshAppState() {
        // The same alert refresh onSecondaryLoginSetupCompleted runs, without marking the
        // onboarding as viewed.
        AlertManager.getInstance().refresh(getAppContext());
    }

    @Override
    public boolean isMedicationsBridgeEnabled() {
        return isWebMedicationsAvailable();
    }

    /**
     * The id of this device (sent as the device id header).
     */
    @Override
    public String getDeviceId() {
        return ThisDevice.getOrCreateDeviceId();
    }

    /**
     * The name of this device.
     */
    @Override
    public String getDeviceName() {
        return ThisDevice.getDeviceName();
    }

    @Override
    public String getUserAgent(Context context, boolean includeDetails) {
        return UserAgentProvider.getInstance().getUserAgent();
    }

    @Override
    public String getAppDisplayName(Context context) {
        return getAppName(context);
    }

    /**
     * True when the current user may print, so the page's print menu is turned on.
     */
    @Override
    public boolean isPrintMenuEnabled() {
        return hasPrintingPermission();
    }

    /**
     * While a custom server is in use, the submitted-server entries are not read.
     */
    @Override
    public boolean shouldUseDefaultPhonebook() {
        return MyChartManager.isEpicServerCommunicationDisabled();
    }

    @Override
    public boolean shouldSkipEulaUpdateCheck() {
        // The same condition as the first half of isNotificationsEnabled, read from the
        // application context, without the EULA-accepted preference.
        return MyChartManager.isSelfSubmittedApp()
                && getAppContext().getResources().getBoolean(R.bool.Branding_New_Login_Page_Skip_EULA);
    }

    /**
     * The EULA update date may be overridden only in debug builds.
     */
    @Override
    public boolean allowsEulaUpdateOverride() {
        return LibraryConfig.DEBUG;
    }

    @Override
    public void launchApp(Context context) {
        // No deep link is passed, so the plain main activity intent is started.
        context.startActivity(getMainActivityIntent(context, null));
    }

    /**
     * A full login starts the device timeout check.
     */
    @Override
    public void onFullLoginStarted() {
        DeviceTimer.start();
    }

    /**
     * The current user is logged out before the token login runs.
     */
    @Override
    public void prepareForTokenLogin(Context context) {
        onLogout(context);
    }

    /**
     * The current user is logged out, then onSessionStarted runs to open the new login.
     */
    @Override
    public void startSession(Context context, Runnable onSessionStarted) {
        logOut(context, onSessionStarted);
    }

    @Override
    public void onPhonebookEntrySelected(Context context, IPEPhonebookEntry phonebookEntry) {
        // Only a WebServer entry can become the prelogin web server; other entry types are
        // ignored.
        if (phonebookEntry instanceof WebServer) {
            PreLoginUtils.setWebServer(context, (WebServer) phonebookEntry);
        }
    }
    //endregion
}
