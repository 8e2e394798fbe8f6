/*
 * Builds a clockwise circle path from the element's center and radius; if any of the three is
 * missing, it returns no path and a "Missing property" error.
 */
package com.brivitra.patientengagement.svgrasterizer.components

import android.graphics.Path

/** An SVG `circle` element. */
internal class CircleComponent(
    id: String?,
    private val cx: Float?,
    private val cy: Float?,
    private val r: Float?,
    attributes: SvgAttributes
) : ShapeElement(id, attributes) {

    override fun toPath(): Pair<Path?, String?> {
        if (cx == null || cy == null || r == null) return Pair(null, "Missing property")
        return Pair(Path().apply { addCircle(cx, cy, r, Path.Direction.CW) }, null)
    }
}
