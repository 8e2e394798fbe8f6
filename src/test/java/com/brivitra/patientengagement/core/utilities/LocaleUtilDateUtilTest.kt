/*
 * Checks the locale helpers and the date helpers against a fixed device time zone. Each test runs
 * with America/Chicago as the default zone. The zone, the locale list and the default locale are
 * captured when the test object is built and put back afterwards, and the prelogin locale manager
 * is refreshed so it reads the restored locale. Expected times are written in UTC and compared
 * with Chicago local time, which is six hours behind in early March.
 */
package com.brivitra.patientengagement.core.utilities

import android.content.Context
import android.os.LocaleList
import androidx.test.core.app.ApplicationProvider
import com.brivitra.patientengagement.core.locales.AndroidDeviceLocaleSettings
import com.brivitra.patientengagement.core.locales.PreloginLocaleManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** Localized contexts, and dates read and shown in the device's time zone (here Chicago, UTC-6 in March). */
@RunWith(RobolectricTestRunner::class)
class LocaleUtilDateUtilTest {

    private val context: Context = ApplicationProvider.getApplicationContext()
    private val savedLocales = LocaleList.getDefault()
    private val savedLocale = Locale.getDefault()
    private val savedZone = TimeZone.getDefault()

    private fun utc(text: String) = Date.from(Instant.parse(text))

    @Before
    fun useChicago() = TimeZone.setDefault(TimeZone.getTimeZone("America/Chicago"))

    @After
    fun restore() {
        TimeZone.setDefault(savedZone)
        LocaleList.setDefault(savedLocales)
        Locale.setDefault(savedLocale)
        PreloginLocaleManager.refresh()
    }

    @Test
    fun localizedContext_usesTheOverride_andRecordsChangedDeviceLocales() {
        LocaleList.setDefault(LocaleList.forLanguageTags("en-US"))
        AndroidDeviceLocaleSettings.update()
        LocaleList.setDefault(LocaleList.forLanguageTags("fr-FR,en-US"))
        // The device tags are read before the call, because creating the localized context changes
        // the default locale.
        val deviceTags = LocaleList.getDefault().toLanguageTags()

        val localized = LocaleUtil.createLocalizedContext(context, Locale.GERMANY)

        assertEquals(Locale.GERMANY, localized.resources.configuration.locales[0])
        assertEquals(Locale.GERMANY, Locale.getDefault())
        assertEquals(deviceTags, AndroidDeviceLocaleSettings.getLanguageTags())
    }

    @Test
    fun localizedContext_withoutOverride_usesTheCurrentLocale() {
        Locale.setDefault(Locale.JAPAN)
        // Refreshing makes the prelogin locale manager see JAPAN as the current locale before the
        // context is built.
        PreloginLocaleManager.refresh()
        val localized = LocaleUtil.createLocalizedContext(context, null)
        assertEquals(Locale.JAPAN, localized.resources.configuration.locales[0])
    }

    @Test
    fun parse_dateOnlyIsLocalMidnight_offsetIsAnInstant_noOffsetIsLocal() {
        // A date-only string is read as local midnight: 5 March 00:00 in Chicago is 06:00 UTC.
        assertEquals(utc("2024-03-05T06:00:00Z"), DateUtil.parseDate("2024-03-05"))
        assertEquals(utc("2024-03-05T10:00:00Z"), DateUtil.parseDate("2024-03-05T10:00:00Z"))
        // Without an offset, 10:00 is taken as local time, which is 16:00 UTC.
        assertEquals(utc("2024-03-05T16:00:00Z"), DateUtil.parseIsoDate("2024-03-05T10:00:00"))
        assertNull(DateUtil.parseDate("05/03/2024"))
        assertNull(DateUtil.parseIsoDate(null))
    }

    @Test
    fun format_serverDateInDeviceZoneUnlessAZoneIsGiven() {
        val lateEvening = utc("2024-03-05T03:00:00Z") // 4 March, 21:00 in Chicago
        assertEquals("2024-03-04", DateUtil.formatDate(lateEvening, DateUtil.DateFormatStyle.SERVER_DATE))
        assertEquals("2024-03-05", DateUtil.formatDate(lateEvening, DateUtil.DateFormatStyle.SERVER_DATE, TimeZone.getTimeZone("UTC")))
        assertEquals("", DateUtil.formatDate(null, DateUtil.DateFormatStyle.LONG_MONTH_DATE_YEAR))
    }

    @Test
    fun days_areCalendarDaysOfTheDeviceZone() {
        val lateEvening = utc("2024-03-05T05:00:00Z") // 4 March, 23:00 in Chicago
        // 07:00 UTC on 4 March is 01:00 that day in Chicago, the same calendar day as 23:00. 07:00
        // UTC on 5 March falls on the next day.
        assertTrue(DateUtil.isSameDay(lateEvening, utc("2024-03-04T07:00:00Z")))
        assertFalse(DateUtil.isSameDay(lateEvening, utc("2024-03-05T07:00:00Z")))
        // The start of 4 March in Chicago is 06:00 UTC.
        assertEquals(utc("2024-03-04T06:00:00Z"), DateUtil.getStartOfDay(lateEvening))
        // a date-only value sent as UTC midnight shows as that calendar day
        assertEquals(utc("2024-03-05T06:00:00Z"), DateUtil.toDisplayDate(utc("2024-03-05T00:00:00Z")))

        // Noon keeps each sample hours away from midnight. LocalDate.now and systemDefault use the
        // Chicago zone set in @Before.
        val noonOf = { days: Long -> Date.from(LocalDate.now().plusDays(days).atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant()) }
        assertTrue(DateUtil.isToday(noonOf(0)) && DateUtil.isYesterday(noonOf(-1)) && DateUtil.isTomorrow(noonOf(1)))
        assertTrue(DateUtil.isInPast(noonOf(-1)) && DateUtil.isInFuture(noonOf(1)))
    }
}
