/*
 * Supplies a theme's image assets and asset settings from ThemeSettings.assets, returning empty
 * strings when a field or the assets are absent. Images come through a ThemeImageLoader keyed by
 * base URL plus asset path. The constructor sets up that loader only when isOrgInPreferredList is
 * true, reusing the previous provider's loader when its source matches. Image requests otherwise
 * create the loader lazily and add the asset version to each key. clearCache drops the loader so
 * the next request builds a fresh one.
 */
package com.brivitra.patientengagement.core.session.theme.models

import android.graphics.Bitmap

import com.brivitra.patientengagement.core.images.ImageLoader
import com.brivitra.patientengagement.core.session.theme.IBrandedAssetsProvider
import com.brivitra.patientengagement.core.session.theme.ThemeImageLoader

import java.io.Serializable

class ThemeAssetProvider(themeSettings: ThemeSettings, oldAssetProvider: IBrandedAssetsProvider?, isOrgInPreferredList: Boolean) : IBrandedAssetsProvider, Serializable {
    private val themeAssets: ThemeAssets? = themeSettings.assets

    /**
     * Being transient, a deserialized provider has no loader until getOrCreateImageLoader runs,
     * because initImageLoader only runs during construction.
     */
    @Transient
    private var imageLoader: ThemeImageLoader? = null

    init {
        if (isOrgInPreferredList) {
            initImageLoader(oldAssetProvider)
        }
    }

    /**
     * Base URL "b/" and asset path "p" give the key "b/p".
     */
    private fun getImageLoaderKey(): String {
        return getBaseUrl() + getAssetPath()
    }

    private fun getOrCreateImageLoader(): ThemeImageLoader? {
        // Without both parts no loader can be keyed, so image requests report failure or return
        // null.
        if (getAssetPath().isNullOrBlank() || getBaseUrl().isNullOrBlank()) {
            return null
        }

        //If the image loader is null, create a new one
        if (imageLoader == null) {
            imageLoader = ThemeImageLoader(getImageLoaderKey(), isCacheEnabled())
        }

        return imageLoader
    }

    //Appends the asset version to the key; null when caching is disabled or there is no version.
    private fun buildKeyWithSuffix(key: String?): String? {
        if (key == null) return null

        val suffix = themeAssets?.assetVersion
        if (suffix == null || !isCacheEnabled()) return null

        // Key "logo" with asset version 3 becomes "logo_3".
        return "${key}_$suffix"
    }

    private fun initImageLoader(oldAssetProvider: IBrandedAssetsProvider?) {
        if (getAssetPath().isNullOrBlank() || getBaseUrl().isNullOrBlank()) {
            return
        }

        // A provider of another type, or null, offers no loader to reuse.
        val oldThemeProvider = oldAssetProvider as? ThemeAssetProvider
        val oldImageLoader = oldThemeProvider?.imageLoader

        //Reuse the old provider's image loader if it matches this source.
        if (oldImageLoader != null && oldImageLoader.matchesSource(getImageLoaderKey(), isCacheEnabled())) {
            imageLoader = oldImageLoader
            return
        }

        //Otherwise use a new image loader.
        imageLoader = ThemeImageLoader(getImageLoaderKey(), isCacheEnabled())
    }

    /**
     * Since this returns false, getImageForKey always calls onFailure and getImageForKeyFromLocal
     * always returns null.
     */
    private fun isCacheEnabled(): Boolean {
        return false
    }

    override fun getAssetPath(): String {
        return themeAssets?.assetPath ?: ""
    }

    override fun getBaseUrl(): String {
        return themeAssets?.baseUrl ?: ""
    }

    override fun getBackgroundImagePath(): String {
        return themeAssets?.backgroundImagePath ?: ""
    }

    override fun clearCache() {
        // The next image request creates a new loader, which loads the images again.
        imageLoader = null
    }

    override fun getAssetId(): String {
        return themeAssets?.assetId ?: ""
    }

    /**
     * Does nothing when no loader exists yet, because this call never creates one.
     */
    override fun preloadMenuImages() {
        imageLoader?.preloadMenuImages()
    }

    override fun isAssetsEnabled(): Boolean {
        // Missing assets and a null flag both count as disabled.
        return themeAssets?.assetsEnabled == true
    }

    override fun getImageForKey(key: String?, listener: ImageLoader.ILoadingListener) {
        if (isCacheEnabled()) {
            val imageLoader = getOrCreateImageLoader()
            if (imageLoader == null) {
                listener.onFailure()
                return
            }

            // A null result is passed to the loader unchanged.
            val newKey = buildKeyWithSuffix(key)
            imageLoader.loadImage(newKey, listener)
        } else {
            listener.onFailure()
        }
    }

    override fun getImageForKeyFromLocal(key: String?): Bitmap? {
        if (!isCacheEnabled()) {
            return null
        }

        val imageLoader = getOrCreateImageLoader()
        if (imageLoader != null) {
            return imageLoader.getBitmap(buildKeyWithSuffix(key))
        }

        return null
    }

    fun getImageLoader(): ThemeImageLoader? {
        return imageLoader
    }
}
