/*
 * Draws a horizontal bar split into equal-width segments, each marked positive, negative or
 * default by a SegmentDataProvider. setDataProvider calls rebuild, which sorts segment indices
 * into three ascending lists by state, and buildRuns merges consecutive indices into runs held as
 * reusable RectF lists. Runs need a known size, so onSizeChanged sets the corner radius to half
 * the height and rebuilds them; before that buildRuns leaves the rect lists as they are. onDraw
 * fills the background with one colour and overlays the run rectangles, while an outline with the
 * same radius clips the view to rounded ends.
 */
package com.brivitra.patientengagement.education.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewOutlineProvider;

import com.brivitra.patientengagement.education.R;

import java.util.ArrayList;
import java.util.Iterator;

public class CaterpillarView extends View {
    private Paint positivePaint;
    private Paint negativePaint;
    private Paint defaultPaint;

    /**
     * Ascending segment indices for each state, refilled by rebuild; buildRuns relies on this
     * order.
     */
    private ArrayList defaultIndices = new ArrayList<Integer>();
    private ArrayList positiveIndices = new ArrayList<Integer>();
    private ArrayList negativeIndices = new ArrayList<Integer>();

    /**
     * One rectangle per run of adjacent positive or negative segments; default segments have no
     * rects because they show through the background.
     */
    private ArrayList positiveRects = new ArrayList<RectF>();
    private ArrayList negativeRects = new ArrayList<RectF>();

    private SegmentDataProvider dataProvider = null;

    /**
     * Segment count from the provider, zero when none is set; fillRect divides the width by it.
     */
    private int itemCount = 0;
    /**
     * Half the measured height, set in onSizeChanged; it stays zero until the first size change,
     * which buildRuns takes as a sign that no layout has happened.
     */
    private float cornerRadius;

    /**
     * The paints must exist before the colour setters run, since each setter writes into its
     * paint. The TypedArray is recycled in finally even if reading a colour throws, and the layout
     * editor gets sample data so a preview has segments.
     */
    private void init(Context context, AttributeSet attrs) {
        final TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.CaterpillarView, 0, 0);

        positivePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        negativePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        defaultPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        try {
            setPositiveColor(a.getColor(R.styleable.CaterpillarView_positive_color, Color.rgb(0, 255, 0)));
            setNegativeColor(a.getColor(R.styleable.CaterpillarView_negative_color, Color.rgb(127, 0, 127)));
            setDefaultColor(a.getColor(R.styleable.CaterpillarView_default_color, Color.rgb(217, 217, 217)));
        } finally {
            a.recycle();
        }

