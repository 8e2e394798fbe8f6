package com.brivitra.patientengagement.authentication.enums

import com.google.gson.annotations.SerializedName

/**
 * The web server technology enumeration
 */
enum class WebServerTechnology(val value: Int) {
    /**
     * The (Unknown, 0) option.
     */
    @SerializedName("0")
    Unknown(0),

    /**
     * The (Visual Basic and .NET, 1) option.
     */
    @SerializedName("1")
    VisualBasicAndDotNet(1),

    /**
     * The (.NET only, 2) option.
     */
    @SerializedName("2")
    DotNetOnly(2);

    companion object {
        /**
         * Find the web server technology by its integer value
         */
        fun findByValue(value: Int): WebServerTechnology {
            // A value with no matching entry, such as 7, maps to Unknown instead of throwing.
            return entries.firstOrNull { it.value == value } ?: Unknown
        }

        /**
         * Retrieve the web server technology enum for a given integer value.
         *
         * @param value The integer value.
         *
         * @return A WebServerTechnology enum value.
         */
        @JvmStatic
        fun getEnum(value: Int): WebServerTechnology {
            return findByValue(value)
        }
    }
}
