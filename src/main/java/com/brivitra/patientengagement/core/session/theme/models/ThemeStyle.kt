package com.brivitra.patientengagement.core.session.theme.models

import com.google.gson.annotations.SerializedName

import java.io.Serializable

class ThemeStyle : Serializable {
    /**
     * DO NOT change the field name of any value in this class. Gson relies on the field names for serialization.
     * Fields not denoted with the @SerializedName annotation are serialized and de-serialized using their field name. Appropriately annotate them to prevent breaking serialization.
     */
    @SerializedName("Name")
    val name = ""

    @SerializedName("Attributes")
    private val attributes = listOf<ThemeStyleAttribute>()

    /**
     * Attribute names match ignoring case, and the first match wins. Returns null when no
     * attribute has that name.
     */
    fun getAttributeValue(attrName: String): String? {
        return attributes.firstOrNull {
            it.name.equals(attrName, ignoreCase = true)
        }?.value
    }
}
