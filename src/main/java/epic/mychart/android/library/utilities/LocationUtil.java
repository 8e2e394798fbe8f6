package epic.mychart.android.library.utilities;

import android.app.AlarmManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Build;

import com.brivitra.patientengagement.authentication.login.models.EpicServicesAvailable2017;
import com.brivitra.patientengagement.core.permissions.PermissionGroup;
import com.brivitra.patientengagement.core.session.IPEUser;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.Services.AppointmentService;
import epic.mychart.android.library.general.WPPatient;
import epic.mychart.android.library.general.WPUser;
import epic.mychart.android.library.location.AppointmentArrivalMonitoringManager;
import epic.mychart.android.library.location.models.MonitoredForArrivalAppointment;
import epic.mychart.android.library.prelogin.WebServer;

import java.util.Date;
import java.util.List;

public class LocationUtil {

    /**
     * Each constant carries an explicit int from getValue, so reordering the constants doesn't
     * change the numbers. getArrivalFeatureStatus in this class never returns FEATURE_UNKNOWN.
     */
    public enum ArrivalFeatureStatus {
        FEATURE_UNKNOWN(0),
        FEATURE_NOT_SETUP(1),
        FEATURE_DECLINED(2),
        FEATURE_USER_DISABLED(3),
        FEATURE_ENABLED(4);

        private int _value;

        ArrivalFeatureStatus(int i) {
            _value = i;
        }

        public int getValue() {
            return _value;
        }
    }

    /**
     * Produced by getLocationPermissionStatus. MISSING_LOCATION_SERVICE is reported only once both
     * location permissions are granted.
     */
    public enum LocationPermissionStatus {
        ALL_PREREQUISITE_MET,
        MISSING_MULTIPLE_LOCATION_PERMISSIONS,
        MISSING_BACKGROUND_LOCATION_PERMISSION,
        MISSING_PRECISE_LOCATION_PERMISSION,
        MISSING_GENERAL_LOCATION_PERMISSION,
        MISSING_LOCATION_SERVICE
    }

    /**
     * Returns whether the user has turned the arrival feature on.
     *
     * @return True if the arrival feature is enabled
     */
    public static boolean isArrivalFeatureEnabled() {
        // Defaults to false when the key was never written. getArrivalFeatureStatus tells "never
        // written" apart from "stored false" with contains.
        return PreferenceStore.getBoolean(
                AuditLogger.getArrivalFeatureEnabledKey(),
                false);
    }


    /**
     * Sets whether the user has turned the arrival feature on.
     *
     * @param enabled True iff the user turns the arrival feature on.
     */
    public static void setArrivalEnabled(boolean enabled) {
        // Writing false still creates the key, which getArrivalFeatureStatus then reads as
        // FEATURE_USER_DISABLED once the prompt has been shown.
        PreferenceStore.putBoolean(AuditLogger.getArrivalFeatureEnabledKey(), enabled);
    }

    /**
     * Returns whether the arrival feature is available, given the server configuration and the bluetooth state.
     *
     * @return True if the arrival feature is available.
     */
    public static boolean isArrivalAvailable(Context context) {
        // Servers without beacon arrival need nothing more here. Beacon arrival additionally needs
        // Bluetooth permission, an enabled adapter and exact-alarm access.
        if(!WebServer.getCurrent().usesBeaconArrival()) {
            return true;
        }
        return com.brivitra.patientengagement.core.permissions.PermissionUtil.isGroupGranted(context, PermissionGroup.BLUETOOTH_BEACONS) && isBluetoothEnabled(context) && canScheduleExactAlarms(context);
    }

