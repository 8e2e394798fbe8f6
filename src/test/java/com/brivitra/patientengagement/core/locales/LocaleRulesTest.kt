/*
 * Runs under Robolectric so the process-wide LocaleList and Locale defaults can be changed, and
 * puts them back after each test. PELocale parsing and matching are checked first. LocaleSettings
 * then chooses a locale from a stub server reader and the device preferences. Last, FormatterUtil
 * output is checked after PreloginLocaleManager.refresh() picks up a new default.
 */
package com.brivitra.patientengagement.core.locales

import android.content.Context
import android.os.LocaleList
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.math.BigDecimal
import java.util.Locale

/** Locale identifiers, the choice of an organization's locale, and formatting in the current locale. */
@RunWith(RobolectricTestRunner::class)
class LocaleRulesTest {

    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * The defaults are captured when the test instance is built, before any test body changes
     * them.
     */
    private val savedLocales = LocaleList.getDefault()
    private val savedLocale = Locale.getDefault()

    @After
    fun restoreLocale() {
        LocaleList.setDefault(savedLocales)
        Locale.setDefault(savedLocale)
        // The formatter test calls refresh after each setDefault, so refresh is also needed here
        // to move the formatter state back to the restored locale.
        PreloginLocaleManager.refresh()
    }

    @Test
    fun identifiers_parseIntoLanguageScriptCountry() {
        // Surrounding spaces are trimmed and underscores accepted. The script comes out as "Hans"
        // and the country as "CN". The constructor order is language, country, script, while the
        // identifier puts the script before the country.
        val chinese = PELocale.fromIdentifier(" zh_hans_cn ")!!
        assertEquals(PELocale("zh", "CN", "Hans"), chinese)
        assertEquals("zh-Hans-CN", chinese.identifier)
        assertEquals("zh-Hans-CN", chinese.toLanguageTag())
        assertEquals("en-US", PELocale.fromIdentifier("EN-us")!!.identifier)
        // A blank identifier gives null rather than an empty locale.
        assertNull(PELocale.fromIdentifier(" "))
        // Null and empty identifiers are dropped and the order of the rest is kept.
        assertEquals(listOf("es", "fr-CA"), PELocale.fromIdentifiers(listOf("es", null, "", "fr_CA")).map { it.identifier })
    }

    @Test
    fun matching_sameLanguageAndCountryWhateverTheScript_andRtlAlignment() {
        val hans = PELocale("zh", "CN", "Hans")
        // matches ignores case and script but needs the same country: Hant in CN matches, while
        // Hans in TW does not.
        assertTrue(hans.matches(PELocale("ZH", "cn", "Hant")))
        assertFalse(hans.matches(PELocale("zh", "TW", "Hans")))
        // isCurrentLanguage compares the language alone, so a different country still counts.
        assertTrue(hans.isCurrentLanguage(PELocale("zh", "TW")))
        assertEquals(TextAlignment.RIGHTTOLEFT, PELocale("ar", "EG").getTextAlignment())
        assertEquals(TextAlignment.LEFTTORIGHT, PELocale.getDefault().getTextAlignment())
    }

    @Test
    fun settings_chooseExactMatchThenSameLanguageThenOrganizationDefault() {
        // This is a var captured by the reader, so reassigning it later changes what the reader
        // reports.
        var allowed = listOf(PELocale("en", "US"), PELocale("es", "MX"), PELocale("zh", "CN", "Hans"))
        val reader = object : ServerLocaleSourceReader {
            override fun getAllowedLocales(context: Context) = allowed
            override fun getDefaultLocale(context: Context) = PELocale("en", "US")
        }
        // Neither device preference is allowed exactly, so the es-ES preference can only be met by
        // the allowed es-MX.
        LocaleList.setDefault(LocaleList.forLanguageTags("es-ES,fr-FR"))
        val settings = LocaleSettings(context, reader, AndroidDeviceLocaleSettings())

        // the device prefers Spanish (Spain); the organization allows Spanish (Mexico)
        assertEquals(PELocale("es", "MX"), settings.getCurrentLocale())
        // an exact match later in the preferences beats a same-language match earlier
        assertEquals(PELocale("zh", "CN", "Hans"), settings.selectLocale(context, listOf(PELocale("es", "ES"), PELocale("zh", "CN", "Hant"))))
        // No French locale is allowed, so the choice falls back to the reader's default, en-US.
        assertEquals(PELocale("en", "US"), settings.selectLocale(context, listOf(PELocale("fr", "FR"))))

        allowed = listOf(PELocale("fr", "FR"))
        // Reloading with false keeps the three locales already loaded, even though the reader now
        // allows only fr-FR.
        settings.reload(context, false)
        assertEquals(3, settings.getAvailableLocales(context).size)
        settings.reload(context, true)
        // After a full reload the only allowed locale, fr-FR, exactly matches the device's second
        // preference.
        assertEquals(PELocale("fr", "FR"), settings.getCurrentLocale())
    }

    @Test
    fun formatter_followsTheCurrentLocale() {
        Locale.setDefault(Locale.GERMANY)
        PreloginLocaleManager.refresh()
        // Under the German locale the comma is the decimal separator, so "1,5" parses as 1.5.
        assertEquals(1.5, FormatterUtil.parseLocalizedDouble("1,5"), 0.0)
        assertTrue(FormatterUtil.uses24HourTime())
        assertTrue(FormatterUtil.useShortFormats())

        Locale.setDefault(Locale.US)
        PreloginLocaleManager.refresh()
        assertFalse(FormatterUtil.uses24HourTime())
        assertFalse(FormatterUtil.useShortFormats())
        // US formatting adds a grouping comma and pads to two decimals: 1234.5 becomes
        // "$1,234.50".
        assertEquals("$1,234.50", FormatterUtil.formatCurrency(BigDecimal("1234.5")))
        // A null amount formats as an empty string rather than throwing.
        assertEquals("", FormatterUtil.formatCurrency(null))
        assertTrue(FormatterUtil.overrideToEnglish(PELocale("xq")))
        assertFalse(FormatterUtil.overrideToEnglish(PELocale("de", "AT")))
    }
}
