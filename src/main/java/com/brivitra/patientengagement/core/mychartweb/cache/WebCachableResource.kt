package com.brivitra.patientengagement.core.mychartweb.cache

import android.webkit.WebResourceRequest

/**
 * A kind of web resource the deep cache may keep: GET requests whose URL matches the pattern.
 */
class WebCachableResource(private val urlPattern: Regex) {
    fun matchesRequest(request: WebResourceRequest): Boolean =
        request.method.equals("GET", true) && urlPattern.containsMatchIn(request.url.toString())
}
