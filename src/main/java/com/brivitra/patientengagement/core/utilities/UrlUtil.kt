package com.brivitra.patientengagement.core.utilities

import android.net.Uri

object UrlUtil {
    /**
     * Gets a query parameter from the passed in url string.
     * @param url The complete url string.
     * @param queryParam The name of the query param to search for
     * @param decode Whether to decode the results
     *
     * @return The query param in the url's query string, or null if not found.
     */
    @JvmStatic
    fun getQueryParameterFromUrl(url: String?, queryParam: String?, decode: Boolean): String? {
        // A blank url or parameter name returns null without parsing.
        if (StringUtils.isNullOrWhiteSpace(url) || StringUtils.isNullOrWhiteSpace(queryParam)) {
            return null
        }
        val uri = Uri.parse(url)
        val result = uri.getQueryParameter(queryParam) ?: return null
        return if (decode) {
            // getQueryParameter already decodes once, so this is a second decode. Example: "%2520"
            // becomes "%20", then " ".
            Uri.decode(result)
        } else {
            result
        }
    }
}
