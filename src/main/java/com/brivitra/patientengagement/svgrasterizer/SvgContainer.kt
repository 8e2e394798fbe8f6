/*
 * Builds a tree of SVG shape components from a stream of XML events and later draws them onto an
 * SvgCanvas. parse reads events from one shared XmlParser and turns each known start tag into a
 * component in components. For defs, symbol and clippath it starts a nested SvgContainer that
 * reads the same parser up to its own closing tag, then hands control back. Inherited presentation
 * attributes flow down through g elements by way of a map keyed by nesting level, and each problem
 * becomes a text warning rather than an exception. render later walks the components in parse
 * order, scales them from viewBox to the given rectangle, and returns the parse warnings followed
 * by any render warnings; getClipPath looks clip-path ids up in the defs container.
 */
package com.brivitra.patientengagement.svgrasterizer

import android.graphics.Path
import android.graphics.Rect
import com.brivitra.patientengagement.svgrasterizer.components.CircleComponent
import com.brivitra.patientengagement.svgrasterizer.components.ClipPathComponent
import com.brivitra.patientengagement.svgrasterizer.components.EllipseComponent
import com.brivitra.patientengagement.svgrasterizer.components.LineComponent
import com.brivitra.patientengagement.svgrasterizer.components.PathComponent
import com.brivitra.patientengagement.svgrasterizer.components.PolygonElement
import com.brivitra.patientengagement.svgrasterizer.components.RectComponent
import com.brivitra.patientengagement.svgrasterizer.components.SvgAttributes
import com.brivitra.patientengagement.svgrasterizer.components.SvgComponent
import com.brivitra.patientengagement.svgrasterizer.components.UseElement

/**
 * A collection of SvgComponents
 */
class SvgContainer {
    /**
     * Shapes, clip paths and use references in the order their start tags were read, and render
     * draws them in that order. Children of g elements are stored here flat, each carrying the
     * inherited g attributes in its own SvgAttributes.
     */
    val components = mutableListOf<SvgComponent>()

    /**
     * Must be set by a caller before it is read; as a lateinit property, reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var id: String
    /**
     * parse never sets this. When it and a parentRect are both present, render scales the
     * components from this box to that rectangle; when parentRect is null, this box is the
     * rectangle handed to each component.
     */
    var viewBox: Rect? = null
    /**
     * Set only by parse on a defs element. A later defs element replaces the earlier container, so
     * getClipPath searches only the last defs block read.
     */
    var defs: SvgContainer? = null
        private set

    /**
     * Warnings collected while parsing, including those of nested symbol, defs and clippath
     * containers.
     */
    val warnings = mutableListOf<String>()

    /**
     * Draws every component onto canvas and returns all warnings: first those kept from parsing,
     * then any that individual components report while rendering. The attributes argument is the
     * starting style for the components; this method never modifies that object.
     */
    fun render(canvas: SvgCanvas, svgFile: SvgFile, attributes: SvgAttributes?, parentRect: Rect?): List<String> {
        // A fresh list on each call, so calling render again does not add to the warnings field;
        // parse warnings are copied in first so they lead the result.
        val warnings = mutableListOf<String>()
        warnings.addAll(this.warnings)
        val adjustedRect = parentRect
        // The scale transform below is written to this new instance, so the caller's attributes
        // object keeps its own transform.
        val adjustedAttributes = SvgAttributes(attributes)


        // Scaling happens only when both rectangles are known. Example: parentRect 200 by 100 and
        // viewBox 50 by 50 give scaleX 200/50 = 4.0 and scaleY 100/50 = 2.0.
        if (adjustedRect != null && viewBox != null) {
            // Symbols are scaled by a transformation
            // based on the width and height of the container and the defined viewbox
            val scaleX = adjustedRect.width().toFloat() / (viewBox?.width() ?: 1)
            val scaleY = adjustedRect.height().toFloat() / (viewBox?.height() ?: 1)
            // This local named components is an SvgAttributes and hides the components list only
            // inside this block; the loop below iterates the field.
            val components = adjustedAttributes ?: SvgAttributes(null)
            val currentTransform = components.transform
            // The scale goes after any existing transform. Example: an inherited "translate(10
            // 10)" becomes "translate(10 10) scale(4.0 2.0)"; with no transform it is just
            // "scale(4.0 2.0)".
            if (currentTransform.isNullOrBlank()) {
                components.transform = "scale($scaleX $scaleY)"
            } else {
                components.transform = "$currentTransform scale($scaleX $scaleY)"
            }
        }



        // Each component gets the same adjusted attributes, so all share the scale transform
        // computed above.
        for(component in components) {
            // A given parentRect takes precedence; only when it is null does the component receive
            // viewBox, which may itself be null.
            val rect = if(parentRect == null) viewBox else parentRect
            // Passing this container lets a component call back into it, for example getClipPath,
            // while drawing.
            val renderWarnings = component.render(canvas, rect, svgFile, this, adjustedAttributes)
            // A null or blank result means the component had nothing to report, so no empty
            // entries enter the list.
            if(!renderWarnings.isNullOrBlank()) {
                warnings.add(renderWarnings)
            }
        }
        return warnings
    }

