package com.brivitra.patientengagement.core.locales

import android.text.TextUtils
import android.view.View
import java.util.Locale

/**
 * A locale of the app: language, region (country) and, for some languages, script. Its
 * [identifier] has the form used by the server, such as "en-US" or "zh-Hans-CN".
 */
data class PELocale(val language: String, val country: String = "", val script: String = "") {

    constructor(language: Language, region: Region, script: Script? = null) : this(language.code, region.code, script?.code ?: "")

    /**
     * The server form of the locale: language, script and country joined by "-".
     */
    val identifier: String
        get() = listOf(language, script, country).filter { it.isNotEmpty() }.joinToString("-")

    /**
     * The locale as a language tag, such as "en-US".
     */
    fun getLocaleString(): String = toLanguageTag()

    fun toLocale(): Locale = Locale.Builder().setLanguage(language).setScript(script).setRegion(country).build()

    fun toLanguageTag(): String = toLocale().toLanguageTag()

    fun getTextAlignment(): TextAlignment =
        if (TextUtils.getLayoutDirectionFromLocale(toLocale()) == View.LAYOUT_DIRECTION_RTL) TextAlignment.RIGHTTOLEFT else TextAlignment.LEFTTORIGHT

    /**
     * @return true if the other locale has the same language
     */
    fun isCurrentLanguage(other: PELocale?): Boolean = other != null && language.equals(other.language, ignoreCase = true)

    /**
     * @return true if the other locale has the same language and country, whatever the script
     */
    fun matches(other: PELocale?): Boolean = isCurrentLanguage(other) && country.equals(other?.country, ignoreCase = true)

    /**
     * @return true if text this locale shows is not fit to send to the clinic, so quoted and
     * prefixed message text is taken from English resources: the pseudo-locale (accented English)
     */
    fun requiresEnglishMessages(): Boolean = matches(getTestLocale())

    override fun toString(): String = identifier

    companion object {
        private val US = PELocale("en", "US")

        /**
         * Parses an identifier or language tag such as "en-US", "en_US", "zh-Hans-CN" or "en".
         *
         * @return the locale, or null for a null or blank identifier
         */
        @JvmStatic
        fun fromIdentifier(identifier: String?): PELocale? {
            if (identifier.isNullOrBlank()) {
                return null
            }
            val parts = identifier.trim().split('-', '_').filter { it.isNotEmpty() }
            var script = ""
            var country = ""
            for (part in parts.drop(1)) {
                when {
                    part.length == 4 && part.all { it.isLetter() } -> script = part.lowercase().replaceFirstChar { it.uppercase() }
                    country.isEmpty() -> country = part.uppercase()
                }
            }
            return PELocale(parts[0].lowercase(), country, script)
        }

        /**
         * Parses each identifier; identifiers that are null or blank are skipped.
         */
        @JvmStatic
        fun fromIdentifiers(identifiers: List<*>?): MutableList<PELocale> =
            identifiers.orEmpty().mapNotNull { fromIdentifier(it as? String) }.toMutableList()

        @JvmStatic
        fun fromLocale(locale: Locale): PELocale = PELocale(locale.language, locale.country, locale.script)

        /**
         * The locale used when nothing else is known: US English.
         */
        @JvmStatic
        fun getDefault(): PELocale = US

        @JvmStatic
        fun getEnglish(): PELocale = US

        @JvmStatic
        fun getDeviceLocale(): PELocale = fromLocale(Locale.getDefault())

        /**
         * The locale sent to the server as the command locale for Chinese locales.
         */
        @JvmStatic
        fun getCommandDefault(): PELocale = PELocale(Language.Chinese.code, "CN", Script.defaultScript().code)

        /**
         * English locales that write the day before the month.
         */
        @JvmStatic
        fun getDayFirstLocale(): PELocale = PELocale("en", "GB")

        @JvmStatic
        fun getDayFirstRegionalLocale(): PELocale = PELocale("en", "AU")

        @JvmStatic
        fun getDayFirstVariantLocale(): PELocale = PELocale("en", "NZ")

        /**
         * Every locale the device knows, each once.
         */
        @JvmStatic
        fun getAllLocales(): MutableList<PELocale> =
            Locale.getAvailableLocales().filter { it.language.isNotEmpty() }.map { fromLocale(it) }.distinct().toMutableList()

        /**
         * The pseudo-locale used to test translations (accented English).
         */
        @JvmStatic
        fun getTestLocale(): PELocale = PELocale("en", "XA")
    }
}
