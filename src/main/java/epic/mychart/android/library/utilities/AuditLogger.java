package epic.mychart.android.library.utilities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.brivitra.patientengagement.authentication.login.models.EpicServicesAvailable2019;
import com.brivitra.patientengagement.core.utilities.AuditUtil;

import java.io.Closeable;
import java.io.IOException;

import epic.mychart.android.library.R;
import epic.mychart.android.library.api.WPAPIAuthentication;
import epic.mychart.android.library.customactivities.MyChartActivity;
import epic.mychart.android.library.general.AuditLog;
import epic.mychart.android.library.general.AuditLogEntry;
import epic.mychart.android.library.general.LogoutManager;
import epic.mychart.android.library.general.WPPatient;
import epic.mychart.android.library.general.WPUser;
import epic.mychart.android.library.springboard.CustomFeature;

/**
 * The app's static front for what its screens record and hand off: the audit log of the session,
 * the one logout in progress, the launching of other apps and web pages (with a Play Store
 * fallback), and small text, stream and Base64 helpers.
 */
public final class AuditLogger {

    private static AuditLog sAuditLog = new AuditLog();

    /**
     * The logout in progress; null when none is.
     */
    @Nullable
    private static LogoutManager sLogoutManager;
    private static boolean sLogoutPending;
    private static boolean sWebLogoutStarted;
    /**
     * What the user's logout shows once it has ended (clearLogoutState); null when nothing waits.
     */
    @Nullable
    private static Runnable sOnLogoutEnded;

    private AuditLogger() {}

    // region audit log

    /**
     * Starts a new, empty audit log for a new session.
     */
    public static void initialize() {
        sAuditLog = new AuditLog();
    }

    /**
     * Records the entry and sends the log.
     */
    public static void log(AuditLogEntry entry) {
        sAuditLog.addEntry(entry);
    }

    /**
     * Records the entry; it is sent now if flushNow, else with the next flush.
     */
    public static void addEntry(AuditLogEntry entry, boolean flushNow) {
        if (flushNow) {
            sAuditLog.addEntry(entry);
        } else {
            sAuditLog.appendEntry(entry);
        }
    }

    /**
     * Records that the person viewed the document (opened it in the app).
     */
    public static void logDocumentViewed(String documentId) {
        log(new AuditLogEntry(AuditUtil.LogType.MobileEvent, AuditUtil.CommandActionType.Get, "DOCUMENT_VIEWED id=" + documentId));
    }

    /**
     * Records that the person saved the document to the device.
     */
    public static void logDocumentDownloaded(String documentId) {
        AuditUtil.AuditEntry entry = AuditUtil.createEntry(AuditUtil.E1MEntryType.DOCUMENT_DETAILS_DOWNLOADED);
        entry.addData("id", documentId);
        AuditUtil.log(entry);
    }

    public static void flush() {
        sAuditLog.flush();
    }

    // endregion

    // region logout

