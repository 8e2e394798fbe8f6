/*
 * Builds a clockwise rectangle path, rounded when either corner radius is above 0; a missing width
 * or height yields no path and a "Missing property" error.
 */
package com.brivitra.patientengagement.svgrasterizer.components

import android.graphics.Path
import android.graphics.RectF

/** An SVG `rect` element, with rounded corners when [rx]/[ry] are above 0. */
internal class RectComponent(
    id: String?,
    private val x: Float,
    private val y: Float,
    private val width: Float?,
    private val height: Float?,
    private val rx: Float,
    private val ry: Float,
    attributes: SvgAttributes
) : ShapeElement(id, attributes) {

    override fun toPath(): Pair<Path?, String?> {
        val w = width ?: return Pair(null, "Missing property")
        val h = height ?: return Pair(null, "Missing property")
        val path = Path()
        val rect = RectF(x, y, x + w, y + h)
        if (rx > 0f || ry > 0f) {
            // Each radius is capped at half its side; for example, w 10 with rx 8 gives 5. One
            // positive radius is enough to reach this branch, and the other is used as given, even
            // 0.
            path.addRoundRect(rect, minOf(rx, w / 2), minOf(ry, h / 2), Path.Direction.CW)
        } else {
            path.addRect(rect, Path.Direction.CW)
        }
        return Pair(path, null)
    }
}
