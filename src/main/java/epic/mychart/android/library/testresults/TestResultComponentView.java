package epic.mychart.android.library.testresults;

import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.os.Build;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import androidx.core.content.ContextCompat;

import epic.mychart.android.library.R;
import epic.mychart.android.library.utilities.ErrorHandler;

import java.text.NumberFormat;

/**
 * A custom view that draws a test component's value against its reference range.
 */
public class TestResultComponentView extends View {
    // Values
    private TestComponent component;
    private double rangeMin;
    private Path arrowPath;

    // Geometry
    private float valueFraction;
    private float barStartFraction;
    private float barEndFraction;
    private float minLabelX;
    private float maxLabelX;
    private float centerLabelX;
    private float barTop;

    // Sizes
    private int arrowHeight;
    private int barHeight;
    private int titleHeight;
    private int titleAscent;
    private int labelHeight;
    private int labelAscent;
    private int rangeMinWidth;

    // Colors
    private int titleColor;

    // Text
    private NumberFormat numberFormat;
    private TextPaint labelPaint;
    private TextPaint titlePaint;

    // Shapes and paints
    private final Path transformedArrow = new Path();
    private final Rect textBounds = new Rect();
    private Paint normalPaint;
    private Paint abnormalPaint;

    // Direction
    private boolean mirrored;

    // Animation
    private float progress;

    // region Constructors
    public TestResultComponentView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initialize(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public TestResultComponentView(final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        initialize(context);
    }

    public TestResultComponentView(final Context context) {
        this(context, null);
    }

    public TestResultComponentView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    // endregion

    // region Initialization
    private void initialize(final Context context) {
        // Order matters: initializeSizes sets arrowHeight, which both barTop and the arrow path
        // use.
        initializeDirection();
        initializeSizes(context);
        initializeText(context);
        initializeShapes(context);
    }

    private void initializeDirection() {
        mirrored = false;
    }

    private void initializeSizes(final Context context) {
        arrowHeight = (int)context.getResources().getDimension(R.dimen.wp_testdetail_component_graph_arrow_height);
        barHeight = (int)context.getResources().getDimension(R.dimen.wp_testdetail_component_graph_bar_height);
        rangeMinWidth = (int)context.getResources().getDimension(R.dimen.wp_testdetail_component_graph_range_minimum_width);
    }

    private void initializeText(final Context context) {
        titlePaint = ErrorHandler.createTextPaint(context, R.style.WP_Text_Cell_Title_Bold);
        titlePaint.setTextAlign(Paint.Align.CENTER);
        // Saved so that binding a normal component after an abnormal one restores the style color.
        titleColor = titlePaint.getColor();

        Paint.FontMetricsInt metrics = titlePaint.getFontMetricsInt();
        titleHeight = metrics.descent - metrics.ascent;
        // The negated ascent is the baseline offset that puts the top of the text at y = 0.
        titleAscent = -metrics.ascent;

        labelPaint = ErrorHandler.createTextPaint(context, R.style.WP_Text_Label_Tiny);
        labelPaint.setTextAlign(Paint.Align.CENTER);

        metrics = labelPaint.getFontMetricsInt();
        labelHeight = metrics.descent - metrics.ascent;
        labelAscent = -metrics.ascent;

        // The title sits on top, the arrow below it, then the bar.
        barTop = titleHeight + arrowHeight;
    }

    private void initializeShapes(final Context context) {
        normalPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        normalPaint.setColor(ContextCompat.getColor(context, R.color.ComponentGraphNormalColor));
        normalPaint.setStyle(Paint.Style.FILL);

        abnormalPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        abnormalPaint.setColor(ContextCompat.getColor(context, R.color.ComponentGraphAbnormalColor));
        abnormalPaint.setStyle(Paint.Style.FILL);

        arrowPath = new Path();
        // A downward triangle with its tip at the origin and its base arrowHeight above, so
        // offsetting to (valueX, barTop) puts the tip on top of the bar.
        arrowPath.moveTo(0, 0);
        arrowPath.lineTo(arrowHeight, -arrowHeight);
        arrowPath.lineTo(-arrowHeight, -arrowHeight);
    }
    // endregion

    // region Drawing
    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);

        if (component == null) {
            return;
        }

        int viewWidth = getMeasuredWidth();
        float valueX = toLayoutX(viewWidth,
                valueFraction * viewWidth * progress);
        float barStartX = toLayoutX(viewWidth, barStartFraction * viewWidth);
        float barEndX = toLayoutX(viewWidth, barEndFraction * viewWidth);

        // Ensure the bar width is reasonable for drawing
        if ((barEndX - barStartX) < rangeMinWidth){
            // Widens a very narrow bar by half the minimum width on each side so it stays visible.
            barStartX -= (rangeMinWidth / 2);
            barEndX += (rangeMinWidth / 2);
        }

        // Get the text to draw
        String result;

