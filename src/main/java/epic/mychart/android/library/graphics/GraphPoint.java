package epic.mychart.android.library.graphics;

import java.util.Map;

/**
 * One point of a graph series: its time (x, in milliseconds), its value when it has one, whether
 * it is abnormal, and the reading's strict metadata (may be null).
 */
public class GraphPoint {
    private final double x;
    private final double value;
    private final boolean hasValue;
    private final boolean abnormal;
    private final Map metadata;

    public GraphPoint(double x, double value, boolean abnormal, Map metadata) {
        this.x = x;
        this.value = value;
        this.hasValue = true;
        this.abnormal = abnormal;
        this.metadata = metadata;
    }

    /**
     * A point without a value, for readings that are not numeric.
     */
    public GraphPoint(double x, boolean abnormal, Map metadata) {
        this.x = x;
        this.value = 0;
        this.hasValue = false;
        this.abnormal = abnormal;
        this.metadata = metadata;
    }

    public double getX() {
        return x;
    }

    public double getValue() {
        return value;
    }

    public boolean hasValue() {
        return hasValue;
    }

    public boolean isAbnormal() {
        return abnormal;
    }

    public Map getMetadata() {
        return metadata;
    }
}
