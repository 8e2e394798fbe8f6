/*
 * Base for drawable shapes: subclasses supply an untransformed Path, and render merges attributes,
 * builds the transform matrix and the paints, maps the path and any clip path through the matrix,
 * then draws each paint inside a saved, clipped canvas state. An error from the viewBox,
 * transform, path, paint or clip step ends render early with that message and nothing drawn;
 * otherwise render returns the path's own message, which may be null.
 */
package com.brivitra.patientengagement.svgrasterizer.components

import android.graphics.Matrix
import android.graphics.Path
import android.graphics.Rect
import com.brivitra.patientengagement.svgrasterizer.SvgCanvas
import com.brivitra.patientengagement.svgrasterizer.SvgContainer
import com.brivitra.patientengagement.svgrasterizer.SvgFile
import com.brivitra.patientengagement.svgrasterizer.transforms.TransformParser

internal abstract class ShapeElement(id: String?, private val attributes: SvgAttributes) :
    SvgComponent(id) {

    /**
     * Returns a path or null with a message; a non-null path that comes with a message is still
     * drawn, and the message is returned from render.
     */
    abstract fun toPath(): Pair<Path?, String?>

    /**
     * An absent clip-path means no clip and no error; "url(#id)" is looked up in the container,
     * "path('...')" is parsed inline, and any other form is an error.
     */
    private fun resolveClipPath(forSvg: SvgContainer, attrs: SvgAttributes): Pair<Path?, String?> {
        val clipPathRaw = attrs.clipPath ?: return Pair(null, null)
        if (clipPathRaw.startsWith("url(#")) {
            return try {
                // For "url(#c1)" the id is the text between index 5 and the first ")", giving
                // "c1"; with no ")" substring throws and the message is returned as the error.
                val id = clipPathRaw.substring(5, clipPathRaw.indexOf(")", 0))
                val clipPath = forSvg.getClipPath(id)
                if (clipPath == null) {
                    Pair(null, "Unable to find clip path for key")
                } else {
                    Pair(clipPath, null)
                }
            } catch (ex: Exception) {
                Pair(null, ex.message.toString())
            }
        } else if (clipPathRaw.startsWith("path('")) {
            return try {
                val pathValue = clipPathRaw.substring(6, clipPathRaw.indexOf("')", 0))
                val clipPath = PathParser(pathValue).parse()
                if (clipPath.error != null) {
                    Pair(null, clipPath.error)
                } else {
                    Pair(clipPath.path, null)
                }
            } catch (ex: Exception) {
                Pair(null, ex.message.toString())
            }
        }

        return Pair(null, "Invalid Clip Path Pointer")
    }

    override fun render(
        canvas: SvgCanvas,
        viewBoxSource: Rect?,
        svgFile: SvgFile,
        forSvg: SvgContainer,
        presentationAttrs: SvgAttributes?
    ): String? {
        viewBoxSource ?: return "Invalid ViewBox"

        // The element's own attributes win; inherited presentation attributes only fill the fields
        // it leaves null.
        val attrs = SvgAttributes.merge(this.attributes, presentationAttrs)

        // Compute transformation matrix
        val matrixResult = TransformParser.parseTransform(attrs.transform, canvas, viewBoxSource)
        matrixResult.second?.let { return it }
        val matrix: Matrix = matrixResult.first ?: return "Invalid transform matrix"

        // Compute path
        val pathResult = toPath()
        val path = pathResult.first ?: return "Invalid path"

        // Create paint objects for fill and stroke
        val presentationPaint = PresentationPaint.createPresentation(canvas, viewBoxSource, attrs)
        presentationPaint.error?.let { return it }

        path.transform(matrix)

        val clipPathResult = resolveClipPath(forSvg, attrs)
        clipPathResult.second?.let { return it }
        val clipPath = clipPathResult.first
        // The clip is mapped by the same matrix as the shape, so both line up in canvas space.
        clipPath?.transform(matrix)
        canvas.saveAndClip(clipPath)
        presentationPaint.toPaints().forEach { paint ->
            canvas.drawPath(path, paint)
        }
        // Restoring undoes saveAndClip, so this shape's clip does not carry over to later drawing
        // on the canvas.
        canvas.restore()

        return pathResult.second
    }
}
