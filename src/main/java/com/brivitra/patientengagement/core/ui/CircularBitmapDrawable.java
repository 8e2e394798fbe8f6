/*
 * Draws a round avatar. An outer circle in the stroke color fills the squared bounds, and inside
 * it sits either the source bitmap cropped to a circle or a fill-colored circle with one centered
 * letter. All geometry comes from onBoundsChange, which squares the bounds, sizes the inner circle
 * and the letter, and rebuilds the circular bitmap. Until bounds are set, the rectangles are empty
 * and no circular bitmap exists.
 */
package com.brivitra.patientengagement.core.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;

import com.brivitra.patientengagement.core.utilities.UiUtil;

public class CircularBitmapDrawable extends Drawable {
    private final Paint fillPaint;
    private final Paint borderPaint;
    private final Paint bitmapPaint;
    private final Paint textPaint;
    private final RectF bounds = new RectF();
    private final RectF circleBounds = new RectF();
    private final Bitmap source;
    /**
     * Circle-cropped copy of source at the size of circleBounds. It stays null without a source or
     * with empty bounds, and draw then falls back to the fill color and letter.
     */
    private Bitmap circleBitmap;
    /**
     * Kept as a one-char array so getTextBounds and drawText can take it directly.
     */
    private final char[] letter;
    /**
     * Configured ring width in pixels. Zero or less lets onBoundsChange derive one.
     */
    private final float strokeWidth;
    private final float minStrokeWidth;
    private int textHeight;

    public CircularBitmapDrawable(Context context, Bitmap source, char letter, int backgroundColor, int strokeColor, float strokeWidthDp) {
        this.source = source;
        this.letter = new char[]{letter};
        strokeWidth = UiUtil.dpToPx(context, strokeWidthDp);

        fillPaint = new Paint();
        fillPaint.setColor(backgroundColor);
        fillPaint.setAntiAlias(true);

        borderPaint = new Paint();
        borderPaint.setColor(strokeColor);
        borderPaint.setAntiAlias(true);

        bitmapPaint = new Paint();
        bitmapPaint.setFilterBitmap(true);
        // SRC_ATOP makes the cached bitmap paint only over pixels already on the canvas, such as
        // the border circle drawn just before it.
        bitmapPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(0xeeffffff);

        minStrokeWidth = UiUtil.dpToPx(context, 2f);

        // Measured here at the default text size; onBoundsChange measures again after resizing the
        // text.
        measureText();

        // Bounds are still empty in the constructor, so this creates no bitmap; the first
        // onBoundsChange does.
        updateCircleBitmap();
    }

    public CircularBitmapDrawable(Context context, Bitmap source, char letter, int backgroundAndStrokeColor, float strokeWidthDp) {
        this(context, source, letter, backgroundAndStrokeColor, backgroundAndStrokeColor, strokeWidthDp);
    }

    private void measureText() {
        Rect bounds = new Rect();
        textPaint.getTextBounds(letter, 0, 1, bounds);
        textHeight = bounds.height();
    }

    private void updateCircleBitmap() {
        if (source != null && bounds.width() > 0 && bounds.height() > 0) {
            circleBitmap = createCircularBitmap(source, circleBounds, fillPaint);
        }
    }

    private static Bitmap createCircularBitmap(Bitmap source, RectF destinationBounds, Paint clipPaint) {
        // extractThumbnail scales and center-crops the source to the target size, truncated to
        // whole pixels.
        source = ThumbnailUtils.extractThumbnail(source, (int) destinationBounds.width(), (int) destinationBounds.height());

        Bitmap circleBitmap = Bitmap.createBitmap((int) destinationBounds.width(), (int) destinationBounds.height(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(circleBitmap);

        final float radiusPx = destinationBounds.height() / 2f;
        // The circle is drawn first. The source is then drawn with SRC_ATOP, so only pixels over
        // the circle remain and the corners stay transparent. Using the height for the radius
        // works because circleBounds is square.
        c.drawCircle(radiusPx, radiusPx, radiusPx, clipPaint);

        Paint sourcePaint = new Paint();
        sourcePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));

        c.drawBitmap(source, 0, 0, sourcePaint);

        return circleBitmap;
    }

    @Override
    public void draw(Canvas canvas) {
        float borderRadius = bounds.height() / 2f;
        float radius = circleBounds.height() / 2f;
        canvas.drawCircle(bounds.centerX(), bounds.centerY(), borderRadius, borderPaint);

        if (circleBitmap != null) {
            canvas.drawBitmap(circleBitmap, circleBounds.left, circleBounds.top, bitmapPaint);
        } else {
            canvas.drawCircle(circleBounds.centerX(), circleBounds.centerY(), radius, fillPaint);

            // A space character means no letter is drawn.
            if (letter[0] != ' ') {
                // The baseline is shifted down by half the measured text height so the glyph sits
                // vertically centered.
                canvas.drawText(letter, 0, 1, bounds.centerX(), bounds.centerY() + textHeight / 2f, textPaint);
            }
        }
    }

    @Override
    public void setAlpha(int alpha) {
        fillPaint.setAlpha(alpha);
        borderPaint.setAlpha(alpha);
        bitmapPaint.setAlpha(alpha);
        textPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        fillPaint.setColorFilter(colorFilter);
        borderPaint.setColorFilter(colorFilter);
        bitmapPaint.setColorFilter(colorFilter);
        textPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Translucent because the corners outside the circle are transparent.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);

        if (bounds.width() != bounds.height()) {
            // make sure that the bounds are square and centered within the provided bounds
            float halfDiff = (bounds.right - bounds.left - bounds.bottom + bounds.top) / 2f;
            // Example: bounds 0,0,100,60 give halfDiff 20 and the square 20,0,80,60. Bounds
            // 0,0,60,100 give halfDiff -20 and the square 0,20,60,80.
            this.bounds.set(Math.max(bounds.left, bounds.left + halfDiff),
                    Math.max(bounds.top, bounds.top - halfDiff),
                    Math.min(bounds.right, bounds.right - halfDiff),
                    Math.min(bounds.bottom, bounds.bottom + halfDiff));
        } else {
            this.bounds.set(bounds);
        }

        float radius = this.bounds.height() / 2f;

        // Example: radius 50 with no configured stroke and minStrokeWidth of 4 px. Five percent is
        // 2.5, so the ring is 4 px and the inner radius is 46.
        float circleRadius = radius - (strokeWidth > 0 ? strokeWidth : Math.max(radius * 0.05f, minStrokeWidth));

        float topBounds = this.bounds.centerY() - circleRadius;
        float bottomBounds = this.bounds.centerY() + circleRadius;
        float leftBounds = this.bounds.centerX() - circleRadius;
        float rightBounds = this.bounds.centerX() + circleRadius;
        circleBounds.set(leftBounds, topBounds, rightBounds, bottomBounds);

        // The text size equals the outer radius. It is remeasured so textHeight matches the new
        // size before the bitmap is rebuilt.
        textPaint.setTextSize(radius);
        measureText();

        updateCircleBitmap();
    }
}