        if (progress == 1)
        {
            // When finished, the display string is shown as is rather than reformatted.
            result = component.getValue();
        }
        else
        {
            // The number moves from rangeMin to the value in step with the arrow. Example:
            // rangeMin 5, value 30 and progress 0.5 show 17.5.
            double percentage = progress;
            double range = component.getNumericValue() - rangeMin;
            double animatedValue = percentage * range + rangeMin;

            result = numberFormat.format(animatedValue);
        }

        // Calculate text bounding box
        titlePaint.getTextBounds(result, 0, result.length(), textBounds);
        // Used to keep the title's center between halfTextWidth and viewWidth - halfTextWidth, so
        // the text is not cut off at either edge.
        int halfTextWidth = (textBounds.right - textBounds.left) / 2;

        // Draw text
        canvas.drawText(result,
                // Text position should ensure it's always contained within the component container
                Math.max(Math.min(valueX, viewWidth - halfTextWidth), halfTextWidth),
                    titleAscent, titlePaint);

        // Draw arrow
        arrowPath.offset(valueX, barTop, transformedArrow);
        // transformedArrow receives the shifted copy, so arrowPath keeps its tip at the origin for
        // the next frame and no path is allocated per draw. titlePaint gives the arrow the title
        // color, abnormal or not.
        canvas.drawPath(transformedArrow, titlePaint);

        // Draw abnormal range
        canvas.drawRect(0, barTop, viewWidth, barTop + barHeight, abnormalPaint);

        // Draw normal range
        canvas.drawRect(Math.min(barStartX, barEndX), barTop,
                Math.max(barStartX, barEndX), barTop + barHeight,
                normalPaint);

