/*
 * Gathers app-wide operations that one component exposes to the rest of the app: login and
 * sign-out, terms acceptance, onboarding flags, secondary login and biometric failure counts,
 * notifications, Health Connect background access, organization and phonebook lists, theming,
 * stored preferences, cookies and file download. Some methods give no return value for their work
 * and instead take a listener or callback, among them loadOrgTerms, fetchOrgTerms, acceptOrgTerms,
 * deactivateAccount, downloadFile and setDetailedPushEnabled. The nested
 * HealthConnectBackgroundAccessStatus enum maps between its constants and int codes.
 */
package com.brivitra.patientengagement.core.component;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.View;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.fragment.app.FragmentActivity;

import com.brivitra.patientengagement.core.deeplink.IDeepLink;
import com.brivitra.patientengagement.core.permissions.IOnProminentDisclosuresCompleted;
import com.brivitra.patientengagement.core.pushnotifications.IEnableDetailedPushCallback;
import com.brivitra.patientengagement.core.session.IPEPhonebookEntry;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.session.theme.models.ThemeSettings;
import com.brivitra.patientengagement.core.utilities.AuditUtil;
import com.brivitra.patientengagement.core.utilities.file.IOnDownloadFileListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;

import java.time.ZonedDateTime;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

public interface IMyChartRefComponentAPI extends IComponentAPI  {
    /**
     * Returns a raw List, so element types are not checked at compile time;
     * getCachedPhonebookEntries is raw in the same way, while getPhonebookEntries and
     * getOrganizations are typed.
     */
    List getAccountList();

    void loadAlerts(Context oContext);
    void resetLoginForCurrentOrg(Context oContext);
    boolean hasAcceptedTerms();
    void showTermsDialog();
    void logAuditEvent(AuditUtil.LogType type, AuditUtil.CommandActionType action, String token, boolean fromHere);
    boolean hasUserViewedNotificationsOnboarding();

    void setDefaultPerson(String userId, String personId);

    /**
     * Many adjacent parameters share the String or boolean type, so arguments passed in the wrong
     * order still compile; match each position to its name when calling.
     */
    View createLoginView(Context oContext, String userId, String sRequestUrl, String workflow, String headerText, String buttonText, boolean bShowAuthControls, boolean bIsMbm, boolean bShowUserName, boolean bShowSignUp, String sUsername, boolean bAutologinDisabled, String sDataUrl, String orgTerms);

    void clearCachedData();
    boolean hasCompletedOnboarding();
    void launchPhonebookCacheRestore();

    boolean shouldSuppressPrintingOnboarding(Context oContext);
    void clearNotifications();
    void incrementLoginCount();
    void suppressShareWarning();

    String getMonitoredAppointmentCsn(Context oContext);
    /**
     * Returns a boolean and also takes an IOnProminentDisclosuresCompleted callback, so a caller
     * may have to handle both the result and the callback.
     */
    boolean requestPermissions(Context oContext, String[] arrPermissions, IOnProminentDisclosuresCompleted oOnClick);
    boolean hasUserViewedSecondaryLoginOnboarding();
    boolean shouldHideToolBar();
    /**
     * Returns a raw AsyncTask, so the task's parameter and result types are not checked at compile
     * time.
     */
    AsyncTask saveNotificationPreferencesReview(String sEmail, String sPhone);
    Intent getOrgSelectionIntent(Context oContext);
    ComponentAccessResult getHealthRemindersAccess(PatientContext oPatientContext);
    void suppressAlerts();

    /**
     * Results come back through the listener, typed as a list of phonebook entries, rather than as
     * a return value.
     */
    void loadOrgTerms(Context oContext, OnWebServiceCompleteListener<List<IPEPhonebookEntry>> listener);

    void acceptOrgTerms(IOnboardingComponentAPI.IOnAcceptOrgTermsConditionsListener listener);
    void fetchOrgTerms(boolean displayLoadingIndicator, IOnboardingComponentAPI.IOnGetOrgTermsConditionsListener callback);

