/*
 * Holds one appointment's arrival data: its IDs, the patient index, the appointment time and
 * arrival window, the department coordinates, up to three address lines, beacon identifiers and a
 * barcode flag. It is built either from an Appointment or from the string of
 * getEncryptedAppointment. That string is the Gson JSON of the fields, Base64-encoded on one line,
 * so the monitoring manager can keep it in a string set and pass it in intents. Either side of the
 * arrival window falls back to the appointment start, and getArrivalTime, isReadyForArrival and
 * getGeofence all measure against that window. The geofence is a 150 m circle around the
 * coordinates that expires when the window ends.
 */
package epic.mychart.android.library.location.models;

import android.location.Location;
import android.util.Base64;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;

import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.general.WPUser;
import epic.mychart.android.library.utilities.TextUtil;

import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Date;

/**
 * An appointment being watched for arrival at its location. It travels between the monitoring
 * manager, the arrival service, geofence and beacon requests as one encoded string
 * ({@link #getEncryptedAppointment()}); a string that does not decode is taken as a bare appointment ID.
 */
public class MonitoredForArrivalAppointment {

    /** Radius of the circle around the department in which the patient counts as arrived. */
    private static final float GEOFENCE_RADIUS_METERS = 150f;
    /** Time inside the fence before a dwell transition fires. */
    private static final int GEOFENCE_LOITERING_DELAY_MILLIS = 60 * 1000;

    /**
     * Key for matching, storage and the geofence request ID. It is set from the CSN, or from the
     * raw string when decoding fails.
     */
    private String appointmentId;
    private String csn;
    /**
     * Index of the patient the appointment belongs to, as given when the object was built.
     */
    private int proxyIndex;
    private String organizationId;
    private Date appointmentStartTime;
    /**
     * Either window bound may be null; the getters then use appointmentStartTime instead.
     */
    private Date arrivalWindowStartTime;
    private Date arrivalWindowEndTime;
    /**
     * Null when the appointment had no department coordinates.
     */
    private ArrivalLocation location;
    private String addressLine1;
    private String addressLine2;
    private String addressLine3;
    private String beaconUuid;
    private String beaconMajor;
    private String beaconMinor;
    /**
     * True when the appointment has no barcode key, whether null or empty.
     */
    private boolean barcodeHidden;

    public MonitoredForArrivalAppointment(Appointment appointment, int proxyIndex) {
        // The ID and the CSN both come from the appointment's CSN.
        this.appointmentId = appointment.getCsn();
        this.csn = appointment.getCsn();
        this.proxyIndex = proxyIndex;
        if (appointment.getOrganizationInfo() != null) {
            this.organizationId = appointment.getOrganizationInfo().getOrganizationID();
        }
        this.appointmentStartTime = appointment.getDateTime();
        this.arrivalWindowStartTime = appointment.getArrivalWindowStart();
        this.arrivalWindowEndTime = appointment.getArrivalWindowEnd();
        // The location's identifier is the CSN as well.
        LatLng latLng = appointment.getDepartmentLatLng();
        if (latLng != null) {
            this.location = new ArrivalLocation(appointment.getCsn(), latLng.latitude, latLng.longitude);
        }
        if (appointment.getLocation() != null && !TextUtil.isNullOrEmpty(appointment.getLocation().getAddressText())) {
            String[] lines = appointment.getLocation().getAddressText().split("\n");
            this.addressLine1 = lines[0];
            this.addressLine2 = lines.length > 1 ? lines[1] : null;
            this.addressLine3 = lines.length > 2 ? lines[2] : null;
        }
        this.barcodeHidden = TextUtil.isNullOrEmpty(appointment.getBarcodeKey());
    }

