package com.brivitra.patientengagement.workflowstep.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.util.AttributeSet

import com.brivitra.patientengagement.core.locales.TextAlignment
import com.brivitra.patientengagement.core.ui.GifView
import com.brivitra.patientengagement.core.utilities.LocaleUtil

internal class LearnMoreCurveView : GifView {

    /**
     * The curve for the left-side background of the learn more cardview. If the
     * locale is RTL, the curve should be flipped horizontally.
     */
    private lateinit var path: Path
    /** Paint for the curve. */
    private lateinit var paint: Paint
    /** Visible rectangle of the curve view. */
    private lateinit var visibleRect: Rect

    /**
     * Constructor for creating the curve view.
     * @param context The view context.
     * @param attrs The view attributes.
     */
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initialize()
    }

    /**
     * Constructor for creating the curve view with a default style.
     * @param context The view context.
     * @param attrs The view attributes.
     * @param defStyleAttr The definition style.
     */
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initialize()
    }

    /**
     * Initializes member variables.
     */
    private fun initialize() {
        visibleRect = Rect()
        path = Path()
        paint = Paint()
        paint.style = Paint.Style.FILL_AND_STROKE
    }

    /**
     * Sets the fill color of the curve.
     * @param color The fill color.
     */
    fun setPaintColor(color: Int) {
        paint.color = color
    }

    /**
     * Recalculates the curve path.
     */
    private fun updateCurvePath() {
        // getLocalVisibleRect returns false when no part of the view is visible. The old path is
        // then kept, and it may still be empty, so onDraw tries again.
        if (!getLocalVisibleRect(visibleRect)) {
            return
        }

        // The curve uses the visible part of the view, not its full bounds, so a partly clipped
        // view gets a curve sized to what shows.
        val visibleWidth = visibleRect.width().toFloat()
        val visibleHeight = visibleRect.height().toFloat()
        path.reset()
        // Example with a visible area of 100 x 50: the path runs (0,0) to (0,50) to (80,50), then
        // curves through control point (100,25) back to (80,0) and closes. The right edge bulges
        // out to x = 90 at mid-height.
        path.moveTo(0f, 0f)
        path.lineTo(0f, visibleHeight)
        path.lineTo((visibleWidth * 0.8).toFloat(), visibleHeight)
        path.quadTo(visibleWidth, visibleHeight / 2, (visibleWidth * 0.8).toFloat(), 0f)
        path.close()

        // If in RTL mode, we flip/mirror the curve path.
        if (LocaleUtil.getCurrentLocale().getTextAlignment() === com.brivitra.patientengagement.core.locales.TextAlignment.RIGHTTOLEFT) {
            val matrix = Matrix()
            // The view has been mirrored along the x-axis, but its orientation hasn't changed, which means it must
            // then be translated horizontally along the x-axis by its visible width.
            matrix.setScale(-1f, 1f)
            // The translate is applied after the scale, so x maps to visibleWidth - x. With width
            // 100, the point at x = 80 moves to x = 20.
            matrix.postTranslate(visibleWidth, 0f)
            path.transform(matrix)
        }
    }

    /**
     * Lays out the view and recalculates the curve.
     * @param changed True if the view has a new size or position, false otherwise.
     * @param left Left boundary of the view.
     * @param top Top boundary of the view.
     * @param right Right boundary of the view.
     * @param bottom Bottom boundary of the view.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // The visible rect can change with position as well as size, so the path is rebuilt after
        // every layout.
        updateCurvePath()
    }

    /**
     * Draws the curve inside this view's bounds.
     * @param canvas The canvas to draw the curve within.
     */
    override fun onDraw(canvas: Canvas) {
        // The path is still empty if the view was not visible during layout or size changes.
        if (path.isEmpty()) {
            updateCurvePath()
        }
        // Draw the path onto the canvas first, as the background of the image.
        canvas.drawPath(path, paint)
        // The clip must apply only to the image drawn by super, so the canvas state is saved
        // before clipping and restored afterwards.
        val canvasState = canvas.save()
        // Then draw the gif/image inside the path.
        canvas.clipPath(path)
        super<GifView>.onDraw(canvas)
        // Restore the canvas state.
        canvas.restoreToCount(canvasState)
    }

    /**
     * Updates the curve's size.
     * @param w View width.
     * @param h View height.
     * @param oldw Old view width.
     * @param oldh Old view height.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        updateCurvePath()
    }

    /**
     * This returns the live instance, which every recalculation resets and rebuilds in place.
     */
    fun getPath(): Path = path
}
