/*
 * Builds a clockwise oval path for an SVG ellipse; all four values are required, or it returns a
 * "Missing property" error.
 */
package com.brivitra.patientengagement.svgrasterizer.components

import android.graphics.Path
import android.graphics.RectF

/** An SVG `ellipse` element. */
internal class EllipseComponent(
    id: String?,
    private val cx: Float?,
    private val cy: Float?,
    private val rx: Float?,
    private val ry: Float?,
    attributes: SvgAttributes
) : ShapeElement(id, attributes) {

    override fun toPath(): Pair<Path?, String?> {
        if (cx == null || cy == null || rx == null || ry == null) return Pair(null, "Missing property")
        // The bounds are the center plus or minus each radius; for example, cx 10 and rx 4 span x
        // from 6 to 14.
        return Pair(Path().apply { addOval(RectF(cx - rx, cy - ry, cx + rx, cy + ry), Path.Direction.CW) }, null)
    }
}
