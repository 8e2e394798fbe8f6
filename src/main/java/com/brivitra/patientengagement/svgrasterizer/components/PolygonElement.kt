/*
 * Parses a points list into coordinate pairs once, at construction, and turns them into a closed
 * Path of straight segments when ShapeElement asks for the shape. Parsing never fails; bad numbers
 * become 0 and only an empty point list is reported as an error.
 */
package com.brivitra.patientengagement.svgrasterizer.components

import android.graphics.Path

internal class PolygonElement(id: String?, pointsText: String, attributes: SvgAttributes) :
    ShapeElement(id, attributes) {

    private val points = arrayListOf<Pair<Float, Float>>()

    init {
        // Splitting on runs of whitespace or commas turns "0,0 10,0 10,10" into six tokens, which
        // become three pairs.
        var coordinates = pointsText.trim().split(Regex("[\\s,]+"))
        // In case we didn't get separate coordinates, they are probably separated by commas
        if (coordinates.count() == 1) {
            coordinates = pointsText.split(',')
        }
        var idx = 0
        // Tokens are consumed two at a time, so an odd trailing coordinate is dropped, and a token
        // that is not a number becomes 0.
        while (idx + 1 < coordinates.count()) {
            points.add(
                Pair(
                    coordinates[idx].toFloatOrNull() ?: 0F,
                    coordinates[idx + 1].toFloatOrNull() ?: 0F
                )
            )
            idx += 2
        }
    }

    override fun toPath(): Pair<Path?, String?> {
        if (points.isEmpty()) {
            // The null path makes ShapeElement.render stop with "Invalid path" before anything is
            // drawn.
            return Pair(null, "Missing property")
        }

        return Pair(Path().apply {
            moveTo(points.first().first, points.first().second)
            points.indices.forEach { idx ->
                if (idx != 0) {
                    lineTo(points[idx].first, points[idx].second)
                }
            }
            close()
        }, null)
    }
}
