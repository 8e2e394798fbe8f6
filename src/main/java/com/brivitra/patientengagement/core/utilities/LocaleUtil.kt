package com.brivitra.patientengagement.core.utilities

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.os.LocaleList
import com.brivitra.patientengagement.core.component.ComponentAPIKey
import com.brivitra.patientengagement.core.component.ComponentAPIProvider
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI
import com.brivitra.patientengagement.core.locales.AndroidDeviceLocaleSettings
import com.brivitra.patientengagement.core.locales.PELocale
import java.util.Locale

/**
 * Locale helpers that delegate to [LocaleUtilLegacy] and keep
 * [AndroidDeviceLocaleSettings] in sync with the device locales.
 */
object LocaleUtil {

    /**
     * Returns the PELocale to use for command-related operations.
     */
    @JvmStatic
    internal fun getCommandLocale(): PELocale {
        // No logic here; the result depends entirely on LocaleUtilLegacy.
        return LocaleUtilLegacy.commandLocale()
    }

    /**
     * Returns the current PELocale.
     */
    @JvmStatic
    fun getCurrentLocale(): PELocale {
        return LocaleUtilLegacy.currentPELocale()
    }

    /**
     * Ensures that device locale settings are up to date.
     *
     * If the device locales differ from the ones stored in
     * [AndroidDeviceLocaleSettings], the locale change is applied.
     *
     * @param context The context passed on when applying the locale change
     */
    private fun ensureDeviceLocale(context: Context) {
        val systemLocales = LocaleList.getDefault()
        val systemTags = systemLocales.toLanguageTags()
        val storedTags = AndroidDeviceLocaleSettings.getLanguageTags()
        // Compares the whole language-tag lists, so a change in the order of device locales also
        // counts as a change. applyLocaleChange, and with it onAppStart, runs only when the lists
        // differ.
        if (systemTags != storedTags) {
            applyLocaleChange(context)
        }
    }

    /**
     * Returns the PELocale to use for formatting currencies.
     */
    @JvmStatic
    fun getCurrencyFormatterLocale(): PELocale {
        return LocaleUtilLegacy.getCurrencyFormatterLocale()
    }

    /**
     * Returns the English [Resources] object for the given context.
     *
     * @param context A context to retrieve the English [Resources] from
     * @return The English [Resources] object
     */
    @JvmStatic
    fun getEnglishResources(context: Context): Resources {
        return LocaleUtilLegacy.getEnglishResources(context)
    }

    /**
     * Returns [Locale] representing current formatter locale.
     *
     * @return Locale to be used to format dates/times/numbers/currency
     */
    @JvmStatic
    fun getFormatterLocale(): Locale {
        return LocaleUtilLegacy.getFormatterLocale()
    }

    /**
     * Returns a locale context for the provided [Context] and [Locale].
     *
     * @param context The context to use
     * @param locale The locale to use
     * @return The updated [Context] for the provided [Locale]
     */
    private fun createLocaleContext(context: Context, locale: Locale): Context {
        // An empty Configuration carries only the locale, so the new context keeps every other
        // setting of the base context.
        val config = Configuration()
        config.setLocale(locale)
        // Side effect: this changes the process-wide default Locale. Code that formats with the
        // default follows whichever locale context was created most recently.
        Locale.setDefault(locale)
        return context.createConfigurationContext(config)
    }

    /**
     * Returns a [Resources] object for the specified [PELocale].
     *
     * @param context The context to get the resources from
     * @param locale The [PELocale] to retrieve [Resources] for
     */
    @JvmStatic
    fun getLocalizedResources(context: Context, locale: PELocale): Resources {
        return LocaleUtilLegacy.getLocalizedResources(context, locale)
    }

    /**
     * Updates the stored device locale settings and notifies the application component.
     *
     * @param context The context passed to the application component
     */
    @JvmStatic
    internal fun applyLocaleChange(context: Context) {
        // Stored settings are refreshed before the component is notified. The next
        // ensureDeviceLocale then sees matching tags and does not trigger another change.
        AndroidDeviceLocaleSettings.update()
        // When no Application component API is registered, the stored settings are still updated
        // and the notification is skipped.
        ComponentAPIProvider.getSharedInstance()
            .getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI::class.java)
            ?.onAppStart(context)
    }

    /**
     * Checks whether the current locale writes the month before the day.
     *
     * @return Flag indicating if the current locale puts the month before the day.
     */
    @JvmStatic
    fun isMonthBeforeDay(): Boolean {
        return LocaleUtilLegacy.isMonthBeforeDay()
    }

    /**
     * Checks whether the given context lays out right to left.
     *
     * @return Flag indicating if the context's layout direction is right to left.
     */
    @JvmStatic
    fun isRightToLeft(context: Context?): Boolean {
        return LocaleUtilLegacy.isRightToLeft(context)
    }

    /**
     * Gets the [PELocale] to use for server calls.
     *
     * @return The [PELocale] to use for server calls
     */
    @JvmStatic
    internal fun getServerLocale(): PELocale {
        return LocaleUtilLegacy.serverLocale()
    }

    /**
     * Returns a context configured for [overrideLocale], or for the current locale when none is given,
     * after making sure the device locale settings are up to date.
     */
    @JvmStatic
    fun createLocalizedContext(context: Context, overrideLocale: Locale?): Context {
        // Runs before the current locale is read, so a pending device-locale change is applied
        // first.
        this.ensureDeviceLocale(context)
        // A null override falls back to the current PELocale, converted to a java.util.Locale.
        val currentlocale = overrideLocale ?: LocaleUtilLegacy.currentPELocale().toLocale()
        return createLocaleContext(context, currentlocale)
    }
}
