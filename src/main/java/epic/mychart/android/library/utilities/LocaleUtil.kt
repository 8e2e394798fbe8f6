package epic.mychart.android.library.utilities

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.telephony.PhoneNumberUtils
import android.text.Editable
import com.brivitra.patientengagement.core.component.ComponentAPIKey
import com.brivitra.patientengagement.core.component.ComponentAPIProvider
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI
import com.brivitra.patientengagement.core.locales.FormatterUtil
import com.brivitra.patientengagement.core.locales.Language
import com.brivitra.patientengagement.core.locales.LocaleSettings
import com.brivitra.patientengagement.core.locales.PELocale
import com.brivitra.patientengagement.core.locales.PreloginLocaleManager
import com.brivitra.patientengagement.core.utilities.StringUtils
import epic.mychart.android.library.customobjects.MyChartManager
import epic.mychart.android.library.prelogin.WebServer
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Utility class to allow easing the efforts to get/display different user locales.
 */
class LocaleUtil {
    companion object {

        /**
         * A non-null override takes precedence over every server-derived value below; null means
         * no override.
         */
        @JvmStatic
        var formatterLocaleOverride: PELocale? = null
        @JvmStatic
        var currentLocaleOverride: PELocale? = null

        private val baseFormatterLocale: PELocale
            get() = if (MyChartManager.isBrandedApp()) {
                baseFormatterLocaleForBrandedApp
            } else {
                baseFormatterLocaleForStandardApp
            }

        /**
         * Branded apps fall back to the cached branded server before the default locale.
         */
        private val baseFormatterLocaleForBrandedApp: PELocale
            get() = WebServer.currentServer?.primaryLocale ?:
                    WebServer.getCachedBrandedServer()?.primaryLocale ?: PELocale.getDefault()

        /**
         * Standard apps never consult the cached branded server; they fall back to the server's
         * formatter locale code, then the prelogin locale.
         */
        private val baseFormatterLocaleForStandardApp: PELocale
            get() = WebServer.currentServer?.primaryLocale ?:
                    WebServer.currentServer?.formatterLocale?.let {
                        PELocale.fromIdentifier(it)
                    } ?: PreloginLocaleManager.currentLocale

        //Combines the language and script from the current locale with the country from the given formatter locale.
        private fun formatterRegionWithCurrentLanguage(localForFormatterRegion: PELocale): PELocale {
            // For example, a current locale in French with a region locale of en-US gives French
            // language, US country and the current script.
            return PELocale(currentPELocale.language, localForFormatterRegion.country, currentPELocale.script)
        }

        /**
         * The locale used for commands.
         * Note: This picks a fixed locale if the current language is Chinese.
         */
        @JvmStatic
        val commandLocale: PELocale
            get() = if (currentPELocale.language == Language.Chinese.code) {
                // Any Chinese locale, whatever its script or country, maps to the fixed command
                // default.
                PELocale.getCommandDefault()
            } else currentPELocale

        /**
         * The form of the current locale to be used for number formatting and similar.
         */
        @JvmStatic
        val formatterLocale: PELocale
            get() = formatterLocaleOverride
            ?:  (baseFormatterLocale.let {
                (WebServer.currentServer ?: WebServer.getCachedBrandedServer())?.formatterLocaleOverride ?: it
            }.let {
                if (FormatterUtil.overrideToEnglish(it))
                    PELocale.getEnglish()
                else
                    formatterRegionWithCurrentLanguage(it)
            }
            )

        /**
         * The form of the current locale to be used for currency.
         */
        @JvmStatic
        val currencyFormatterLocale: PELocale
            get() = formatterLocaleOverride ?: formatterRegionWithCurrentLanguage(baseFormatterLocale)

        @JvmStatic
        val androidFormatterLocale: Locale
            get() = formatterLocale.toLocale()

        @JvmStatic
        val currentLocale: Locale
            get() = currentPELocale.toLocale()

        @JvmStatic
        fun isOrderMonthWeekday(): Boolean {
            // These locales never use month-first ordering
            if (listOf(PELocale.getDayFirstLocale(), PELocale.getDayFirstRegionalLocale(), PELocale.getDayFirstVariantLocale()).contains(currentPELocale)) {
                return false
            }
            val preferredDateFormatPattern = DateUtil.getDateFormat(DateUtil.DateFormatStringType.MONTH_DATE_SHORT)

            if ((preferredDateFormatPattern is SimpleDateFormat)) {
                val longDatePattern = preferredDateFormatPattern.toPattern()
                if (!StringUtils.isNullOrWhiteSpace(longDatePattern)) {
                    // Only the first character decides: "MMM d" gives true, "d MMM" gives false.
                    // The blank check above keeps substring from throwing on an empty pattern.
                    when (longDatePattern.substring(0, 1).lowercase(Locale.ROOT)) {
                        "m" -> //month, date, year
                            return true
                        "d" -> //date, month, year
                            return false
                        else -> { /* no-op: long format pattern we don't understand */
                        }
                    }
                }
            }
            // Month-first is the default when the format isn't a SimpleDateFormat, the pattern is
            // blank, or it starts with anything else, such as "y".
            return true
        }

        /**
         * Normalizes and formats a phone number for the country of the formatter locale.
         *
         * @param phoneNumber The un-formatted user input to normalize and format.
         */
        @JvmStatic
        fun formatNumber(phoneNumber: Editable): CharSequence? {
            // Normalizing strips formatting characters first, and the country comes from
            // androidFormatterLocale. The result can be null when the number cannot be formatted.
            val normalizedNumber = PhoneNumberUtils.normalizeNumber(phoneNumber.toString())
            return PhoneNumberUtils.formatNumber(normalizedNumber, androidFormatterLocale.country)
        }

        /**
         * Return the locale that best matches the device locales based on
         * this server's locale settings, or the prelogin default if there is no server.
         * @param context the Context used for matching.
         * @param deviceLocales The list of device locales.
         */
        @JvmStatic
        fun match(context: Context, deviceLocales: List<PELocale>): PELocale {
            // Unlike currentPELocale, a standard app never falls back to the cached branded server
            // here.
            return (WebServer.currentServer ?:
                if(MyChartManager.isBrandedApp()) WebServer.getCachedBrandedServer() else null)?.selectLocale(context, deviceLocales) ?: PreloginLocaleManager.defaultLocale
        }

        /**
         * Returns a list of allowed locales.
         */
        @JvmStatic
        fun getAllowedLocales(context: Context) : MutableList<PELocale> {
            // This returns an empty list when no server applies.
            return (WebServer.currentServer?.getAvailableLocales(context) ?:
                            (if (MyChartManager.isBrandedApp()) {
                                WebServer.getCachedBrandedServer()?.getAvailableLocales(context)
                            } else null) ?: mutableListOf<PELocale>()) as MutableList<PELocale>
        }


        @JvmStatic
        val serverLocale: PELocale
            get() = WebServer.currentServer?.primaryLocale ?: WebServer.currentServer?.formatterLocale?.let { formatterLocaleCode ->
                PELocale.fromIdentifier(formatterLocaleCode)
            } ?: PELocale.getDefault()

        @JvmStatic
        val currentPELocale: PELocale
            get() = currentLocaleOverride
                ?: WebServer.currentServer?.let { if (it.hasLocaleSettings()) it else null }?.currentLocale
                ?: WebServer.getCachedBrandedServer()?.currentLocale
                ?: PreloginLocaleManager.currentLocale

        val currentLocaleSettingsForDebug: LocaleSettings?
            @JvmStatic
            get() = if ((ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI::class.java)?.isDebugBuild) == true) {
                val currentServer = WebServer.currentServer
                if (currentServer != null && currentServer.hasLocaleSettings()) {
                    currentServer.localeSettings
                } else {
                    WebServer.getCachedBrandedServer()?.localeSettings
                }
            } else null

        @JvmStatic
        val defaultLocale: PELocale
            get() = WebServer.currentServer?.let { if (it.hasLocaleSettings()) it else null }?.fallbackLocale
                ?: WebServer.getCachedBrandedServer()?.fallbackLocale
                ?: PELocale.getDefault()

        const val STORED_PREFERRED_LOCALE_KEY: String = "STORED_PREFERRED_LOCALE#"

    }

    /* BroadcastReceiver that applies a locale change unless the system locale was applied instead */
    class LocaleSwitchReceiver: BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // The app's locale change is applied only when the system locale was not applied
            // instead.
            if (!LocalePicker.tryApplySystemLocale(context)) {
                com.brivitra.patientengagement.core.utilities.LocaleUtil.applyLocaleChange(context)
            }
        }
    }

}
