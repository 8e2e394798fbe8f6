package com.brivitra.patientengagement.core.session.theme.models

import com.google.gson.annotations.SerializedName

import java.io.Serializable

class ThemeColors : Serializable {
    /**
     * DO NOT change the field name of any value in this class. Gson relies on the field names for serialization.
     * Fields not denoted with the @SerializedName annotation are serialized and de-serialized using their field name. Appropriately annotate them to prevent breaking serialization.
     */
    @SerializedName("Colors")
    private var colors: List<ThemeColor>? = null

    /**
     * Matches the first entry whose name is exactly equal, case included. Returns null when the
     * list is absent or nothing matches.
     */
    fun getColorValue(colorName: String): String? {
        return colors?.firstOrNull {
            it.name == colorName
        }?.value
    }
}
