/*
 * Holds a series' labelling values, fixed through its Builder, and a point list that starts empty
 * and grows only through addPoint. The list is neither sorted nor copied, so points are kept in
 * call order. The graph views treat the last entry as the newest point and read it through
 * getPoints, which hands out the live list.
 */
package epic.mychart.android.library.graphics;

import java.util.ArrayList;
import java.util.List;

/**
 * A named series of points drawn in one colour (a colour resource), with the unit, description and
 * decimals its values are labelled with. Points are added in time order.
 */
public class GraphSeries {
    private final String name;
    private final int color;
    private final String unit;
    private final String description;
    private final int decimals;
    /**
     * Insertion order is drawing order, and LineGraphView and InsulinGraphView take the last entry
     * as the newest reading.
     */
    private final List<GraphPoint> points = new ArrayList<>();

    private GraphSeries(Builder builder) {
        name = builder.name;
        color = builder.color;
        unit = builder.unit;
        description = builder.description;
        decimals = builder.decimals;
    }

    public void addPoint(GraphPoint point) {
        points.add(point);
    }

    public List<GraphPoint> getPoints() {
        // The list itself is returned, so changes made through it change the series.
        return points;
    }

    public String getName() {
        return name;
    }

    public int getColor() {
        return color;
    }

    public String getUnit() {
        return unit;
    }

    public String getDescription() {
        return description;
    }

    /**
     * -1 when not set.
     */
    public int getDecimals() {
        return decimals;
    }

    public static class Builder {
        private final String name;
        private final int color;
        private String unit;
        private String description;
        /**
         * -1 stands for "not set" and stays unless setDecimals is called.
         */
        private int decimals = -1;

        /**
         * Name and colour are required; unit and description stay null unless set.
         */
        public Builder(String name, int color) {
            this.name = name;
            this.color = color;
        }

        public Builder setUnit(String unit) {
            this.unit = unit;
            return this;
        }

        public Builder setDescription(String description) {
            this.description = description;
            return this;
        }

        public Builder setDecimals(int decimals) {
            this.decimals = decimals;
            return this;
        }

        public GraphSeries build() {
            // Each build makes a new series with its own empty point list, so one builder can
            // yield several independent series.
            return new GraphSeries(this);
        }
    }
}
