package epic.mychart.android.library.graphics;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.View;

import androidx.annotation.ColorRes;
import androidx.core.content.ContextCompat;

import epic.mychart.android.library.R;

/**
 * The plot area of a graph: draws its data between the start and end of the displayed period
 * (x as time in milliseconds) and maps touch positions back to that range.
 */
public abstract class GraphDataView extends View {
    protected final Paint axisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint dataPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint abnormalPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint lastReadingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final float margin;

    private double minX;
    private double maxX;
    private boolean showLastReadingLine;

    protected GraphDataView(Context context, @ColorRes int color) {
        super(context);
        margin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        axisPaint.setColor(ContextCompat.getColor(context, R.color.wp_tmh_graph_axis));
        axisPaint.setStrokeWidth(margin / 16);
        dataPaint.setColor(ContextCompat.getColor(context, color));
        dataPaint.setStrokeWidth(margin / 8);
        abnormalPaint.setColor(ContextCompat.getColor(context, R.color.wp_tmh_abnormal_reading));
        abnormalPaint.setStrokeWidth(margin / 8);
        lastReadingPaint.setColor(dataPaint.getColor());
        lastReadingPaint.setStrokeWidth(margin / 16);
        lastReadingPaint.setPathEffect(new DashPathEffect(new float[]{margin / 4, margin / 4}, 0));
        setBackgroundColor(ContextCompat.getColor(context, R.color.wp_graph_canvas_background));
    }

    /**
     * Sets the period shown, as times in milliseconds.
     */
    public void setRange(double minX, double maxX) {
        this.minX = minX;
        this.maxX = maxX;
        invalidate();
    }

    public void setShowLastReadingLine(boolean show) {
        this.showLastReadingLine = show;
        invalidate();
    }

    /**
     * @return The position of the touch x across the plot area: 0 at its left edge, 1 at its right
     *         edge, below 0 or above 1 outside it.
     */
    public double getRelativeX(float x) {
        float width = getWidth() - 2 * margin;
        if (width <= 0) {
            return -1;
        }
        return (x - margin) / width;
    }

    /**
     * @return True if the view has something to draw.
     */
    public abstract boolean hasPoints();

    /**
     * @return The time of the newest point, or NaN when there is none.
     */
    protected abstract double getLastX();

    /**
     * Draws the data inside the plot area.
     */
    protected abstract void drawData(Canvas canvas);

    protected float toScreenX(double x) {
        double range = maxX - minX;
        double relative = range <= 0 ? 0.5 : (x - minX) / range;
        return (float) (margin + relative * (getWidth() - 2 * margin));
    }

    /**
     * @param relative 0 for the bottom of the plot area, 1 for its top
     */
    protected float toScreenY(double relative) {
        return (float) (getHeight() - margin - relative * (getHeight() - 2 * margin));
    }

    protected double getMinX() {
        return minX;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float bottom = getHeight() - margin;
        canvas.drawLine(margin, bottom, getWidth() - margin, bottom, axisPaint);
        drawData(canvas);

        double lastX = getLastX();
        if (showLastReadingLine && !Double.isNaN(lastX) && lastX >= minX && lastX <= maxX) {
            float x = toScreenX(lastX);
            canvas.drawLine(x, margin, x, bottom, lastReadingPaint);
        }
    }
}
