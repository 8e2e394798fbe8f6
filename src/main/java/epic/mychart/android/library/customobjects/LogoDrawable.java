/*
 * Draws a round badge in the largest circle centred in its bounds, in three layers: a solid
 * background circle, then the bitmap through a clamped BitmapShader, then a stroked ring. The
 * shader's local matrix is rebuilt both when a bitmap is set and when the bounds change, so the
 * image stays centre-cropped whichever of the two happens first.
 */
package epic.mychart.android.library.customobjects;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * A round logo or person photo: the bitmap is scaled to fill a circle, drawn over a background
 * colour and inside a thin ring of the border colour. Without a bitmap only the coloured circle shows.
 */
public class LogoDrawable extends Drawable {
    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float borderWidth;
    private Bitmap bitmap;

    public LogoDrawable(Context context, int backgroundColor, int borderColor) {
        backgroundPaint.setColor(backgroundColor);
        // Density is pixels per dp, so the ring is one dp wide; on a density-2 screen it is 2 px.
        borderWidth = context.getResources().getDisplayMetrics().density;
        borderPaint.setColor(borderColor);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(borderWidth);
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        if (bitmap != null) {
            bitmapPaint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
            // The bounds may already be set before the bitmap arrives, so the matrix is computed
            // here as well as in onBoundsChange.
            updateShaderMatrix(getBounds());
        } else {
            bitmapPaint.setShader(null);
        }
        invalidateSelf();
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        updateShaderMatrix(bounds);
    }

    private void updateShaderMatrix(Rect bounds) {
        // With empty bounds the matrix waits for the next onBoundsChange; without a bitmap there
        // is no shader to position.
        if (bitmap == null || bounds.isEmpty()) {
            return;
        }
        // Centre-crop: scale the bitmap so its shorter side fills the bounds.
        float scale = Math.max((float) bounds.width() / bitmap.getWidth(), (float) bounds.height() / bitmap.getHeight());
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        // Example: a 200x100 bitmap in 100x100 bounds gets scale max(0.5, 1) = 1 and x offset (100
        // - 200) / 2 = -50, so its middle 100 columns show.
        matrix.postTranslate(bounds.left + (bounds.width() - bitmap.getWidth() * scale) / 2f,
                bounds.top + (bounds.height() - bitmap.getHeight() * scale) / 2f);
        bitmapPaint.getShader().setLocalMatrix(matrix);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // The circle uses the shorter side, so non-square bounds leave blank edges beside it.
        float radius = Math.min(bounds.width(), bounds.height()) / 2f;
        float cx = bounds.exactCenterX();
        float cy = bounds.exactCenterY();
        canvas.drawCircle(cx, cy, radius, backgroundPaint);
        if (bitmap != null) {
            canvas.drawCircle(cx, cy, radius, bitmapPaint);
        }
        // A stroke is centred on its path, so insetting by half its width keeps the ring's outer
        // edge at radius: with radius 48 and width 2 it spans 46 to 48.
        canvas.drawCircle(cx, cy, radius - borderWidth / 2f, borderPaint);
    }

    @Override
    public void setAlpha(int alpha) {
        backgroundPaint.setAlpha(alpha);
        borderPaint.setAlpha(alpha);
        bitmapPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        // Only the bitmap is filtered; the background and the ring keep their colours.
        bitmapPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Everything outside the circle stays transparent, so the drawable is never opaque.
        return PixelFormat.TRANSLUCENT;
    }
}
