package com.brivitra.patientengagement.core.mychartweb.cache

import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.Date
import kotlin.concurrent.thread

/**
 * Loads web resources for the deep cache with the web view's cookies and request headers.
 */
internal object WebResourceLoader {

    /**
     * Loads the resource on the calling thread; null when the load fails or the reply is not 200.
     */
    fun load(request: WebResourceRequest): WebResource? {
        val url = request.url.toString()
        return try {
            val connection = URL(url).openConnection() as HttpURLConnection
            try {
                request.requestHeaders?.forEach { (key, value) -> connection.setRequestProperty(key, value) }
                CookieManager.getInstance().getCookie(url)?.let { connection.setRequestProperty("Cookie", it) }
                if (connection.responseCode != HttpURLConnection.HTTP_OK) return null
                val contentType = connection.contentType.orEmpty()
                val mimeType = contentType.substringBefore(';').trim().ifEmpty { "text/html" }
                val encoding = contentType.substringAfter("charset=", "UTF-8").substringBefore(';').trim().trim('"').trim()
                val data = connection.inputStream.reader(charset(encoding)).use { it.readText() }
                val config = WebResourceConfig(url, cacheTypeOf(connection.getHeaderField("Cache-Control")),
                    connection.expiration.takeIf { it > 0 }?.let { Date(it) }, mimeType, encoding)
                WebResource(config, data)
            } finally {
                connection.disconnect()
            }
        } catch (e: IOException) {
            null
        } catch (e: IllegalArgumentException) {
            null
        }
    }

    /**
     * Loads the resource on a background thread and hands the result to completion there.
     */
    fun loadAsync(request: WebResourceRequest, completion: (WebResource?) -> Unit) {
        thread { completion(load(request)) }
    }

    private fun cacheTypeOf(cacheControl: String?): CacheType {
        val directives = cacheControl.orEmpty().lowercase()
        return when {
            directives.contains("no-store") || directives.contains("no-cache") -> CacheType.NoCache
            directives.contains("private") -> CacheType.PrivateRAMOnly
            else -> CacheType.FullCache
        }
    }
}
