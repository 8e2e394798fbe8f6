/*
 * Keeps the appointments watched for arrival in preferences, each stored as its
 * getEncryptedAppointment string, plus a separate set of snoozed appointment IDs. startMonitoring
 * and scheduleAlarms pass each stored appointment to schedule. schedule either starts
 * AppointmentArrivalService at once when the arrival window is open, or sets an alarm that starts
 * it when the window opens. stopAppointment cancels that alarm and broadcasts a stop for one
 * appointment; snooze stops one appointment and sets a ten-minute alarm, and cancelSnooze
 * schedules it again. Appointments are matched by appointment ID throughout, and startMonitoring
 * writes at most one stored entry per ID.
 */
package epic.mychart.android.library.location;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.brivitra.patientengagement.core.utilities.broadcast.BroadcastManager;

import epic.mychart.android.library.general.AccessResult;
import epic.mychart.android.library.location.models.MonitoredForArrivalAppointment;
import epic.mychart.android.library.location.services.AppointmentArrivalService;
import epic.mychart.android.library.utilities.LocationUtil;
import epic.mychart.android.library.utilities.PreferenceStore;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Keeps the appointments being monitored for arrival, starts {@link AppointmentArrivalService} for them
 * when their arrival window opens (alarms for the ones still to come) and stops it again.
 */
public class AppointmentArrivalMonitoringManager {

    /**
     * Preference key of the string set holding one encoded appointment for each monitored
     * appointment.
     */
    private static final String MONITORED_APPOINTMENTS_KEY = "wp_arrival_monitored_appointments";
    /**
     * Preference key of the string set of snoozed appointment IDs; these appointments stay in the
     * monitored set but are not scheduled.
     */
    private static final String SNOOZED_APPOINTMENTS_KEY = "wp_arrival_snoozed_appointments";
    /**
     * Action of the broadcast sent by stopAppointment, which carries the encoded appointment under
     * EXTRA_ENCRYPTED_APPOINTMENT.
     */
    private static final String ACTION_STOP_MONITORING_APPOINTMENT = "epic.mychart.android.library.broadcast.AppointmentArrivalService#ACTION_APPOINTMENT_ARRIVAL_STOP_MONITORING_APPOINTMENT";
    /**
     * Package-visible extra key for the encoded appointment, used both in the service start intent
     * and in the stop broadcast.
     */
    static final String EXTRA_ENCRYPTED_APPOINTMENT = "AppointmentLocationManager#EXTRA_APPOINTMENT_ARRIVAL_ENCRYPTED_APPOINTMENT";
    /**
     * 10 × 60 × 1000 = 600,000 ms, so a snooze lasts ten minutes.
     */
    private static final long SNOOZE_MILLIS = 10 * 60 * 1000;

    private AppointmentArrivalMonitoringManager() {
    }

    /**
     * Decodes every stored string into a new list in the stored set's iteration order, unsorted. A
     * string that doesn't decode comes back with only its ID set and an arrival time of 0.
     */
    public static List<MonitoredForArrivalAppointment> getMonitoredAppointments(Context context) {
        List<MonitoredForArrivalAppointment> appointments = new ArrayList<>();
        for (String encrypted : PreferenceStore.getStringSet(MONITORED_APPOINTMENTS_KEY)) {
            appointments.add(new MonitoredForArrivalAppointment(encrypted));
        }
        return appointments;
    }

    /**
     * @return The monitored appointment whose arrival window ends first, or null if none is monitored.
     */
    public static MonitoredForArrivalAppointment getMonitoredAppointment(Context context) {
        // The smallest window end wins, and on a tie the one iterated first stays because the
        // comparison is strict. An appointment with an unknown end has arrival time 0 and so comes
        // first.
        MonitoredForArrivalAppointment first = null;
        for (MonitoredForArrivalAppointment appt : getMonitoredAppointments(context)) {
            if (first == null || appt.getArrivalTime() < first.getArrivalTime()) {
                first = appt;
            }
        }
        return first;
    }

    /**
     * @param includeEnded whether an appointment whose arrival window has already ended is returned too.
     */
    public static MonitoredForArrivalAppointment getMonitoredAppointment(Context context, String appointmentId, boolean includeEnded) {
        for (MonitoredForArrivalAppointment appt : getMonitoredAppointments(context)) {
            // The match needs a non-null stored ID. Without includeEnded, an appointment whose
            // window ended before now is skipped: with a window end of 10:30, a call at 10:31
            // returns null.
            if (appt.getAppointmentId() != null && appt.getAppointmentId().equals(appointmentId)
                    && (includeEnded || appt.getArrivalTime() >= System.currentTimeMillis())) {
                return appt;
            }
        }
        return null;
    }

