package epic.mychart.android.library.utilities;

import com.brivitra.patientengagement.authentication.login.models.EpicServicesAvailable2014;
import com.brivitra.patientengagement.authentication.login.models.MyChartPerson;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.PatientContext;

import epic.mychart.android.library.alerts.AlertManager;
import epic.mychart.android.library.appointments.AppointmentsActivity;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.general.ThemeProvider;
import epic.mychart.android.library.general.WPPatient;
import epic.mychart.android.library.general.WPUser;
import epic.mychart.android.library.springboard.SpringboardItem;

import java.util.Set;

/**
 * The settings of the signed-in session as the screens ask for them: theme colours, the selected
 * patient, security points and features. Each is read from the current theme and {@link WPUser}.
 */
public final class AppSettings {

    private AppSettings() {
    }

    private static int getBrandedColor(IPETheme.BrandedColor color) {
        IPETheme theme = ContextProvider.getCurrentTheme();
        return (theme != null ? theme : ThemeProvider.getInstance()).getBrandedColor(MyChartManager.applicationContext, color);
    }

    public static int getAccentColor() {
        return getBrandedColor(IPETheme.BrandedColor.TINT_COLOR);
    }

    public static int getBackgroundColor() {
        return getBrandedColor(IPETheme.BrandedColor.BACKGROUND_COLOR);
    }

    public static int getHeaderTextColor() {
        return getBrandedColor(IPETheme.BrandedColor.HEADER_TEXT_COLOR);
    }

    /** Text colour of a section header within a screen. */
    public static int getSectionHeaderColor() {
        return getBrandedColor(IPETheme.BrandedColor.HEADER_TEXT_COLOR);
    }

    /** The index of the selected patient in the signed-in user (0 = the user). */
    public static int getCurrentPatientIndex() {
        return WPUser.getProxyIndex();
    }

    public static WPPatient getCurrentPatient() {
        return WPUser.getSelectedPatient();
    }

    public static WPUser getCurrentUser() {
        return WPUser.getCurrentUser();
    }

    /** Whether the user is viewing another person's record (or has no record of their own). */
    public static boolean isProxySession() {
        return WPUser.getCurrentUserOrNew().hasProxyContext();
    }

    /** Whether the selected person has the security point. */
    public static boolean hasSecurityPoint(String securityPoint) {
        return MyChartPerson.hasSecurityPoint(securityPoint, WPUser.getSelectedPerson());
    }

    /** Whether the feature (security point) is on for the selected patient. */
    public static boolean isFeatureEnabled(String featureKey) {
        return isFeatureEnabled(featureKey, getCurrentPatientIndex());
    }

    /** Whether the feature (security point) is on for the patient at that index of the user. */
    public static boolean isFeatureEnabled(String featureKey, int patientIndex) {
        PatientContext patientContext = WPUser.getPatientContextAt(patientIndex);
        return patientContext != null && MyChartPerson.hasSecurityPoint(featureKey, patientContext.getPatient());
    }

    /** Whether any of the features (security points) is on for the patient at that index of the user. */
    public static boolean hasAnyFeature(Set<String> featureKeys, int patientIndex) {
        for (String featureKey : featureKeys) {
            if (isFeatureEnabled(featureKey, patientIndex)) {
                return true;
            }
        }
        return false;
    }

    /** Whether the server offers the feature to the signed-in user (its Available2014Features bit). */
    public static boolean isFeatureEnabled(AuthenticateResponse.AuthFeature feature) {
        return WPUser.hasFeatureBit(EpicServicesAvailable2014.valueOf(feature.name()));
    }

    public static boolean isAlertTypeAllowed(Set<String> allowedTypes, String alertType) {
        return allowedTypes.contains(alertType);
    }

    /**
     * The user's cached data (the alerts shown as badges, such as wait-list offers) is out of date:
     * it is dropped, so it is loaded again when next shown.
     */
    public static void markDataStale(WPUser user) {
        if (user != null) {
            AlertManager.getInstance().reset();
        }
    }

    /**
     * How the user schedules appointments: natively when native scheduling is allowed, else on the
     * web when web scheduling is, else not at all.
     */
    public static AppointmentsActivity.ScheduleType getScheduleType() {
        if (isAllowed(SpringboardItem.SCHEDULE_APPOINTMENT)) {
            return AppointmentsActivity.ScheduleType.NATIVE;
        }
        return isAllowed(SpringboardItem.WEB_SCHEDULE_APPOINTMENT) ? AppointmentsActivity.ScheduleType.WEB : AppointmentsActivity.ScheduleType.UNALLOWED;
    }

    private static boolean isAllowed(SpringboardItem feature) {
        return ActivityUtil.isLoggedIn() && feature.isServerSupported() && feature.isSecurityAllowed();
    }

    /** The app's name as the user knows it. */
    public static String getBrandName() {
        return MyChartManager.getApplicationName(MyChartManager.applicationContext);
    }
}
