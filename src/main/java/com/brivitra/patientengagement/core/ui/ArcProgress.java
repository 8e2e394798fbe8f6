/*
 * Draws a circular progress gauge. Setters store their value and call invalidate, and onDraw
 * repaints from that state: a track, the finished part, the percentage and an optional caption,
 * all scaled to the view's smaller side.
 */
package com.brivitra.patientengagement.core.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * A 270 degree arc, open at the bottom, filled clockwise to the progress, with the percentage in
 * the middle and a caption in the opening.
 */
public class ArcProgress extends View {

    private static final float ARC_ANGLE = 270f;
    /**
     * Canvas angles grow clockwise from 0 at the right, so the arc runs from 135 (lower left) over
     * the top to 405, or 45 (lower right), leaving a 90 degree gap at the bottom.
     */
    private static final float START_ANGLE = 135f;

    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcRect = new RectF();
    private final float strokeWidth;
    private int progress;
    @Nullable
    private String bottomText;
    @ColorInt
    private int finishedStrokeColor = Color.DKGRAY;
    @ColorInt
    private int unfinishedStrokeColor = Color.LTGRAY;

    public ArcProgress(@NonNull Context context) {
        this(context, null);
    }

    public ArcProgress(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4f, getResources().getDisplayMetrics());
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStrokeWidth(strokeWidth);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(finishedStrokeColor);
    }

    /**
     * @param progress The percentage complete, from 0 to 100
     */
    public void setProgress(int progress) {
        // Values out of range are clamped, so 150 becomes 100 and -5 becomes 0.
        this.progress = Math.max(0, Math.min(100, progress));
        // Screen readers hear, for example, "42% Done", or just "42%" without a caption.
        setContentDescription(this.progress + "%" + (bottomText == null ? "" : " " + bottomText));
        invalidate();
    }

    public void setBottomText(@Nullable String bottomText) {
        this.bottomText = bottomText;
        setContentDescription(this.progress + "%" + (bottomText == null ? "" : " " + bottomText));
        invalidate();
    }

    public void setTextColor(@ColorInt int color) {
        textPaint.setColor(color);
        invalidate();
    }

    public void setFinishedStrokeColor(@ColorInt int color) {
        finishedStrokeColor = color;
        invalidate();
    }

    public void setUnfinishedStrokeColor(@ColorInt int color) {
        unfinishedStrokeColor = color;
        invalidate();
    }

    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        super.onDraw(canvas);
        // The arc fits the largest centred square, inset by half the stroke so the stroke is not
        // clipped; a 200 by 100 view gives a 100 pixel square 50 pixels from the left.
        float size = Math.min(getWidth(), getHeight());
        float inset = strokeWidth / 2f;
        float left = (getWidth() - size) / 2f;
        float top = (getHeight() - size) / 2f;
        arcRect.set(left + inset, top + inset, left + size - inset, top + size - inset);

        strokePaint.setColor(unfinishedStrokeColor);
        canvas.drawArc(arcRect, START_ANGLE, ARC_ANGLE, false, strokePaint);
        if (progress > 0) {
            strokePaint.setColor(finishedStrokeColor);
            // The sweep is a share of the 270 degrees, so 50 percent sweeps 135 degrees and ends
            // at the top.
            canvas.drawArc(arcRect, START_ANGLE, ARC_ANGLE * progress / 100f, false, strokePaint);
        }

        textPaint.setTextSize(size / 4f);
        // A baseline a third of the text size below centre roughly centres the digits.
        canvas.drawText(progress + "%", arcRect.centerX(), arcRect.centerY() + textPaint.getTextSize() / 3f, textPaint);
        if (bottomText != null) {
            textPaint.setTextSize(size / 10f);
            // The caption's baseline sits half its size above the arc's lower edge, in the gap.
            canvas.drawText(bottomText, arcRect.centerX(), arcRect.bottom - textPaint.getTextSize() / 2f, textPaint);
        }
    }
}
