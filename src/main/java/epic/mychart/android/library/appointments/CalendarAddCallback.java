/*
 * Handles the user's choice from the calendar dialog that the appointment details screen opens.
 * Choosing to add builds a calendar intent for the stored appointment, with or without details,
 * and starts it from the stored fragment. Cancelling does nothing.
 */
package epic.mychart.android.library.appointments;

import android.app.Activity;
import android.content.Intent;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.dialogs.AlertDialogHelper;
import epic.mychart.android.library.utilities.CalendarUtil;

class CalendarAddCallback implements CalendarUtil.CalendarCallback {
    final Activity activity;
    final Appointment appointment;
    final FutureAppointmentFragment fragment;

    CalendarAddCallback(FutureAppointmentFragment outer, Activity activity, Appointment appointment, FutureAppointmentFragment target1) {
        this.activity = activity;
        this.appointment = appointment;
        this.fragment = target1;
    }

    @Override
    public void onAddToCalendar(boolean includeDetails) {
        Intent calendarIntent = CalendarUtil.createCalendarIntent(activity, appointment, includeDetails);
        // If starting the intent throws for any reason, for example when no app can handle it, a
        // no-calendar alert is shown instead of the screen crashing.
        try {
            fragment.startActivity(calendarIntent);
        }
        catch (Exception ex) {
            AlertDialogHelper.showAlert(activity, R.string.wp_futureappointment_alert_nocalendar_message);
        }
    }
	
    // Implement CalendarCallback.
    @Override
    public void onCancel() {
        // Nothing to do.
    }
}
