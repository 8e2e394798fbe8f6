package com.brivitra.patientengagement.core.locales

import android.content.Context

/**
 * Reads the locales an organization's server allows.
 */
interface ServerLocaleSourceReader {
    fun getAllowedLocales(context: Context): List<PELocale>

    fun getDefaultLocale(context: Context): PELocale
}
