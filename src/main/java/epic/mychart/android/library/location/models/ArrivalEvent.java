package epic.mychart.android.library.location.models;

/**
 * One arrival event posted to visits/AuditArrivalEvent by ArrivalAuditServiceProvider.
 */
public class ArrivalEvent {
}
