package com.brivitra.patientengagement.core.mychartweb.cache

import android.webkit.WebResourceResponse
import org.json.JSONObject
import java.io.ByteArrayInputStream
import java.security.MessageDigest
import java.util.Date

/**
 * Cache settings of one web resource, keyed by its full URL.
 */
class WebResourceConfig(
    val url: String,
    val cacheType: CacheType,
    val expirationDate: Date?,
    val mimeType: String,
    val encoding: String
) {
    /**
     * File-name-safe key of the URL: the hex SHA-256 of the URL.
     */
    val cacheKey: String =
        MessageDigest.getInstance("SHA-256").digest(url.toByteArray()).joinToString("") { "%02x".format(it) }

    fun serialize(): String = JSONObject()
        .put("url", url)
        .put("cacheType", cacheType.name)
        .put("expirationDate", expirationDate?.time ?: 0L)
        .put("mimeType", mimeType)
        .put("encoding", encoding)
        .toString()

    fun toResponse(body: String): WebResourceResponse =
        WebResourceResponse(mimeType, encoding, ByteArrayInputStream(body.toByteArray(charset(encoding))))
}