        // setup clipping
        setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, getMeasuredWidth(), getMeasuredHeight(), cornerRadius);
            }
        });

        setClipToOutline(true);

        if (isInEditMode()) {
            useSampleData();
        }
    }

    private void drawBackground(Canvas canvas, Paint backgroundPaint) {
        canvas.drawRect(0, 0, getMeasuredWidth(), getMeasuredHeight(), backgroundPaint);
    }

    private void drawRects(Canvas canvas, ArrayList rects, Paint paint) {
        for (Object item : rects) {
            RectF rect = (RectF) item;
            canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);
        }
    }

    /**
     * Existing RectF objects are refilled in place; the list grows only when the run index reaches
     * past its end.
     */
    private RectF getOrCreateRect(ArrayList rects, int index) {
        if (index >= rects.size()) {
            resizeRects(rects, index + 1);
        }

        return (RectF) rects.get(index);
    }

    /**
     * Spans segments start through end inclusive. With a width of 800 and 8 items each segment is
     * 100 wide, so a run from 1 to 2 covers x 100 to 300 at full height.
     */
    private void fillRect(RectF target, float start, float end) {
        float height = getMeasuredHeight();
        float width = (float) getMeasuredWidth() / itemCount;

        target.set(start * width, 0, (end + 1) * width, height);
    }

    private void buildRuns(ArrayList indices, ArrayList rects) {

        if (indices.size() == 0) {
            rects.clear();
            return;
        }

        if (cornerRadius <= 0) {
            // at this point we haven't been laid out
            return;
        }

        int runStart;
        int lastIndex;
        int numRuns = 0;

        // A gap between neighbouring indices ends a run. Tracing 1, 2, 5, 7: index 5 closes run
        // 1–2, index 7 closes run 5–5, and the final run 7–7 is written after the loop, giving
        // three rects.
        Iterator iterator = indices.iterator();
        runStart = (int) iterator.next();
        lastIndex = runStart;

        while (iterator.hasNext()) {
            int index = (Integer) iterator.next();

            if (index != lastIndex + 1) {
                RectF rect = getOrCreateRect(rects, numRuns);
                fillRect(rect, runStart, lastIndex);

                numRuns += 1;
                runStart = index;
            }

            lastIndex = index;
        }

        RectF last = getOrCreateRect(rects, numRuns);
        fillRect(last, runStart, lastIndex);
        numRuns += 1;

        // Trims rects left over from an earlier, longer build so stale runs are not drawn.
        resizeRects(rects, numRuns);
    }

    private void resizeRects(ArrayList rects, int desiredSize) {
        if (rects.size() < desiredSize) {
            int toAdd = desiredSize - rects.size();
            for (int i = 0; i < toAdd; i++) {
                rects.add(new RectF());
            }
        } else if (rects.size() > desiredSize) {
            // drop the surplus from the end so the filled rects at the front are kept
            int toRemove = rects.size() - desiredSize;
            for (int i = 0; i < toRemove; i++) {
                rects.remove(rects.size() - 1);
            }
        }
    }

    private boolean hasDefaultSegments() {
        return defaultIndices.size() != 0;
    }

    /**
     * With no provider, itemCount and the list size are both zero, so this is true and onDraw
     * paints the whole bar in the positive colour.
     */
    private boolean allPositive() {
        return itemCount == positiveIndices.size();
    }

    private boolean allDefault() {
        return itemCount == defaultIndices.size();
    }

    /**
     * Preview pattern of eight segments: 0 default; 1, 2, 5 and 7 positive; 3, 4 and 6 negative.
     */
    private void useSampleData() {
        setDataProvider(new SegmentDataProvider() {
            @Override
            public int getCount() {
                return 8;
            }

            @Override
            public SegmentState getSegmentState(int i) {
                switch (i) {
                    case 1:
                    case 2:
                    case 5:
                    case 7:
                        return SegmentState.POSITIVE;
                    case 3:
                    case 4:
                    case 6:
                        return SegmentState.NEGATIVE;
                    default:
                        return SegmentState.DEFAULT;

                }
            }
        });
    }

    /**
     * State is cleared before the null check, so passing a null provider empties the bar.
     */
    private void rebuild() {
        itemCount = 0;

        positiveIndices.clear();
        negativeIndices.clear();
        defaultIndices.clear();

        if (null == dataProvider) {
            return;
        }

        itemCount = dataProvider.getCount();
        for (int i = 0; i < itemCount; i++) {

            switch (dataProvider.getSegmentState(i)) {
                case NEGATIVE:
                    negativeIndices.add(i);
                    break;
                case POSITIVE:
                    positiveIndices.add(i);
                    break;
                case DEFAULT:
                    defaultIndices.add(i);
                    break;
            }
        }

        // Default indices get no runs; onDraw covers them with the background.
        buildRuns(positiveIndices, positiveRects);
        buildRuns(negativeIndices, negativeRects);

        invalidate();
    }

    public CaterpillarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public CaterpillarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // An unchanged size needs no new radius or rect coordinates.
        if (w == oldw && h == oldh) {
            return;
        }

        cornerRadius = (float) getMeasuredHeight() / 2;

        buildRuns(positiveIndices, positiveRects);
        buildRuns(negativeIndices, negativeRects);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // An empty bar counts as all positive before all default is tested. Without default
        // segments every remaining segment is positive or negative, so a positive background with
        // negative runs on top covers them all.
        if (allPositive()) {
            drawBackground(canvas, positivePaint);
        } else if (allDefault()) {
            drawBackground(canvas, defaultPaint);
        } else if (hasDefaultSegments()) {
            drawBackground(canvas, defaultPaint);
            drawRects(canvas, positiveRects, positivePaint);
            drawRects(canvas, negativeRects, negativePaint);
        } else {
            drawBackground(canvas, positivePaint);
            drawRects(canvas, negativeRects, negativePaint);
        }
    }

    public interface SegmentDataProvider {
        public int getCount();
        public SegmentState getSegmentState(int index);
    }

    public void setDataProvider(SegmentDataProvider dataProvider) {
        this.dataProvider = dataProvider;
        rebuild();
    }

    public void setPositiveColor(int color) {
        positivePaint.setColor(color);
        invalidate();
    }

    public int getPositiveColor() {
        return positivePaint.getColor();
    }

    public void setNegativeColor(int color) {
        negativePaint.setColor(color);
        invalidate();
    }

    public int getNegativeColor() {
        return negativePaint.getColor();
    }

    public void setDefaultColor(int color) {
        defaultPaint.setColor(color);
        invalidate();
    }

    public int getDefaultColor() {
        return defaultPaint.getColor();
    }

    public static enum SegmentState {
        POSITIVE,
        NEGATIVE,
        DEFAULT
    }
}
