package com.brivitra.patientengagement.core.session.theme

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.util.LruCache
import com.brivitra.patientengagement.core.component.util.getApplicationAPI
import com.brivitra.patientengagement.core.images.ImageLoader.ILoadingListener
import com.brivitra.patientengagement.core.images.svg.URLSVGFileWebServiceAPI
import com.brivitra.patientengagement.svgrasterizer.SvgFile
import com.brivitra.patientengagement.svgrasterizer.SvgImageResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.ceil

/**
 * A class for loading theme images from the library.svg found in a base image directory.
 * When SVGs are not used, no images are loaded.
 */
class ThemeImageLoader internal constructor(
    private val baseImageDirectory: String,
    private val useSvgs: Boolean
) {

    private var loading = false
    private var status = ImageLoadStatus.UNKNOWN
    private var svgFile: SvgFile? = null
    private val pendingRequests: MutableList<Pair<String, ILoadingListener?>> = ArrayList()
    private val executor: ExecutorService = Executors.newFixedThreadPool(1)
    private val pendingListeners: MutableList<Pair<String, ILoadingListener?>> = ArrayList()
    /**
     * Created on first use, separate from executor, so error-reporting loads do not queue behind
     * the listener queue.
     */
    private val executorLazy: ExecutorService by lazy { Executors.newFixedThreadPool(1) }
    private val lock = Any()

    init {
        // Without SVGs the state is failure from the start, so every load fails at once.
        when (useSvgs) {
            true -> loadLibrary()
            false -> {
                status = ImageLoadStatus.FAILURE
            }
        }
    }

    companion object {
        private val svgCache: LruCache<String, Bitmap>

        /**
         * a cache to store our already made images.
         * the cache key is the SVG file's path followed by the image key
         * the cache's size is defined as 1/8 of the memory allocated for the app
         */
        init {
            // Capacity is in KB. For example, a 256 MB heap gives 262144 KB, so the cache holds
            // 32768 KB.
            val maxMem = (Runtime.getRuntime().maxMemory() / 1024).toInt()
            val cacheSize = maxMem / 8

            svgCache = object : LruCache<String, Bitmap>(cacheSize) {
                override fun sizeOf(key: String, value: Bitmap?): Int {
                    // Sizes are in KB, rounded up, to match the capacity. For example, a 100x100
                    // ARGB_8888 bitmap is 40000 bytes, or 39.06, which counts as 40 KB.
                    val bitmapSizeInKB = ceil((value?.byteCount ?: 0) / 1024.0f)
                    return bitmapSizeInKB.toInt()
                }
            }
        }

        /**
         * Stores the bitmap in the cache, or removes the cached entry when the bitmap is null.
         * Does nothing when the SVG file has no path.
         */
        private fun cacheBitmap(svgFile: SvgFile?, key: String, bitmap: Bitmap?) {
            val cacheKey = cacheKey(svgFile, key) ?: return
            if (bitmap == null) {
                svgCache.remove(cacheKey)
                return
            }
            svgCache.put(cacheKey, bitmap)
        }

        private fun cacheKey(svgFile: SvgFile?, key: String): String? {
            // With no path there is no key, so such images are neither cached nor found.
            val path = svgFile?.path ?: return null
            return path + "#" + key
        }

        private fun cachedBitmap(svgFile: SvgFile?, key: String): Bitmap? {
            val cacheKey = cacheKey(svgFile, key) ?: return null
            return svgCache[cacheKey]
        }
    }

    /**
     * The component's context.
     */
    private val componentContext: Context?
        get() = getApplicationAPI()?.appContext

    /**
     * A lazily-initialized thread pool for loading images with error details.
     */
    private fun getExecutor(): ExecutorService = executorLazy

    /**
     * Load library.svg so that we can parse out the images later
     */
    private fun loadLibrary() {
        synchronized(lock) {
            status = ImageLoadStatus.LOADING
        }

        // baseImageDirectory is joined as is, so it must end with a separator.
        val url = baseImageDirectory + "library.svg"
        URLSVGFileWebServiceAPI.getInstance()
            ?.getService(url)
            ?.setCompleteListener {
                it.parse(url)
                synchronized(lock) {
                    status = ImageLoadStatus.SUCCESS
                    svgFile = it

                    // Replayed only after svgFile is set, so every queued request finds the parsed
                    // file.
                    for (pending in pendingRequests) {
                        enqueueLoad(pending.first, pending.second)
                    }
                    pendingRequests.clear()
                }
            }
            ?.setErrorListener {
                synchronized(lock) {
                    status = ImageLoadStatus.FAILURE

                    // svgFile is still null here, so enqueueLoad answers each waiting listener
                    // with onFailure.
                    for (pending in pendingRequests) {
                        enqueueLoad(pending.first, pending.second)
                    }
                    pendingRequests.clear()
                }
            }?.run() ?: run {
            synchronized(lock) {
                status = ImageLoadStatus.FAILURE
            }
        }
    }

    /**
     * Returns the collection of image keys available to this image loader.
     * @return a list of strings of image keys available to this image loader.
     */
    fun availableImageKeys(): List<String> {
        val keysToReturn: MutableList<String> = ArrayList()
        synchronized(lock) {
            if (status == ImageLoadStatus.SUCCESS) {
                // The keys are copied so the caller's list does not depend on the lock after
                // return.
                keysToReturn.addAll(svgFile?.imageMap()?.keys ?: emptySet())
            }
        }
        return keysToReturn
    }

    /**
     * Adds a loading listener to the queue of listeners to be handled on the background thread.
     * @param key Key of the image to load.
     * @param loadingListener The listener to add.
     */
    private fun enqueueLoad(key: String, loadingListener: ILoadingListener?) {
        val file = svgFile
        if (file != null) {
            var startThread = false
            synchronized(pendingListeners) {
                pendingListeners.add(Pair(key, loadingListener))
                if (!loading) {
                    loading = true
                    startThread = true
                }
            }
            // The worker is submitted outside the lock so the lock is held only while touching the
            // queue.
            if (startThread) {
                executor.execute(
                    Runnable {
                        // Drains the queue until it is empty. The flag is cleared under the same
                        // lock as the empty check, so a concurrent enqueueLoad either has its item
                        // taken by this loop or sees loading false and starts a new run.
                        while (true) {
                            val pair: Pair<String, ILoadingListener?>
                            synchronized(pendingListeners) {
                                if (pendingListeners.isEmpty()) {
                                    loading = false
                                    return@Runnable
                                }
                                pair = pendingListeners.removeAt(0)
                            }
                            // Performing slower work outside of synchronized block
                            val result = file.svgImage(pair.first)
                            val bitmap = result.bitmap

                            // put the resource to the cache
                            cacheBitmap(svgFile, pair.first, bitmap)

                            // Listeners are always called on the main thread.
                            CoroutineScope(Dispatchers.Main).launch {
                                // A bitmap that came with errors is reported as a failure, even
                                // though it was cached above.
                                if (bitmap != null && result.errors.isEmpty()) {
                                    componentContext?.let {
                                        pair.second?.onLoaded(BitmapDrawable(it.resources, bitmap))
                                    }
                                } else {
                                    pair.second?.onFailure()
                                }
                            }
                        }
                    }
                )
            }
        } else {
            loadingListener?.onFailure()
        }
    }

    /**
     * Loads the image for the given key and reports the result to the listener.
     * @param key the key of the image being fetched
     */
    fun loadImage(key: String?, listener: ILoadingListener) {
        if (key == null) {
            listener.onFailure()
            return
        }

        synchronized(lock) {
            when (status) {
                ImageLoadStatus.UNKNOWN,
                ImageLoadStatus.FAILURE -> {
                    listener.onFailure()
                }
                ImageLoadStatus.SUCCESS -> {
                    enqueueLoad(key, listener)
                }
                else -> {
                    // While the library is still loading, requests wait and are replayed by the
                    // complete or error listener.
                    pendingRequests.add(Pair(key, listener))
                }
            }
        }
    }

    /**
     * Returns the preloaded bitmap without blocking the requesting thread.
     * Returns null if the image is not already in memory.
     */
    fun getBitmap(key: String?): Bitmap? {
        if (key == null) return null
        // Reads only the cache and never starts rasterizing.
        return cachedBitmap(svgFile, key)
    }

    /**
     * Loads the image for the given key and reports the result, including any errors, to the listener.
     * @param key the key of the image being fetched
     */
    fun loadImageWithError(key: String?, listener: (SvgImageResult) -> Unit) {
        if (key == null) {
            listener.invoke(SvgImageResult(null, null, listOf("Invalid Key")))
            return
        }

        synchronized(lock) {
            if (status == ImageLoadStatus.SUCCESS) {
                getExecutor().execute {
                    val imageResult: SvgImageResult? = svgFile?.svgImage(key)
                    CoroutineScope(Dispatchers.Main).launch {
                        imageResult?.let {
                            listener.invoke(imageResult)
                        } ?: run {
                            listener.invoke(SvgImageResult(key, null, listOf("Invalid SVG File")))
                        }
                    }
                }
                return
            }
        }
        // Reached for every state but success, loading included. Those requests are not queued.
        listener.invoke(SvgImageResult(key, null, listOf("SVGS not loaded")))
    }

    /**
     * Returns true if this loader is for the specified resource paths and SVG config.
     */
    fun matchesSource(baseImageDirectory: String, useSvgs: Boolean): Boolean {
        return this.baseImageDirectory == baseImageDirectory && this.useSvgs == useSvgs
    }

    /**
     * Starts loading menu icons in the background so they are put in the cache.
     * No-op when the SVG library is not loaded yet or there is no context.
     */
    fun preloadMenuImages() {
        val isReady = synchronized(lock) {
            // Checked under the lock. svgFile is read again below because it is only ever set,
            // never cleared.
            status == ImageLoadStatus.SUCCESS && svgFile != null
        }
        if (!isReady || componentContext == null) return

        val keys = svgFile?.imageMap() ?: return
        for (key in keys.keys) {
            // The match ignores case and looks for a substring. A null listener means the result
            // only fills the cache.
            if (key.lowercase().contains("menu")) {
                enqueueLoad(key, null)
            }
        }
    }
}
