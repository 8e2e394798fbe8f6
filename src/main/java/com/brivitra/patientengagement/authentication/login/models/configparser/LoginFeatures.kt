package com.brivitra.patientengagement.authentication.login.models.configparser

import org.xmlpull.v1.XmlPullParser

/**
 * The list element [tag] (Features or LoginMethods) of the login configuration file.
 */
class LoginFeatures(private val tag: String) {
    val features: MutableList<Feature> = mutableListOf()

    fun parseXML(parser: XmlPullParser) {
        parser.require(XmlPullParser.START_TAG, null, tag)
        while (parser.next() != XmlPullParser.END_TAG || parser.name != tag) {
            if (parser.eventType != XmlPullParser.START_TAG) continue
            features.add(Feature().also { it.parseXML(parser) })
        }
    }
}
