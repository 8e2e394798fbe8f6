package epic.mychart.android.library.location;

import android.content.Context;
import android.content.Intent;
import android.location.Location;

import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.broadcast.BroadcastManager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ResolvableApiException;

import epic.mychart.android.library.api.enums.WPAPIAppointmentArrivalStatus;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.Services.AppointmentService;
import epic.mychart.android.library.customobjects.MyChartError;
import epic.mychart.android.library.general.AccessResult;
import epic.mychart.android.library.general.WPPatient;
import epic.mychart.android.library.general.WPUser;
import epic.mychart.android.library.location.activities.AppointmentArrivalCheckInActivity;
import epic.mychart.android.library.location.interfaces.ArrivalLocationListener;
import epic.mychart.android.library.location.models.CheckInData;
import epic.mychart.android.library.location.models.MonitoredForArrivalAppointment;
import epic.mychart.android.library.utilities.LocationUtil;
import epic.mychart.android.library.utilities.PreferenceStore;
import epic.mychart.android.library.utilities.TextUtil;
import epic.mychart.android.library.utilities.XmlUtils;

import java.util.Date;
import java.util.List;

/**
 * Decides whether appointment arrival may be used, loads the appointments to monitor and hands them to
 * {@link AppointmentArrivalMonitoringManager}, and opens the check-in workflow when an arrival is detected.
 */
public class AppointmentLocationManager {

    private static final String ACTION_APPOINTMENT_ARRIVAL_STATUS_CHANGED = "epic.mychart.android.library.broadcast.AppointmentLocationManager#ACTION_APPOINTMENT_ARRIVAL_STATUS_CHANGED";
    private static final String ARRIVAL_BLACKLIST_KEY = "wp_arrival_blacklist";

    /**
     * Told how a check-in workflow opened for an arrival ended.
     */
    public interface CheckInWorkflowListener {
        void didFinishCheckInWorkflow(WPAPIAppointmentArrivalStatus status);

        void didCancelCheckInWorkflow();
    }

    private static final AppointmentLocationManager instance = new AppointmentLocationManager();

    private static Context appContext;
    private static CheckInWorkflowListener checkInListener;
    private static boolean monitoring;
    private static boolean cacheValid;
    private static boolean checkInActive;
    private static boolean monitoringPaused;
    private static boolean arrivalPromptPending;
    private static boolean checkInWorkflowShown;

    public static AppointmentLocationManager getInstance() {
        return instance;
    }

