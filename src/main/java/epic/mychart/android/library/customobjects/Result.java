package epic.mychart.android.library.customobjects;

/** The result of a request, handed to its callback (AppointmentCallback.onResult). */
public class Result {
}
