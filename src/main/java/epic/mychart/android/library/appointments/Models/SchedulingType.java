package epic.mychart.android.library.appointments.Models;

/**
 * How the current person may schedule appointments.
 */
public enum SchedulingType {
    UNALLOWED,
    WEB
}
