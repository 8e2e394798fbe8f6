package epic.mychart.android.library.api.alerts;

/**
 * An alert that introduces a new feature to the user once; it is keyed by its feature key.
 */
public interface IWPNewFeatureAlert {
    /**
     * The features that have a new-feature alert.
     */
    enum WPAPINewFeatureKey {
        FamilyAccess
    }
}
