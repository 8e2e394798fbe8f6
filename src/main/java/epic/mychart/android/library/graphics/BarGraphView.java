/*
 * Draws one bar per daily slot of a GraphData, scaling every bar against the largest slot value,
 * which the constructor computes once. Slot indexes become times through slotCenter, which starts
 * from the range start given to setRange, so drawing and getLastX depend on the range having been
 * set. Slots holding zero or less get no bar.
 */
package epic.mychart.android.library.graphics;

import android.content.Context;
import android.graphics.Canvas;

import epic.mychart.android.library.utilities.DateUtil;

import java.util.Date;

/**
 * Draws a bar for each day's summed value. Slot 0 is the day of the period start, slot i the day
 * i days later.
 */
public class BarGraphView extends GraphDataView {
    /**
     * Slots are spaced by this fixed length.
     */
    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;
    private final GraphData data;
    private double maxValue = 0;

    public BarGraphView(Context context, GraphData data) {
        super(context, data.getColor());
        this.data = data;
        // maxValue starts at 0, so empty or all-negative data leaves it 0, and drawData then draws
        // nothing.
        for (double value : data.getData()) {
            maxValue = Math.max(maxValue, value);
        }
    }

    @Override
    public boolean hasPoints() {
        return data.hasData();
    }

    private double slotCenter(int slot) {
        // The start of the day holding the range start, plus whole days for the slot, plus half a
        // day, so a bar stands mid-day: slot 2 sits 2.5 days after that midnight.
        return DateUtil.getStartOfDay(new Date((long) getMinX())).getTime()
                + slot * DAY_MILLIS + DAY_MILLIS / 2;
    }

    @Override
    protected double getLastX() {
        double[] values = data.getData();
        // Scans from the newest slot down; if every slot is zero the NaN result means no
        // last-reading line.
        for (int i = values.length - 1; i >= 0; i--) {
            if (values[i] != 0) {
                return slotCenter(i);
            }
        }
        return Double.NaN;
    }

    @Override
    protected void drawData(Canvas canvas) {
        double[] values = data.getData();
        if (values.length == 0 || maxValue <= 0) {
            return;
        }
        // The plot width is split into three parts per slot, so a bar is two thirds of an even
        // share: 600 px and 10 slots give halfWidth 20, a 40 px bar. It is never narrower than
        // margin/4.
        float halfWidth = Math.max(margin / 8, (getWidth() - 2 * margin) / (values.length * 3f));
        for (int i = 0; i < values.length; i++) {
            if (values[i] <= 0) {
                continue;
            }
            float x = toScreenX(slotCenter(i));
            // The largest value reaches 0.9 of the plot height; half the maximum reaches 0.45.
            canvas.drawRect(x - halfWidth, toScreenY(0.9 * values[i] / maxValue), x + halfWidth, toScreenY(0), dataPaint);
        }
    }
}
