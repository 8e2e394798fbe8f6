package com.brivitra.patientengagement.core.session.theme.models

import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * One named attribute (such as "FontSize") of a theme style.
 */
class ThemeStyleAttribute : Serializable {
    @SerializedName("Name")
    val name: String = ""

    @SerializedName("Value")
    val value: String? = null
}
