/*
 * Builds a calendar-insert intent for an appointment and asks the user which kind to build.
 * showCalendarDialog hands its callback a boolean, which matches the includeDetails parameter of
 * createCalendarIntent, or calls onCancel if the dialog is dismissed. createCalendarIntent reads
 * the proxy state, the selected patient and the brand name from AppSettings.
 */
package epic.mychart.android.library.utilities;

import android.app.Activity;
import android.content.Intent;
import android.provider.CalendarContract;

import androidx.appcompat.app.AlertDialog;

import java.util.Date;
import java.util.TimeZone;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.DisplayManagers.AppointmentDisplayManager;
import epic.mychart.android.library.appointments.Models.Appointment;

/**
 * Adds an appointment to the device's calendar, as a detailed event or as a summary that names
 * neither the visit nor the provider.
 */
public final class CalendarUtil {

    /** Hears the user's choice in the add-to-calendar dialog. */
    public interface CalendarCallback {
        /** @param includeDetails true for the detailed event, false for the summary. */
        void onAddToCalendar(boolean includeDetails);

        void onCancel();
    }

    private CalendarUtil() {
    }

    /** Asks whether the calendar event should carry the appointment's details or only a summary. */
    public static void showCalendarDialog(Activity activity, CalendarCallback callback) {
        // Item order matters: the details entry sits at index 0, so which == 0 means
        // includeDetails is true, and swapping the two entries would invert the user's choice.
        String[] actionTitles = new String[]{
                activity.getString(R.string.wp_futureappointment_alert_addtocalendar_details),
                activity.getString(R.string.wp_futureappointment_alert_addtocalendar_summary)
        };
        // Picking an item calls only onAddToCalendar; dismissing the dialog without a choice calls
        // only onCancel.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.wp_futureappointment_addtocalendar)
                .setItems(actionTitles, (dialog, which) -> callback.onAddToCalendar(which == 0))
                .setOnCancelListener(dialog -> callback.onCancel())
                .show();
    }

    /**
     * The calendar insert intent for the appointment: a detailed event names the visit, the
     * provider (and the patient in a proxy session), the address, phone and instructions; a summary
     * event has a generic title. Without an arrival time (TBD or surgery) it is an all-day event.
     */
    public static Intent createCalendarIntent(Activity activity, Appointment appointment, boolean includeDetails) {
        Date date = appointment.getDateTime();
        TimeZone timeZone = appointment.getTimeZone();
        // A TBD time or a surgery visit has no fixed arrival, so the event becomes all-day and
        // starts at DateUtil.getAllDayStart of the date in the appointment's time zone.
        boolean hasArrivalTime = !appointment.isTimeTbd() && !appointment.isSurgeryVisit();
        long startTime = hasArrivalTime ? date.getTime() : DateUtil.getAllDayStart(date, timeZone);
        // A duration of 0 puts no end time or DURATION on the intent.
        int duration = appointment.canDisplayDuration() ? appointment.getDurationMinutes() : 0;

        String title;
        String location = "";
        StringBuilder description = new StringBuilder();
        // Arrival text leads both kinds of description. Each later part adds a newline only when
        // text already precedes it, so the description never starts with a blank line.
        String arrivalText = hasArrivalTime ? AppointmentDisplayManager.getArrivalTimeText(activity, appointment) : null;
        if (!StringUtil.isNullOrWhitespace(arrivalText)) {
            description.append(arrivalText);
        }
        if (includeDetails) {
            // In a proxy session the title also names the selected patient, passed as the third
            // format argument.
            title = AppSettings.isProxySession()
                    ? activity.getString(R.string.wp_futureappointment_event_title_proxy, appointment.getDisplayTitle(activity), appointment.getPrimaryProvider().getName(), AppSettings.getCurrentPatient().getName())
                    : activity.getString(R.string.wp_futureappointment_event_title, appointment.getDisplayTitle(activity), appointment.getPrimaryProvider().getName());
            // A telemedicine visit gets no address, so location stays empty and EVENT_LOCATION is
            // never set.
            if (!appointment.isTelemedicine()) {
                location = appointment.getPrimaryProvider().getDepartment().getDisplayAddress();
            }
            String phoneNumber = appointment.getPrimaryProvider().getDepartment().getPhone();
            if (!StringUtil.isNullOrWhitespace(phoneNumber)) {
                if (description.length() > 0) {
                    description.append("\n");
                }
                description.append(activity.getString(R.string.wp_futureappointment_event_description_phone, phoneNumber));
            }
            String patientInstruction = appointment.getPatientInstruction();
            if (!StringUtil.isNullOrWhitespace(patientInstruction)) {
                if (description.length() > 0) {
                    description.append("\n");
                }
                description.append(patientInstruction);
            }
        } else {
            // The summary names neither the visit nor the provider; its description only names the
            // app brand.
            title = activity.getString(R.string.wp_futureappointment_event_title_lowdetail);
            if (description.length() > 0) {
                description.append("\n");
            }
            description.append(activity.getString(R.string.wp_futureappointment_event_description_lowdetail, AppSettings.getBrandName()));
        }

        // ACTION_EDIT with the event item type opens a prefilled event editor, so the user
        // confirms the event before it is saved.
        Intent intent = new Intent(Intent.ACTION_EDIT);
        intent.setType("vnd.android.cursor.item/event");
        intent.putExtra(CalendarContract.Events.TITLE, title);
        intent.putExtra(CalendarContract.Events.DESCRIPTION, description.toString());
        intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, startTime);
        intent.putExtra(CalendarContract.Events.DTSTART, startTime);
        // An all-day event gets no end time or duration even when the appointment has a duration.
        if (!hasArrivalTime) {
            intent.putExtra(CalendarContract.Events.ALL_DAY, true);
        } else if (duration > 0) {
            // Minutes become milliseconds: for example, a 30-minute visit ends 1,800,000 ms after
            // the start, and DURATION becomes "PT30M".
            long endTime = startTime + 60000L * duration;
            intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endTime);
            intent.putExtra(CalendarContract.Events.DTEND, endTime);
            intent.putExtra(CalendarContract.Events.DURATION, "PT" + duration + "M");
        }
        // Without a time zone, no EVENT_TIMEZONE extra is put on the intent.
        if (timeZone != null) {
            intent.putExtra(CalendarContract.Events.EVENT_TIMEZONE, timeZone.getID());
        }
        if (!StringUtil.isNullOrWhitespace(location)) {
            intent.putExtra(CalendarContract.Events.EVENT_LOCATION, location);
        }
        return intent;
    }
}
