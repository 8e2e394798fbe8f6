package epic.mychart.android.library.graphics;

import android.content.Context;
import android.graphics.Canvas;

/**
 * Draws each series as points in time, joined by lines unless only points are wanted. Points
 * without a value sit on the axis; abnormal points are drawn in the abnormal colour.
 */
public class LineGraphView extends GraphDataView {
    private final GraphSeries[] series;
    private final boolean pointsOnly;
    private double minValue = Double.MAX_VALUE;
    private double maxValue = -Double.MAX_VALUE;

    public LineGraphView(Context context, GraphSeries[] series, int color, boolean pointsOnly) {
        super(context, color);
        this.series = series;
        this.pointsOnly = pointsOnly;
        for (GraphSeries s : series) {
            for (GraphPoint point : s.getPoints()) {
                if (point.hasValue()) {
                    minValue = Math.min(minValue, point.getValue());
                    maxValue = Math.max(maxValue, point.getValue());
                }
            }
        }
    }

    @Override
    public boolean hasPoints() {
        return GraphUtils.hasPoints(series);
    }

    @Override
    protected double getLastX() {
        double last = Double.NaN;
        for (GraphSeries s : series) {
            if (!s.getPoints().isEmpty()) {
                double x = s.getPoints().get(s.getPoints().size() - 1).getX();
                if (Double.isNaN(last) || x > last) {
                    last = x;
                }
            }
        }
        return last;
    }

    private float yOf(GraphPoint point) {
        if (!point.hasValue()) {
            return toScreenY(0);
        }
        double range = maxValue - minValue;
        // A single value (or all equal) is drawn in the middle; others span 10 % to 90 % of the height.
        double relative = range <= 0 ? 0.5 : 0.1 + 0.8 * (point.getValue() - minValue) / range;
        return toScreenY(relative);
    }

    @Override
    protected void drawData(Canvas canvas) {
        float radius = margin / 4;
        for (GraphSeries s : series) {
            GraphPoint previous = null;
            for (GraphPoint point : s.getPoints()) {
                float x = toScreenX(point.getX());
                float y = yOf(point);
                if (!pointsOnly && previous != null && previous.hasValue() && point.hasValue()) {
                    canvas.drawLine(toScreenX(previous.getX()), yOf(previous), x, y, dataPaint);
                }
                canvas.drawCircle(x, y, radius, point.isAbnormal() ? abnormalPaint : dataPaint);
                previous = point;
            }
        }
    }
}