        // Draw range titles
        if (centerLabelX > -1) {
            // centerLabelX is -1 only when the low and high labels fit side by side. Otherwise it
            // is at least half the text width, so this test picks the single range label.
            canvas.drawText(component.getRangeLabel(),
                    centerLabelX, barTop + barHeight + labelAscent,
                    labelPaint);
        }
        else {
            canvas.drawText(component.getLowLabel(),
                    minLabelX, barTop + barHeight + labelAscent,
                    labelPaint);

            canvas.drawText(component.getHighLabel(),
                    maxLabelX, barTop + barHeight + labelAscent,
                    labelPaint);
        }
    }
    // endregion

    /**
     * Binds a TestComponent to this custom view.
     * @param component Component used for binding.
     * @param animated Indicates if the drawing will be animated.
     */
    public void bindComponent(final TestComponent component,
                              final boolean animated) {
        this.component = component;
        // Built per component so the animated number shows the same decimals as the final text.
        this.numberFormat = createNumberFormat(component);

        if (component.isAbnormal()) {
            titlePaint.setColor(ContextCompat.getColor(getContext(), R.color.Abnormal));
        }
        else {
            titlePaint.setColor(titleColor);
        }

        // This is the total range to show on the graph: twice the reference range, centered on it.
        double abnormalRange = component.getHighValue() - component.getLowValue();
        // Example: low 10 and high 20 give extraRange 5, a scale from 5 to 25, and a normal bar
        // from 0.25 to 0.75 of the width.
        double extraRange = abnormalRange / 2.0f;
        double rangeMin = component.getLowValue() - extraRange;
        double rangeMax = component.getHighValue() + extraRange;
        double totalRange = rangeMax - rangeMin;

        // Where on the scale does the value fall
        this.valueFraction = (float)(component.getNumericValue() - rangeMin) / (float)totalRange;

        // If the value falls outside the range we want to show, expand the range
        if (this.valueFraction > 0.9) {
            // Solves (value - rangeMin) / (rangeMax - rangeMin) = 0.9 for rangeMax, so the value
            // lands at 90% of the width. Example: low 10, high 20, value 30 first gives 1.25;
            // rangeMax becomes 32.78 and the bar starts at 5 / 27.78, about 0.18. rangeMin and
            // extraRange stay as they were.
            rangeMax = (component.getNumericValue() - 0.1 * rangeMin) / 0.9;
            totalRange = rangeMax - rangeMin;

            this.valueFraction = (float)(component.getNumericValue() - rangeMin) / (float)totalRange;
        } else if (this.valueFraction < 0.1) {
            // The same equation solved for rangeMin with the value at 10%. extraRange is
            // recomputed so the bar still begins at the low value on the wider scale.
            rangeMin = (component.getNumericValue() - 0.1 * rangeMax) / 0.9;
            extraRange = component.getLowValue() - rangeMin;
            totalRange = rangeMax - rangeMin;

            this.valueFraction = (float)(component.getNumericValue() - rangeMin) / (float)totalRange;
        }

        // Kept for onDraw, where the animated number counts up from the scale's left edge while
        // the arrow moves from 0 to valueFraction.
        this.rangeMin = rangeMin;
        this.barStartFraction = (float)extraRange / (float)totalRange;
        this.barEndFraction = (float)(extraRange + abnormalRange) / (float)totalRange;

        updateLabelPositions();

        if (animated) {
            startAnimation();
        }
        else {
            progress = 1;
        }
    }

    private NumberFormat createNumberFormat(final TestComponent component) {
        // Create a number format based on the number of decimal places there should be
        int decimalPlaces = countDecimalPlaces(component);
        NumberFormat numberFormat = NumberFormat.getNumberInstance(getResources().getConfiguration().getLocales().get(0));

        if (decimalPlaces != -1) {
            numberFormat.setMaximumFractionDigits(decimalPlaces);
            numberFormat.setMinimumFractionDigits(decimalPlaces);
        }

        return numberFormat;
    }

    private float toLayoutX(final int viewWidth, final float value) {
        return (mirrored ? viewWidth - value : value);
    }

    private int countDecimalPlaces(final TestComponent component) {
        // Counts the characters after the first '.', e.g. "12.50" gives 2; with no '.' the count
        // is 0.
        int decimalIndex = component.getValue().indexOf('.');

        return (decimalIndex == -1) ? 0 :
                (component.getValue().length() - (decimalIndex + 1));
    }

    private void startAnimation() {
        // Reset before the 50 ms start delay, so frames drawn before the animator begins show the
        // arrow at the left edge.
        progress = 0;

        // The property name is tied to setAnimationProgress by the setter naming rule; renaming
        // either one stops the view from updating.
        ObjectAnimator animator = ObjectAnimator.ofFloat(this, "animationProgress", 0f, 1f);
        animator.setDuration(500);
        animator.setStartDelay(50);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.start();
    }

    /**
     * Used to determine the height/width for the view.
     *
     * @param widthMeasureSpec The width spec.
     * @param heightMeasureSpec The height spec.
     */
    @Override
    protected void onMeasure(final int widthMeasureSpec,
                             final int heightMeasureSpec) {
        // The view asks for no width of its own, so the width comes from the parent's spec. The
        // height stacks the title, arrow, bar and labels.
        setMeasuredDimension(resolveSizeAndState(0, widthMeasureSpec, 1),
                resolveSizeAndState(labelHeight + barHeight + titleHeight + arrowHeight,
                        heightMeasureSpec, 1));
    }

    /**
     * If the size of the view changes, calculate the label positions again.
     *
     * @param w Current width of the view.
     * @param h Current height of the view.
     * @param oldw Previous width of the view.
     * @param oldh Previous height of the view.
     */
    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        updateLabelPositions();
    }

    /**
     * Update the minimum, maximum, and center label position, if there is a center label.
     * Check if the center label is needed by testing for a collision between the
     * minimum/maximum values. If there is a collision and we don't center the label, some
     * of the labels may get cut off.
     */
    private void updateLabelPositions() {
        if (component == null) {
            return;
        }

        int viewWidth = getMeasuredWidth();

        // Before the first layout the width is 0; onSizeChanged calls this again once the width is
        // known.
        if (viewWidth == 0) {
            return;
        }

        // Center align labels
        Rect textBounds = new Rect();
        String minLabel = component.getLowLabel();
        String maxLabel = component.getHighLabel();

        labelPaint.getTextBounds(minLabel, 0, minLabel.length(), textBounds);
        int halfMinLabel = (textBounds.right - textBounds.left) / 2;
        labelPaint.getTextBounds(maxLabel, 0, maxLabel.length(), textBounds);
        int halfMaxLabel = (textBounds.right - textBounds.left) / 2;

        float labelMinX = (float)viewWidth * barStartFraction;
        float labelMaxX = (float)viewWidth * barEndFraction;
        // Moves each label's center inward so its text stays inside the view.
        labelMinX = labelMinX - halfMinLabel < 0 ? (float)halfMinLabel : labelMinX;
        labelMaxX = labelMaxX + halfMaxLabel > viewWidth ? (float)(viewWidth - halfMaxLabel) : labelMaxX;

        // If the labels collide, display a center label
        if ((labelMinX + halfMinLabel) > (labelMaxX - halfMaxLabel)) {
            // Overlapping low and high labels are replaced by one range label centered on the bar
            // and kept inside the view.
            String centerLabel = component.getRangeLabel();
            labelPaint.getTextBounds(centerLabel, 0, centerLabel.length(), textBounds);
            int halfTextWidth = (textBounds.right - textBounds.left) / 2;
            centerLabelX = Math.max(
                            Math.min((float)viewWidth * (barStartFraction + barEndFraction) / 2f,
                                    viewWidth - halfTextWidth),
                    halfTextWidth);

            // Mark the min and max labels as unused.
            minLabelX = -1;
            maxLabelX = -1;
        }
        else {
            centerLabelX = -1;
            // Positions are worked out left to right and only mirrored here.
            minLabelX = toLayoutX(viewWidth, labelMinX);
            maxLabelX = toLayoutX(viewWidth, labelMaxX);
        }
    }

    /**
     * Used to set the animation progress of the view.
     *
     * @param value The progress of the animation.
     */
    public void setAnimationProgress(final float value) {
        progress = value;
        // onDraw reads progress, so each animation step has to redraw.
        invalidate();
    }
}
