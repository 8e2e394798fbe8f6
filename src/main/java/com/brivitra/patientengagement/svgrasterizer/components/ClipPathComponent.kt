package com.brivitra.patientengagement.svgrasterizer.components

import android.graphics.Path
import android.graphics.Rect
import com.brivitra.patientengagement.svgrasterizer.SvgCanvas
import com.brivitra.patientengagement.svgrasterizer.SvgContainer
import com.brivitra.patientengagement.svgrasterizer.SvgFile

/**
 * An SVG `clipPath` element: the union of its shapes, which other elements are clipped to. It
 * draws nothing itself.
 */
internal class ClipPathComponent(id: String?, private val container: SvgContainer) : SvgComponent(id) {

    fun toPath(): Path {
        val path = Path()
        container.components.forEach { component ->
            (component as? ShapeElement)?.toPath()?.first?.let { path.op(it, Path.Op.UNION) }
        }
        return path
    }

    override fun render(
        canvas: SvgCanvas,
        viewBoxSource: Rect?,
        svgFile: SvgFile,
        forSvg: SvgContainer,
        presentationAttrs: SvgAttributes?
    ): String? = null
}
