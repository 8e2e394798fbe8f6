package com.brivitra.patientengagement.svgrasterizer.components

import android.graphics.Path

/** An SVG `path` element; [fillRule] "evenodd" fills by the even-odd rule, anything else by non-zero. */
internal class PathComponent(id: String?, private val d: String, private val fillRule: String, attributes: SvgAttributes) :
    ShapeElement(id, attributes) {

    override fun toPath(): Pair<Path?, String?> {
        val result = PathParser(d).parse()
        if (result.error != null) return Pair(null, result.error)
        result.path.fillType = if (fillRule.equals("evenodd", ignoreCase = true)) Path.FillType.EVEN_ODD else Path.FillType.WINDING
        return Pair(result.path, null)
    }
}
