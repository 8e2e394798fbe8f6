/*
 * Builds Android matrices that take SVG element coordinates to canvas pixels. parseTransform first
 * maps the viewBox onto the canvas, then folds in each transform function of the list. A parse
 * failure returns a null matrix together with a message instead of throwing. scaleToCanvas turns a
 * single length into pixels using the same viewBox-to-canvas ratio.
 */
package com.brivitra.patientengagement.svgrasterizer.transforms

import android.graphics.Matrix
import android.graphics.Rect
import com.brivitra.patientengagement.svgrasterizer.SvgCanvas
import kotlin.math.min
import kotlin.math.tan

/**
 * Turns SVG transform lists into matrices that map element coordinates onto the canvas.
 */
internal object TransformParser {

    /**
     * Captures a function name and the raw text between its parentheses. Text that is not in
     * name(args) form matches nothing, so it adds no step.
     */
    private val functionRegex = Regex("([a-zA-Z]+)\\s*\\(([^)]*)\\)")

    /**
     * The matrix that applies [transform] (e.g. "translate(10 5) scale(2)") and then maps
     * [viewBox] onto the whole [canvas]; or an error message.
     */
    fun parseTransform(transform: String?, canvas: SvgCanvas, viewBox: Rect): Pair<Matrix?, String?> {
        // An empty viewBox would divide by zero in the scale below.
        if (viewBox.width() <= 0 || viewBox.height() <= 0) return Pair(null, "Invalid ViewBox")
        val matrix = Matrix()
        matrix.setScale(canvas.width.toFloat() / viewBox.width(), canvas.height.toFloat() / viewBox.height())
        // Pre-translating makes the viewBox origin move first and the scale apply second. For
        // example, viewBox 10 20 100 50 on a 200x200 canvas maps the point (10,20) to (0,0) and
        // the point (110,70) to (200,200).
        matrix.preTranslate(-viewBox.left.toFloat(), -viewBox.top.toFloat())
        if (transform.isNullOrBlank()) return Pair(matrix, null)

        for (match in functionRegex.findAll(transform)) {
            val name = match.groupValues[1].lowercase()
            // The return inside map leaves parseTransform itself, because map is inline. So one
            // non-numeric argument fails the whole list.
            val args = match.groupValues[2].trim().split(Regex("[\\s,]+")).filter { it.isNotEmpty() }
                .map { it.toFloatOrNull() ?: return Pair(null, "Invalid transform value: $it") }
            val step = Matrix()
            when (name) {
                "translate" -> step.setTranslate(args.getOrElse(0) { 0f }, args.getOrElse(1) { 0f })
                "scale" -> {
                    val sx = args.getOrElse(0) { 1f }
                    // With one argument the scale is uniform: "scale(2)" gives sx = sy = 2.
                    step.setScale(sx, args.getOrElse(1) { sx })
                }
                "rotate" -> {
                    val angle = args.getOrElse(0) { 0f }
                    // The angle is in degrees. Given a centre, the rotation is about that point;
                    // otherwise it is about the origin.
                    if (args.size >= 3) step.setRotate(angle, args[1], args[2]) else step.setRotate(angle)
                }
                "skewx" -> step.setSkew(tan(Math.toRadians(args.getOrElse(0) { 0f }.toDouble())).toFloat(), 0f)
                "skewy" -> step.setSkew(0f, tan(Math.toRadians(args.getOrElse(0) { 0f }.toDouble())).toFloat())
                "matrix" -> {
                    if (args.size != 6) return Pair(null, "Invalid matrix transform")
                    // SVG's matrix(a b c d e f) is column-ordered, while setValues takes rows. So
                    // the first row is a c e and the second row is b d f.
                    step.setValues(floatArrayOf(args[0], args[2], args[4], args[1], args[3], args[5], 0f, 0f, 1f))
                }
                else -> return Pair(null, "Unknown transform: ${match.groupValues[1]}")
            }
            // preConcat applies each later function to points before the earlier ones, as SVG
            // requires. For "translate(10 5) scale(2)" on a 1:1 viewBox, the point (1,1) becomes
            // (2,2) after the scale and then (12,7) after the translate.
            matrix.preConcat(step)
        }
        return Pair(matrix, null)
    }

    /** [value] in viewBox units as canvas pixels (the smaller of the two axis scales). */
    fun scaleToCanvas(value: Float, viewBox: Rect, canvas: SvgCanvas): Float {
        // With a 100x50 viewBox on a 200x200 canvas the axis scales are 2 and 4, so 3 becomes 6.
        if (viewBox.width() <= 0 || viewBox.height() <= 0) return value
        return value * min(canvas.width.toFloat() / viewBox.width(), canvas.height.toFloat() / viewBox.height())
    }
}
