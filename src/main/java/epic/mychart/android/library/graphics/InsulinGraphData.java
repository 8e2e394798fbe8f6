package epic.mychart.android.library.graphics;

/**
 * The two insulin delivery series (bolus and basal) of an insulin row, drawn together in one
 * colour (a colour resource).
 */
public class InsulinGraphData {
    private final String name;
    private final GraphSeries firstSeries;
    private final GraphSeries secondSeries;
    private final int color;

    public InsulinGraphData(String name, GraphSeries firstSeries, GraphSeries secondSeries, int color) {
        this.name = name;
        this.firstSeries = firstSeries;
        this.secondSeries = secondSeries;
        this.color = color;
    }

    public String getName() {
        return name;
    }

    public GraphSeries getFirstSeries() {
        return firstSeries;
    }

    public GraphSeries getSecondSeries() {
        return secondSeries;
    }

    public int getColor() {
        return color;
    }
}
