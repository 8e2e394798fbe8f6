package com.brivitra.patientengagement.core.locales

/**
 * A writing script of a [PELocale], by its ISO 15924 code.
 */
data class Script(val code: String) {
    companion object {
        /**
         * The script used for the [Language.scriptedLanguage] when none is named (Simplified Chinese).
         */
        @JvmStatic
        fun defaultScript(): Script = Script("Hans")
    }
}