    /**
     * @param encryptedAppointmentOrId a value of {@link #getEncryptedAppointment()}, or an appointment ID only.
     */
    public MonitoredForArrivalAppointment(String encryptedAppointmentOrId) {
        // A constructor cannot become another instance, so the decoded fields are copied one by
        // one; a field added to the class must also be copied here.
        MonitoredForArrivalAppointment decoded = decode(encryptedAppointmentOrId);
        if (decoded == null) {
            // Undecodable, null or empty input becomes the ID, and every other field keeps its
            // default. With no dates known, getArrivalTime is 0.
            this.appointmentId = encryptedAppointmentOrId;
            return;
        }
        this.appointmentId = decoded.appointmentId;
        this.csn = decoded.csn;
        this.proxyIndex = decoded.proxyIndex;
        this.organizationId = decoded.organizationId;
        this.appointmentStartTime = decoded.appointmentStartTime;
        this.arrivalWindowStartTime = decoded.arrivalWindowStartTime;
        this.arrivalWindowEndTime = decoded.arrivalWindowEndTime;
        this.location = decoded.location;
        this.addressLine1 = decoded.addressLine1;
        this.addressLine2 = decoded.addressLine2;
        this.addressLine3 = decoded.addressLine3;
        this.beaconUuid = decoded.beaconUuid;
        this.beaconMajor = decoded.beaconMajor;
        this.beaconMinor = decoded.beaconMinor;
        this.barcodeHidden = decoded.barcodeHidden;
    }

    public static MonitoredForArrivalAppointment fromAppointment(Appointment appointment) {
        // The patient index comes from WPUser's current proxy index.
        return new MonitoredForArrivalAppointment(appointment, WPUser.getProxyIndex());
    }

