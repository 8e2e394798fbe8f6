package epic.mychart.android.library.api.enums;

/**
 * How a self-arrival (appointment check-in) was started.
 */
public enum WPAPIAppointmentSelfArrivalMechanism {
    GEOLOCATION,
    BLUETOOTH_BEACONS,
    USER_INITIATED
}
