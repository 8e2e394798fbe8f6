/*
 * Draws the two series of an InsulinGraphData as narrow bars in one colour, the second at half
 * alpha. The constructor takes a single maximum across both series, so bars of the two series can
 * be compared. drawData places each first-series bar ending at its point's time and each
 * second-series bar starting there. getLastX uses the last point of each series.
 */
package epic.mychart.android.library.graphics;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.List;

/**
 * Draws the two insulin delivery series (bolus and basal) as pairs of bars: the first series left
 * of each bucket's time, the second, lighter, to its right.
 */
public class InsulinGraphView extends GraphDataView {
    private final InsulinGraphData data;
    private final Paint secondPaint;
    /**
     * Shared by both series; points without a value contribute 0 because GraphPoint stores 0 for
     * them.
     */
    private double maxValue = 0;

    public InsulinGraphView(Context context, InsulinGraphData data) {
        super(context, data.getColor());
        this.data = data;
        // Copied so it keeps dataPaint's colour and stroke; alpha 128 draws it about half
        // transparent.
        secondPaint = new Paint(dataPaint);
        secondPaint.setAlpha(128);
        for (GraphPoint point : data.getFirstSeries().getPoints()) {
            maxValue = Math.max(maxValue, point.getValue());
        }
        for (GraphPoint point : data.getSecondSeries().getPoints()) {
            maxValue = Math.max(maxValue, point.getValue());
        }
    }

    @Override
    public boolean hasPoints() {
        return GraphUtils.hasPoints(new GraphSeries[]{data.getFirstSeries(), data.getSecondSeries()});
    }

    @Override
    protected double getLastX() {
        double last = Double.NaN;
        // Only the last point of each series is read, which holds the newest time because points
        // are added in time order.
        for (GraphSeries s : new GraphSeries[]{data.getFirstSeries(), data.getSecondSeries()}) {
            List<GraphPoint> points = s.getPoints();
            if (!points.isEmpty()) {
                double x = points.get(points.size() - 1).getX();
                // The NaN check lets the first non-empty series set the value; two empty series
                // return NaN, so no last-reading line is drawn.
                if (Double.isNaN(last) || x > last) {
                    last = x;
                }
            }
        }
        return last;
    }

    private void drawBars(Canvas canvas, GraphSeries series, Paint paint, float offset, float width) {
        for (GraphPoint point : series.getPoints()) {
            // Zero or negative values get no bar.
            if (point.getValue() <= 0) {
                continue;
            }
            // An offset of -width puts the bar left of the point's time; 0 puts it to the right.
            float x = toScreenX(point.getX()) + offset;
            // Value 5 against a maximum of 10 reaches 0.45 of the plot height; the maximum reaches
            // 0.9.
            canvas.drawRect(x, toScreenY(0.9 * point.getValue() / maxValue), x + width, toScreenY(0), paint);
        }
    }

    @Override
    protected void drawData(Canvas canvas) {
        // No positive value means nothing to draw, and it also keeps the height division away from
        // zero.
        if (maxValue <= 0) {
            return;
        }
        // One third of the 16 dp margin, about 5.3 dp per bar.
        float width = margin / 3;
        drawBars(canvas, data.getFirstSeries(), dataPaint, -width, width);
        drawBars(canvas, data.getSecondSeries(), secondPaint, 0, width);
    }
}
