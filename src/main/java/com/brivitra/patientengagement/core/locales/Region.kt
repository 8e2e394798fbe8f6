package com.brivitra.patientengagement.core.locales

/**
 * A region (country) of a [PELocale], by its ISO 3166 code.
 */
data class Region(val code: String) {
    companion object {
        /**
         * The region used when an organization names none.
         */
        @JvmStatic
        fun defaultRegion(): Region = Region("US")
    }
}
