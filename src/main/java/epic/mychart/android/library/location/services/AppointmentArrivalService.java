/*
 * Runs as a location-type foreground service that watches for the user reaching appointment
 * locations, using a GPS geofence or a Bluetooth beacon search depending on each appointment.
 * onStartCommand decodes an appointment from an intent extra and shows the foreground
 * notification. If the last known location is already inside the location and the appointment is
 * ready, it reports the arrival at once; otherwise it registers a geofence with high-accuracy
 * location updates, and it starts a beacon search for beacon appointments. Geofence and
 * stop-monitoring broadcasts return through a receiver registered in onCreate, and detections from
 * either path go to reportArrival on the shared location manager. One Timer, kept for the latest
 * arrival time seen so far, ends the service at that time, and onDestroy releases the receiver,
 * timer, location updates and beacon listeners.
 */
package epic.mychart.android.library.location.services;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.content.res.Resources;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.brivitra.patientengagement.bluetooth.BeaconScanner;
import com.brivitra.patientengagement.bluetooth.BluetoothBeaconSearch;
import com.brivitra.patientengagement.bluetooth.BluetoothDeviceListener;
import com.brivitra.patientengagement.core.permissions.PermissionGroup;
import com.brivitra.patientengagement.core.permissions.PermissionUtil;
import com.brivitra.patientengagement.core.utilities.broadcast.BroadcastGlobalsKt;
import com.brivitra.patientengagement.core.utilities.broadcast.BroadcastManager;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import epic.mychart.android.library.R;
import epic.mychart.android.library.location.AppointmentArrivalMonitoringManager;
import epic.mychart.android.library.location.AppointmentLocationManager;
import epic.mychart.android.library.location.DeviceLocationProvider;
import epic.mychart.android.library.location.models.MonitoredForArrivalAppointment;
import epic.mychart.android.library.utilities.LocationUtil;
import epic.mychart.android.library.utilities.NotificationUtil;
import epic.mychart.android.library.utilities.TextUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A Service that physically tries to detect arrivals at locations.
 */
public class AppointmentArrivalService extends Service implements BluetoothDeviceListener {
    private static final String logTag = AppointmentArrivalService.class.getName();

    /**
     * The two action strings must match between createGeofencePendingIntent and buildIntentFilter,
     * or geofence and stop broadcasts never reach arrivalReceiver.
     */
    private static final String ACTION_APPOINTMENT_ARRIVAL_STOP_MONITORING_APPOINTMENT = "epic.mychart.android.library.broadcast.AppointmentArrivalService#ACTION_APPOINTMENT_ARRIVAL_STOP_MONITORING_APPOINTMENT";
    private static final String ACTION_APPOINTMENT_ARRIVAL_GEOFENCE_TRIGGERED = "epic.mychart.android.library.broadcast.AppointmentArrivalService#ACTION_APPOINTMENT_ARRIVAL_GEOFENCE_TRIGGERED";
    /**
     * Extra key carrying the encrypted appointment string; onStartCommand,
     * handleStopMonitoringIntent and the geofence PendingIntent all use it.
     */
    private static final String EXTRA_APPOINTMENT_ARRIVAL_ENCRYPTED_APPOINTMENT = "AppointmentLocationManager#EXTRA_APPOINTMENT_ARRIVAL_ENCRYPTED_APPOINTMENT";
    /**
     * Every startForeground call uses this one id, so each new notification replaces the one
     * already shown.
     */
    private static final int APPT_ARRIVAL_NOTIFICATION_ID = 18420;

    /**
     * Atomic because the arrival TimerTask reads it on the Timer's own thread while onStartCommand
     * writes it on the main thread.
     */
    private final AtomicBoolean monitoringActive = new AtomicBoolean(false);