    /**
     * Returns the Path of the first clip path in defs whose id equals key exactly, or null when
     * there is no defs container or no match.
     */
    fun getClipPath(key: String): Path? {
        // Only the defs container is searched; a clippath element parsed outside defs lands in
        // this container's own components and is not found here.
        return defs?.components?.find {
            val isClipPath = it is ClipPathComponent
            val hasMatchingId = (it as? ClipPathComponent)?.id == key
            isClipPath && hasMatchingId
        }?.let {
            (it as ClipPathComponent).toPath()
        }
    }

    /**
     * Parsing wrapper for elements in svg
     */
    fun parse(parser: XmlParser, parentAttributes: SvgAttributes?) {
        // Any exception ends parsing with a warning; components and warnings gathered up to that
        // point are kept.
        try {
            // The first event is read before the loop. Nested containers advance the same parser,
            // so after a recursive parse returns, the next call here yields the event following
            // that container's closing tag.
            var event: XmlEvent? = parser.next()

            // Track the attributes for each g-tag
            var tagLevel = -1
            // Maps each open g nesting level, starting at 0, to the attributes in force inside it,
            // so closing a g can restore its parent's attributes.
            val gAttributeMap = mutableMapOf<Int, SvgAttributes?>()
            // The attributes in force for the element now being read; each element builds its own
            // SvgAttributes from this, and g elements replace it.
            var attributes = parentAttributes


            // Reading stops at the end of the document or when the parser has no more events; for
            // nested containers a closing tag usually ends reading first.
            while(event != null && event.eventType != EventType.EndOfDocument) {
                when (event.eventType) {
                    EventType.StartTag -> {
                        // Tag names are matched case-insensitively, while warnings quote the name
                        // as written.
                        val elementName = event.name.lowercase()
                        when (elementName) {
                            "defs" -> {
                                // Starts from no inherited attributes, so styles of enclosing g
                                // elements do not reach definitions.
                                val defContainer = SvgContainer()
                                defContainer.parse(parser, null)
                                // Replaces any earlier defs container, so only the last one
                                // remains reachable through getClipPath.
                                defs = defContainer
                                // The nested container's warnings are merged here, so they appear
                                // in this container's list and in what render returns.
                                warnings.addAll(defContainer.warnings)
                            }

                            "symbol" -> {
                                // A nested symbol is read as its own container, so its closing
                                // tag ends only it; a symbol draws nothing where it stands.
                                val symbolContainer = SvgContainer()
                                // Consumes the symbol's events up to its closing tag; the
                                // resulting container is discarded, and only its warnings are
                                // kept.
                                symbolContainer.parse(parser, null)
                                warnings.addAll(symbolContainer.warnings)
                            }

                            "clippath" -> {
                                // Collects the clip path's own child shapes; they are parsed with
                                // no inherited attributes.
                                val subcontainer = SvgContainer()
                                // Stays empty when the element has no id, and the component is
                                // then stored with an empty id.
                                var elementId = ""
                                for (attribute in event.attributes) {
                                    val key = attribute.key.lowercase()
                                    if (key == "id") {
                                        elementId = attribute.value
                                    } else {
                                        // Every attribute other than id is reported, including
                                        // style-like ones, since none is applied to the clip path.
                                        warnings.add("Encountered unknown attribute for clippath: " + attribute.key)
                                    }
                                }
                                // Must run before the component is built so that the subcontainer
                                // already holds the child shapes when it is wrapped.
                                subcontainer.parse(parser, null)
                                // Stored in this container's list; inside defs that list is the
                                // one getClipPath searches.
                                components.add(ClipPathComponent(elementId, subcontainer))
                                warnings.addAll(subcontainer.warnings)
                            }

                            "polygon" -> {
                                // A new SvgAttributes layered on the inherited ones; applyEvent
                                // reads the element's own presentation attributes and returns the
                                // keys it understood, so those are not reported as unknown.
                                val elementAttributes = SvgAttributes(attributes)
                                val parsedAttributes = elementAttributes.applyEvent(event)
                                var points = ""
                                var elementId = ""
                                for (attribute in event.attributes) {
                                    val key = attribute.key.lowercase()
                                    when (key) {
                                        "points" -> {
                                            points = attribute.value
                                        }

                                        "id" -> {
                                            elementId = attribute.value
                                        }
                                        
                                        "class", "data-name" -> {

                                        }

                                        else -> {
                                            // class and data-name are ignored above; anything that
                                            // is neither a polygon field nor recognised by
                                            // applyEvent produces a warning but does not stop
                                            // parsing.
                                            if(!parsedAttributes.contains(key)) {
                                                warnings.add("Encountered unknown attribute for polygon: " + attribute.key)
                                            }
                                        }
                                    }
                                }
                                // Without point data no polygon is added; the element only
                                // produces a warning.
                                if (points.isNotBlank()) {
                                    components.add(PolygonElement(elementId, points, elementAttributes))
                                } else {
                                    warnings.add("Encountered invalid parameters for polygon")
                                }
                            }

                            "rect" -> {
                                // Same attribute layering as polygon: inherited attributes first,
                                // then the element's own through applyEvent.
                                val elementAttributes = SvgAttributes(attributes)
                                val parsedAttributes = elementAttributes.applyEvent(event)
                                var elementId = ""
                                var width = ""
                                var height = ""
                                var rx = ""
                                var ry = ""
                                var x = ""
                                var y = ""
                                for (attribute in event.attributes) {
                                    val key = attribute.key.lowercase()
                                    when (key) {
                                        "id" -> {
                                            elementId = attribute.value
                                        }
                                        "x" -> {
                                            x = attribute.value
                                        }
                                        "y" -> {
                                            y = attribute.value
                                        }
                                        "width" -> {
                                            width = attribute.value
                                        }
                                        "height" -> {
                                            height = attribute.value
                                        }
                                        "rx" -> {
                                            rx = attribute.value
                                        }
                                        "ry" -> {
                                            ry = attribute.value
                                        }
                                        "class", "data-name" -> {

                                        }
                                        else -> {
                                            if(!parsedAttributes.contains(key)) {
                                                warnings.add("Encountered unknown attribute for rect: " + attribute.key)
                                            }
                                        }
                                    }
                                }
                                // Width and height must both be present; x and y default to 0 when
                                // missing or not numeric. Width and height that are present but
                                // not numeric still pass this check and reach RectComponent as
                                // null.
                                if (width.isNotBlank() && height.isNotBlank()) {
                                    var rxFloat = rx.toFloatOrNull()
                                    var ryFloat = ry.toFloatOrNull()
                                    // A single given corner radius applies to both axes. Example:
                                    // rx="5" with no ry gives rx 5 and ry 5; when both are missing
                                    // or not numeric, both become 0.
                                    if(rxFloat == null && ryFloat != null) {
                                        rxFloat = ryFloat
                                    }else if(ryFloat == null && rxFloat != null) {
                                        ryFloat = rxFloat
                                    }

                                    // x, y, rx and ry are always floats here, while width and
                                    // height may be null as noted above.
                                    components.add(
                                        RectComponent(
                                            elementId,
                                            x.toFloatOrNull() ?: 0f,
                                            y.toFloatOrNull() ?: 0f,
                                            width.toFloatOrNull(),
                                            height.toFloatOrNull(),
                                            rxFloat ?: 0f,
                                            ryFloat ?: 0f,
                                            elementAttributes
                                        )
                                    )
                                } else {
                                    warnings.add("Encountered invalid parameters for rect")
                                }
                            }


                            "line" -> {
                                // A line needs no required attribute: any coordinate missing or
                                // not numeric becomes 0, so a bare line element yields a line from
                                // (0,0) to (0,0).
                                var elementId = ""
                                var x1 = ""
                                var y1 = ""
                                var x2 = ""
                                var y2 = ""
                                val elementAttributes = SvgAttributes(attributes)
                                val parsedAttributes = elementAttributes.applyEvent(event)
                                for (attribute in event.attributes) {
                                    val key = attribute.key.lowercase()
                                    when (key) {
                                        "id" -> {
                                            elementId = attribute.value
                                        }
                                        "x1" -> {
                                            x1 = attribute.value
                                        }
                                        "y1" -> {
                                            y1 = attribute.value
                                        }
                                        "x2" -> {
                                            x2 = attribute.value
                                        }
                                        "y2" -> {
                                            y2 = attribute.value
                                        }
                                        "class", "data-name" -> {

                                        }
                                        else -> {
                                            if(!parsedAttributes.contains(key)) {
                                                warnings.add("Encountered unknown attribute for line: " + attribute.key)
                                            }
                                        }
                                    }
                                }

                                // Added unconditionally, without the validity check other shapes
                                // have.
                                components.add(
                                    LineComponent(
                                        elementId,
                                        x1.toFloatOrNull() ?: 0f,
                                        y1.toFloatOrNull() ?: 0f,
                                        x2.toFloatOrNull() ?: 0f,
                                        y2.toFloatOrNull() ?: 0f,
                                        elementAttributes
                                    )
                                )
                            }

                            "path" -> {
                                // fill-rule is passed to PathComponent as raw text without being
                                // checked here.
                                var d = ""
                                var elementId = ""
                                var fillRule = ""

                                val elementAttributes = SvgAttributes(attributes)
                                val parsedAttributes = elementAttributes.applyEvent(event)
                                for (attribute in event.attributes) {
                                    val key = attribute.key.lowercase()
                                    when (key) {
                                        "d" -> {
                                            d = attribute.value
                                        }

                                        "id" -> {
                                            elementId = attribute.value
                                        }

                                        "fill-rule" -> {
                                            fillRule = attribute.value
                                        }
                                        "class", "isolation", "data-name" -> {

                                        }
                                        else -> {
                                            if(!parsedAttributes.contains(key)) {
                                                warnings.add("Encountered unknown attribute for path: " + attribute.key)
                                            }
                                        }
                                    }
                                }
                                // A path with a blank or missing d is dropped without a warning,
                                // unlike the other shapes.
                                if (d.isNotBlank()) {
                                    components.add(PathComponent(elementId, d, fillRule, elementAttributes))
                                }
                            }

                            "circle" -> {
                                // Circles need cx, cy and r; unlike rect, the centre has no
                                // default of 0.
                                var elementId = ""
                                var radius = ""
                                var cx = ""
                                var cy = ""

                                val elementAttributes = SvgAttributes(attributes)
                                val parsedAttributes = elementAttributes.applyEvent(event)
                                for (attribute in event.attributes) {
                                    val key = attribute.key.lowercase()
                                    when (key) {
                                        "id" -> {
                                            elementId = attribute.value
                                        }
                                        "cx" -> {
                                            cx = attribute.value
                                        }
                                        "cy" -> {
                                            cy = attribute.value
                                        }
                                        "r" -> {
                                            radius = attribute.value
                                        }
                                        "class", "data-name" -> {

                                        }
                                        else -> {
                                            if(!parsedAttributes.contains(key)) {
                                                warnings.add("Encountered unknown attribute for circle: " + attribute.key)
                                            }
                                        }
                                    }
                                }
                                // The check is for blank text only: a non-numeric value passes and
                                // is handed on as null by toFloatOrNull.
                                if (cx.isNotBlank() && cy.isNotBlank() && radius.isNotBlank()) {
                                    components.add(
                                        CircleComponent(
                                            elementId,
                                            cx.toFloatOrNull(),
                                            cy.toFloatOrNull(),
                                            radius.toFloatOrNull(),
                                            elementAttributes
                                        )
                                    )
                                } else {
                                    warnings.add("Encountered invalid parameters for circle")
                                }
                            }

                            "ellipse" -> {
                                // Ellipses need all four of cx, cy, rx and ry; unlike rect, one
                                // radius is not copied to the other.
                                var elementId = ""
                                var rx = ""
                                var ry = ""
                                var cx = ""
                                var cy = ""

                                val elementAttributes = SvgAttributes(attributes)
                                val parsedAttributes = elementAttributes.applyEvent(event)
                                for (attribute in event.attributes) {
                                    val key = attribute.key.lowercase()
                                    when (key) {
                                        "id" -> {
                                            elementId = attribute.value
                                        }
                                        "cx" -> {
                                            cx = attribute.value
                                        }
                                        "cy" -> {
                                            cy = attribute.value
                                        }

                                        "rx" -> {
                                            rx = attribute.value
                                        }
                                        "ry" -> {
                                            ry = attribute.value
                                        }
                                        "class", "data-name" -> {

                                        }
                                        else -> {
                                            if(!parsedAttributes.contains(key)) {
                                                warnings.add("Encountered unknown attribute for ellipse: " + attribute.key)
                                            }
                                        }
                                    }
                                }
                                // As with circle, non-blank but non-numeric values pass this check
                                // and become null.
                                if (cx.isNotBlank() && cy.isNotBlank() && rx.isNotBlank() && ry.isNotBlank()) {
                                    components.add(
                                        EllipseComponent(
                                            elementId,
                                            cx.toFloatOrNull(),
                                            cy.toFloatOrNull(),
                                            rx.toFloatOrNull(),
                                            ry.toFloatOrNull(),
                                            elementAttributes
                                        )
                                    )
                                } else {
                                    warnings.add("Encountered invalid parameters for ellipse")
                                }
                            }

                            "g" -> {
                                //Begin GTag
                                attributes = SvgAttributes(attributes)
                                // attributes now refers to the g's own layer, so every element up
                                // to the matching closing tag inherits it.
                                val parsedAttributes = attributes.applyEvent(event)
                                for(attribute in event.attributes) {
                                    val key = attribute.key.lowercase()
                                    when(key) {
                                        "data-name","class","id" -> {}
                                        else -> {
                                            if(!parsedAttributes.contains(key)) {
                                                warnings.add("Encountered unknown attribute for path: " + attribute.key)
                                            }
                                        }
                                    }
                                }
                                // tagLevel starts at -1, so the outermost g is stored under 0.
                                tagLevel += 1
                                // Example: with g fill="red" around g stroke="blue", level 0 holds
                                // the red layer and level 1 holds red plus blue; a rect inside the
                                // inner g builds on level 1.
                                gAttributeMap[tagLevel] = attributes
                            }

                            "use" -> {
                                // Unlike the other elements, the id stays null when absent rather
                                // than empty.
                                var elementId :String? = null
                                // href and xlink:href are both kept as read; this method does not
                                // decide which one is used.
                                var href = ""
                                var xlinkHref = ""

                                val elementAttributes = SvgAttributes(attributes)
                                val parsedAttributes = elementAttributes.applyEvent(event)
                                for (attribute in event.attributes) {
                                    when(val key = attribute.key.lowercase()) {
                                        "id" -> {
                                            elementId = attribute.value
                                        }
                                        "href" -> {
                                            href = attribute.value
                                        }
                                        "xlink:href" -> {
                                            xlinkHref = attribute.value
                                        }
                                        else -> {
                                            // There is no skip list for class or data-name here,
                                            // so they warn unless applyEvent recognises them.
                                            if(!parsedAttributes.contains(key)) {
                                                warnings.add("Encountered unknown attribute for use: " + attribute.key)
                                            }
                                        }
                                    }
                                }

                                // Always added, even when neither reference is present.
                                components.add(UseElement(elementId, href, xlinkHref, elementAttributes))

                            }

                            else -> {
                                // Only the tag is reported; its child elements are not skipped and
                                // are parsed as if they belonged to the enclosing element.
                                warnings.add("Encountered unknown SVG component: " + event.name)
                            }
                        }
                    }
                    // Closing tags of shapes and unknown elements need no action, since those
                    // elements leave no state behind.
                    EventType.EndTag -> {
                        val elementName = event.name.lowercase()
                        when(elementName) {
                            "symbol","defs","clippath" -> {
                                // A container returns here on its own closing tag, so the caller
                                // resumes right after the symbol, defs or clippath element. An
                                // image's container ends at its own symbol's closing tag.
                                return
                            }
                            "g" -> {
                                // Continuing the earlier example, closing the inner g removes
                                // level 1 and restores the red layer of level 0 for following
                                // siblings.
                                gAttributeMap.remove(tagLevel)
                                tagLevel -= 1
                                // After the outermost g closes, later elements start from null
                                // attributes, not from parentAttributes.
                                attributes = if(tagLevel >= 0) gAttributeMap[tagLevel] else null
                            }
                        }
                    }
                    else -> {}
                }
                // Advances after every event, including the start tags whose nested containers
                // already consumed their own events.
                event = parser.next()
            }
        } catch (e: Exception) {
            // A nested container catches its own errors, so its caller keeps reading from wherever
            // the parser stopped.
            warnings.add("Encountered error while parsing: " + e.message)
        }

    }
}
