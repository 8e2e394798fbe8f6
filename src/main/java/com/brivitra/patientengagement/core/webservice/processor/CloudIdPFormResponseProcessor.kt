/*
 * Turns an HTML login page response into an HtmlFormData holding a POST form's action, its named
 * inputs and a Cookie header built from the Set-Cookie response headers. getResponse parses the
 * stream first and then attaches cookies to the result. Before parsing, the doctype, XML
 * declaration and comments are stripped so that the relaxed pull parser accepts the markup. A null
 * stream or any parse failure ends in an IllegalStateException.
 */
package com.brivitra.patientengagement.core.webservice.processor

import android.util.Xml
import org.xmlpull.v1.XmlPullParser
import java.io.InputStream
import java.io.InputStreamReader
import kotlin.text.Regex
import kotlin.text.RegexOption

/**
 * Response processor for CloudIdP login form responses.
 */
internal class CloudIdPFormResponseProcessor<T> : MyChartResponseProcessor<T>() {

    /**
     * Reads and sanitizes HTML from input stream so it is valid XML for Android's XmlPullParser.
     * Strips DOCTYPE, XML declaration, and HTML comments.
     */
    private fun readSanitizedHtml(inputStream: InputStream): String {
        // Reads the whole body into memory as UTF-8, and the reader's use block closes the stream.
        var html = inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
        // Remove DOCTYPE and XML declaration
        html = html.replace(Regex("<!doctype[^>]*>", RegexOption.IGNORE_CASE), "")
        html = html.replace(Regex("<\\?xml[^>]*\\?>", RegexOption.IGNORE_CASE), "")
        // Remove HTML comments
        html = html.replace(Regex("<!--.*?-->", RegexOption.DOT_MATCHES_ALL), "")
        return html.trim()
    }

    override fun getResponse(inputStream: InputStream?, headerFields: Map<String?, List<String>?>?): Any? {
        if (inputStream != null) {
            // parseHtmlForm returns null on any parsing exception, which falls through to the
            // throw below.
            val formData = inputStream.use { parseHtmlForm(it) }
            if (formData != null) {
                // Drop headers without a name and treat missing values as empty
                val cookieHeaderFields = headerFields
                    ?.filterKeys { it != null }
                    ?.mapKeys { it.key!! }
                    ?.mapValues { it.value?.filterNotNull() ?: emptyList() }
                // Only Set-Cookie entries contribute, so Set-Cookie values a=1 and b=2 become
                // "a=1; b=2", and the result is null when none parse.
                formData.cookies = buildCookieHeader(cookieHeaderFields)
                return formData
            }
        }
        // Reached both for a null stream and for a null parse result.
        throw IllegalStateException("Failed to parse HTML form: input stream was null or parsing failed")
    }

    /**
     * Parses HTML form data from a response input stream.
     *
     * Sanitizes HTML (DOCTYPE / XML declaration / comments) so it is valid XML for Android's parser.
     */
    protected fun parseHtmlForm(inputStream: InputStream): HtmlFormData? {
        val formData = HtmlFormData()
        try {
            val html = readSanitizedHtml(inputStream)
            val parser: XmlPullParser = Xml.newPullParser()
            // Relaxed mode loosens XML well-formedness checks so that HTML markup can be read.
            parser.setFeature(Xml.FEATURE_RELAXED, true)
            // The sanitized string is encoded back to UTF-8 bytes and read through a UTF-8 reader.
            parser.setInput(InputStreamReader(html.byteInputStream(Charsets.UTF_8), Charsets.UTF_8))

            var eventType = parser.eventType
            // True while inside a POST form; inputs outside such a form are ignored.
            var foundPostForm = false
            while (eventType != XmlPullParser.END_DOCUMENT) {
                when (eventType) {
                    XmlPullParser.START_TAG -> {
                        when {
                            parser.name?.lowercase() == "form" -> {
                                // Lowercasing lets POST or Post match, and a form without a method
                                // attribute is skipped.
                                val method = parser.getAttributeValue(null, "method")?.lowercase()
                                if (method == "post") {
                                    formData.action = parser.getAttributeValue(null, "action")
                                    foundPostForm = true
                                }
                            }
                            parser.name?.lowercase() == "input" && foundPostForm -> {
                                val name = parser.getAttributeValue(null, "name")
                                val value = parser.getAttributeValue(null, "value")
                                // Inputs lacking a name or value are skipped, and a repeated name
                                // keeps the last value.
                                if (name != null && value != null) {
                                    formData.inputs[name] = value
                                }
                            }
                        }
                    }
                    XmlPullParser.END_TAG -> {
                        // Closing a POST form that has an action ends parsing at once. One without
                        // an action only resets the flag, and its inputs stay in formData
                        // alongside those of later forms.
                        if (parser.name?.lowercase() == "form" && foundPostForm) {
                            if (formData.action != null) {
                                return formData
                            }
                            foundPostForm = false
                        }
                    }
                }
                eventType = parser.next()
            }

            // If no qualifying form closes, the collected data is still returned, possibly with a
            // null action.
            return formData
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
    }
}
