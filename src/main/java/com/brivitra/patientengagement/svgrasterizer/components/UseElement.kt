/*
 * Renders a use reference by drawing another component in its place. The target id comes from
 * href, else from hrefLink, whichever starts with "#" and has a non-blank rest. A matching
 * component in the container's defs is rendered with this element's attributes; otherwise the id
 * is looked up in the SvgFile image map and that reference is rendered with merged attributes.
 */
package com.brivitra.patientengagement.svgrasterizer.components

import android.graphics.Rect
import com.brivitra.patientengagement.svgrasterizer.SvgCanvas
import com.brivitra.patientengagement.svgrasterizer.SvgContainer
import com.brivitra.patientengagement.svgrasterizer.SvgFile

internal class UseElement(
    id: String?,
    private val href: String,
    private val hrefLink: String,
    private val attributes: SvgAttributes
) : SvgComponent(id) {

    /**
     * "#icon" gives "icon"; a value without a leading "#", or a bare "#", falls through to
     * hrefLink and then to null.
     */
    private fun resolveHref(): String? {
        return if (!extractFragment(href).isNullOrBlank()) {
            extractFragment(href)
        } else if (!extractFragment(hrefLink).isNullOrBlank()) {
            extractFragment(hrefLink)
        } else {
            null
        }
    }

    private fun extractFragment(value: String): String? {
        return if (value.startsWith("#")) value.substring(1) else null
    }

    override fun render(
        canvas: SvgCanvas,
        viewBoxSource: Rect?,
        svgFile: SvgFile,
        forSvg: SvgContainer,
        presentationAttrs: SvgAttributes?
    ): String? {
        val defCollection = forSvg.defs?.components
        val component = defCollection?.firstOrNull {
             it.id != null && it.id == resolveHref()
        }

        if (component != null) {
            return component.render(
                canvas,
                viewBoxSource,
                svgFile,
                forSvg,
                this.attributes
            )
        }

        // We have an SVG <use> linking to outside of the reference file
        val reference = svgFile.imageMap()[resolveHref()]
            ?: return "No SVG found for href link"

        // This element's attributes are layered over the inherited ones; the reference's messages
        // are joined with commas, so an empty list gives an empty string rather than null.
        return reference.render(canvas, svgFile, SvgAttributes.merge(this.attributes, presentationAttrs), viewBoxSource).joinToString(", ")
    }
}
