/*
 * Serves WebView requests from a local cache of web resources while caching is enabled. A request
 * goes from interceptRequest to loadResponse. That method first checks that the URL starts with a
 * registered site prefix and matches a configured cacheable resource. It then looks up the stored
 * config by URL, checks its expiry, and reads the body from the in-memory LRU cache or else from a
 * ".data" file on disk. On a miss the resource is loaded and stored: the config goes into
 * configsByUrl and the body into the LRU cache, while FullCache bodies are also written to disk
 * against the maxStorage byte budget. configure must enable the cache before addAuthenticationSite
 * can register any site.
 */
package com.brivitra.patientengagement.core.mychartweb.cache

import android.util.LruCache
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import com.brivitra.patientengagement.core.component.util.getApplicationAPI
import com.brivitra.patientengagement.core.utilities.DateUtil
import com.brivitra.patientengagement.core.utilities.file.FileUtil
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

/**
 * A Deep Cache to store and retrieve web resources locally.
 */

object WebViewDeepCache {
    private val cacheEnabled = AtomicBoolean(false)
    /**
     * Site prefixes registered by addAuthenticationSite. A request is considered only when its URL
     * starts with one of them, ignoring case. The same prefix can be added more than once.
     */
    private val siteAndAuthenticationUrls = mutableListOf<String>()
    private var cacheableWebResources = listOf<WebCachableResource>()
    // Entries are weighed by the approximate byte size of their body
    private val dataCache: LruCache<String, String> = object : LruCache<String, String>((Runtime.getRuntime().maxMemory() / 8).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()) {
        override fun sizeOf(key: String, value: String): Int {
            return value.length * 2
        }
    }
    /**
     * URLs whose loaded config was NoCache. isCacheableRequest rejects them at once on later
     * requests. clearAll does not empty this list.
     */
    private val uncacheableUrls = mutableListOf<String>()
    /**
     * Default disk budget is 100,000,000 bytes until configure replaces it.
     */
    private var maxStorage: Long = 100L * 1000 * 1000
    /**
     * Computed once, when the object is initialised, by summing the file lengths. accountForFiles
     * and deleteFile then keep it current. It starts at zero if no cache directory can be resolved
     * at that moment.
     */
    private var diskUsage: Long = calculateDiskUsage()
    /**
     * Keyed by the full request URL. The config's cacheKey in turn names the RAM entry and both
     * disk files.
     */
    private val configsByUrl: MutableMap<String, WebResourceConfig> = LinkedHashMap()

    private fun addSiteUrl(siteUrl: String) {
        siteAndAuthenticationUrls.add(siteUrl)
    }

    @JvmStatic
    fun addAuthenticationSite(jumpTokenUrl: String?) {
        if (!cacheEnabled.get()) {
            return
        }

        if (jumpTokenUrl.isNullOrBlank()) {
            return
        }

        val lastIndexofAuthentication = jumpTokenUrl.indexOf("/authentication")

        if(lastIndexofAuthentication == -1) {
            return
        }

        val siteUrl = jumpTokenUrl.substring(0, lastIndexofAuthentication)

        addSiteUrl(siteUrl)
    }

    /**
     * Store the Resource on the disk cache.
     *
     * @param resource the WebResource to store
     */
    private fun writeResourceToDisk(resource: WebResource) {
        val cacheDir = getCacheDirectory()
        if (cacheDir != null) {
            // Two bytes per character is only an estimate, used for this pre-check. The real file
            // lengths are added after writing, because the encoded size can differ.
            val approximateSize = resource.data.length * 2
            if (diskUsage + approximateSize < maxStorage) {
                val configFile = File(cacheDir, resource.config.cacheKey + ".config")
                val dataFile = File(cacheDir, resource.config.cacheKey + ".data")

                // Write the files to the disk.
                try {
                    configFile.writeText(resource.config.serialize())
                    dataFile.writeText(resource.data)
                } catch (e: Exception) {
                    // Partial files are removed without adjusting diskUsage, because they were
                    // never counted.
                    configFile.delete()
                    dataFile.delete()
                    return
                }
                accountForFiles(listOfNotNull(configFile, dataFile))
                // The check uses the measured sizes. deleteFile subtracts each length again, so
                // diskUsage returns to its value before the write.
                if (diskUsage > maxStorage) {
                    // Too large, roll back
                    deleteFile(configFile)
                    deleteFile(dataFile)
                }
            }
        }
    }