    /**
     * Shared exit path for start requests that carry no usable appointment, need no monitoring, or
     * have already reported an arrival; it always returns START_NOT_STICKY.
     */
    private int handleNullIntent() {
        // Stops only while no arrival timer has ever been scheduled. Otherwise the service keeps
        // running until the timer fires. Exceptions from entering the foreground are swallowed,
        // and the service still stops.
        if (scheduledArrivalTime == 0) {
            if (monitoringActive.get()) {
                stopSelf();
            } else {
                try {
                    // Enter the foreground before the service stops itself
                    startForegroundNotification(APPT_ARRIVAL_NOTIFICATION_ID, NotificationUtil.buildAppointmentArrivalNotification(this, false, appointmentId));
                    stopSelf();
                } catch (Exception e) {
                    stopSelf();
                }
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Maps the three specific geofence status codes to their own string resources; any other code,
     * including unknown ones, gets the generic message.
     */
    private static String getGeofenceErrorMessage(Context context, int errorCode) {
        Resources mResources = context.getResources();
        String result;
        switch (errorCode) {
            case GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE:
                result = mResources.getString(R.string.wp_geofence_not_available_error);
                break;
            case GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES:
                result = mResources.getString(R.string.wp_geofence_too_many_fence_error);
                break;
            case GeofenceStatusCodes.GEOFENCE_TOO_MANY_PENDING_INTENTS:
                result = mResources.getString(R.string.wp_geofence_too_many_pendingintent_error);
                break;
            default:
                result = mResources.getString(R.string.wp_geofence_generic_error);
                break;
        }
        return result;
    }

    // Arrival time scheduling
    private long scheduledArrivalTime;
    /**
     * Starts empty, so a null intent that arrives before any appointment builds its notification
     * with an empty id.
     */
    private String appointmentId = "";
    private TimerTask arrivalTimer;
    private Timer timer;

    /**
     * The task fires once at the scheduled arrival time on the Timer thread; if monitoring was
     * active, it also removes the location updates that addGeofence requested.
     */
    private TimerTask createArrivalTimerTask(final String appointmentId) {
        return new TimerTask() {
            @Override
            public void run() {
                //(run on another thread)
                if (monitoringActive.get()) {
                    // Already monitoring in the foreground: stop the service and the location updates
                    stopSelf();
                    locationClient.removeLocationUpdates(locationCallback);
                } else {
                    startForegroundNotification(APPT_ARRIVAL_NOTIFICATION_ID, NotificationUtil.buildAppointmentArrivalNotification(AppointmentArrivalService.this, false, appointmentId));
                    stopSelf();
                }
            }
        };
    }

    public void setMonitoringActive(boolean monitoringActive) {
        this.monitoringActive.set(monitoringActive);
    }

    private void startForegroundNotification(final int notificationID, final Notification notification) {
        startForeground(notificationID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
    }

    /**
     * Only enter and dwell transitions count, and only the first triggering geofence is used. Its
     * request id is passed as the appointment id to look up the monitored appointment before
     * reporting the arrival.
     */
    private void handleGeofenceEvent(Context context, Intent intent) {
        if (intent != null) {
            GeofencingEvent event = GeofencingEvent.fromIntent(intent);
            if (event != null) {
                if (!event.hasError()) {
                    int transition = event.getGeofenceTransition();
                    // Entering or dwelling in the geofence counts as an arrival
                    if (transition == Geofence.GEOFENCE_TRANSITION_ENTER ||
                            transition == Geofence.GEOFENCE_TRANSITION_DWELL) {

                        List<Geofence> triggeringGeofences = event.getTriggeringGeofences();
                        if (triggeringGeofences != null && triggeringGeofences.isEmpty() == false) {
                            String appointmentID = triggeringGeofences.get(0).getRequestId();
                            MonitoredForArrivalAppointment appt = AppointmentArrivalMonitoringManager.getMonitoredAppointment(this, appointmentID, true);
                            AppointmentLocationManager.getInstance().reportArrival(context, appt);
                        }
                    }
                } else {
                    int errorCode = event.getErrorCode();
                    String errorMessage = getGeofenceErrorMessage(this, errorCode);
                    Log.e(logTag, errorMessage);
                }
            }
        }
    }

    /**
     * Reuses the lazily created client. With the initial trigger set to ENTER and DWELL, a device
     * already inside the fence gets an event as soon as the fence is added, instead of waiting for
     * a later crossing.
     */
    private void addGeofence(MonitoredForArrivalAppointment appt) {
        if (geofencingClient == null) {
            geofencingClient = LocationServices.getGeofencingClient(this);
        }

        // No geofence once the arrival window has ended (getGeofence gives null).
        Geofence geofence = appt.getGeofence();
        if (geofence != null && LocationUtil.hasLocationAccess(this)) {
            GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
            builder.addGeofence(geofence);
            builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER | GeofencingRequest.INITIAL_TRIGGER_DWELL);
            // The PendingIntent broadcasts ACTION_APPOINTMENT_ARRIVAL_GEOFENCE_TRIGGERED back to
            // this service's own receiver.
            geofencingClient.addGeofences(builder.build(), createGeofencePendingIntent(appt));
            try {
                // Looper.myLooper() is the main looper here, because this runs from
                // onStartCommand. A SecurityException from missing location permission is
                // swallowed, so the geofence stays registered without active updates.
                locationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());
            } catch (SecurityException e) {

            }
        }
    }

    /**
     * Empty or null major/minor values become null. A non-numeric value makes Integer.parseInt
     * throw NumberFormatException, which escapes this method.
     */
    private BluetoothBeaconSearch buildBluetoothRequest(MonitoredForArrivalAppointment appt) {
        BluetoothBeaconSearch bbs;
        String uuid = appt.getBeaconUuid();
        Integer major = TextUtil.isNullOrEmpty(appt.getBeaconMajor()) ? null : Integer.parseInt(appt.getBeaconMajor());
        Integer minor = TextUtil.isNullOrEmpty(appt.getBeaconMinor()) ? null : Integer.parseInt(appt.getBeaconMinor());
        bbs = new BluetoothBeaconSearch(appt.getEncryptedAppointment(), uuid, major, minor);
        return bbs;
    }

    /**
     * Asks for updates every 10 * 1000 = 10000 ms, and accepts them as often as every 5000 ms.
     */
    private void createLocationRequest() {
        locationRequest = LocationRequest.create();

        locationRequest.setInterval(UPDATE_INTERVAL_MILLIS);

        locationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL_MILLIS);

        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    /**
     * A broadcast without the encrypted-appointment extra, or with an empty one, is ignored.
     */
    private void handleStopMonitoringIntent(Context context, Intent intent) {
        if (intent != null) {
            String encryptedAppt = intent.getStringExtra(EXTRA_APPOINTMENT_ARRIVAL_ENCRYPTED_APPOINTMENT);
            if (TextUtil.isNullOrEmpty(encryptedAppt) == false) {
                MonitoredForArrivalAppointment appt = new MonitoredForArrivalAppointment(encryptedAppt);
                processAppointment(appt);
            }
        }
    }

    /**
     * Request code 0 and a fixed action mean every call returns the same PendingIntent, and
     * FLAG_UPDATE_CURRENT replaces its extra with the latest appointment. From Android S on, the
     * intent must be mutable so that the geofencing service can add the event data.
     */
    private PendingIntent createGeofencePendingIntent(MonitoredForArrivalAppointment appt) {
        Intent intent = new Intent(ACTION_APPOINTMENT_ARRIVAL_GEOFENCE_TRIGGERED);
        intent.setPackage(getPackageName());
        intent.putExtra(EXTRA_APPOINTMENT_ARRIVAL_ENCRYPTED_APPOINTMENT, appt.getEncryptedAppointment());
        return PendingIntent.getBroadcast(this, 0, intent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Registered in onCreate and unregistered in onDestroy, so broadcasts are handled only while
     * the service exists; actions other than the two listed are ignored.
     */
    private final BroadcastReceiver arrivalReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                switch (BroadcastGlobalsKt.getBroadcastAction(intent)) {
                    case ACTION_APPOINTMENT_ARRIVAL_GEOFENCE_TRIGGERED:
                        handleGeofenceEvent(context, intent);
                        break;
                    case ACTION_APPOINTMENT_ARRIVAL_STOP_MONITORING_APPOINTMENT:
                        handleStopMonitoringIntent(context, intent);
                        break;
                }
            }
        }
    };

    private IntentFilter buildIntentFilter() {
        ArrayList<String> actions = new ArrayList<>();
        actions.add(ACTION_APPOINTMENT_ARRIVAL_STOP_MONITORING_APPOINTMENT);
        actions.add(ACTION_APPOINTMENT_ARRIVAL_GEOFENCE_TRIGGERED);
        return BroadcastGlobalsKt.createIntentFilter(actions);
    }

    /**
     * BeaconScanner listeners are static, so this removes every other listener in the process and
     * leaves this service as the only receiver of beacon results.
     */
    private void resetBluetoothService() {
        BeaconScanner.removeAllListeners();
        BeaconScanner.addListener(this);
    }

    private GeofencingClient geofencingClient;

    /**
     * Permission here is checked through the LOCATION permission group, while addGeofence uses
     * LocationUtil.hasLocationAccess; without that permission nothing is removed.
     */
    private void removeGeofence(MonitoredForArrivalAppointment appt) {
        if (geofencingClient == null) {
            geofencingClient = LocationServices.getGeofencingClient(this);
        }
        if (PermissionUtil.isGroupGranted(this, PermissionGroup.LOCATION)) {
            List<String> pendingIntents = new ArrayList<>();
            pendingIntents.add(appt.getGeofenceRequestId());
            geofencingClient.removeGeofences(pendingIntents);
        }
    }

    /**
     * Ends monitoring for one appointment by the same rule onStartCommand used to start it: beacon
     * first, else GPS. The foreground notification is removed only when this appointment's arrival
     * time equals the one the timer is scheduled for and monitoring is active.
     */
    private void processAppointment(MonitoredForArrivalAppointment appt) {
        if (LocationUtil.usesBluetoothMonitoring(appt)) {
            BluetoothBeaconSearch bbs = buildBluetoothRequest(appt);
            try {
                // Exceptions from the scanner are swallowed, so a failed removal does not stop the
                // foreground-state check that follows.
                BeaconScanner.removeBeaconSearch(bbs);
            } catch (Exception e) {
            }
        } else if (LocationUtil.usesGpsMonitoring(appt)) {
            removeGeofence(appt);
        }
        if (appt.getArrivalTime() == scheduledArrivalTime &&
                monitoringActive.get()) {
            stopForeground(true);
        }
    }

    @Override
    public void onDevicesFound(BluetoothBeaconSearch search, List devices) {
        String apptID = search.getUniqueId();

        if (TextUtil.isNullOrEmpty(apptID) == false) {
            MonitoredForArrivalAppointment appt = new MonitoredForArrivalAppointment(apptID);
            AppointmentLocationManager.getInstance().reportArrival(this, appt);
        }
    }

    @Override
    public void onScanComplete() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes the service start-only, so clients cannot bind to it.
        return null;
    }

