/*
 * Builds an open two-point path from the start point to the end point; the coordinates cannot be
 * null, so it never reports an error.
 */
package com.brivitra.patientengagement.svgrasterizer.components

import android.graphics.Path

/** An SVG `line` element. */
internal class LineComponent(
    id: String?,
    private val x1: Float,
    private val y1: Float,
    private val x2: Float,
    private val y2: Float,
    attributes: SvgAttributes
) : ShapeElement(id, attributes) {

    override fun toPath(): Pair<Path?, String?> =
        Pair(Path().apply {
            moveTo(x1, y1)
            lineTo(x2, y2)
        }, null)
}
