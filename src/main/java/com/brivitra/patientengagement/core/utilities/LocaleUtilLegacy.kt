package com.brivitra.patientengagement.core.utilities

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.text.format.DateFormat
import android.view.View
import com.brivitra.patientengagement.core.component.util.getApplicationAPI
import com.brivitra.patientengagement.core.locales.Language
import com.brivitra.patientengagement.core.locales.PELocale
import com.brivitra.patientengagement.core.locales.PreloginLocaleManager
import java.util.Locale

/**
 * The locale rules behind [LocaleUtil]: the current locale comes from the application component
 * (the organization's locale settings), or before login from the device.
 */
internal object LocaleUtilLegacy {

    fun currentPELocale(): PELocale = getApplicationAPI()?.currentLocale ?: PreloginLocaleManager.currentLocale

    /** The locale sent with server commands; any Chinese locale uses the fixed command default. */
    fun commandLocale(): PELocale {
        val current = currentPELocale()
        return if (current.language == Language.Chinese.code) PELocale.getCommandDefault() else current
    }

    /** The organization's default locale, which the server uses for its own texts. */
    fun serverLocale(): PELocale = getApplicationAPI()?.currencyFormatterLocale ?: PELocale.getDefault()

    fun getCurrencyFormatterLocale(): PELocale = currentPELocale()

    fun getFormatterLocale(): Locale = currentPELocale().toLocale()

    fun getLocalizedResources(context: Context, locale: PELocale): Resources {
        val config = Configuration(context.resources.configuration)
        config.setLocale(locale.toLocale())
        return context.createConfigurationContext(config).resources
    }

    fun getEnglishResources(context: Context): Resources = getLocalizedResources(context, PELocale.getEnglish())

    /** True when the current locale writes the month before the day ("Mar 5" rather than "5 Mar"). */
    fun isMonthBeforeDay(): Boolean {
        val pattern = DateFormat.getBestDateTimePattern(currentPELocale().toLocale(), "MMMd")
        return pattern.indexOf('M').let { it >= 0 && (pattern.indexOf('d') < 0 || it < pattern.indexOf('d')) }
    }

    /** True when [context] lays out right to left, so that paged content runs in reverse. */
    fun isRightToLeft(context: Context?): Boolean =
        context?.resources?.configuration?.layoutDirection == View.LAYOUT_DIRECTION_RTL
}
