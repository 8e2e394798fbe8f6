package com.brivitra.patientengagement.core.utilities

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.util.TypedValue
import com.brivitra.patientengagement.core.session.IPETheme
import java.io.InputStream

/**
 * Bitmap decoding and conversion.
 */
object BitmapUtil {

    /**
     * The result of one decoding pass. A first pass over a stream reads only the image size and,
     * when a target size was given, the sample size to decode with; [needsResize] then asks for a
     * second pass that decodes the pixels. [isComplete] is true once [bitmap] holds the image.
     */
    class DecodedBitmap(val bitmap: Bitmap?, val sampleSize: Int) {
        fun isComplete(): Boolean = bitmap != null
        fun needsResize(): Boolean = bitmap == null && sampleSize >= 1
    }

    /**
     * Decodes [stream]. Without a target size ([maxWidth] or [maxHeight] <= 0) the image is decoded
     * at once. Otherwise the first pass ([previous] null) reads the bounds and returns the sample
     * size that fits the image into the target; the pass with that [previous] result decodes it.
     * Returns null when the stream holds no image.
     */
    @JvmStatic
    fun decodeStream(stream: InputStream, maxWidth: Int, maxHeight: Int, previous: DecodedBitmap?): DecodedBitmap? {
        if (previous != null || maxWidth <= 0 || maxHeight <= 0) {
            val options = BitmapFactory.Options().apply { inSampleSize = previous?.sampleSize ?: 1 }
            val bitmap = BitmapFactory.decodeStream(stream, null, options) ?: return null
            return DecodedBitmap(bitmap, options.inSampleSize)
        }
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeStream(stream, null, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        var sampleSize = 1
        while (bounds.outWidth / (sampleSize * 2) >= maxWidth && bounds.outHeight / (sampleSize * 2) >= maxHeight) {
            sampleSize *= 2
        }
        return DecodedBitmap(null, sampleSize)
    }

    @JvmStatic
    fun drawableToBitmap(drawable: Drawable?): Bitmap? {
        drawable ?: return null
        if (drawable is BitmapDrawable && drawable.bitmap != null) return drawable.bitmap
        val width = drawable.intrinsicWidth.takeIf { it > 0 } ?: 1
        val height = drawable.intrinsicHeight.takeIf { it > 0 } ?: 1
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        drawable.setBounds(0, 0, canvas.width, canvas.height)
        drawable.draw(canvas)
        return bitmap
    }

    /**
     * Fits an organization logo into the themed action bar: a logo taller than the bar is scaled
     * down, keeping its aspect ratio.
     */
    @JvmStatic
    fun applyTheme(bitmap: Bitmap?, theme: IPETheme?, context: Context?): Bitmap? {
        if (bitmap == null || context == null) return bitmap
        val value = TypedValue()
        val barHeight = if (context.theme.resolveAttribute(android.R.attr.actionBarSize, value, true))
            TypedValue.complexToDimensionPixelSize(value.data, context.resources.displayMetrics) else 0
        if (barHeight <= 0 || bitmap.height <= barHeight) return bitmap
        val width = (bitmap.width.toLong() * barHeight / bitmap.height).toInt().coerceAtLeast(1)
        return Bitmap.createScaledBitmap(bitmap, width, barHeight, true)
    }
}
