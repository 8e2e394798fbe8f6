package com.brivitra.patientengagement.core.session.theme.models

import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * One named color of a theme; the value is hex in RRGGBBAA order.
 */
class ThemeColor : Serializable {
    @SerializedName("Name")
    val name: String = ""

    @SerializedName("Value")
    val value: String? = null
}
