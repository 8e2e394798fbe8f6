/*
 * Holds an element's presentation attributes as raw strings, left unparsed until drawing. A new
 * instance copies every field from its source or starts all null; merge layers two instances field
 * by field, and applyEvent writes declarations from a StyleDeclaration into the fields, reporting
 * which property names it recognized.
 */
package com.brivitra.patientengagement.svgrasterizer.components

import com.brivitra.patientengagement.svgrasterizer.StyleDeclaration

class SvgAttributes(a: SvgAttributes?) {

    var fill: String? = a?.fill
    var opacity: String? = a?.opacity
    var fillOpacity: String? = a?.fillOpacity
    var transform: String? = a?.transform
    var stroke: String? = a?.stroke
    var strokeWidth: String? = a?.strokeWidth
    var strokeMiterlimit: String? = a?.strokeMiterlimit
    var strokeLinecap: String? = a?.strokeLinecap
    var strokeLinejoin: String? = a?.strokeLinejoin
    var clipPath: String? = a?.clipPath

    companion object {
        /**
         * The first argument wins: the second only fills fields the first leaves null. With a.fill
         * "red", b.fill "blue" and b.stroke "black" the result has fill "red" and stroke "black".
         * A new instance is always returned and neither input is changed, and a transform in the
         * first replaces the second's instead of being combined with it.
         */
        fun merge(a: SvgAttributes?, b: SvgAttributes?): SvgAttributes {
            if (a == null && b == null) {
                return SvgAttributes(null)
            } else if (a != null && b == null) {
                return SvgAttributes(a)
            } else if (b != null && a == null) {
                return SvgAttributes(b)
            }

            val merge = SvgAttributes(a)
            if (merge.fill == null) {
                merge.fill = b?.fill
            }
            if (merge.opacity == null) {
                merge.opacity = b?.opacity
            }
            if (merge.fillOpacity == null) {
                merge.fillOpacity = b?.fillOpacity
            }
            if (merge.transform == null) {
                merge.transform = b?.transform
            }
            if (merge.stroke == null) {
                merge.stroke = b?.stroke
            }
            if (merge.strokeWidth == null) {
                merge.strokeWidth = b?.strokeWidth
            }
            if (merge.strokeMiterlimit == null) {
                merge.strokeMiterlimit = b?.strokeMiterlimit
            }
            if (merge.strokeLinecap == null) {
                merge.strokeLinecap = b?.strokeLinecap
            }
            if (merge.strokeLinejoin == null) {
                merge.strokeLinejoin = b?.strokeLinejoin
            }
            if (merge.clipPath == null) {
                merge.clipPath = b?.clipPath
            }

            return merge
        }
    }

    /**
     * Names match case-insensitively; an unknown name changes nothing and yields an empty list,
     * otherwise the list holds the one name applied.
     */
    private fun applyProperty(name: String, value: String): List<String> {
        val properties = mutableListOf<String>()
        when (name.lowercase()) {
            "fill" -> {
                fill = value
                properties.add("fill")
            }
            "fill-opacity" -> {
                fillOpacity = value
                properties.add("fill-opacity")
            }
            "opacity" -> {
                opacity = value
                properties.add("opacity")
            }
            "stroke-linecap" -> {
                strokeLinecap = value
                properties.add("stroke-linecap")
            }
            "stroke-linejoin" -> {
                strokeLinejoin = value
                properties.add("stroke-linejoin")
            }
            "stroke-width" -> {
                strokeWidth = value
                properties.add("stroke-width")
            }
            "stroke-miterlimit" -> {
                strokeMiterlimit = value
                properties.add("stroke-miterlimit")
            }
            "stroke" -> {
                stroke = value
                properties.add("stroke")
            }
            "clip-path" -> {
                clipPath = value
                properties.add("clip-path")
            }
            "transform" -> {
                // A transform is appended to any existing one: "translate(5,0)" followed by
                // "scale(2)" gives "translate(5,0) scale(2)".
                transform = transform?.let { t -> "$t $value" } ?: value
                properties.add("transform")
            }
            "style" -> {
                var allSuccess = true
                // Empty declarations are skipped, so "fill:red; stroke:blue;" applies both and
                // reports only "style". A declaration with no colon or with more than one colon
                // marks the style as failed, but the other declarations are still applied and
                // "style" is left out of the result.
                value.split(";").forEach { declaration ->
                    if (declaration.isEmpty()) return@forEach
                    val nameAndValue = declaration.split(":")
                    if (nameAndValue.count() != 2) {
                        allSuccess = false
                    } else {
                        this.applyProperty(nameAndValue[0].trim(), nameAndValue[1].trim())
                    }
                }
                if (allSuccess) {
                    properties.add("style")
                }
            }
        }
        return properties
    }

    /**
     * Properties are applied in order, so a later value for a name overwrites an earlier one,
     * except transform, which accumulates.
     */
    fun applyEvent(event: StyleDeclaration): List<String> {
        val attributes = mutableListOf<String>()
        event.getProperties().forEach { (name, value) ->
            attributes.addAll(applyProperty(name, value))
        }
        return attributes
    }
}
