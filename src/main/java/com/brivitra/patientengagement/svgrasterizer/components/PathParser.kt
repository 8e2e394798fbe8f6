package com.brivitra.patientengagement.svgrasterizer.components

import android.graphics.Path

/**
 * Parses SVG path data (the "d" attribute) into a [Path].
 */
internal class PathParser(private val pathData: String) {

    fun parse(): PathParserResult {
        return try {
            val path = androidx.core.graphics.PathParser.createPathFromPathData(pathData)
            PathParserResult(path, null)
        } catch (e: RuntimeException) {
            PathParserResult(Path(), "Invalid path data: ${e.message}")
        }
    }
}
