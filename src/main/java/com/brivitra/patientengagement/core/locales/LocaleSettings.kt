package com.brivitra.patientengagement.core.locales

import android.content.Context

/**
 * The locale settings of one organization: the locales its server allows, its default locale, and
 * the current locale chosen from them by the device's preferred locales.
 */
class LocaleSettings(
    context: Context,
    private val reader: ServerLocaleSourceReader,
    private val deviceSettings: AndroidDeviceLocaleSettings,
) {
    private var availableLocales: List<PELocale> = listOf()
    private var defaultLocale: PELocale = PELocale.getDefault()
    private var currentLocale: PELocale = PELocale.getDefault()

    init {
        reload(context, true)
    }

    /**
     * Reads the allowed and default locales again and chooses the current locale.
     *
     * @param force false to keep the settings already read
     */
    fun reload(context: Context, force: Boolean) {
        if (!force && availableLocales.isNotEmpty()) {
            return
        }
        availableLocales = reader.getAllowedLocales(context)
        defaultLocale = reader.getDefaultLocale(context)
        currentLocale = selectLocale(context, deviceSettings.getPreferredLocales())
    }

    fun getAvailableLocales(context: Context): List<PELocale> = availableLocales

    fun getCurrentLocale(): PELocale = currentLocale

    /**
     * The organization's default locale, used when no preferred locale is allowed.
     */
    fun getFallbackLocale(): PELocale = defaultLocale

    /**
     * Chooses the first preferred locale that is allowed: an exact match first, then one of the same
     * language. Without a match the organization's default locale is chosen.
     */
    fun selectLocale(context: Context, preferredLocales: List<*>): PELocale {
        val preferred = preferredLocales.filterIsInstance<PELocale>()
        for (locale in preferred) {
            availableLocales.firstOrNull { it.matches(locale) }?.let { return it }
        }
        for (locale in preferred) {
            availableLocales.firstOrNull { it.isCurrentLanguage(locale) }?.let { return it }
        }
        return defaultLocale
    }

    /**
     * Describes the settings for debugging; with includeDetails the allowed and device locales are listed too.
     */
    fun getDebugDescription(context: Context, includeDetails: Boolean): String {
        val description = StringBuilder()
        description.append("Current locale: ").append(currentLocale.identifier)
        description.append("\nDefault locale: ").append(defaultLocale.identifier)
        if (includeDetails) {
            description.append("\nAllowed locales: ").append(availableLocales.joinToString(", ") { it.identifier })
            description.append("\nDevice locales: ").append(deviceSettings.getPreferredLocales().joinToString(", ") { it.identifier })
        }
        return description.toString()
    }
}