    @Override
    public void onCreate() {
        locationClient = LocationServices.getFusedLocationProviderClient(this);
        // The callback only forwards to the superclass; it exists so that requestLocationUpdates
        // and removeLocationUpdates have a registered callback to pair with.
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);
            }
        };

        createLocationRequest();

        // The receiver must be registered here, before any geofence is added in onStartCommand, so
        // that the first geofence broadcast is not missed.
        BroadcastManager.registerReceiver(this, arrivalReceiver, buildIntentFilter());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        BroadcastManager.unregisterReceiver(this, arrivalReceiver);

        if (arrivalTimer != null) {
            // Try and stop the timer if it's currently counting down
            arrivalTimer.cancel();
            arrivalTimer = null;
        }

        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        // Removes the updates that addGeofence requested; this is done even if no request was ever
        // made.
        locationClient.removeLocationUpdates(locationCallback);

        BeaconScanner.removeAllListeners();

        // Release the references held by the service
        foregroundNotification = null;
        pendingAppointment = null;
        geofencingClient = null;
    }

    @Override
    public void onRebind(Intent intent) {
    }

    private MonitoredForArrivalAppointment pendingAppointment;
    private LocationRequest locationRequest;
    private FusedLocationProviderClient locationClient;
    private LocationCallback locationCallback;
    private static final long UPDATE_INTERVAL_MILLIS = 10 * 1000;
    /**
     * Half the normal interval: 10000 / 2 = 5000 ms.
     */
    private static final long FASTEST_UPDATE_INTERVAL_MILLIS = UPDATE_INTERVAL_MILLIS / 2;
    private Notification foregroundNotification;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Reset first, so that handleNullIntent takes the path that enters the foreground before
        // stopping when no appointment can be decoded.
        setMonitoringActive(false);

        if (intent == null) {
            return handleNullIntent();
        }
        MonitoredForArrivalAppointment appt = null;
        String encryptedAppt = intent.getStringExtra(EXTRA_APPOINTMENT_ARRIVAL_ENCRYPTED_APPOINTMENT);
        if (TextUtil.isNullOrEmpty(encryptedAppt) == false) {
            appt = new MonitoredForArrivalAppointment(encryptedAppt);
        }
        if (appt == null) {
            return handleNullIntent();
        }

        // The notification is built once, from the first appointment, and reused for later
        // appointments, even ones using a different monitoring kind.
        if (foregroundNotification == null) {
            foregroundNotification = NotificationUtil.buildAppointmentArrivalNotification(this, LocationUtil.usesBluetoothMonitoring(appt), appt.getAppointmentId());
        }
        startForegroundNotification(APPT_ARRIVAL_NOTIFICATION_ID, foregroundNotification);
        // Set only after startForeground succeeds; from here on, handleNullIntent and the timer
        // task stop without posting a new notification.
        setMonitoringActive(true);
        appointmentId = appt.getAppointmentId();
        boolean needsGPSMonitoring = LocationUtil.usesGpsMonitoring(appt);
        boolean needsBluetoothMonitoring = LocationUtil.usesBluetoothMonitoring(appt);
        if (needsGPSMonitoring == false && needsBluetoothMonitoring == false) {
            // With monitoringActive now true, handleNullIntent stops the service only if no timer
            // was ever scheduled.
            return handleNullIntent();
        }

        if (needsGPSMonitoring) {
            MonitoredForArrivalAppointment immediateAppt = appt;
            // An immediate arrival returns before the timer and the beacon search are set up, so
            // neither is started for this appointment.
            if (immediateAppt.isAtLocation(DeviceLocationProvider.getInstance(this).getLastLocation()) == true &&
                    immediateAppt.isReadyForArrival()) {
                AppointmentLocationManager.getInstance().reportArrival(this, immediateAppt);
                return handleNullIntent();
            } else {
                addGeofence(appt);
            }
        }

        // scheduledArrivalTime starts at 0 and only grows. For example, appointments with arrival
        // times 1000, then 900, then 2000 schedule at 1000, keep 1000, then cancel and reschedule
        // at 2000.
        long arrivalTime = appt.getArrivalTime();
        if (arrivalTime > scheduledArrivalTime) {
            if (arrivalTimer != null) {
                arrivalTimer.cancel();
            }
            if (timer != null) {
                timer.cancel();
            }
            // A cancelled Timer cannot take new tasks, so a fresh Timer is created for each
            // reschedule.
            timer = new Timer();
            arrivalTimer = createArrivalTimerTask(appt.getAppointmentId());
            timer.schedule(arrivalTimer, new Date(arrivalTime));
            scheduledArrivalTime = arrivalTime;
        }

        if (needsBluetoothMonitoring) {
            // The listener is reset before the search starts, so onDevicesFound is registered by
            // the time results can arrive.
            resetBluetoothService();
            pendingAppointment = appt;
            BluetoothBeaconSearch bbs = buildBluetoothRequest(appt);
            try {
                // Any exception from starting the scan is swallowed, and the service stays sticky
                // with only the GPS path or the timer active.
                BeaconScanner.startBeaconSearch(this, bbs, false);
            } catch (Exception e) {
            }
            pendingAppointment = null;
        }

        // START_STICKY lets the system recreate the service after it is killed; the redelivered
        // intent is then null and is handled by handleNullIntent.
        return START_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning false means the system never calls onRebind.
        return false;
    }
}