    /**
     * Calculate disk usage by checking the size of every file in the cache directory.
     *
     * @return the total size of the cache directory in bytes
     */
    private fun calculateDiskUsage(): Long {
        var usage: Long = 0
        val cacheDirectory = getCacheDirectory()
        if (cacheDirectory != null) {
            cacheDirectory.listFiles()?.forEach {
                usage += it.length()
            }
        }
        return usage
    }

    /**
     * Remove RAM configs that are private.
     */
    @JvmStatic
    fun clearPrivateRamResources() {
        if (!cacheEnabled.get()) {
            return
        }
        // Keys are collected first and removed afterwards, because removing from configsByUrl
        // while iterating its keys would throw ConcurrentModificationException.
        val keysToRemove: MutableMap<String, WebResourceConfig> = LinkedHashMap()
        for (key in configsByUrl.keys) {
            if (configsByUrl[key]!!.cacheType == CacheType.PrivateRAMOnly) {
                keysToRemove[key] = configsByUrl[key]!!
            }
        }
        for (toRemove in keysToRemove.keys) {
            val removed = configsByUrl.remove(toRemove)
            val removedKey = removed?.cacheKey
            if (removedKey != null) {
                dataCache.remove(removedKey)
            }
        }
    }

    @JvmStatic
    fun clearDiskCache() {
        // This is not gated by cacheEnabled. Each deletion lowers diskUsage, but configsByUrl
        // keeps its entries, which can still be served from RAM.
        val cacheDirectory = getCacheDirectory()
            ?: return
        cacheDirectory.listFiles()?.forEach {
            deleteFile(it)
        }
    }

    @JvmStatic
    fun clearConfigs() {
        configsByUrl.clear()
    }

    @JvmStatic
    fun clearAll() {
        configsByUrl.clear()
        // Site prefixes and uncacheableUrls survive this call.
        dataCache.evictAll()
        clearDiskCache()
    }

    /**
     * Creates the folder that will be used to store the deep cache data.
     */
    private fun getCacheDirectory(): File? {
        val applicationAPI = getApplicationAPI()
        if (applicationAPI != null) {
            val appContext = applicationAPI.appContext
            if (appContext != null) {
                // Resolves to a "WebCache" folder under the permanent external path, created on
                // every call if it is missing. The method returns null only when the application
                // API or its context is unavailable.
                val cacheDir = File(FileUtil.FileType.MYCHART_EXTERNAL_PERMANENT.getPath(appContext), "WebCache")
                cacheDir.mkdirs()
                return cacheDir
            }
        }
        return null
    }

    @JvmStatic
    fun interceptRequest(request: WebResourceRequest?, loadAndCacheLater: Boolean): WebResourceResponse? {
        if (!cacheEnabled.get()) {
            return null
        }
        return loadResponse(request, loadAndCacheLater)
    }

    @JvmStatic
    fun configure(cacheableResources: List<WebCachableResource>, maxDiscUsage: Long, enabled: Boolean) {
        // Lowering the disk budget does not evict files already stored. It only limits later
        // writes.
        cacheableWebResources = cacheableResources
        maxStorage = maxDiscUsage
        updateEnabled(enabled)
    }