    /**
     * Adds the appointment to the monitored ones and starts or schedules its monitoring.
     */
    static void startMonitoring(Context context, MonitoredForArrivalAppointment appt) {
        // Any stored entry with the same ID is dropped first, so monitoring an appointment again
        // replaces its older data rather than adding a second entry.
        Set<String> stored = removeStored(context, appt.getAppointmentId());
        stored.add(appt.getEncryptedAppointment());
        PreferenceStore.putStringSet(MONITORED_APPOINTMENTS_KEY, stored);
        // A snoozed appointment is stored but not scheduled here; its snooze alarm or cancelSnooze
        // schedules it later.
        if (!PreferenceStore.getStringSet(SNOOZED_APPOINTMENTS_KEY).contains(appt.getAppointmentId())) {
            schedule(context, appt);
        }
    }

    public static void stopMonitoring(Context context) {
        if (context == null) {
            return;
        }
        // Alarms are cancelled while the stored set can still be read, so this loop must run
        // before the keys are removed.
        for (MonitoredForArrivalAppointment appt : getMonitoredAppointments(context)) {
            stopAppointment(context, appt);
        }
        PreferenceStore.remove(MONITORED_APPOINTMENTS_KEY);
        PreferenceStore.remove(SNOOZED_APPOINTMENTS_KEY);
        context.stopService(new Intent(context, AppointmentArrivalService.class));
    }

    public static void stopMonitoring(Context context, String appointmentId) {
        if (context == null) {
            return;
        }
        // includeEnded is true so an appointment whose window has already ended can still have its
        // alarm cancelled and be removed.
        MonitoredForArrivalAppointment appt = getMonitoredAppointment(context, appointmentId, true);
        if (appt != null) {
            stopAppointment(context, appt);
            PreferenceStore.putStringSet(MONITORED_APPOINTMENTS_KEY, removeStored(context, appointmentId));
        }
    }

    /**
     * Called when arrival may not be used. Monitoring is marked as stopped so it starts over once access is back.
     */
    public static void handleAccessResult(Context context, AccessResult accessResult) {
        // Any result other than ACCESS_ALLOWED turns tracking off, which also clears
        // AppointmentLocationManager's cache flag so the next start reloads appointments.
        if (accessResult != AccessResult.ACCESS_ALLOWED) {
            AppointmentLocationManager.setLocationTrackingEnabled(false);
        }
    }

    /**
     * Stops monitoring the appointment for a while; an alarm starts it again afterwards.
     */
    public static void snooze(Context context, MonitoredForArrivalAppointment appt) {
        if (context == null || appt == null) {
            return;
        }
        // The stored copy replaces the passed object, so the cancel and the broadcast use the
        // stored encoded string; an appointment that isn't monitored is not snoozed.
        appt = getMonitoredAppointment(context, appt.getAppointmentId(), true);
        if (appt == null) {
            return;
        }
        stopAppointment(context, appt);
        // The ID joins the snoozed set, so startMonitoring and scheduleAlarms skip scheduling it
        // until the snooze ends.
        Set<String> snoozed = PreferenceStore.getStringSet(SNOOZED_APPOINTMENTS_KEY);
        snoozed.add(appt.getAppointmentId());
        PreferenceStore.putStringSet(SNOOZED_APPOINTMENTS_KEY, snoozed);
        // The alarm uses the same request code as the window-start alarm for this ID, so it takes
        // that pending intent; an appointment snoozed at 10:00 starts again at 10:10.
        setAlarm(context, appt, System.currentTimeMillis() + SNOOZE_MILLIS);
    }

    /**
     * Ends a snooze and starts monitoring the appointment again.
     */
    static void cancelSnooze(Context context, String appointmentId) {
        // The ID leaves the snoozed set even when the appointment is no longer monitored.
        Set<String> snoozed = PreferenceStore.getStringSet(SNOOZED_APPOINTMENTS_KEY);
        snoozed.remove(appointmentId);
        PreferenceStore.putStringSet(SNOOZED_APPOINTMENTS_KEY, snoozed);
        // includeEnded is false, so an appointment whose window has ended is not started again.
        MonitoredForArrivalAppointment appt = getMonitoredAppointment(context, appointmentId, false);
        if (appt != null) {
            schedule(context, appt);
        }
    }

