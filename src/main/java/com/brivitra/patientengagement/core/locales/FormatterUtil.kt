package com.brivitra.patientengagement.core.locales

import com.brivitra.patientengagement.core.utilities.LocaleUtil
import java.math.BigDecimal
import java.text.DateFormat
import java.text.NumberFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Number, currency and date-format helpers for the current formatter locale.
 */
object FormatterUtil {

    @JvmStatic
    fun getNumberFormat(): NumberFormat = NumberFormat.getInstance(LocaleUtil.getFormatterLocale())

    @JvmStatic
    fun formatCurrency(amount: BigDecimal?): String =
        if (amount == null) "" else NumberFormat.getCurrencyInstance(LocaleUtil.getCurrencyFormatterLocale().toLocale()).format(amount)

    /**
     * Parses a number written in the formatter locale (for example "1,5" in German).
     */
    @JvmStatic
    @Throws(ParseException::class)
    fun parseLocalizedDouble(text: String?): Double = getNumberFormat().parse(text ?: "")!!.toDouble()

    /**
     * @return true if dates and times use the formatter locale's own short styles rather than the US English patterns
     */
    @JvmStatic
    fun useShortFormats(): Boolean = LocaleUtil.getFormatterLocale() != Locale.US

    /**
     * @return true if the formatter locale writes times on a 24-hour clock
     */
    @JvmStatic
    fun uses24HourTime(): Boolean {
        val format = DateFormat.getTimeInstance(DateFormat.SHORT, LocaleUtil.getFormatterLocale())
        return format is SimpleDateFormat && format.toPattern().contains('H')
    }

    /**
     * @return true if the locale's language has no formatting data on the device, so formatting falls back to English
     */
    @JvmStatic
    fun overrideToEnglish(locale: PELocale): Boolean =
        Locale.getAvailableLocales().none { it.language.equals(locale.language, ignoreCase = true) }
}
