/*
 * Draws a pill-shaped progress bar straight onto the canvas inside the padding. A full-length
 * track is drawn first, then a fill whose length is the completed fraction times the track width.
 * Every setter stores its value and calls invalidate so that onDraw repaints with it. The colours
 * stay 0, fully transparent, until they are set.
 */
package com.brivitra.patientengagement.core.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * A horizontal bar with rounded ends that fills from the start edge to show how much is complete.
 * With nothing complete the whole bar is drawn in the empty colour.
 */
public class ProgressBar extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private float completion;
    @ColorInt
    private int emptyBarColor;
    @ColorInt
    private int backgroundBarColor;
    @ColorInt
    private int completionBarColor;

    public ProgressBar(@NonNull Context context) {
        super(context);
    }

    public ProgressBar(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public ProgressBar(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * @param completion The completed fraction, from 0 to 1
     */
    public void setCompletionPercentage(float completion) {
        // Clamps to the range 0 to 1, e.g. 1.4 becomes 1 and -0.2 becomes 0, so the fill never
        // runs past the track.
        this.completion = Math.max(0f, Math.min(1f, completion));
        invalidate();
    }

    public void setEmptyBarColor(@ColorInt int color) {
        emptyBarColor = color;
        invalidate();
    }

    public void setBackgroundBarColor(@ColorInt int color) {
        backgroundBarColor = color;
        invalidate();
    }

    public void setCompletionBarColor(@ColorInt int color) {
        completionBarColor = color;
        invalidate();
    }

    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        super.onDraw(canvas);
        float left = getPaddingLeft();
        float top = getPaddingTop();
        float right = getWidth() - getPaddingRight();
        float bottom = getHeight() - getPaddingBottom();
        // A radius of half the height makes both ends full semicircles.
        float radius = (bottom - top) / 2f;

        rect.set(left, top, right, bottom);
        // The track uses the empty colour only when completion is exactly 0; any positive fraction
        // switches it to the background colour under the fill.
        paint.setColor(completion == 0f ? emptyBarColor : backgroundBarColor);
        canvas.drawRoundRect(rect, radius, radius, paint);
        if (completion == 0f) {
            return;
        }

        // For a 200px track at 0.25 the fill is 50px long.
        float filled = (right - left) * completion;
        // In right-to-left layouts the fill grows from the right edge toward the left.
        if (getLayoutDirection() == LAYOUT_DIRECTION_RTL) {
            rect.set(right - filled, top, right, bottom);
        } else {
            rect.set(left, top, left + filled, bottom);
        }
        paint.setColor(completionBarColor);
        canvas.drawRoundRect(rect, radius, radius, paint);
    }
}
