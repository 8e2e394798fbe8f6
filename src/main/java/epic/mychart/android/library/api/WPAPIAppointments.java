package epic.mychart.android.library.api;

import android.content.Context;
import android.content.Intent;
import androidx.annotation.NonNull;

import epic.mychart.android.library.appointments.Services.AppointmentService;
import epic.mychart.android.library.appointments.FutureAppointmentActivity;
import epic.mychart.android.library.appointments.WebSchedulingActivity;
import epic.mychart.android.library.utilities.ActivityUtil;
import epic.mychart.android.library.scheduling.ScheduleStartActivity;
import epic.mychart.android.library.springboard.SpringboardItem;

/**
 * Access checks and launch intents for the appointment list, a single future appointment, and
 * scheduling. Each intent factory returns null when its access result is not ACCESS_ALLOWED.
 */
public final class WPAPIAppointments {

    private WPAPIAppointments() {}

    // region Access Results

    public static WPAccessResult accessResultForAppointmentsList() {
        if (ActivityUtil.isLoggedIn() == false) {
            return WPAccessResult.NOT_AUTHENTICATED;
        } else if (SpringboardItem.APPOINTMENTS_LIST.isServerSupported() == false) {
            return WPAccessResult.MISSING_SERVER_UPDATE;
        } else if (SpringboardItem.APPOINTMENTS_LIST.isSecurityAllowed() == false) {
            return WPAccessResult.MISSING_SECURITY;
        } else {
            return WPAccessResult.ACCESS_ALLOWED;
        }
    }

    /**
     * Access depends on AppointmentService rather than on a springboard item, so this method never
     * returns MISSING_SERVER_UPDATE.
     */
    public static WPAccessResult accessResultForFutureAppointment() {
        if (ActivityUtil.isLoggedIn() == false) {
            return WPAccessResult.NOT_AUTHENTICATED;
        } else if (AppointmentService.isEnabled() == false) {
            return WPAccessResult.MISSING_SECURITY;
        } else {
            return WPAccessResult.ACCESS_ALLOWED;
        }
    }

    /**
     * Returns ACCESS_ALLOWED if native or web scheduling is allowed, otherwise the access result
     * for native scheduling.
     */
    public static WPAccessResult accessResultForScheduling() {
        WPAccessResult result = accessResultForNativeScheduling();
        if (result == WPAccessResult.ACCESS_ALLOWED) {
            return WPAccessResult.ACCESS_ALLOWED;
        }

        // Web scheduling only acts as a fallback here, and its own failure reason is discarded.
        if (accessResultForWebScheduling() == WPAccessResult.ACCESS_ALLOWED) {
            return WPAccessResult.ACCESS_ALLOWED;
        }

        // Reports why native scheduling is blocked. For example, this returns MISSING_SECURITY
        // even when web scheduling failed with MISSING_SERVER_UPDATE.
        return result;
    }

    /**
     * This is private, so callers only see the combined result from accessResultForScheduling.
     */
    private static WPAccessResult accessResultForNativeScheduling() {
        if (ActivityUtil.isLoggedIn() == false) {
            return WPAccessResult.NOT_AUTHENTICATED;
        } else if (SpringboardItem.SCHEDULE_APPOINTMENT.isServerSupported() == false) {
            return WPAccessResult.MISSING_SERVER_UPDATE;
        } else if (SpringboardItem.SCHEDULE_APPOINTMENT.isSecurityAllowed() == false) {
            return WPAccessResult.MISSING_SECURITY;
        } else {
            return WPAccessResult.ACCESS_ALLOWED;
        }
    }

    private static WPAccessResult accessResultForWebScheduling() {
        if (ActivityUtil.isLoggedIn() == false) {
            return WPAccessResult.NOT_AUTHENTICATED;
        } else if (SpringboardItem.WEB_SCHEDULE_APPOINTMENT.isServerSupported() == false) {
            return WPAccessResult.MISSING_SERVER_UPDATE;
        } else if (SpringboardItem.WEB_SCHEDULE_APPOINTMENT.isSecurityAllowed() == false) {
            return WPAccessResult.MISSING_SECURITY;
        } else {
            return WPAccessResult.ACCESS_ALLOWED;
        }
    }

    // endregion

    // region Intent Factory Methods

    /**
     * Creates an intent to launch the appointments list.
     *
     * @param context
     * @return Intent
     */
    public static Intent makeAppointmentsListIntent(@NonNull Context context) {
        if (WPAPIAppointments.accessResultForAppointmentsList() != WPAccessResult.ACCESS_ALLOWED) {
            return null;
        } else {
            return SpringboardItem.APPOINTMENTS_LIST.makeIntent(context);
        }
    }

    /**
     * Creates an intent to launch the future appointments detail view.
     *
     * @param context
     * @param csn Id for the appointment to be displayed.
     * @return Intent
     */
    public static Intent makeFutureAppointmentIntent(@NonNull Context context, @NonNull String csn) {
        // The csn is not checked here and is passed to FutureAppointmentActivity as given.
        if (WPAPIAppointments.accessResultForFutureAppointment() != WPAccessResult.ACCESS_ALLOWED) {
            return null;
        } else {
            return FutureAppointmentActivity.getIntentForCsn(context, csn);
        }
    }

    /**
     * Creates an intent to the appointment scheduling start flow. This will check whether native scheduling is allowed
     * (first priority) or the web portal is allowed (backup) and then return the corresponding intent. If neither
     * scheduling option is allowed, null is returned.
     *
     * @param context
     * @return Intent
     */
    public static Intent makeSchedulingIntent(@NonNull Context context) {
        // Native scheduling is tried first, so it wins when both are allowed. Keep this order
        // matching accessResultForScheduling so that a non-null intent and ACCESS_ALLOWED always
        // agree.
        if (WPAPIAppointments.accessResultForNativeScheduling() == WPAccessResult.ACCESS_ALLOWED) {
            return ScheduleStartActivity.createIntent(context, ScheduleStartActivity.Mode.Open);
        } else if (WPAPIAppointments.accessResultForWebScheduling() == WPAccessResult.ACCESS_ALLOWED) {
            return new Intent(context, WebSchedulingActivity.class);
        }

        // This returns null exactly when accessResultForScheduling is not ACCESS_ALLOWED.
        return null;

    }

    // endregion
}
