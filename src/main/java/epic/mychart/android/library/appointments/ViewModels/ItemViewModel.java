package epic.mychart.android.library.appointments.ViewModels;

/**
 * Marker interface for list item view models.
 */
public interface ItemViewModel
{
}
