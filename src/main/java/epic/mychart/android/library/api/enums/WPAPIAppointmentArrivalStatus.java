package epic.mychart.android.library.api.enums;

/**
 * The state a self-arrival (appointment check-in) workflow reports back.
 */
public enum WPAPIAppointmentArrivalStatus {
    SIGNED_IN,
    CHECKED_IN,
    ERROR
}
