/*
 * Holds the image asset settings of a theme as read from JSON, with each field filled from the key
 * named in its annotation.
 */
package com.brivitra.patientengagement.core.session.theme.models

import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * The image assets part of a theme's settings.
 */
class ThemeAssets : Serializable {
    @SerializedName("BaseUrl")
    val baseUrl: String? = null

    @SerializedName("AssetPath")
    val assetPath: String? = null

    @SerializedName("BackgroundImagePath")
    val backgroundImagePath: String? = null

    @SerializedName("AssetId")
    val assetId: String? = null

    @SerializedName("AssetVersion")
    val assetVersion: String? = null

    /**
     * A missing AssetsEnabled key leaves assets turned off.
     */
    @SerializedName("AssetsEnabled")
    val assetsEnabled: Boolean = false
}
