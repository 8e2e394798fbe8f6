/*
 * Turns merged presentation attributes into up to two anti-aliased Android Paints for ShapeElement
 * to draw a path with. createPresentation builds the stroke, then the fill, then falls back to a
 * black fill, and finally applies opacity; a color that cannot be parsed stops the build and
 * returns a result that holds only the error. toPaints yields the fill before the stroke, so the
 * stroke is drawn over the fill.
 */
package com.brivitra.patientengagement.svgrasterizer.components

import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import com.brivitra.patientengagement.svgrasterizer.SvgCanvas
import com.brivitra.patientengagement.svgrasterizer.transforms.TransformParser
import java.util.Locale
import kotlin.math.max
import kotlin.math.min

internal data class PresentationPaint(
    private val fill: Paint?,
    private val stroke: Paint?,
    val error: String?
) {


    /**
     * The list is empty when the stroke is absent or "none" and the fill is "none", and then
     * nothing is drawn.
     */
    fun toPaints(): List<Paint> {
        val paints = mutableListOf<Paint>()
        fill?.let { paints.add(it) }
        stroke?.let { paints.add(it) }
        return paints
    }

    companion object {
        fun createPresentation(
            canvas: SvgCanvas,
            viewBoxSource: Rect,
            attrs: SvgAttributes
        ): PresentationPaint {
            var strokePaint: Paint? = null
            // A null or blank stroke builds no stroke paint; "none" parses to a null color with no
            // error, which also leaves the stroke paint null.
            if (attrs.stroke != null && attrs.stroke?.isNotBlank() == true) {
                val (color, error) = parseColor(attrs.stroke)
                if (error != null) {
                    return PresentationPaint(null, null, error)
                } else if (color == null) {
                    strokePaint = null
                } else {
                    strokePaint = Paint(Paint.ANTI_ALIAS_FLAG)
                    strokePaint.color = color
                    strokePaint.style = Paint.Style.STROKE
                    // The width is in viewBox units, default 1, and is scaled to canvas pixels so
                    // strokes grow with the drawing.
                    val strokeWidth = attrs.strokeWidth?.toFloatOrNull() ?: 1F
                    val transformedStrokeWidth = TransformParser.scaleToCanvas(
                        strokeWidth,
                        viewBoxSource,
                        canvas
                    )
                    strokePaint.strokeWidth = transformedStrokeWidth
                    val miterLimit = attrs.strokeMiterlimit?.toFloatOrNull() ?: 4F
                    // The miter limit defaults to 4 and is clamped to at least 1, so "0.5" becomes
                    // 1.
                    strokePaint.strokeMiter = max(1F, miterLimit)

                    // Matching is case-insensitive; a missing or unknown linecap gives BUTT, as an
                    // unknown linejoin gives MITER below.
                    strokePaint.strokeCap =
                        when (attrs.strokeLinecap?.lowercase(Locale.ROOT)) {
                            "square" -> Paint.Cap.SQUARE
                            "round" -> Paint.Cap.ROUND
                            else -> Paint.Cap.BUTT
                        }

                    strokePaint.strokeJoin =
                        when (attrs.strokeLinejoin?.lowercase(Locale.ROOT)) {
                            "bevel" -> Paint.Join.BEVEL
                            "round" -> Paint.Join.ROUND
                            else -> Paint.Join.MITER
                        }
                }
            }

            var fillPaint: Paint? = null
            if (attrs.fill != null && attrs.fill?.isNotBlank() == true) {
                val (color, error) = parseColor(attrs.fill)
                if (error != null) {
                    return PresentationPaint(null, null, error)
                } else if (color == null) {
                    fillPaint = null
                } else {
                    fillPaint = Paint(Paint.ANTI_ALIAS_FLAG)
                    fillPaint.color = color
                    fillPaint.style = Paint.Style.FILL
                }
            }

            // Default to a black fill when neither fill nor stroke gave a paint, unless fill is "none"
            if (strokePaint == null && fillPaint == null) {
                if (attrs.fill?.lowercase(Locale.ROOT) != "none") {
                    fillPaint = Paint(Paint.ANTI_ALIAS_FLAG)
                    fillPaint.color = Color.BLACK
                    fillPaint.style = Paint.Style.FILL
                }
            }

            val opacity = attrs.opacity
            if (!opacity.isNullOrBlank()) {
                val opacityNumber = opacity.toFloatOrNull() ?: 1F
                // Opacity maps to an alpha by truncation and clamping: "0.5" gives 127, "2" gives
                // 255, and an unparsable value gives 255. It replaces the alpha the color carried.
                val alpha = max(0, min(255, (255F * opacityNumber).toInt()))
                strokePaint?.alpha = alpha
                fillPaint?.alpha = alpha
            }

            val fillOpacity = attrs.fillOpacity
            // fill-opacity runs after opacity and replaces the fill's alpha instead of multiplying
            // it, so opacity 0.5 with fill-opacity 0.8 gives a fill alpha of 204 and a stroke
            // alpha of 127.
            if (!fillOpacity.isNullOrBlank()) {
                val opacityNumber = fillOpacity.toFloatOrNull() ?: 1F
                val alpha = max(0, min(255, (255F * opacityNumber).toInt()))
                fillPaint?.alpha = alpha
            }

            return PresentationPaint(fillPaint, strokePaint, null)
        }


        /**
         * Returns a color or an error, never both; "none" is the only input that gives neither,
         * and blank or "currentColor" give black.
         */
        private fun parseColor(char: String?): Pair<Int?, String?> {
            if (char.isNullOrBlank()) {
                return Pair(Color.BLACK, null)
            } else if (char == "none") {
                return Pair(null, null)
            } else if (char == "currentColor") {
                return Pair(Color.BLACK, null)
            }
            return try {
                val parsedColor =
                    if (char.length == 4 && char[0] == '#') {
                        // A three-digit shorthand is widened by doubling each digit, so "#f0a"
                        // becomes "#ff00aa" before parsing.
                        val doubledHex = "${char[0]}${char[1]}${char[1]}${char[2]}${char[2]}${char[3]}${char[3]}"
                        Color.parseColor(doubledHex)
                    } else {
                        Color.parseColor(char)
                    }
                Pair(parsedColor, null)
            } catch (ex: Exception) {
                // Color.parseColor throws on unknown names or bad hex, and its message is kept in
                // the returned error.
                Pair(null, "Invalid Color: ${ex.message}")
            }
        }
    }

}