    /**
     * Starts monitoring for each appointment whose window is open and sets alarms for the later ones.
     * Appointments whose window has ended are dropped.
     */
    public static void scheduleAlarms(Context context) {
        // The kept set is built fresh and written at the end, so ended entries are removed from
        // storage, including undecodable ones with arrival time 0.
        Set<String> kept = new HashSet<>();
        for (MonitoredForArrivalAppointment appt : getMonitoredAppointments(context)) {
            if (appt.getArrivalTime() >= System.currentTimeMillis()) {
                kept.add(appt.getEncryptedAppointment());
                if (PreferenceStore.getStringSet(SNOOZED_APPOINTMENTS_KEY).contains(appt.getAppointmentId())) {
                    // A reboot or an update drops the snooze's alarm: the snooze runs again from now.
                    setAlarm(context, appt, System.currentTimeMillis() + SNOOZE_MILLIS);
                } else {
                    // Not snoozed: the appointment starts now if its window is open, otherwise it
                    // gets an alarm for the window start.
                    schedule(context, appt);
                }
            }
        }
        PreferenceStore.putStringSet(MONITORED_APPOINTMENTS_KEY, kept);
    }

    private static void schedule(Context context, MonitoredForArrivalAppointment appt) {
        // An ended window, or an unknown end of 0, which is always in the past, is neither started
        // nor given an alarm.
        if (appt.getArrivalTime() < System.currentTimeMillis()) {
            return;
        }
        // Inside the window the service starts now. From Android O a foreground start is used,
        // because that release restricts starting services from the background.
        if (appt.isReadyForArrival()) {
            Intent intent = createServiceIntent(context, appt);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        } else {
            // Before the window, the alarm fires at the window start, which falls back to the
            // appointment start when no window start is known.
            setAlarm(context, appt, appt.getArrivalWindowStartTime().getTime());
        }
    }

    private static void setAlarm(Context context, MonitoredForArrivalAppointment appt, long triggerAtMillis) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            return;
        }
        PendingIntent operation = createAlarmIntent(context, appt);
        // Exact alarms are used only when the app may schedule them, and the inexact alarm may
        // fire somewhat later. Both use wall-clock RTC time, wake the device and fire in Doze.
        if (LocationUtil.canScheduleExactAlarms(context)) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMillis, operation);
        } else {
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMillis, operation);
        }
    }

    private static PendingIntent createAlarmIntent(Context context, MonitoredForArrivalAppointment appt) {
        Intent intent = createServiceIntent(context, appt);
        // The request code is the ID's hash, so each ID has its own pending intent and a later set
        // or cancel for the same ID finds it; a null ID uses 0.
        int requestCode = appt.getAppointmentId() != null ? appt.getAppointmentId().hashCode() : 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // FLAG_UPDATE_CURRENT puts the newest encoded appointment into an existing pending
            // intent, and FLAG_IMMUTABLE keeps whoever receives it from changing its intent.
            return PendingIntent.getForegroundService(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }
        return PendingIntent.getService(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static Intent createServiceIntent(Context context, MonitoredForArrivalAppointment appt) {
        Intent intent = new Intent(context, AppointmentArrivalService.class);
        intent.putExtra(EXTRA_ENCRYPTED_APPOINTMENT, appt.getEncryptedAppointment());
        return intent;
    }

    /**
     * Cancels the appointment's alarm and tells a running service to drop its geofence or beacon search.
     */
    private static void stopAppointment(Context context, MonitoredForArrivalAppointment appt) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            alarmManager.cancel(createAlarmIntent(context, appt));
        }
        // Only the alarm is cancelled directly; a running service learns of the stop through this
        // broadcast, which names the appointment by its encoded string.
        Intent intent = new Intent(ACTION_STOP_MONITORING_APPOINTMENT);
        intent.putExtra(EXTRA_ENCRYPTED_APPOINTMENT, appt.getEncryptedAppointment());
        BroadcastManager.sendBroadcast(context, intent);
    }

    private static Set<String> removeStored(Context context, String appointmentId) {
        Set<String> kept = new HashSet<>();
        for (String encrypted : PreferenceStore.getStringSet(MONITORED_APPOINTMENTS_KEY)) {
            // Each entry is decoded to read its ID, and an undecodable entry compares by its raw
            // string. The result is a new set without that ID, which callers add to or write back.
            String id = new MonitoredForArrivalAppointment(encrypted).getAppointmentId();
            if (id == null || !id.equals(appointmentId)) {
                kept.add(encrypted);
            }
        }
        return kept;
    }
}
