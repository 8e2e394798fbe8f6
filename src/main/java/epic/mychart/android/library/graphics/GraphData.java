package epic.mychart.android.library.graphics;

/**
 * Values summed per slot (one slot a day, oldest first) of a named row, drawn in one colour (a
 * colour resource), with the unit, description and decimals its values are labelled with.
 */
public class GraphData {
    private final String name;
    private final double[] data;
    private final int color;
    private final String unit;
    private final String description;
    private final int decimals;

    private GraphData(Builder builder) {
        name = builder.name;
        data = builder.data;
        color = builder.color;
        unit = builder.unit;
        description = builder.description;
        decimals = builder.decimals;
    }

    /**
     * True when any slot holds a value.
     */
    public boolean hasData() {
        for (double value : data) {
            if (value != 0) {
                return true;
            }
        }
        return false;
    }

    public String getName() {
        return name;
    }

    public double[] getData() {
        return data;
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
        private final double[] data;
        private final int color;
        private String unit;
        private String description;
        private int decimals = -1;

        public Builder(String name, double[] data, int color) {
            this.name = name;
            this.data = data;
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

        public GraphData build() {
            return new GraphData(this);
        }
    }
}
