package com.brivitra.patientengagement.core.locales

import android.os.LocaleList

/**
 * The locales the user prefers in the device settings.
 */
class AndroidDeviceLocaleSettings {

    /**
     * The device's preferred locales, most preferred first.
     */
    fun getPreferredLocales(): List<PELocale> {
        val locales = LocaleList.getDefault()
        return (0 until locales.size()).map { PELocale.fromLocale(locales.get(it)) }
    }

    companion object {
        /**
         * The device's language tags as last recorded by [update].
         */
        private var languageTags: String = LocaleList.getDefault().toLanguageTags()

        @JvmStatic
        fun getLanguageTags(): String = languageTags

        /**
         * Records the device's current language tags.
         */
        @JvmStatic
        fun update() {
            languageTags = LocaleList.getDefault().toLanguageTags()
        }
    }
}
