package epic.mychart.android.library.appointments.ViewModels;

/**
 * Marker interface for listeners attached to appointment list sections.
 **/

public interface CallbackTarget
{
}