    /**
     * @return Whether the arrival feature may run now, and if not, why not.
     */
    public static AccessResult getAccessResult(Context context) {
        if (context == null || WPUser.getCurrentUser() == null) {
            return AccessResult.NOT_AUTHENTICATED;
        }
        if (!LocationUtil.isArrivalEnabledForAnyUser()) {
            return AccessResult.MISSING_SECURITY;
        }
        // Geofencing needs Google Play services.
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) != ConnectionResult.SUCCESS) {
            return AccessResult.MISSING_CLIENT_COMPONENT;
        }
        if (!LocationUtil.isArrivalFeatureEnabled()) {
            return AccessResult.FEATURE_SETTING_DISABLED;
        }
        if (!LocationUtil.hasArrivalPermissions(context) || !LocationUtil.isArrivalAvailable(context)) {
            return AccessResult.MISSING_APP_PERMISSION;
        }
        return AccessResult.ACCESS_ALLOWED;
    }

    public static boolean isMonitoring() {
        return monitoring;
    }

    public static void startMonitoring(Context context) {
        appContext = context.getApplicationContext();
        monitoring = true;
        monitoringPaused = false;
        refreshAppointments(true);
    }

    /**
     * Starts or stops monitoring to match the current access result.
     */
    public static void refreshState(Context context) {
        AccessResult result = getAccessResult(context);
        if (result != AccessResult.ACCESS_ALLOWED) {
            AppointmentArrivalMonitoringManager.stopMonitoring(context);
            AppointmentArrivalMonitoringManager.handleAccessResult(context, result);
        } else if (!isMonitoring()) {
            startMonitoring(context);
        }
    }

    /**
     * Loads the future appointments of every patient allowed to self arrive and monitors the ones that can be.
     *
     * @param force reload even though the loaded appointments are still current.
     */
    public static void refreshAppointments(boolean force) {
        final Context context = appContext;
        if (context == null || !monitoring || (cacheValid && !force)) {
            return;
        }
        cacheValid = true;
        List<WPPatient> patients = WPPatient.getPatients();
        for (int i = 0; i < patients.size(); i++) {
            if (!LocationUtil.isArrivalAllowed(patients.get(i))) {
                continue;
            }
            final int proxyIndex = i;
            AppointmentService.loadFutureAppointments(proxyIndex, new AppointmentService.FutureAppointmentsCallback() {
                @Override
                public void onLoaded(String response) {
                    List<?> appointments = XmlUtils.parseObject(response, "Appointment", Appointment.class).getItems();
                    for (Object item : appointments) {
                        Appointment appointment = (Appointment) item;
                        if (LocationUtil.canMonitorAppointment(appointment)) {
                            AppointmentArrivalMonitoringManager.startMonitoring(context, new MonitoredForArrivalAppointment(appointment, proxyIndex));
                        }
                    }
                }

                @Override
                public void onError(@Nullable MyChartError error) {
                    cacheValid = false;
                }
            });
        }
    }

    public static void setCacheValid(boolean valid) {
        cacheValid = valid;
    }

    /**
     * The arrival status of an appointment changed elsewhere; false makes the next refresh reload.
     */
    public static void setArrivalStatus(boolean current) {
        cacheValid = cacheValid && current;
    }

    public static void setLocationTrackingEnabled(boolean enabled) {
        monitoring = enabled;
        if (!enabled) {
            cacheValid = false;
        }
    }

    /**
     * Stops all monitoring; it starts over the next time {@link #startMonitoring(Context)} runs.
     */
    public static void clearMonitoring(Context context) {
        AppointmentArrivalMonitoringManager.stopMonitoring(context);
        setLocationTrackingEnabled(false);
    }

    public static void setCheckInActive(boolean active) {
        checkInActive = active;
    }

    public static void setMonitoringPaused(boolean paused) {
        monitoringPaused = paused;
    }

    public static void setArrivalPromptPending(boolean pending) {
        arrivalPromptPending = pending;
    }

    public static void setCheckInWorkflowShown(boolean shown) {
        checkInWorkflowShown = shown;
    }

    @Nullable
    public static CheckInWorkflowListener getCheckInListener() {
        return checkInListener;
    }

    /**
     * The check-in workflow closed: arrival may be reported again and the arrival status may have changed.
     */
    public static void onCheckInWorkflowComplete(Context context) {
        checkInActive = false;
        monitoringPaused = false;
        if (context != null) {
            BroadcastManager.sendBroadcastAction(context, ACTION_APPOINTMENT_ARRIVAL_STATUS_CHANGED);
        }
    }

    public static void cancelSnooze(Context context, String checkInId) {
        if (context != null) {
            AppointmentArrivalMonitoringManager.cancelSnooze(context, checkInId);
        }
    }

    /**
     * Records the user's answer to the arrival prompt. Null means the prompt was declined.
     */
    public static void updateArrivalSetting(Context context, @Nullable Boolean enabled) {
        LocationUtil.setArrivalPromptShown();
        if (enabled != null) {
            LocationUtil.setArrivalEnabled(enabled);
        }
        refreshState(context);
    }

    /**
     * @return A listener that turns the arrival feature on once the device location connects.
     */
    public static ArrivalLocationListener getLocationListener(final Context context) {
        final Context listenerContext = context.getApplicationContext();
        return new ArrivalLocationListener() {
            @Override
            public void onLocationChanged(Location location) {
            }

            @Override
            public void onConnected() {
                updateArrivalSetting(listenerContext, true);
            }

            @Override
            public void onConnectionSuspended() {
            }

            @Override
            public void onConnectionFailed(ResolvableApiException resolvable) {
                updateArrivalSetting(listenerContext, false);
            }
        };
    }

    /**
     * Builds the intent that opens the check-in workflow for the appointment.
     */
    public static Intent createArrivalIntent(Context context, String checkInId, MonitoredForArrivalAppointment appt,
                                             WPPatient patient, boolean bluetoothBeacons, boolean userInitiated) {
        PatientContext patientContext = patient != null ? WPUser.Companion.createPatientContext(patient) : null;
        CheckInData checkInData = new CheckInData(checkInId, LocationUtil.hasLocation(appt), new Date(), patient,
                bluetoothBeacons, userInitiated, LocationUtil.hasLocation(appt), appt);
        return AppointmentArrivalCheckInActivity.createIntent(context, patientContext, checkInData);
    }

    /**
     * An arrival at the appointment's location was detected: opens the check-in workflow unless one is
     * already open, monitoring is paused or the appointment was turned away before.
     */
    public void reportArrival(Context context, MonitoredForArrivalAppointment appt) {
        if (context == null || appt == null || checkInActive || monitoringPaused
                || PreferenceStore.getStringSet(ARRIVAL_BLACKLIST_KEY).contains(appt.getAppointmentId())
                || WPUser.getCurrentUser() == null) {
            return;
        }
        WPPatient patient = WPUser.getCurrentUser().getPatientAt(appt.getProxyIndex());
        if (patient == null) {
            return;
        }
        checkInActive = true;
        arrivalPromptPending = true;
        Intent intent = createArrivalIntent(context, appt.getAppointmentId(), appt, patient,
                !TextUtil.isNullOrEmpty(appt.getBeaconUuid()), false);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
