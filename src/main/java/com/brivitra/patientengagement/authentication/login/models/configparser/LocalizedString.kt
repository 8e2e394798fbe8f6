package com.brivitra.patientengagement.authentication.login.models.configparser

import org.xmlpull.v1.XmlPullParser

/**
 * A text of the login configuration file in several languages: either plain element text (every
 * language) or child elements `<Text Language="en">...</Text>`.
 */
class LocalizedString {
    private val texts = LinkedHashMap<String, String>()

    /** The text in [language], else the language-neutral text, else the first one given. */
    fun getString(language: String?): String =
        texts.entries.firstOrNull { it.key.equals(language, ignoreCase = true) }?.value
            ?: texts[""] ?: texts.values.firstOrNull() ?: ""

    fun parseXML(parser: XmlPullParser) {
        val tag = parser.name
        while (parser.next() != XmlPullParser.END_TAG || parser.name != tag) {
            when (parser.eventType) {
                XmlPullParser.TEXT -> if (parser.text.isNotBlank()) texts[""] = parser.text.trim()
                XmlPullParser.START_TAG -> {
                    val language = parser.getAttributeValue(null, "Language") ?: parser.name
                    texts[language] = parser.nextText().trim()
                }
            }
        }
    }
}