    public static boolean canScheduleExactAlarms(Context context) {
        // Before Android 12 (S) exact alarms need no special access. From S on, AlarmManager
        // reports whether the app currently holds it.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            return alarmManager.canScheduleExactAlarms();
        }
        return true;
    }

    /**
     * Checks whether all location prerequisites are met and exact alarms can be scheduled.
     *
     * @return {@code True} if all necessary permissions have been granted.
     */
    public static boolean hasArrivalPermissions(Context context) {
        // Exact-alarm access is required here whether or not the server uses beacon arrival.
        return getLocationPermissionStatus(context) == LocationPermissionStatus.ALL_PREREQUISITE_MET && canScheduleExactAlarms(context);
    }


    /**
     * Helper function for {@link LocationUtil#hasArrivalPermissions(Context)} to ascertain which location
     * permissions have been granted.
     *
     * @param context Context to check the permissions to.
     * @return A {@link LocationPermissionStatus} describing the geolocation status of the app
     */
    public static LocationPermissionStatus getLocationPermissionStatus(Context context) {
        boolean isBackgroundLocationGranted = com.brivitra.patientengagement.core.permissions.PermissionUtil.isGroupGranted(context, PermissionGroup.BACKGROUND_LOCATION);
        boolean isLocationGranted = com.brivitra.patientengagement.core.permissions.PermissionUtil.isGroupGranted(context, PermissionGroup.LOCATION);
        // Precedence: both missing first, then background, then foreground. Location services are
        // checked only when both permissions are granted.
        if (!isBackgroundLocationGranted && !isLocationGranted) {
            return LocationPermissionStatus.MISSING_MULTIPLE_LOCATION_PERMISSIONS;
        } else if (!isBackgroundLocationGranted) {
            return LocationPermissionStatus.MISSING_BACKGROUND_LOCATION_PERMISSION;
        } else if (!isLocationGranted) {
            // With background granted but foreground missing, S and later report this as a missing
            // precise permission; earlier versions report a general one.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                return LocationPermissionStatus.MISSING_PRECISE_LOCATION_PERMISSION;
            } else {
                return LocationPermissionStatus.MISSING_GENERAL_LOCATION_PERMISSION;
            }
        } else {
            if (!com.brivitra.patientengagement.core.utilities.LocationUtil.isLocationServiceEnabled(context)) {
                return LocationPermissionStatus.MISSING_LOCATION_SERVICE;
            }
            return LocationPermissionStatus.ALL_PREREQUISITE_MET;
        }
    }

    /**
     * Checks whether the arrival feature is enabled, its permissions are granted and it is available.
     *
     * @return True if the arrival feature can be used.
     */
    public static boolean canUseArrivalFeature(Context context) {

        // A null context short-circuits before any setting or permission lookup.
        if (context == null) {
            return false;
        }
        return (isArrivalFeatureEnabled()
                && hasArrivalPermissions(context)
                && isArrivalAvailable(context));
    }

    /**
     * Checks if the current user is eligible to self arrive for the given patient
     *
     * @param patient The patient to check.
     * @return True if user can self arrive, otherwise false.
     */
    public static boolean isArrivalAllowed(WPPatient patient) {
        return isArrivalAllowedForUser(patient, WPUser.getCurrentUser());
    }

    public static boolean isArrivalAllowedForUser(WPPatient patient, IPEUser usr) {

        if (patient == null || usr == null) {
            return false;
        }
        // Users limited to proxy-subject access are never allowed, whatever security points the
        // patient has.
        if (usr.isRestrictedToProxySubjectAccess()) {
            return false;
        }
        if (WPUser.hasPatientSecurityPoint("GEOLOCATIONSELFARRIVAL", patient)
                && WPUser.hasPatientSecurityPoint("APPTREVIEW", patient)) {
            return true;
        }

        return false;
    }

    /**
     * Checks to see if a user's appointment is able to be monitored for arrival.
     * This includes the following checks:
     * - The appointment has an identifier
     * - The appointment is not from an external organization
     * - The appointment has an arrival status that will allow monitoring
     * - The appointment is within the arrival window
     * - The appointment has location information for comparison
     *
     * @param appt The appointment being considered for monitoring
     * @return {@code true} if the appointment should be able to be monitored
     */
    public static boolean canMonitorAppointment(Appointment appt) {

        // appt must be non-null. The checks run cheapest first and any failure stops monitoring.
        if (StringUtils.isNullOrEmpty(appt.getCsn())) {
            return false;
        }

        // External-organization appointments are excluded only when the HAPPY_TOGETHER service is
        // available.
        if (WPUser.isFeatureAvailable(EpicServicesAvailable2017.HAPPY_TOGETHER) && appt.getOrganizationInfo().isExternal()) {
            return false;
        }

        if (appt.getArrivalAllowedStatus() == Appointment.ArrivalAllowedStatus.NO) {
            return false;
        }

        // Only an UNKNOWN status falls back to the detailed eligibility checks. Any status other
        // than NO or UNKNOWN skips them.
        if (appt.getArrivalAllowedStatus() == Appointment.ArrivalAllowedStatus.UNKNOWN) {
            if (!isArrivalEligible(appt)) {
                return false;
            }
        }

        if (!isWithinArrivalWindow(appt)) {
            return false;
        }

        boolean hasAppLocationInfo = hasAppointmentLocation(appt);
        boolean hasArrivalLocationInfo = hasArrivalLocation(appt);

        // Either usable coordinates or a usable address is enough.
        return hasAppLocationInfo || hasArrivalLocationInfo;
    }

    /**
     * Checks to see if an appointment is eligible to be monitored based on its arrival status and other flags.
     * This performs a subset of the checks performed by {@link #canMonitorAppointment(Appointment)}.
     *
     * @param appt The appointment to check eligibility for
     * @return Whether there is no reason to prevent monitoring the given appointment
     */
    private static boolean isArrivalEligible(Appointment appt) {
        if (appt.isAdvice()) {
            // shouldn't monitor advice at all
            return false;
        }
        if (appt.isRestricted()) {
            return false;
        }
        if (appt.getArrivalStatus() != Appointment.ArrivalStatus.DEFAULT) {
            // don't monitor checked in appointments
            return false;
        }
        if (appt.isCanceled()) {
            // don't monitor canceled appointments
            return false;
        }
        if (appt.isOnWaitList()) {
            return false;
        }
        // If it has an empty event time, it definitely shouldn't be displayed
        if (appt.isTimeNull() || appt.isTimeTbd()) {
            return false;
        }

        return true;
    }


    /**
     * @return true if the appointment occurs before the current date or on the same day, false otherwise.
     */
    private static boolean isWithinArrivalWindow(Appointment appt) {

        Date apptDate = appt.getDateTime();
        if (apptDate == null) {
            return false;
        }

        Date now = AppointmentService.getCurrentDate();
        MonitoredForArrivalAppointment monitoredAppt = new MonitoredForArrivalAppointment(appt, 0);

        // Any time earlier than now qualifies, even on an earlier day. A later time qualifies only
        // if it is today, so future days never do.
        return (apptDate.before(now) || monitoredAppt.isToday());
    }

    /**
     * Returns whether the given appointment matches the appointment currently monitored for arrival
     *
     * @param newAppointment Appointment to be compared to monitored appointment
     * @param context        context to fetch monitored appointment
     */
    public static boolean isMonitoringAppointment(Appointment newAppointment, Context context) {
        // No GPS for advice items
        if (newAppointment.isAdvice()) {
            return false;
        }

        // With nothing being monitored, no appointment can match.
        MonitoredForArrivalAppointment monitored = AppointmentArrivalMonitoringManager.getMonitoredAppointment(context);
        if (monitored == null) {
            return false;
        }

        MonitoredForArrivalAppointment appt = new MonitoredForArrivalAppointment(newAppointment, WPUser.getProxyIndex());

        // CSN and start time must both match before location or address is compared.
        if (!monitored.getCsn().equals(appt.getCsn())) {
            return false;
        }

        if (!monitored.getAppointmentStartTime().equals(appt.getAppointmentStartTime())) {
            return false;
        }

        // Coordinates win over address when the monitored appointment has them. They are compared
        // with exact double equality, with no distance tolerance.
        if (LocationUtil.hasLocation(monitored)) {// compare GPS check in data
            if (appt.getLocation() == null || monitored.getLocation() == null) {
                return false;
            }

            double monitoredLat = monitored.getLocation().getLatitude();
            double monitoredLng = monitored.getLocation().getLongitude();
            double apptLat = appt.getLocation().getLatitude();
            double apptLng = appt.getLocation().getLongitude();

            return monitoredLat == apptLat && monitoredLng == apptLng;
        } else if (LocationUtil.hasAddress(monitored)) { // compare Primary, Secondary and Tertiary Address Lines
            String monitoredPrimaryAddress = monitored.getAddressLine1();
            String apptPrimaryAddress = appt.getAddressLine1();
            if (StringUtils.isNullOrEmpty(monitoredPrimaryAddress)) {
                return false;
            }

            if (StringUtils.isNullOrEmpty(apptPrimaryAddress)) {
                return false;
            }

            if (!monitoredPrimaryAddress.equalsIgnoreCase(apptPrimaryAddress)) {
                return false;
            }

            String monitoredSecondaryAddress = monitored.getAddressLine2();
            String apptSecondaryAddress = appt.getAddressLine2();
            if (StringUtils.isNullOrEmpty(monitoredSecondaryAddress) &&
                    StringUtils.isNullOrEmpty(apptSecondaryAddress)) {
                return true;
            } else if (!StringUtils.isNullOrEmpty(monitoredSecondaryAddress) && StringUtils.isNullOrEmpty(apptSecondaryAddress)) {
                return false;
            } else if (StringUtils.isNullOrEmpty(monitoredSecondaryAddress) && !StringUtils.isNullOrEmpty(apptSecondaryAddress)) {
                return true;

            } else if (!monitoredSecondaryAddress.equalsIgnoreCase(apptSecondaryAddress)) {
                return false;
            }

            String monitoredTertiaryAddress = monitored.getAddressLine3();
            String apptTertiaryAddress = appt.getAddressLine3();
            if (StringUtils.isNullOrEmpty(monitoredTertiaryAddress) &&
                    StringUtils.isNullOrEmpty(apptTertiaryAddress)) {
                return true;
            } else if (!StringUtils.isNullOrEmpty(monitoredTertiaryAddress) && StringUtils.isNullOrEmpty(apptTertiaryAddress)) {
                return false;
            } else if (StringUtils.isNullOrEmpty(monitoredTertiaryAddress) && !StringUtils.isNullOrEmpty(apptTertiaryAddress)) {
                return true;
            } else if (!monitoredTertiaryAddress.equalsIgnoreCase(apptTertiaryAddress)) {
                return false;
            }

            return true;
        }

        // Neither usable coordinates nor an address means the appointments are not treated as the
        // same.
        return false;
    }

    /**
     * Checks if the monitored appointment has a GPS location that we can use to determine arrival.
     *
     * @param appt checks the passed monitored appointment to see if it can be location checked or not.
     * @return true if it has non-zero GPS coordinates, otherwise false.
     */
    public static boolean hasLocation(MonitoredForArrivalAppointment appt) {
        // An identifier is required, and (0, 0) counts as no location, e.g. latitude 0 with
        // longitude 12.5 is accepted.
        return appt.getLocation() != null && appt.getLocation().getIdentifier() != null && (appt.getLocation().getLatitude() != 0 || appt.getLocation().getLongitude() != 0);
    }

    /**
     * @return true if arrival at the monitored appointment is detected by its department's
     * Bluetooth beacon (the appointment carries a beacon UUID).
     */
    public static boolean usesBluetoothMonitoring(MonitoredForArrivalAppointment appt) {
        return !StringUtils.isNullOrEmpty(appt.getBeaconUuid());
    }

    /**
     * @return true if arrival at the monitored appointment is detected by a geofence around its
     * location (it has a location and no beacon).
     */
    public static boolean usesGpsMonitoring(MonitoredForArrivalAppointment appt) {
        return !usesBluetoothMonitoring(appt) && hasLocation(appt);
    }

    /**
     * @return true if the app may read the device location (needed to add geofences and request
     * location updates).
     */
    public static boolean hasLocationAccess(Context context) {
        return com.brivitra.patientengagement.core.permissions.PermissionUtil.isGroupGranted(context, PermissionGroup.LOCATION);
    }

    /**
     * Checks if the monitored appointment has a address that we can use to determine arrival.
     *
     * @param appt checks the passed monitored appointment for address info
     * @return true is address is present, otherwise false.
     */
    public static boolean hasAddress(MonitoredForArrivalAppointment appt) {
        return !StringUtils.isNullOrEmpty(appt.getAddressLine1());
    }

    /**
     * Checks whether the appointment has GPS coordinates that can be used to determine arrival.
     *
     * @param appt the appointment to check.
     * @return true if there are non-zero GPS coordinates, otherwise false.
     */
    public static boolean hasAppointmentLocation(Appointment appt) {
        // The exclusion flag overrides any coordinates present.
        if (appt.isGpsExcluded()) {
            return false;
        }
        if (appt.getDepartmentLatLng() == null) {
            return false;
        }
        return (appt.getDepartmentLatLng().longitude != 0 || appt.getDepartmentLatLng().latitude != 0);
    }

    /**
     * Checks if the appointment has an address that can be used to determine arrival.
     *
     * @param appt the appointment to check
     * @return true if there is an address it can be checked against, otherwise false.
     */
    public static boolean hasArrivalLocation(Appointment appt) {
        // The exclusion flag overrides any address present.
        if (appt.isAddressExcluded()) {
            return false;
        }

        return (appt.getLocation() != null && !StringUtils.isNullOrEmpty(appt.getLocation().getAddressText()));
    }

    public static boolean hasBluetooth(Context context) {

        // Permissions are checked before the adapter is touched. A null default adapter means the
        // device has no Bluetooth, and this method doesn't require the adapter to be switched on.
        if (!com.brivitra.patientengagement.core.permissions.PermissionUtil.isGroupGranted(context, PermissionGroup.BLUETOOTH_ALL)) {
            return false;
        }

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            return false;
        }
        return true;
    }

    public static boolean isBluetoothEnabled(Context context) {

        if (!com.brivitra.patientengagement.core.permissions.PermissionUtil.isGroupGranted(context, PermissionGroup.BLUETOOTH_ALL)) {
            return false;
        }

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            return false;
        }
        // Unlike hasBluetooth, this also requires the adapter to be switched on.
        if (!bluetoothAdapter.isEnabled()) {
            return false;
        }

        return true;
    }

    /**
     * Returns whether the user has been shown the arrival prompt. If true, this can be used to infer that the arrival
     * feature has been declined if it is also the case that isArrivalFeatureEnabled() is false.
     *
     * @return true if user has been shown arrival prompt.
     */
    public static boolean isArrivalPromptShown() {
        return PreferenceStore.getBoolean(
                AuditLogger.getArrivalPromptShownKey(),
                false);
    }

    public static ArrivalFeatureStatus getArrivalFeatureStatus() {
        if (LocationUtil.isArrivalFeatureEnabled()) {
            return ArrivalFeatureStatus.FEATURE_ENABLED;
        }

        if (LocationUtil.isArrivalPromptShown()) {
            // After the prompt, a stored enabled key (necessarily false here) means the user
            // turned the feature off. A key never written means the prompt was declined.
            if (PreferenceStore.contains(AuditLogger.getArrivalFeatureEnabledKey())) {
                return ArrivalFeatureStatus.FEATURE_USER_DISABLED;
            } else {
                return ArrivalFeatureStatus.FEATURE_DECLINED;
            }
        }

        return ArrivalFeatureStatus.FEATURE_NOT_SETUP;
    }

    /**
     * Indicates if any of the current users has access to the Self Arrive feature.
     *
     * @return {@code true} if any user has self-arrival.
     */
    public static boolean isArrivalEnabledForAnyUser() {
        // Any single allowed patient is enough, and an empty list gives false.
        List<WPPatient> users = WPPatient.getPatients();
        for (WPPatient user : users) {
            if (LocationUtil.isArrivalAllowed(user)) {
                return true;
            }
        }
        return false;
    }


    public static void setArrivalPromptShown(){

        // The enabled flag itself is written by setArrivalEnabled.
        PreferenceStore.putBoolean(
            AuditLogger.getArrivalPromptShownKey(),
            true);
    }
}
