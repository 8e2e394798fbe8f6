/*
 * Mutable holder filled by the form parser with the submit action, input name-value pairs and a
 * cookie header.
 */
package com.brivitra.patientengagement.core.webservice.processor

/**
 * Form data extracted from HTML response.
 */
class HtmlFormData {
    var action: String? = null
    val inputs: MutableMap<String, String> = mutableMapOf()
    var cookies: String? = null

    fun getInputValue(name: String): String? {
        return inputs[name]
    }
}
