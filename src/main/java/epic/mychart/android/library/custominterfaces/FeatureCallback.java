package epic.mychart.android.library.custominterfaces;

/** Told when a load of custom features (and their images) has finished, failed or found none. */
public interface FeatureCallback {
    void onComplete();
}
