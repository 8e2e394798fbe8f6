package com.brivitra.patientengagement.svgrasterizer

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path

/**
 * The bitmap an SVG image is drawn on, [width] by [height] pixels.
 */
class SvgCanvas(val width: Int, val height: Int) {

    val bitmap: Bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    private val canvas = Canvas(bitmap)

    /** Saves the canvas state and limits drawing to [clipPath] when one is given; undo with [restore]. */
    fun saveAndClip(clipPath: Path?) {
        canvas.save()
        clipPath?.let { canvas.clipPath(it) }
    }

    fun restore() {
        canvas.restore()
    }

    fun drawPath(path: Path, paint: Paint) {
        canvas.drawPath(path, paint)
    }
}