    /**
     * Logs the user out, showing the logout screen; onComplete runs when the logout has finished. While a
     * logout is already in progress, onComplete is added to it instead of starting another.
     */
    public static void signOut(Context context, boolean clearSession, @Nullable Runnable onComplete) {
        if (sLogoutPending && sLogoutManager != null) {
            if (onComplete != null) {
                sLogoutManager.addLogoutCallback(onComplete);
            }
            return;
        }
        sLogoutPending = true;
        if (!(context instanceof Activity)) {
            // Signed out from the application (e.g. after a failed login): the logout screen opens in a task of its own.
            context = new ContextWrapper(context) {
                @Override
                public void startActivity(Intent intent) {
                    super.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
            };
        }
        sLogoutManager = new LogoutManager();
        sLogoutManager.logout(context, clearSession, onComplete);
    }

    public static void signOut(Context context, boolean clearSession) {
        signOut(context, clearSession, null);
    }

    /**
     * The user's logout (the screens' log out): as MyChartRefComponentAPI.logOut, the session's single sign-on is
     * logged out too (federated logout), which a session-clearing sign-out skips. Once it has ended (clearLogoutState),
     * the login screen shows in place of the signed-in screens: a logout through the organization's logout page outside
     * the app ends only when LogoutActivity, back from that page, has sent the server logout.
     */
    public static void logout(Context context) {
        Context appContext = context.getApplicationContext();
        sOnLogoutEnded = () -> appContext.startActivity(WPAPIAuthentication.makeLoginIntent(appContext)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        signOut(context, false, null);
    }

    public static void logOut(Context context) {
        signOut(context, true, null);
    }

    public static void logLogoutAction(Context context) {
        signOut(context, true, null);
    }

    public static void setLogoutPending(boolean pending) {
        sLogoutPending = pending;
    }

    public static void setWebLogoutStarted(boolean started) {
        sWebLogoutStarted = started;
    }

    public static void onLogoutTimeout(@Nullable Context context, boolean webLogoutStarted) {
        sWebLogoutStarted = webLogoutStarted;
    }

    public static void onWebLogoutComplete(@Nullable Context context, boolean complete, boolean webLogoutStarted) {
        sWebLogoutStarted = webLogoutStarted;
    }

    /**
     * Ends the logout: nothing is in progress any more.
     */
    public static void clearLogoutState(@Nullable Context context, boolean clearSession) {
        sLogoutManager = null;
        sLogoutPending = false;
        sWebLogoutStarted = false;
        Runnable onLogoutEnded = sOnLogoutEnded;
        sOnLogoutEnded = null;
        if (onLogoutEnded != null) {
            onLogoutEnded.run();
        }
    }

    /**
     * Called when the logout screen closes: the logout in progress lets go of its screen.
     */
    public static void completeLogout() {
        LogoutManager logoutManager = sLogoutManager;
        if (logoutManager != null) {
            logoutManager.releaseContext();
        }
    }

    // endregion

    // region launching other apps and pages

    public static void startIntent(@Nullable Activity activity, Intent intent, @Nullable String title, boolean forResult,
                                   int requestCode, CustomFeature.WPFeatureType featureType) {
        launch(activity, intent, forResult, requestCode, null);
    }

    public static void launchIntent(@Nullable Activity activity, Intent intent, @Nullable String title, boolean forResult,
                                    int requestCode, CustomFeature.WPFeatureType featureType) {
        launch(activity, intent, forResult, requestCode, null);
    }

    public static void launchIntent(@Nullable Activity activity, Intent intent, @Nullable String title, boolean forResult,
                                    int requestCode, CustomFeature.WPFeatureType featureType, boolean errorOccurred) {
        launch(activity, intent, forResult, requestCode, null);
    }

    public static void logLaunch(@Nullable Activity activity, Intent intent, @Nullable String title, boolean forResult,
                                 int requestCode, CustomFeature.WPFeatureType featureType) {
        launch(activity, intent, forResult, requestCode, null);
    }

    public static void openFile(@Nullable Activity activity, Intent intent, @Nullable String title, boolean forResult,
                                int requestCode, CustomFeature.WPFeatureType featureType) {
        launch(activity, intent, forResult, requestCode, null);
    }

    /**
     * Launches the app; if it isn't installed, opens its store page (appStoreUrl) instead.
     */
    public static void launchIntentWithStoreFallback(@Nullable Activity activity, Intent intent, @Nullable String title,
                                                     boolean forResult, int requestCode, CustomFeature.WPFeatureType featureType,
                                                     boolean errorOccurred, @Nullable String appStoreUrl) {
        launch(activity, intent, forResult, requestCode, appStoreUrl);
    }

    public static void launchFeature(@Nullable Activity activity, Intent intent, @Nullable String title, boolean forResult,
                                     int requestCode, CustomFeature.WPFeatureType featureType, boolean errorOccurred,
                                     @Nullable String appStoreUrl) {
        launch(activity, intent, forResult, requestCode, appStoreUrl);
    }

    /**
     * Opens this app's Play Store page, e.g. to update it.
     */
    public static void launchPlayStore(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName()));
        launch(activity, intent, false, 0, "https://play.google.com/store/apps/details?id=" + activity.getPackageName());
    }

