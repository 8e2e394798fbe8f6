/*
 * Declares what the hosting application gives every component: its identity and device details,
 * build and mode flags, locales, the signed-in session with its user and selected patient, and
 * organization handling. Components reach one implementation through the component API registry,
 * so each method here is answered by the host, not by the component. Some calls hand work back
 * later: startSession and logOut take a Runnable, prominent disclosure takes a completion
 * callback, and savePreferencesReview returns an AsyncTask. The rest return values or act at once.
 */
package com.brivitra.patientengagement.core.component;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;

import com.brivitra.patientengagement.core.deeplink.IDeepLink;
import com.brivitra.patientengagement.core.locales.PELocale;
import com.brivitra.patientengagement.core.permissions.IOnProminentDisclosuresCompleted;
import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.IPEPhonebookEntry;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.utilities.AuditUtil;
import com.brivitra.patientengagement.core.webservice.annotation.TokenType;

import java.time.ZonedDateTime;
import java.util.Date;

/**
 * The component API of the hosting application: the application-wide state and services that the
 * components use (app identity, locales, session, the selected user and patient, organizations).
 */
public interface IApplicationComponentAPI extends IComponentAPI {

    /**
     * The kinds of Epic-submitted server setup an app can be built for.
     */
    enum EpicSubmittedServerType {
        /**
         * Passed to isEpicSubmittedApp to ask about the app for any server setup or only for one
         * of the two kinds.
         */
        ANY,
        SINGLE_INSTANCE,
        MULTI_INSTANCE
    }

    //region Application
    Application getApplication();

    /**
     * An application-wide Context, for work that must not keep an activity alive.
     */
    Context getAppContext();

    ApplicationType getApplicationType();

    String getAppId();

    String getAppName(Context context);

    String getBrandedOrganizationId(Context context);

    String getAppIdentifier();

    String getDeviceAppId();

    String getDeviceId();

    String getDeviceName();

    String getUserAgent(Context context, boolean includeDetails);

    String getDeviceToken();

    String getLaunchScheme(Context context);

    String getAppDisplayName(Context context);

    TokenType getTokenType();

    IPETheme getTheme();

    int getSplashLogoResId();

    Context wrapContext(Context context);

    boolean isNotAuthenticated();

    boolean shouldEnableLogoutButton();

    boolean isBrandedApp();

    boolean isDebugMode();

    boolean isDotNetOnlyServer();

    boolean isAppReviewModeEnabled();

    boolean isSelfSubmittedApp();

    boolean isFullyAuthenticated();

    boolean isDebugBuild();

    boolean isDemoModeEnabled();

    boolean isOfflineCapable();

    boolean isRegistered();

    boolean hasPrintingPermission();

    /**
     * @return true when the current user may print, so the page's print menu is turned on
     */
    boolean isPrintMenuEnabled();

    /**
     * The answer depends on the server type asked about, so callers pass ANY when the setup
     * doesn't matter.
     */
    boolean isEpicSubmittedApp(EpicSubmittedServerType serverType);

    boolean shouldUseDefaultPhonebook();

    boolean shouldSkipEulaUpdateCheck();

    boolean allowsEulaUpdateOverride();

    boolean shouldSuppressNotificationsOnboarding(Context context);

    void onAppStart(Context context);

    void prepareApp();

    void launchApp(Context context);

    void resetState();

    void shutdown();

    void setAppHibernationPromptShown();

    /**
     * Builds the intent that opens the main screen with the given deep link.
     */
    Intent getMainActivityIntent(Context context, IDeepLink deepLink);

    Intent getPreferencesIntent(Context context);

    void clearAndInitializeLoginAvailability(Context context, String orgId);

    boolean handleProminentDisclosure(Context context, String[] permissions, IOnProminentDisclosuresCompleted completed);

    void setNotificationsPromptShown();

    /**
     * Sends an audit entry of the given log and action type with its data string.
     */
    void sendAuditLog(AuditUtil.LogType logType, AuditUtil.CommandActionType actionType, String data, boolean flag);

    /**
     * Turns a date string in the server's format into a Date, so components don't parse server
     * dates themselves.
     */
    Date parseServerDate(String dateString);

    String getPrivacyPolicyUrl();

    ZonedDateTime getPrivacyPolicyLastUpdate();
    //endregion

    //region Locales
    PELocale getServerLocale();

    PELocale getFormatterLocale();

    PELocale getCurrencyFormatterLocale();

    PELocale getCommandLocale();

    PELocale getOverrideLocale();

    PELocale getCurrentLocale();

    String getLocaleDebugInfo(Context context, boolean includeDetails);
    //endregion

    //region Session
    UserContext getUserContext();

    /**
     * The patient now selected in the session; onPersonSelected changes it.
     */
    PatientContext getSelectedPatientContext();

    void onPersonSelected(Context context, IPEPerson person);

    boolean isCustomServerEnabled();

    boolean isSaveUsernameDisabled();

    boolean isWebMedicationsAvailable();

    void enableBiometrics(IOnboardingComponentAPI.IOnEnableBiometricsListener listener);

    /**
     * Returns the AsyncTask that saves the email and phone, so the caller can follow or cancel it.
     */
    AsyncTask savePreferencesReview(String email, String phone);

    void onFullLoginStarted();

    void prepareForTokenLogin(Context context);

    /**
     * The Runnable is given to run once the session has started, so work that needs the session
     * belongs in it rather than after this call.
     */
    void startSession(Context context, Runnable onSessionStarted);

    void onLogout(Context context);

    /**
     * onComplete is given to run after logging out, so navigation that depends on it belongs
     * there.
     */
    void logOut(Context context, Runnable onComplete);
    //endregion

    //region Organizations
    void onPhonebookEntrySelected(Context context, IPEPhonebookEntry phonebookEntry);

    void applyOrganizationBranding(Context context, IPEPhonebookEntry phonebookEntry);

    void initializeFavoritedOrgs(Context context);

    void updateOrgSetting(String orgId, boolean enabled);

    void removeOrganization(Context context, String orgId);

    boolean isManageAccountEnabled();

    /**
     * Builds a provider card view from plain values, so a component can show a provider without an
     * app provider object; the flags set which of message, schedule and request appointment are
     * offered.
     */
    View createProviderView(Context context, String providerId, String name, String photoUrl, String specialty,
                            String department, boolean isPcp, boolean canMessage, boolean canSchedule,
                            boolean canRequestAppointment, String providerType, boolean isExternal,
                            String organizationId, String organizationName);
    //endregion
}
