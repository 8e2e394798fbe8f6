package com.brivitra.patientengagement.svgrasterizer.components

import android.graphics.Rect
import com.brivitra.patientengagement.svgrasterizer.SvgCanvas
import com.brivitra.patientengagement.svgrasterizer.SvgContainer
import com.brivitra.patientengagement.svgrasterizer.SvgFile

/**
 * An element of an SVG image that can draw itself.
 */
abstract class SvgComponent(val id: String?) {

    /**
     * Draws this element on [canvas], with [viewBoxSource] as the area of SVG coordinates that
     * covers the canvas, inheriting [presentationAttrs]. Returns a warning, or null.
     */
    abstract fun render(
        canvas: SvgCanvas,
        viewBoxSource: Rect?,
        svgFile: SvgFile,
        forSvg: SvgContainer,
        presentationAttrs: SvgAttributes?
    ): String?
}
