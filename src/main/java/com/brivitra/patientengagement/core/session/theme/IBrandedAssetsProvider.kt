package com.brivitra.patientengagement.core.session.theme

import android.graphics.Bitmap
import com.brivitra.patientengagement.core.images.ImageLoader

/**
 * Provides the image assets of an organization's branding.
 */
interface IBrandedAssetsProvider {
    fun getBaseUrl(): String

    /**
     * The path of the image assets under the base URL.
     */
    fun getAssetPath(): String

    /**
     * The path of the background image under the base URL.
     */
    fun getBackgroundImagePath(): String

    fun getAssetId(): String

    fun isAssetsEnabled(): Boolean

    fun preloadMenuImages()

    /**
     * Drops the images loaded so far, so they are loaded again on the next request.
     */
    fun clearCache()

    fun getImageForKey(key: String?, listener: ImageLoader.ILoadingListener)

    fun getImageForKeyFromLocal(key: String?): Bitmap?
}
