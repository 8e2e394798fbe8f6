package com.brivitra.patientengagement.core.session.theme.models

import com.google.gson.annotations.SerializedName

import java.io.Serializable

class ThemeSettings : Serializable {
    /**
     * DO NOT change the field name of any value in this class. Gson relies on the field names for serialization.
     * Fields not denoted with the @SerializedName annotation are serialized and de-serialized using their field name. Appropriately annotate them to prevent breaking serialization.
     */

    @SerializedName("Name")
    val name = ""

    @SerializedName("Assets")
    val assets: ThemeAssets? = null

    @SerializedName("Colors")
    val colors: ThemeColors? = null

    @SerializedName("Styles")
    private val styles = listOf<ThemeStyle>()

    /**
     * Names match ignoring case. With duplicate names, the first style in the list wins.
     */
    fun getStyle(styleName: String): ThemeStyle? {
        return styles.firstOrNull { it.name.equals(styleName, ignoreCase = true) }
    }

    /**
     * Returns null when the Assets block is missing. Unlike ThemeAssetProvider.getBaseUrl, there
     * is no empty-string fallback.
     */
    fun getAssetBaseUrl(): String? {
        return assets?.baseUrl
    }
}
