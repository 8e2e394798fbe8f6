package epic.mychart.android.library.appointments.ViewModels;

/** A VM that intentionally has no subscribable attributes. */
public class PlaceholderViewModel implements ItemViewModel {
}
