package epic.mychart.android.library.appointments;

/**
 * Reloadable interface to reload.
 */
public interface Reloadable {
    /**
     * Asks the implementer to load its data again.
     */
    void reload();
}
