package com.brivitra.patientengagement.svgrasterizer

import android.content.res.Resources
import android.graphics.Rect
import kotlin.math.ceil

/**
 * An SVG image library: a document whose `symbol` elements, each with an id and a viewBox, are
 * the images. [parse] reads the symbols; [svgImage] draws one.
 */
class SvgFile(private val content: String) {

    /** Where the file came from; null until parsed. */
    var path: String? = null
        private set

    private val images = LinkedHashMap<String, SvgContainer>()

    /** The images by symbol id. */
    fun imageMap(): Map<String, SvgContainer> = images

    /** Reads the symbols of the document loaded from [path]. */
    fun parse(path: String?) {
        this.path = path
        images.clear()
        val parser = XmlParser(content)
        var event = parser.next()
        while (event != null && event.eventType != EventType.EndOfDocument) {
            if (event.eventType == EventType.StartTag && event.name.equals("symbol", ignoreCase = true)) {
                val container = SvgContainer()
                var id: String? = null
                for ((key, value) in event.attributes) {
                    when (key.lowercase()) {
                        "id" -> id = value
                        "viewbox" -> container.viewBox = parseViewBox(value)
                    }
                }
                container.parse(parser, null)
                if (id != null) {
                    container.id = id
                    images[id] = container
                }
            }
            event = parser.next()
        }
    }

    /** Draws the image [key] at its viewBox size in device pixels. */
    fun svgImage(key: String): SvgImageResult {
        val container = images[key] ?: return SvgImageResult(key, null, listOf("No image for key"))
        val viewBox = container.viewBox ?: return SvgImageResult(key, null, listOf("Invalid ViewBox"))
        val density = Resources.getSystem().displayMetrics.density
        val width = ceil(viewBox.width() * density).toInt()
        val height = ceil(viewBox.height() * density).toInt()
        if (width <= 0 || height <= 0) return SvgImageResult(key, null, listOf("Invalid ViewBox"))
        val canvas = SvgCanvas(width, height)
        val errors = container.render(canvas, this, null, null)
        return SvgImageResult(key, canvas.bitmap, errors)
    }

    private fun parseViewBox(value: String): Rect? {
        val numbers = value.trim().split(Regex("[\\s,]+")).mapNotNull { it.toFloatOrNull() }
        if (numbers.size != 4) return null
        val left = numbers[0].toInt()
        val top = numbers[1].toInt()
        return Rect(left, top, left + numbers[2].toInt(), top + numbers[3].toInt())
    }
}
