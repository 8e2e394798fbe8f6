/*
 * Reads one feature or login method element with an XmlPullParser. parseXML must start on the
 * element's start tag. It fills the fields from known child elements until the matching end tag
 * and hands unknown children to skip. LoginFeatures builds one Feature per child element this way,
 * and InfoBanner reuses skip.
 */
package com.brivitra.patientengagement.authentication.login.models.configparser

import com.brivitra.patientengagement.authentication.login.models.LoginConfigurationFile
import org.xmlpull.v1.XmlPullParser

/**
 * A feature or login method element of the login configuration file.
 */
class Feature {
    var name: LocalizedString? = null
    var uri: String? = null
    var iconUrl: String? = null
    var buttonColor: String? = null
    var textColor: String? = null

    fun parseXML(parser: XmlPullParser) {
        val tag = parser.name
        // Stops only at an end tag named exactly like the start tag, so end tags of children with
        // other names do not end the loop.
        while (parser.next() != XmlPullParser.END_TAG || parser.name != tag) {
            // Text, whitespace and end tags between children are ignored.
            if (parser.eventType != XmlPullParser.START_TAG) continue
            // Lowercasing makes child names case-insensitive, so both Uri and URI fill uri.
            when (parser.name.lowercase()) {
                "name" -> name = LocalizedString().also { it.parseXML(parser) }
                "uri" -> uri = LoginConfigurationFile.getNextText(parser, parser.name)
                "iconurl" -> iconUrl = LoginConfigurationFile.getNextText(parser, parser.name)
                "buttoncolor" -> buttonColor = LoginConfigurationFile.getNextText(parser, parser.name)
                "textcolor" -> textColor = LoginConfigurationFile.getNextText(parser, parser.name)
                else -> skip(parser)
            }
        }
    }

    companion object {
        /** Skips the element the parser is on, with its children. */
        fun skip(parser: XmlPullParser) {
            // Starts at 1 because the parser already stands on the start tag. For <a><b/></a>,
            // depth goes to 2 at <b>, 1 at </b> and 0 at </a>, leaving the parser on the element's
            // own end tag.
            var depth = 1
            while (depth > 0) {
                when (parser.next()) {
                    XmlPullParser.START_TAG -> depth++
                    XmlPullParser.END_TAG -> depth--
                }
            }
        }
    }
}
