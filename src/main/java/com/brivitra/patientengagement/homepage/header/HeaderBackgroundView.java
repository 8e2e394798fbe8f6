package com.brivitra.patientengagement.homepage.header;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * The background of the home page header: its colour with a light gradient that ends just below
 * the welcome labels and fades as the header collapses.
 */
public class HeaderBackgroundView extends View {

    private final Paint gradientPaint = new Paint();
    private float gradientAlpha = 1f;
    private int gradientCenter;
    private int collapseHeight;

    public HeaderBackgroundView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @param alpha how strongly the gradient shows, 0 to 1
     */
    public void setGradientAlpha(float alpha) {
        gradientAlpha = Math.max(0f, Math.min(1f, alpha));
        invalidate();
    }

    /**
     * @param center the y, in px, where the gradient has faded out
     */
    public void setGradientLocationCenter(int center) {
        gradientCenter = center;
        invalidate();
    }

    /**
     * @param height the height the header has collapsed to, in px; the gradient stays within it
     */
    public void setCollapseHeight(int height) {
        collapseHeight = height;
        invalidate();
    }

    /**
     * Changes the height of the background, animated or at once.
     */
    public void animateHeight(int height, boolean animate) {
        ViewGroup.LayoutParams params = getLayoutParams();
        int target = height;
        if (params == null) {
            return;
        }
        if (!animate || params.height == target) {
            params.height = target;
            setLayoutParams(params);
            return;
        }
        ValueAnimator animator = ValueAnimator.ofInt(params.height, target);
        animator.addUpdateListener(animation -> {
            params.height = (int) animation.getAnimatedValue();
            setLayoutParams(params);
        });
        animator.setDuration(300L);
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (gradientCenter <= 0 || gradientAlpha <= 0f) {
            return;
        }
        int top = Color.argb((int) (64 * gradientAlpha), 255, 255, 255);
        gradientPaint.setShader(new LinearGradient(0, 0, 0, gradientCenter, top, Color.TRANSPARENT, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, getWidth(), Math.min(gradientCenter, collapseHeight > 0 ? collapseHeight : getHeight()), gradientPaint);
    }
}
