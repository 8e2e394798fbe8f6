package epic.mychart.android.library.graphics;

/**
 * Helpers for graph data.
 */
public final class GraphUtils {

    private GraphUtils() {}

    /**
     * @return True if any of the series has at least one point.
     */
    public static boolean hasPoints(GraphSeries[] series) {
        if (series == null) {
            return false;
        }
        for (GraphSeries s : series) {
            if (s != null && !s.getPoints().isEmpty()) {
                return true;
            }
        }
        return false;
    }
}
