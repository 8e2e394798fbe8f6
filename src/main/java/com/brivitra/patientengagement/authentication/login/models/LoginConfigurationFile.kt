/*
 * Reads a login configuration XML document from a pull parser into up to three parsed sections.
 * parseXML walks the direct children of the LoginConfiguration element. It hands InfoBanner,
 * Features and LoginMethods to their own parsers, and skips any other element together with
 * everything inside it. The companion helper reads the text of a simple element.
 */
package com.brivitra.patientengagement.authentication.login.models

import com.brivitra.patientengagement.authentication.login.models.configparser.InfoBanner
import com.brivitra.patientengagement.authentication.login.models.configparser.LoginFeatures
import java.io.IOException

import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException

/**
 * The XML parsing for the LoginConfigurationFile.
 *
 * @property infoBanner The parsed Info Banner object
 * @property features The parsed Features object
 * @property loginMethods The parsed Login Methods object
 */
class LoginConfigurationFile {

    var infoBanner: InfoBanner? = null
    var features: LoginFeatures? = null
    var loginMethods: LoginFeatures? = null
    var cacheString: String? = null

    companion object {

        @Throws(IOException::class, XmlPullParserException::class)
        fun getNextText(parser: XmlPullParser, tag: String): String {
            // An element with no text, such as an empty tag, returns the empty string.
            var text = ""
            parser.require(XmlPullParser.START_TAG, null, tag)
            if (parser.next() == XmlPullParser.TEXT) {
                text = parser.text
                parser.nextTag()
            }
            // After the text, nextTag must land on this end tag; a nested child element makes
            // require throw.
            parser.require(XmlPullParser.END_TAG, null, tag)
            return text
        }
    }

    @Throws(XmlPullParserException::class, IOException::class)
    fun parseXML(parser: XmlPullParser) {
        // The caller must first move the parser onto the LoginConfiguration start tag.
        parser.require(XmlPullParser.START_TAG, null, "LoginConfiguration")
        while (parser.next() != XmlPullParser.END_TAG) {
            // Whitespace and other non-start events between child elements are ignored.
            if (parser.eventType != XmlPullParser.START_TAG) {
                continue
            }
            val name = parser.name

            // Names match without regard to case, and a repeated element replaces the earlier
            // result.
            when {
                "InfoBanner".equals(name, ignoreCase = true) -> {
                    infoBanner = InfoBanner().also {
                        it.parseXML(parser)
                    }
                }

                "Features".equals(name, ignoreCase = true) -> {
                    features = LoginFeatures("Features").also {
                        it.parseXML(parser)
                    }
                }

                "LoginMethods".equals(name, ignoreCase = true) -> {
                    loginMethods = LoginFeatures("LoginMethods").also {
                        it.parseXML(parser)
                    }
                }

                else -> skip(parser)
            }
        }
    }

    @Throws(XmlPullParserException::class, IOException::class)
    private fun skip(parser: XmlPullParser) {
        // Depth starts at 1 because the parser sits on the start tag being skipped, so the loop
        // ends on its matching end tag; for <A><B/></A>: B start gives 2, B end gives 1, A end
        // gives 0.
        var depth = 1
        while (depth != 0) {
            when (parser.next()) {
                XmlPullParser.END_TAG -> depth--
                XmlPullParser.START_TAG -> depth++
            }
        }
    }
}
