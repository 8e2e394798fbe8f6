/*
 * Reads the info banner element with the same loop as Feature. Short and long texts go to
 * LocalizedString, a nested feature element to Feature, and type as plain text. Any other child is
 * discarded by Feature.skip.
 */
package com.brivitra.patientengagement.authentication.login.models.configparser

import com.brivitra.patientengagement.authentication.login.models.LoginConfigurationFile
import org.xmlpull.v1.XmlPullParser

/**
 * The information banner element of the login configuration file.
 */
class InfoBanner {
    var shortText: LocalizedString? = null
    var longText: LocalizedString? = null
    var feature: Feature? = null
    /**
     * Kept private and read only through isWarningBanner.
     */
    private var type: String? = null

    /**
     * Case is ignored, so WARNING counts. A missing type leaves null, which gives false.
     */
    fun isWarningBanner(): Boolean = type.equals("Warning", ignoreCase = true)

    fun parseXML(parser: XmlPullParser) {
        // The loop ends at the end tag with this exact name.
        val tag = parser.name
        while (parser.next() != XmlPullParser.END_TAG || parser.name != tag) {
            if (parser.eventType != XmlPullParser.START_TAG) continue
            when (parser.name.lowercase()) {
                "shorttext" -> shortText = LocalizedString().also { it.parseXML(parser) }
                "longtext" -> longText = LocalizedString().also { it.parseXML(parser) }
                "feature" -> feature = Feature().also { it.parseXML(parser) }
                "type" -> type = LoginConfigurationFile.getNextText(parser, parser.name)
                else -> Feature.skip(parser)
            }
        }
    }
}