    void clearBiometricFailures(String sOrgId);

    Date parseDate(String sTimeString);

    /**
     * Takes the key string of a failure count, while clearBiometricFailures takes an organization
     * id; the two take different kinds of argument.
     */
    boolean recordBiometricFailure(String sSecondaryLoginFailCountKey);

    void signOut();

    String getStoredString(String sKey, boolean bUseEncryption);

    void setAppReviewCardDismissed(boolean bDismissed);

    int getLoginBannerResId();

    ZonedDateTime getLastSyncTime();

    boolean isNotificationsEnabled(Context oContext);

    HealthConnectBackgroundAccessStatus getHealthConnectStatus();

    /**
     * bExpandAccountId is a boxed Boolean, so a caller can pass null as well as true or false.
     */
    String getDefaultPersonId(String sUserId, Boolean bExpandAccountId);

    Drawable getSplashBackground();

    List getCachedPhonebookEntries();

    boolean hasPendingPushNotificationDeepLink();

    /**
     * Takes both a URL and a byte array along with an ActivityResultLauncher; completion is
     * reported through the IOnDownloadFileListener rather than a return value.
     */
    void downloadFile(FragmentActivity oActivity, ActivityResultLauncher oLauncher, String sURL, String sFileName, byte[] aData, boolean bSymmetric, IOnDownloadFileListener listener);

    /**
     * iX and iY together with iWidth and iHeight describe the region of bmpOriginal that the crop
     * keeps.
     */
    Bitmap cropBitmap(Context oContext, Bitmap bmpOriginal, int iX, int iY, int iWidth, int iHeight);

    void storeUserPreference(String sKey, String sValue, boolean isSymmetricKey);

    void onOrganizationRemovalConfirmed(Context oContext, String orgId);
    void initializeLoginAvailabilityForOrg(Context oContext, String orgId);
    void resetLoginAvailability(Context oContext, String orgId);
    boolean shouldShowShareWarning();
    void setLocationPromptShown();
    boolean hasUserViewedPreLoginOnboarding(Context oContext);
    void setHealthConnectEnabled(boolean bEnabled);

    /**
     * Declares three checked exceptions, so every caller must catch or rethrow
     * InterruptedException, ExecutionException and TimeoutException; a caller that catches
     * InterruptedException should restore the thread's interrupt flag.
     */
    boolean areUnusedAppRestrictionsDisabled(Context oContext) throws InterruptedException, ExecutionException, TimeoutException;
    /**
     * Both this and isNotificationsEnabled take a Context and return a boolean; they are distinct
     * methods, so changing one does not change the other.
     */
    boolean areNotificationsEnabled(Context oContext);
    void requestHealthConnectBackgroundAccess(ComponentActivity oActivity, boolean bRetry);

    List getEnabledSecondaryLoginMethods(Context oContext);
    void requestBiometricsEnable(IOnboardingComponentAPI.IOnEnableBiometricsListener oListener);
    /**
     * The outcome of enabling or disabling detailed push arrives through oCallback.
     */
    void setDetailedPushEnabled(Context oContext, UserContext oUserContext, boolean bEnabled, IEnableDetailedPushCallback oCallback);
    Intent createLanguagePickerIntent(Context oContext, UserContext oUserContext);
    Intent createNewPasscodeIntent(Context oContext);

    void deactivateAccount(IOnboardingComponentAPI.IOnDeactivateAccountListener listener);

    Intent createDeepLinkIntent(Context oContext, IDeepLink deepLink);
    Intent createHealthReminderMarkCompleteIntent(PatientContext oPatientContext, Context oContext, String sId, String sName, String sTopicCode, String sActionIds);

    boolean areAppPreferencesEnabled(Context oContext);

    /**
     * oTenantItems is a raw List and the colors arrive as a single String; getMyChartTheme below
     * is the variant that takes typed ThemeSettings.
     */
    IPETheme buildTheme(String sThemeName, List oTenantItems, String sColors, boolean bLoadLast, IPEPhonebookEntry oPhoneContact);

