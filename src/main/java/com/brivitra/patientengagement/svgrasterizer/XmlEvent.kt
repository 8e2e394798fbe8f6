package com.brivitra.patientengagement.svgrasterizer

/**
 * One event of [XmlParser]: a start tag with its [attributes], an end tag, text, or the end of the
 * document. [name] is the tag name, or the text for a text event.
 */
class XmlEvent(
    val eventType: EventType,
    val name: String,
    val attributes: Map<String, String> = emptyMap(),
) : StyleDeclaration {
    override fun getProperties(): Map<String, String> = attributes
}
