package epic.mychart.android.library.springboard;

/**
 * Springboard state kept across screens for the signed-in organization.
 */
public final class SpringboardManager {

    private SpringboardManager() {}

    /**
     * Forgets the feature names and icons the previous organization set, e.g. at a new login.
     */
    public static void reset() {
        BaseFeatureType.resetAllFeatures();
    }
}