    private static MonitoredForArrivalAppointment decode(String value) {
        if (TextUtil.isNullOrEmpty(value)) {
            return null;
        }
        try {
            // Decoding runs Base64 without line wrapping, then UTF-8, then Gson. Bad Base64 or bad
            // JSON throws a RuntimeException subclass, which ends as null.
            String json = new String(Base64.decode(value, Base64.NO_WRAP), StandardCharsets.UTF_8);
            MonitoredForArrivalAppointment appt = new Gson().fromJson(json, MonitoredForArrivalAppointment.class);
            // JSON with no appointmentId, or the JSON literal null, counts as not decoded.
            return appt != null && appt.appointmentId != null ? appt : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    public String getEncryptedAppointment() {
        // Gson writes every non-static, non-transient field, so the constants stay out and the
        // nested ArrivalLocation goes in as an object.
        String json = new Gson().toJson(this);
        // NO_WRAP keeps the result on one line, and decode reads it with the same flag.
        return Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    public String getAppointmentId() {
        return appointmentId;
    }

    public String getCsn() {
        return csn;
    }

    public int getProxyIndex() {
        return proxyIndex;
    }

    public String getOrganizationId() {
        return organizationId;
    }

    public Date getAppointmentStartTime() {
        return appointmentStartTime;
    }

    public Date getArrivalWindowStartTime() {
        // Without a window start, the window opens at the appointment start. With only a 10:00
        // start and no window, the window is the single instant 10:00.
        return arrivalWindowStartTime != null ? arrivalWindowStartTime : appointmentStartTime;
    }

    public Date getArrivalWindowEndTime() {
        // Without a window end, the window closes at the appointment start.
        return arrivalWindowEndTime != null ? arrivalWindowEndTime : appointmentStartTime;
    }

    /**
     * @return End of the arrival window in milliseconds; monitoring stops then. 0 if unknown.
     */
    public long getArrivalTime() {
        // Returns 0 when neither the window end nor the appointment start is known; the monitoring
        // manager then treats the appointment as ended.
        Date end = getArrivalWindowEndTime();
        return end != null ? end.getTime() : 0;
    }

    public ArrivalLocation getLocation() {
        return location;
    }

    public String getLatitude() {
        return location != null ? String.valueOf(location.getLatitude()) : null;
    }

    public String getLongitude() {
        return location != null ? String.valueOf(location.getLongitude()) : null;
    }

    public String getAddressLine1() {
        return addressLine1;
    }

    public String getAddressLine2() {
        return addressLine2;
    }

    public String getAddressLine3() {
        return addressLine3;
    }

    public String getBeaconUuid() {
        return beaconUuid;
    }

    public String getBeaconMajor() {
        return beaconMajor;
    }

    public String getBeaconMinor() {
        return beaconMinor;
    }

    public boolean isBarcodeHidden() {
        return barcodeHidden;
    }

    /**
     * @return True if the appointment starts on the current calendar day.
     */
    public boolean isToday() {
        if (appointmentStartTime == null) {
            return false;
        }
        Calendar start = Calendar.getInstance();
        start.setTime(appointmentStartTime);
        Calendar now = Calendar.getInstance();
        // Compares year and day of year in the default time zone, so 31 December and 1 January of
        // the next year give false.
        return start.get(Calendar.YEAR) == now.get(Calendar.YEAR)
                && start.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * @return True while the current time is inside the arrival window.
     */
    public boolean isReadyForArrival() {
        Date start = getArrivalWindowStartTime();
        Date end = getArrivalWindowEndTime();
        // Without both bounds the appointment is never ready.
        if (start == null || end == null) {
            return false;
        }
        long now = System.currentTimeMillis();
        // Both ends are inclusive: a 10:00 to 10:30 window is ready at 10:00 and at 10:30, but not
        // at 10:31.
        return now >= start.getTime() && now <= end.getTime();
    }

    /**
     * @return True if the given device location is inside the geofence circle.
     */
    public boolean isAtLocation(Location deviceLocation) {
        GeofenceRegion region = getGeofenceRegion();
        if (deviceLocation == null || region == null) {
            return false;
        }
        // distanceBetween writes the distance in meters into distance[0]; a point 150 m away
        // counts as arrived, and one 151 m away does not.
        float[] distance = new float[1];
        Location.distanceBetween(deviceLocation.getLatitude(), deviceLocation.getLongitude(),
                region.getLatitude(), region.getLongitude(), distance);
        return distance[0] <= region.getRadius();
    }

    public String getGeofenceRequestId() {
        // The request ID is the appointment ID.
        return appointmentId;
    }

    public GeofenceRegion getGeofenceRegion() {
        // Coordinates of exactly 0,0 are treated as no location.
        if (location == null || (location.getLatitude() == 0 && location.getLongitude() == 0)) {
            return null;
        }
        return new GeofenceRegion(location.getLatitude(), location.getLongitude(), GEOFENCE_RADIUS_METERS);
    }

    /**
     * @return A geofence around the appointment location that expires with the arrival window, or null when there is
     * no location or the window has ended.
     */
    public Geofence getGeofence() {
        GeofenceRegion region = getGeofenceRegion();
        if (region == null) {
            return null;
        }
        // The expiry runs until the window end: an end 45 minutes away gives 2,700,000 ms, and an
        // ended window or an unknown end of 0 gives null.
        long duration = getArrivalTime() - System.currentTimeMillis();
        if (duration <= 0) {
            return null;
        }
        // The fence fires on entry, and fires again as a dwell after 60,000 ms, one minute, inside
        // the circle.
        return new Geofence.Builder()
                .setRequestId(getGeofenceRequestId())
                .setCircularRegion(region.getLatitude(), region.getLongitude(), region.getRadius())
                .setExpirationDuration(duration)
                .setLoiteringDelay(GEOFENCE_LOITERING_DELAY_MILLIS)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_DWELL)
                .build();
    }

    /**
     * Coordinates of the place the appointment is at.
     */
    public static class ArrivalLocation {
        /**
         * The Appointment constructor sets this to the appointment's CSN.
         */
        private final String identifier;
        private final double latitude;
        private final double longitude;

        public ArrivalLocation(String identifier, double latitude, double longitude) {
            this.identifier = identifier;
            this.latitude = latitude;
            this.longitude = longitude;
        }

        public String getIdentifier() {
            return identifier;
        }

        public double getLatitude() {
            return latitude;
        }

        public double getLongitude() {
            return longitude;
        }
    }

    /**
     * The circle watched by the geofence.
     */
    public static class GeofenceRegion {
        private final double latitude;
        private final double longitude;
        /**
         * In meters, as passed to Geofence.Builder and compared with the result of
         * distanceBetween.
         */
        private final float radius;

        public GeofenceRegion(double latitude, double longitude, float radius) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
        }

        public double getLatitude() {
            return latitude;
        }

        public double getLongitude() {
            return longitude;
        }

        public float getRadius() {
            return radius;
        }
    }
}
