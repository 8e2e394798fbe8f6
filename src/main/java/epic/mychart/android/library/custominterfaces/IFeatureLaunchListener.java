package epic.mychart.android.library.custominterfaces;

/** Told when a feature has been launched from the listening screen. */
public interface IFeatureLaunchListener {
    void onFeatureLaunched();
}
