package com.brivitra.patientengagement.core.utilities

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeParseException
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Date parsing, formatting and comparison in the device's time zone.
 */
object DateUtil {

    /** Display formats, in the device locale, plus the server's date format. */
    enum class DateFormatStyle {
        SHORT_MONTH_DATE_YEAR,
        MEDIUM_MONTH_DATE_YEAR,
        LONG_MONTH_DATE_YEAR,
        SHORT_HOURS_MINUTES,
        MEDIUM_MONTH_DATE_YEAR_HOURS_MINUTES_SECONDS,
        SERVER_DATE,
    }

    private fun formatter(style: DateFormatStyle): DateFormat = when (style) {
        DateFormatStyle.SHORT_MONTH_DATE_YEAR -> DateFormat.getDateInstance(DateFormat.SHORT)
        DateFormatStyle.MEDIUM_MONTH_DATE_YEAR -> DateFormat.getDateInstance(DateFormat.MEDIUM)
        DateFormatStyle.LONG_MONTH_DATE_YEAR -> DateFormat.getDateInstance(DateFormat.LONG)
        DateFormatStyle.SHORT_HOURS_MINUTES -> DateFormat.getTimeInstance(DateFormat.SHORT)
        DateFormatStyle.MEDIUM_MONTH_DATE_YEAR_HOURS_MINUTES_SECONDS ->
            DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM)
        DateFormatStyle.SERVER_DATE -> SimpleDateFormat("yyyy-MM-dd", Locale.US)
    }

    /** Formats [date] in [style]; a null date gives "". */
    @JvmStatic
    @JvmOverloads
    fun formatDate(date: Date?, style: DateFormatStyle, timeZone: TimeZone? = null): String {
        date ?: return ""
        val format = formatter(style)
        if (timeZone != null) format.timeZone = timeZone
        return format.format(date)
    }

    /**
     * Parses a server date: "yyyy-MM-dd" (local midnight) or a full ISO date-time.
     * Returns null for null or unparsable text.
     */
    @JvmStatic
    fun parseDate(text: String?): Date? {
        if (text.isNullOrBlank()) return null
        return try {
            Date.from(LocalDate.parse(text.trim()).atStartOfDay(ZoneId.systemDefault()).toInstant())
        } catch (e: DateTimeParseException) {
            parseIsoDate(text)
        }
    }

    /**
     * Parses an ISO-8601 date-time. Text with an offset or "Z" is an instant; text without one is
     * read in the device time zone. Returns null for null or unparsable text.
     */
    @JvmStatic
    fun parseIsoDate(text: String?): Date? {
        if (text.isNullOrBlank()) return null
        val s = text.trim()
        return try {
            Date.from(OffsetDateTime.parse(s).toInstant())
        } catch (e: DateTimeParseException) {
            try {
                Date.from(LocalDateTime.parse(s).atZone(ZoneId.systemDefault()).toInstant())
            } catch (e2: DateTimeParseException) {
                null
            }
        }
    }

    private fun localDate(date: Date): LocalDate = date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate()

    @JvmStatic
    fun isSameDay(date1: Date?, date2: Date?): Boolean =
        date1 != null && date2 != null && localDate(date1) == localDate(date2)

    @JvmStatic
    fun isToday(date: Date?): Boolean = date != null && localDate(date) == LocalDate.now()

    @JvmStatic
    fun isYesterday(date: Date?): Boolean = date != null && localDate(date) == LocalDate.now().minusDays(1)

    @JvmStatic
    fun isTomorrow(date: Date?): Boolean = date != null && localDate(date) == LocalDate.now().plusDays(1)

    @JvmStatic
    fun isInPast(date: Date?): Boolean = date != null && date.before(Date())

    @JvmStatic
    fun isInFuture(date: Date?): Boolean = date != null && date.after(Date())

    /** Midnight at the start of [date]'s day in the device time zone. */
    @JvmStatic
    fun getStartOfDay(date: Date?): Date? =
        date?.let { Date.from(localDate(it).atStartOfDay(ZoneId.systemDefault()).toInstant()) }

    /**
     * A date-only value sent as UTC midnight, moved to midnight of the same calendar day in the
     * device time zone so that it displays as that day.
     */
    @JvmStatic
    fun toDisplayDate(date: Date?): Date? =
        date?.let {
            val day = it.toInstant().atZone(ZoneOffset.UTC).toLocalDate()
            Date.from(day.atStartOfDay(ZoneId.systemDefault()).toInstant())
        }
}
