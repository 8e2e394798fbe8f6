package epic.mychart.android.library.graphics;

/**
 * Legend of a flowsheet graph: the kinds of reading metadata that are entered beside a reading and
 * listed in the legend.
 */
public final class GraphLegend {

    private GraphLegend() {}

    /**
     * Metadata that a reading can carry: the meal time of a blood glucose reading, or the test type
     * of a VO2 max reading.
     */
    public enum MetadataType {
        BLOOD_GLUCOSE,
        VO2_MAX
    }
}
