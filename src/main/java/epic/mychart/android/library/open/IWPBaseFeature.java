package epic.mychart.android.library.open;

/**
 * Interface for a feature of MyChart
 */
public interface IWPBaseFeature extends IWPFeature
{
    /**
     * Ties this feature to its built-in WPBaseFeatureType constant.
     */
    WPBaseFeatureType getType();
}