    private fun getCachedResponse(request: WebResourceRequest): WebResourceResponse? {
        // A URL with no stored config is a miss. Returning null lets the WebView load the resource
        // itself.
        val cachedResource = configsByUrl[request.url.toString()] ?: return null
        if (cachedResource.cacheType == CacheType.NoCache) {
            return null
        } else if (cachedResource.cacheType == CacheType.PrivateRAMOnly) {
            // RAM entries without a date are kept
            val expireDate = cachedResource.expirationDate
            if (expireDate != null && DateUtil.isInPast(expireDate)) return null
        } else {
            // Disk entries are only used while they have a date that hasn't passed
            val expireDate = cachedResource.expirationDate ?: return null
            if (DateUtil.isInPast(expireDate)) return null
        }

        var responseBody = dataCache.get(cachedResource.cacheKey)
        // A blank body counts as a miss and falls through to the disk copy.
        if (!responseBody.isNullOrBlank()) {
            // We found the body in the RAM cache, no need to check storage cache.
            return cachedResource.toResponse(responseBody)
        }

        val dataFile = File(getCacheDirectory(), cachedResource.cacheKey + ".data")
        if (dataFile.exists()) {
            responseBody = dataFile.readText()
            if (!responseBody.isBlank()) {
                // Found on disk, put on RAM cache to keep from reusing disk too much
                dataCache.put(cachedResource.cacheKey, responseBody)
                return cachedResource.toResponse(responseBody)
            }
        }
        return null
    }

    private fun isCacheableRequest(request: WebResourceRequest): Boolean {
        // URLs that were earlier loaded as NoCache are rejected here before any other checks.
        if (uncacheableUrls.contains(request.url.toString())) {
            return false
        }

        // Check if url of request contains a site. Return if not
        if (siteAndAuthenticationUrls.isEmpty()) {
            return false
        }

        val requestUrl = request.url.toString()
        if (siteAndAuthenticationUrls.none {
                requestUrl.startsWith(it, true)
            }) {
            return false
        }

        // Check if there are any cache resources
        if (cacheableWebResources.isEmpty()) {
            return false
        }

        return cacheableWebResources.any { it.matchesRequest(request) }
    }

    private fun loadResponse(request: WebResourceRequest?, loadAndCacheLater: Boolean): WebResourceResponse? {
        if (request == null || !isCacheableRequest(request)) {
            return null
        }
        val cachedResponse = getCachedResponse(request)
        if (cachedResponse != null) {
            return cachedResponse
        } else if (loadAndCacheLater) {
            // The request is not answered from cache this time. The callback stores the loaded
            // resource so that a later request for the same URL can hit.
            WebResourceLoader.loadAsync(request) {
                if (it != null) {
                    storeResource(it)
                }
            }
        } else {
            val loadedResponse = WebResourceLoader.load(request)
            if (loadedResponse != null) {
                storeResource(loadedResponse)
                // The stored entry is re-read so that the type and expiry rules apply. A NoCache
                // result, or one already expired, returns null.
                return getCachedResponse(request)
            }
        }
        return null
    }

    private fun deleteFile(file: File) {
        // The length is read before deleting, since a deleted file reports a length of zero.
        diskUsage -= file.length()
        file.delete()
    }

    private fun updateEnabled(enabled: Boolean) {
        applyEnabled(enabled)
    }

    @JvmStatic
    fun applyEnabled(enabled: Boolean) {
        cacheEnabled.set(enabled)
    }

    private fun storeResource(resource: WebResource) {
        val type = resource.config.cacheType
        if (type == CacheType.NoCache) {
            // The config and the RAM body are still stored. Later requests for this URL are
            // stopped by isCacheableRequest.
            uncacheableUrls.add(resource.config.url)
        }
        configsByUrl[resource.config.url] = resource.config
        dataCache.put(resource.config.cacheKey, resource.data)
        // Only FullCache entries reach disk. PrivateRAMOnly entries live in RAM until
        // clearPrivateRamResources or eviction removes them.
        if (type == CacheType.FullCache) {
            // Full cache, we should write to disk
            writeResourceToDisk(resource)
        }
    }

    /**
     * Add the size of the @param files in bytes onto disk usage.
     */
    private fun accountForFiles(files: List<File>) {
        var sizeDelta: Long = 0
        for (file in files) {
            sizeDelta += file.length()
        }
        diskUsage += sizeDelta
    }
}
