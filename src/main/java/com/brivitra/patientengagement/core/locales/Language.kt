package com.brivitra.patientengagement.core.locales

import java.util.Locale

/**
 * A language of a [PELocale], by its ISO 639 code.
 */
data class Language(val code: String) {
    companion object {
        @JvmField
        val English = Language("en")

        @JvmField
        val Chinese = Language("zh")

        /**
         * The language used when an organization names none.
         */
        @JvmStatic
        fun defaultLanguage(): Language = English

        /**
         * The language whose locales also carry a script (Chinese: Hans or Hant).
         */
        @JvmStatic
        fun scriptedLanguage(): Language = Chinese

        @JvmStatic
        fun getDeviceLanguage(): Language = Language(Locale.getDefault().language)
    }
}
