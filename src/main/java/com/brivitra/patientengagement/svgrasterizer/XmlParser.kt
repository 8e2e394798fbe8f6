package com.brivitra.patientengagement.svgrasterizer

import android.util.Xml
import org.xmlpull.v1.XmlPullParser
import java.io.StringReader

/**
 * Reads an XML document as a stream of [XmlEvent]s. Namespace prefixes stay part of the names
 * (e.g. "xlink:href").
 */
class XmlParser(content: String) {

    private val parser: XmlPullParser = Xml.newPullParser().apply {
        setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
        setInput(StringReader(content))
    }

    /** The next start tag, end tag, text or end of document; null once the end was reported. */
    fun next(): XmlEvent? {
        if (ended) return null
        while (true) {
            when (parser.next()) {
                XmlPullParser.START_TAG -> {
                    val attributes = LinkedHashMap<String, String>()
                    for (i in 0 until parser.attributeCount) {
                        attributes[parser.getAttributeName(i)] = parser.getAttributeValue(i)
                    }
                    return XmlEvent(EventType.StartTag, parser.name, attributes)
                }
                XmlPullParser.END_TAG -> return XmlEvent(EventType.EndTag, parser.name)
                XmlPullParser.TEXT -> if (!parser.isWhitespace) return XmlEvent(EventType.Text, parser.text)
                XmlPullParser.END_DOCUMENT -> {
                    ended = true
                    return XmlEvent(EventType.EndOfDocument, "")
                }
            }
        }
    }

    private var ended = false
}