    /**
     * @return an intent that opens the app (the given activity of it, if className is given).
     */
    public static Intent createAppIntent(Context context, String packageName, @Nullable String className) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setPackage(packageName);
        if (!TextUtils.isEmpty(className)) {
            intent.setClassName(packageName, className);
        }
        return intent;
    }

    /**
     * @return the intent that launches the installed app, or null if it isn't installed.
     */
    @Nullable
    public static Intent getLaunchIntent(Context context, String packageName, @Nullable String className) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent != null && !TextUtils.isEmpty(className)) {
            intent.setClassName(packageName, className);
        }
        return intent;
    }

    /**
     * Opens the dialer with the number filled in; the user places the call.
     */
    public static void callPhoneNumber(Activity activity, String phoneNumber) {
        launch(activity, new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumber)), false, 0, null);
    }

    private static void launch(@Nullable Activity activity, Intent intent, boolean forResult, int requestCode,
                               @Nullable String appStoreUrl) {
        if (activity == null || intent == null) {
            return;
        }
        try {
            if (forResult) {
                activity.startActivityForResult(intent, requestCode);
            } else {
                activity.startActivity(intent);
            }
        } catch (ActivityNotFoundException e) {
            if (!TextUtils.isEmpty(appStoreUrl)) {
                launch(activity, new Intent(Intent.ACTION_VIEW, Uri.parse(appStoreUrl)), false, 0, null);
            } else {
                Toast.makeText(activity, R.string.wp_audit_logger_no_app_to_open, Toast.LENGTH_SHORT).show();
            }
        }
    }

    // endregion

    // region stored keys

    public static String getStoredFlagKey() {
        return PreferenceStore.getUserPrefix() + "epic.mychart.android.library.utilities.ThisDevice#storedFlag";
    }

    public static String getArrivalFeatureEnabledKey() {
        return PreferenceStore.getUserPrefix() + "epic.mychart.android.library.location#arrivalFeatureEnabled";
    }

    public static String getArrivalPromptShownKey() {
        return PreferenceStore.getUserPrefix() + "epic.mychart.android.library.location#arrivalPromptShown";
    }

    // endregion

    // region helpers

    /**
     * @return true if there is saved state to restore.
     */
    public static boolean canRestore(@Nullable Bundle savedInstanceState, Activity activity) {
        return savedInstanceState != null;
    }

    public static void setText(@Nullable TextView view, @Nullable CharSequence text) {
        if (view != null) {
            view.setText(text);
        }
    }

    /**
     * Shows the text, or hides the view when there is none.
     */
    public static void setTextOrHide(@Nullable TextView view, @Nullable CharSequence text) {
        ActivityUtil.setTextOrHide(view, text);
    }

    public static void closeQuietly(@Nullable Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException ignored) {
            // Nothing more can be done with a stream that fails to close.
        }
    }

    public static String encode(byte[] data, int length) {
        return encodeToString(data, length, 0);
    }

    public static String encodeToString(byte[] data, int length) {
        return encodeToString(data, length, 0);
    }

    /**
     * @return Base64 (no line breaks) of length bytes of data from offset.
     */
    public static String encodeToString(byte[] data, int length, int offset) {
        return Base64.encodeToString(data, offset, length, Base64.NO_WRAP);
    }

    public static byte[] decode(String base64) {
        return Base64.decode(base64, Base64.DEFAULT);
    }

    // endregion

    /**
     * @return the service areas the patient's record is restricted to, joined with ", " (the detail of a refusal name).
     */
    public static String getPatientRefusalDetail(Context context, WPPatient patient) {
        return String.join(", ", patient.getAllowedServiceAreas());
    }

    /** Records a mobile event in the audit log. */
    public static void logMessage(MyChartActivity activity, String message) {
        log(new AuditLogEntry(AuditUtil.LogType.MobileEvent, AuditUtil.CommandActionType.Get, message));
    }

    /** Records a mobile event with one named detail (after the extra text, when given) in the audit log. */
    public static void logDetails(MyChartActivity activity, String message, String extra, String detailKey, String detailValue) {
        String comment = message + (extra == null ? "" : " " + extra) + " " + detailKey + "=" + detailValue;
        log(new AuditLogEntry(AuditUtil.LogType.MobileEvent, AuditUtil.CommandActionType.Get, comment));
    }

    /** Records in the audit log that the patient chose to call calledLocation to cancel an appointment. */
    public static void logPhoneCallAttempt(MyChartActivity activity, String calledLocation) {
        log(new AuditLogEntry(AuditUtil.LogType.AppointmentCancel, AuditUtil.CommandActionType.Get, "phone call to cancel: " + calledLocation));
    }

    /**
     * @return true if the signed-in user's server offers Happy Together actions: acting on (e.g.
     * scheduling) the records of linked, external organizations.
     */
    public static boolean isH2GActionsEnabled() {
        return WPUser.isFeatureAvailable(EpicServicesAvailable2019.H2GA);
    }
}