    /**
     * Builds the theme named themeName from an organization's theme settings for the given locale.
     * orgId is the organization's id.
     */
    IPETheme getMyChartTheme(String locale, List<ThemeSettings> themeSettings, String themeName, String orgId, IPEPhonebookEntry phonebookEntry);

    /**
     * Whether the home page welcome may be shown in the login onboarding of a self-submitted app.
     */
    boolean canShowHomePageWelcome();

    /**
     * Called when the secondary login (passcode, biometric or passkey) setup of a login is done.
     */
    void onSecondaryLoginSetupCompleted();

    List<String> getWebCSSColorKeys(IPETheme.BrandedColor oColor);

    boolean canLaunchSignUpWorkflow(IPEPhonebookEntry oPhonebookEntry);

    Intent createPreferencesIntent(Context oContext);
    void showScanQrCodePrompt(Context oContext);

    boolean isWebViewDebuggingAllowed(Context oContext);
    /**
     * Returns a boxed Boolean, as does isDynamicPatientAccessListEnabled, so a result may be null;
     * unboxing a null result into a boolean throws NullPointerException.
     */
    Boolean isOrgBrandingLoaded(Context oContext);
    Boolean isDynamicPatientAccessListEnabled(Context oContext);
    boolean isHealthConnectEnabled();
    boolean hasUserViewedLocationOnboarding();
    boolean hasUserViewedAppHibernationOnboarding();
    boolean isPasscodeSet();

    List<IPEPhonebookEntry> getOrganizations();
    /** The organizations of a submitted server's validated phonebook; null while it is not loaded. */
    List<IPEPhonebookEntry> getSubmittedServerPhonebookEntries();
    /** The organizations of the phonebook last read; null when none is cached. */
    List<IPEPhonebookEntry> getPhonebookEntries();
    boolean isOrderMonthWeekday();
    void clearCookies(String sUrl, boolean bFlush);

    /**
     * The three kinds of secondary login: passcode, biometric and passkey, the same setups that
     * onSecondaryLoginSetupCompleted refers to.
     */
    enum SecondaryLoginMethod {
        PASSCODE,
        BIOMETRIC,
        PASSKEY
    }

    int getOnboardingLogoResId();

    void dismissDialogs();
    void logTermsDeclined();
    void refreshAppState();

    /**
     * Each status carries a fixed int code from 0 to 5, and no two codes repeat, so getEnum maps a
     * code back to exactly one constant.
     */
    enum HealthConnectBackgroundAccessStatus {

        UNKNOWN(0),                             // < Status could not be determined
        PROMINENT_DISCLOSURE_DECLINED(1),
        PERMISSION_DECLINED(2),
        GRANTED(3),                             // < Status is granted
        POWER_SAVER_MODE(4),                    // < Status could be affected if Power Saver mode is enabled
        APP_HIBERNATION_ENABLED(5);             // < Status could be affected if app hibernation is enabled
        private final int _value;

        HealthConnectBackgroundAccessStatus(int value) {
            _value = value;
        }

        /**
         * Scans values() in declaration order and returns the constant whose code equals value, so
         * getEnum(3) returns GRANTED.
         */
        public static HealthConnectBackgroundAccessStatus getEnum(int value) {
            for (HealthConnectBackgroundAccessStatus oActivity  : HealthConnectBackgroundAccessStatus.values()) {
                if (oActivity.getValue() == value) {
                    return oActivity;
                }
            }
            // Any code without a constant falls back to UNKNOWN, so getEnum(7) or getEnum(-1)
            // returns UNKNOWN and never null.
            return UNKNOWN;
        }

        /**
         * Returns the fixed code. It equals ordinal() for the current constants, but getEnum
         * matches on this code, so a stored status must use it.
         */
        public int getValue() {
            return _value;
        }

    }

}
