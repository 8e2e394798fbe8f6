package epic.mychart.android.library.custominterfaces;

/** An object that has a display name. */
public interface Nameable {
    String getName();
}
