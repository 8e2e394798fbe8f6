package epic.mychart.android.library.utilities;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.locales.FormatterUtil;

import epic.mychart.android.library.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A utility class for formatting dates and manipulating Date and Calendar objects
 */
@SuppressWarnings({"UnusedDeclaration"})
public final class DateUtil
{
    // Only static helpers, so the class is never instantiated.
    private DateUtil()
    {
    }

    /**
     * Parses a date with a specific format.
     * @param sDate A string representation of the date
     * @param type The DateFormatType of the date
     * @return The requested created date with the specified formatting
     */
    public static Date parseDate(String sDate, DateFormatType type)
    {
        // Null is returned for null or empty input, for a type with no case below, and for any
        // ParseException, so callers cannot tell these apart.
        if (TextUtil.isNullOrEmpty(sDate))
        {
            return null;
        }
        // Control characters in the string make the parse fail, so strip them first.
        String fixedDate = sDate.replaceAll("\\p{Cntrl}", "");

        try
        {
            // Each case takes a new formatter from getDateFormat, so no parser state is shared
            // between calls.
            switch (type)
            {
                case SERVER:
                    return getDateFormat(DateFormatStringType.SERVER_FORMAT).parse(fixedDate);
                case SERVER_DATE:
                    return getDateFormat(DateFormatStringType.SERVER_DATE_FORMAT).parse(fixedDate);
                case SERVER_TIME:
                    return getDateFormat(DateFormatStringType.SERVER_TIME_FORMAT).parse(fixedDate);
                case SERVER_WITH_TIMEZONE:
                    return getDateFormat(DateFormatStringType.SERVER_FORMAT_WITH_TIMEZONE).parse(fixedDate);
                case SERVER_WITH_TIMEZONE_WITHOUT_SECONDS:
                    return getDateFormat(DateFormatStringType.SERVER_FORMAT_WITH_TIMEZONE_WITHOUT_SECONDS)
                            .parse(fixedDate);
                case ISO_8601:
                    //If it is an ISO-8601 date, SimpleDateFormat can't handle the "Z" at the end, so replace it with a TZ offset of 0
                    fixedDate = fixedDate.replace("Z", "+00:00");
                    return getDateFormat(DateFormatStringType.ISO8601_FORMAT).parse(fixedDate);
                default:
                    return null;
            }
        }
        catch (ParseException e)
        {
            return null;
        }
    }


    /**
     * Parses a server date with a specific server format.
     * @param sDate A string representation of the date
     * @return The requested created date with the specified formatting
     */
    public static Date parseServerDate(String sDate)
    {
        // If there's an offset, one of the supported formats must be used.
        boolean containsUtcOffset = hasSingleUtcSuffix(sDate);
        if (containsUtcOffset)
        {
            //Replace the single Z with +00:00 so that it parses properly like all other time zones
            sDate = sDate.substring(0, sDate.length() - 1) + "+00:00";
            return parseDate(sDate, DateFormatType.SERVER_WITH_TIMEZONE);
        }
        else
        {
            // Strings without a lone UTC suffix use the plain server pattern, in the formatter's
            // default zone, which is the device default.
            return parseDate(sDate, DateFormatType.SERVER);
        }
    }

    private static boolean hasSingleUtcSuffix(String sDate)
    {
        // True only when the string ends in one Z or z and the character before it is neither. A
        // lone "Z" and "ZZ" both give false. sDate must be non-null, because length() is called
        // before any check.
        if (sDate.length() < 2)
        {
            return false;
        }

        // Check the last character
        char lastChar = sDate.charAt(sDate.length() - 1);
        if (lastChar != 'Z' && lastChar != 'z')
        {
            return false;
        }

        // Check the second-to-last character
        char secondToLast = sDate.charAt(sDate.length() - 2);
        return secondToLast != 'Z' && secondToLast != 'z';
    }

    private static String getRelativeDayName(final Context context, final Date d, TimeZone tz)
    {
        // Returns null for a null context and for any date outside yesterday through tomorrow in
        // tz. Callers take null as a signal to format the date normally. d must be non-null.
        if (context == null)
        {
            return null;
        }

        // The ranges are half-open and checked from earliest to latest, so an instant exactly at
        // midnight belongs to the day that starts there.
        if (d.getTime() >= DateUtil.getStartOfDayMillis(-1, tz))
        {
            if (d.getTime() < DateUtil.getStartOfDayMillis(0, tz))
            {
                return context.getString(R.string.wp_date_yesterday);
            }
            if (d.getTime() < DateUtil.getStartOfDayMillis(1, tz))
            {
                return context.getString(R.string.wp_date_today);
            }
            if (d.getTime() < DateUtil.getStartOfDayMillis(2, tz))
            {
                return context.getString(R.string.wp_date_tomorrow);
            }
        }

        return null;
    }

    /**
     * Gets the start of the day one year ago, moved forward by one day.
     *
     * @return The date one year ago
     */
    public static Date getDateOneYearAgo()
    {
        final Calendar cal = Calendar.getInstance(LocaleUtil.getAndroidFormatterLocale());
        // Example: on Mar 15, 2024 this gives Mar 16, 2023 at 00:00, so the range up to today
        // spans one year and includes today. On Feb 29 the year step pins to Feb 28, and the next
        // step gives Mar 1. Like the other methods here built on Calendar.getInstance(locale),
        // this uses the device default zone.
        cal.add(Calendar.YEAR, -1);
        cal.add(Calendar.DATE, 1);
        return getStartOfDay(cal.getTime());
    }

    /**
     * @return the earliest date a request for a whole history starts from (January 1, 1900).
     */
    public static Date getEarliestDate()
    {
        return new GregorianCalendar(1900, Calendar.JANUARY, 1).getTime();
    }

    public static Date getDateOneMonthAgo()
    {
        final Calendar cal = Calendar.getInstance(LocaleUtil.getAndroidFormatterLocale());
        // Example: on Mar 31, 2024 the month step pins to Feb 29, and one day forward gives Mar 1
        // at 00:00.
        cal.add(Calendar.MONTH, -1);
        cal.add(Calendar.DATE, 1);
        return getStartOfDay(cal.getTime());
    }

    /**
     * Gets the start of the day one week ago, moved forward by one day.
     *
     * @return The date one week in the past
     */
    public static Date getDateOneWeekAgo()
    {
        final Calendar cal = Calendar.getInstance(LocaleUtil.getAndroidFormatterLocale());
        // Example: on Wednesday Mar 20 this steps back to Mar 13 and forward to Mar 14 at 00:00.
        cal.add(Calendar.WEEK_OF_YEAR, -1);
        cal.add(Calendar.DATE, 1);
        return getStartOfDay(cal.getTime());
    }

    /**
     * Clears the time of day from a calendar instance. Setting the hours, minutes, seconds, and milliseconds of day to zero
     *
     * @param calendar The calendar to clear
     */
    public static void clearTimeOfDay(Calendar calendar)
    {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }

    /**
     * Returns the start day of the given date. This will be 00:00:00.000 hours.
     * @param date The date to find the start of the day from
     * @return A new date representing the start of the day for the given date
     */
    public static Date getStartOfDay(Date date)
    {
        if (date == null)
        {
            return null;
        }
        // This uses the device default zone, unlike getStartOfDayMillis, which takes its zone as
        // an argument.
        Calendar calendar = Calendar.getInstance(LocaleUtil.getAndroidFormatterLocale());
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, calendar.getActualMinimum(Calendar.HOUR_OF_DAY));
        calendar.set(Calendar.MINUTE, calendar.getActualMinimum(Calendar.MINUTE));
        calendar.set(Calendar.SECOND, calendar.getActualMinimum(Calendar.SECOND));
        calendar.set(Calendar.MILLISECOND, calendar.getActualMinimum(Calendar.MILLISECOND));
        return calendar.getTime();
    }

    /**
     * The epoch milliseconds of 00:00 of the date's day in the time zone (null = the device's zone),
     * e.g. the start of an all-day calendar event.
     */
    public static long getAllDayStart(Date date, TimeZone tz)
    {
        Calendar calendar = tz == null ? Calendar.getInstance() : Calendar.getInstance(tz);
        calendar.setTime(date);
        clearTimeOfDay(calendar);
        return calendar.getTimeInMillis();
    }

    /**
     * Returns the end day of the given date. This will be 23:59:59.999 hours.
     * @param date The date to find the end of the day from
     * @return A new date representing the end of the day for the given date
     */
    public static Date getEndOfDay(Date date)
    {
        if (date == null)
        {
            return null;
        }
        Calendar calendar = Calendar.getInstance(LocaleUtil.getAndroidFormatterLocale());
        calendar.setTime(date);
        // Each field's actual maximum gives 23:59:59.999, the last instant of the day.
        calendar.set(Calendar.HOUR_OF_DAY, calendar.getActualMaximum(Calendar.HOUR_OF_DAY));
        calendar.set(Calendar.MINUTE, calendar.getActualMaximum(Calendar.MINUTE));
        calendar.set(Calendar.SECOND, calendar.getActualMaximum(Calendar.SECOND));
        calendar.set(Calendar.MILLISECOND, calendar.getActualMaximum(Calendar.MILLISECOND));
        return calendar.getTime();
    }

    /**
     * Returns a new date on the day of the first date, with the hours and minutes of the second date
     * and the seconds set to 0.
     *
     * @param firstDate  The date to apply the new time to.
     * @param secondDate the date from which to get the time to apply
     * @return a new date that is a combination of the first date and the time from the second date.
     */
    public static Date withTimeOf(Date firstDate, Date secondDate)
    {
        final Calendar calendar1 = Calendar.getInstance(LocaleUtil.getAndroidFormatterLocale());
        calendar1.setTime(firstDate);
        final Calendar calendar2 = Calendar.getInstance(LocaleUtil.getAndroidFormatterLocale());
        calendar2.setTime(secondDate);

        calendar1.set(Calendar.HOUR_OF_DAY, calendar2.get(Calendar.HOUR_OF_DAY));
        calendar1.set(Calendar.MINUTE, calendar2.get(Calendar.MINUTE));
        // Only seconds are zeroed; milliseconds stay as they were in firstDate. Example: Mar 15
        // 08:00:00.250 with 14:45:30 gives Mar 15 14:45:00.250.
        calendar1.set(Calendar.SECOND, 0);

        return calendar1.getTime();
    }

    /**
     * Truncates a given Date object by resetting the given Calendar fields.
     * Day-of-month and day-of-year fields are set to 1, all other fields to 0.
     *
     * @param date The Date to truncate.
     * @param bounds The array of Calendar fields which should be reset (Ie. Calendar.MONTH, etc).
     * @return Returns a new Date with the truncated fields.
     */
    @SuppressWarnings("WeakerAccess")
    public static Date truncateToFields(Date date, int[] bounds)
    {
        // Fields are reset in array order. On a lenient Calendar the field set last wins when
        // fields conflict, so order matters when DAY_OF_YEAR is mixed with MONTH or DATE. MONTH is
        // zero-based, so {MONTH, DATE} on Mar 15 gives Jan 1 with the time of day kept. date must
        // be non-null.
        Calendar calendar = Calendar.getInstance(LocaleUtil.getAndroidFormatterLocale());
        calendar.setTime(date);

        for (int bound : bounds)
        {
            if (bound == Calendar.DATE || bound == Calendar.DAY_OF_YEAR)
            {
                // DATE and DAY_OF_YEAR start at 1; setting 0 would roll back into the previous
                // month or year.
                calendar.set(bound, calendar.getMinimum(bound));
            }
            else
            {
                calendar.set(bound, 0);
            }
        }

        return calendar.getTime();
    }

    /**
     * Returns true if the two dates are identical when truncated to the fields represented by the given array.
     *
     * @param date1 The first date to compare.
     * @param date2 The second date to compare.
     * @param fields The array of Calendar fields to bound the date to. Date / Month should not be truncated.
     * @return Returns true if the two dates are on the same date when truncated based on the provided bounds.
     */
    @SuppressWarnings("WeakerAccess")
    public static boolean isSameWhenTruncated(Date date1, Date date2, int[] fields)
    {
        date1 = truncateToFields(date1, fields);
        // Example: truncating {MINUTE, SECOND, MILLISECOND} turns this into a same-hour check.
        date2 = truncateToFields(date2, fields);

        return date1.equals(date2);
    }

    /**
     * Returns the start of the day halfway between the start days of the two given dates, or null if the first
     * date's day is after the second date's day.
     *
     * @param startDate The first date
     * @param endDate The second date
     * @return The day at the midpoint, with its time of day cleared
     */
    public static Date getMidpointDay(Date startDate, Date endDate)
    {
        int[] timeFields = {Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND, Calendar.MILLISECOND};
        // Both dates are cut to their day before the comparison, so two times on the same day pass
        // and give that day. Example: Mar 1 and Mar 4 give Mar 2 12:00, which is truncated to Mar
        // 2.
        Date startDay = truncateToFields(startDate, timeFields);
        Date endDay = truncateToFields(endDate, timeFields);
        if (startDay.getTime() > endDay.getTime())
        {
            return null;
        }

        long difference = endDay.getTime() - startDay.getTime();
        long days = Math.round(difference / 86400000.0);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(startDay);
        calendar.add(Calendar.DAY_OF_YEAR, (int) (days / 2L));

        // Move to the next day when the midpoint is not on a whole minute mark
        if (calendar.get(Calendar.MINUTE) != 0)
        {
            calendar.add(Calendar.DAY_OF_YEAR, 1);
        }

        return truncateToFields(calendar.getTime(), timeFields);
    }

    /**
     * Returns the TimeZone for the offset at the end of an API-formatted date-time string
     * (ex. 2013-08-06T13:00:00+04:00). A "Z" is treated as a +00:00 offset.
     * @param timeZoneOffset the API-formatted date-time string.
     * @return the corresponding TimeZone object
     */
    public static TimeZone getTimeZoneFromOffset(String timeZoneOffset)
    {
        // allow for Z to be used in place of a +00:00 offset in parsing
        timeZoneOffset = timeZoneOffset.trim();
        timeZoneOffset = timeZoneOffset.replace("Z", "+00:00");

        String timeZoneToUse = "GMT";
        // Assumes a 19-character "yyyy-MM-ddTHH:mm:ss" prefix, so everything from index 19 on is
        // taken as the offset, and leading whitespace would shift it, which is why the string is
        // trimmed first. Example: "2013-08-06T13:00:00+04:00" gives "GMT+04:00", and
        // "2013-08-06T13:00:00Z" becomes "GMT+00:00". Input shorter than 19 characters throws
        // StringIndexOutOfBoundsException. An ID TimeZone does not recognise yields GMT.
        timeZoneToUse += timeZoneOffset.substring(19, timeZoneOffset.length());
        return TimeZone.getTimeZone(timeZoneToUse);
    }

    /**
     * Packs a date into an int as YYYYMMDD
     * @param year The Year to pack
     * @param monthOfYear The Month to pack
     * @param dayOfMonth The day to pack
     * @return A int containing YYYYMMDD representation of this date
     */
    @SuppressWarnings("WeakerAccess")
    public static int packDate(int year, int monthOfYear, int dayOfMonth)
    {
        // Example: 2024, 3, 15 gives 20240315. Values are used as given, with no range check, so a
        // day of 100 or more spills into the month digits.
        return (year*10000) + ((monthOfYear)*100) + (dayOfMonth);
    }

    /**
     * Packs a date and time into a long as YYYYMMDDhhmm
     * @param year The Year to pack
     * @param monthOfYear The Month to pack
     * @param dayOfMonth The day to pack
     * @param hour The hour to pack
     * @param minute The minute to pack
     * @return A long containing YYYYMMDDhhmm representation of this date and time
     */
    public static long packDateTime(int year, int monthOfYear, int dayOfMonth, int hour, int minute)
    {
        // The L on the year factor makes the whole sum long; in int arithmetic the year term alone
        // would overflow from year 22 on. Example: 2024, 3, 15, 9, 30 gives 202403150930. Fields
        // are not range-checked, so a minute of 100 or more spills into the hour digits.
        return year * 100000000L + monthOfYear * 1000000 + dayOfMonth * 10000 + hour * 100 + minute;
    }

    public static boolean isSameDayOfYear(@Nullable Date date1, @Nullable Date date2)
    {
        // YEAR with DAY_OF_YEAR identifies one calendar day in the device default zone; a null on
        // either side gives false.
        return areFieldsEqual(date1, date2, new int[]{Calendar.YEAR, Calendar.DAY_OF_YEAR});
    }

    public static boolean isSameMonth(@Nullable Date date1, @Nullable Date date2)
    {
        return areFieldsEqual(date1, date2, new int[]{Calendar.YEAR, Calendar.MONTH});
    }

    private static boolean areFieldsEqual(@Nullable Date date1, @Nullable Date date2, int[] fields)
    {
        // A null on either side gives false, so two nulls are not equal.
        if (date1 == null || date2 == null)
        {
            return false;
        }
        Calendar cal1 = Calendar.getInstance(LocaleUtil.getAndroidFormatterLocale());
        Calendar cal2 = Calendar.getInstance(LocaleUtil.getAndroidFormatterLocale());

        cal1.setTime(date1);
        cal2.setTime(date2);

        boolean result = true;

        // Get the field on each date's calendar and compare them. If they're
        // different, break and return false, subject to any bounds checking.
        for (int field : fields)
        {
            // Indices outside the Calendar field range are skipped, not counted as a mismatch. An
            // array with no valid field therefore yields true.
            if (field < Calendar.ERA || field >= Calendar.FIELD_COUNT)
            {
                continue;
            }
            result = result && cal1.get(field) == cal2.get(field);

            if (!result)
            {
                break;
            }
        }

        return result;
    }

    @Nullable
    public static Date getDateFromMillis(long millis)
    {
        // Zero and negative values give null, so the epoch itself counts as no date.
        // toMillis(null) returns -1, which maps back to null here.
        return (millis > 0) ? new Date(millis) : null;
    }

    public static long toMillis(@Nullable Date date)
    {
        if (date == null)
        {
            return -1;
        }

        return date.getTime();
    }

    private static long getStartOfTodayMillis(TimeZone tz)
    {
        return getStartOfDayMillis(0, tz);
    }

    public static boolean isToday(@NonNull Date d, TimeZone timeZone)
    {
        if (timeZone == null)
        {
            timeZone = TimeZone.getDefault();
        }
        long todayStartMillis = getStartOfTodayMillis(timeZone);
        long tomorrowStartMillis = getStartOfDayMillis(1, timeZone);
        long dateMillis = d.getTime();

        // Half-open range: the first instant of tomorrow counts as tomorrow, not today.
        return dateMillis >= todayStartMillis && dateMillis < tomorrowStartMillis;
    }

    public static boolean isTodayDefaultZone(@NonNull Date d)
    {
        return isToday(d, null);
    }

    private static boolean isTomorrow(@NonNull Date d, TimeZone timeZone)
    {
        if (timeZone == null)
        {
            timeZone = TimeZone.getDefault();
        }
        long tomorrowStartMillis = getStartOfDayMillis(1, timeZone);
        long dayAfterTomorrowStartMillis = getStartOfDayMillis(2, timeZone);
        long dateMillis = d.getTime();

        return dateMillis >= tomorrowStartMillis && dateMillis < dayAfterTomorrowStartMillis;
    }

    public static boolean isTomorrowDefaultZone(@NonNull Date d)
    {
        return isTomorrow(d, null);
    }

    private static long getStartOfDayMillis(final int daysFromToday, TimeZone tz)
    {
        // Starts from the current instant, seen in tz.
        final Calendar cal = Calendar.getInstance(tz, LocaleUtil.getAndroidFormatterLocale());
        // The time is cleared before days are added. Adding days keeps the wall-clock fields, so
        // each result is local midnight in tz, even across a DST change or a year boundary.
        clearTimeOfDay(cal);

        if (daysFromToday != 0)
        {
            cal.add(Calendar.DAY_OF_YEAR, daysFromToday);
        }

        return cal.getTimeInMillis();
    }

    /**
     * Returns true if the date is in the current year, false otherwise
     *
     * @param d The date to test
     * @return True if the given date is in the current year
     */
    public static boolean isInCurrentYear(Date d)
    {
        Calendar now = Calendar.getInstance(LocaleUtil.getAndroidFormatterLocale());
        int yearNow = now.get(Calendar.YEAR);
        Calendar soughtDate = Calendar.getInstance(LocaleUtil.getAndroidFormatterLocale());
        soughtDate.setTime(d);

        return yearNow == soughtDate.get(Calendar.YEAR);
    }

    /**
     * Returns true if the two dates have the same year, day of year, hour, minute, and second. False otherwise
     *
     * @param date1 the first date
     * @param date2 the second date
     * @return true if the two dates have the same year, day of year, hour, minute, and second. False otherwise
     */
    public static boolean isSameDateTime(Date date1, Date date2)
    {
        return areFieldsEqual(date1, date2, new int[]{Calendar.YEAR, Calendar.DAY_OF_YEAR, Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND});
    }

    /**
     * Returns true if the two dates have the same year. False otherwise
     *
     * @param date1 the first date
     * @param date2 the second date
     * @return true if the two dates have the same year. False otherwise
     */
    public static boolean isSameYear(Date date1, Date date2)
    {
        return areFieldsEqual(date1, date2, new int[]{Calendar.YEAR});
    }

    /**
     * Gets the number of days between {@code d1} and {@code d2}. The result will be less than or equal to {@code max}.
     * Day fractions (hours, minutes, seconds, etc) are ignored.
     *
     * @param d1 The first date to remove hours from
     * @param d2 The second date to remove hours from
     * @param max The maximum value that the calculation should stop. If max is encountered, the number of days between
     *            'd1' and 'd2' are greater or equal to 'max'. If max is equal to {@code Integer.MAX_VALUE}
     * @return The difference in days of the two dates, less than or equal to {@code max}
     */
    public static int countDaysBetween(Date d1, Date d2, int max)
    {
        // Returns -1 when either date is null. The count includes both end days, so two times on
        // the same day give 1, and the argument order does not matter. When max is not
        // Integer.MAX_VALUE the year loop stops once the count reaches max, and the result is
        // capped at max.
        if (d1 == null || d2 == null)
        {
            return -1;
        }

        // Sort out which to use and with which to make comparisons
        Calendar dMinus;
        Calendar dPlus;

        Calendar cal1 = Calendar.getInstance(LocaleUtil.getAndroidFormatterLocale());
        Calendar cal2 = Calendar.getInstance(LocaleUtil.getAndroidFormatterLocale());

        if (d1.before(d2))
        {
            cal1.setTime(d1);
            cal2.setTime(d2);
            dMinus = cal1;
            dPlus = cal2;
        }
        else
        {
            cal1.setTime(d2);
            cal2.setTime(d1);
            dMinus = cal1;
            dPlus = cal2;
        }

        // Now do the number crunching
        int y1 = dMinus.get(Calendar.YEAR); // lesser
        int y2 = dPlus.get(Calendar.YEAR); // greater

        int d1AdjustedDayOfYear = dMinus.get(Calendar.DAY_OF_YEAR); // lesser
        int d2AdjustedDayOfYear = dPlus.get(Calendar.DAY_OF_YEAR); // greater

        // Notice that we're always adding to Day 2 (larger value). When we're just a single difference in year, it shouldn't be that complicated to do this
        // manually rather than use add().

        // We need to ensure d2 is larger than d1, so add a year and it's max possible days to the larger value - if we're in the same year then nothing happens
        while (y1 < y2 && (max == Integer.MAX_VALUE || (d2AdjustedDayOfYear - d1AdjustedDayOfYear + 1) < max))
        {
            // Each pass adds the number of days in the earlier date's current year to the later
            // day-of-year, so both counts share one origin. Example: Dec 31, 2023 is day 365 and
            // Jan 2, 2024 is day 2; one pass adds 365, giving 367 - 365 + 1 = 3.
            d2AdjustedDayOfYear += dMinus.getActualMaximum(Calendar.DAY_OF_YEAR); // How many days are in the year of (y1)?
            y1++;
            // Moving the earlier calendar forward one year makes the next getActualMaximum read
            // that year, so a leap year adds 366 rather than 365.
            dMinus.set(Calendar.YEAR, y1);
        }

        // This should be positive always, so no need to wrap with Math#abs
        return Math.min((d2AdjustedDayOfYear - d1AdjustedDayOfYear + 1), max); // Add one, to include the smaller day
    }

    /**
     * Gets the number of days between {@code d1} and {@code d2}. Day fractions (hours, minutes, seconds, etc) are ignored.
     *
     * @param d1 The first date to remove hours from
     * @param d2 The second date to remove hours from
     * @return The difference in days of the two dates
     */
    public static int getDaysBetween(Date d1, Date d2)
    {
        return countDaysBetween(d1, d2, Integer.MAX_VALUE);
    }

    /**
     * Formats a date
     * @param context The context to use for localization
     * @param d The date to format
     * @param formatterType The type of date you expect to receive (SHORT, MEDIUM, TIME, etc)
     * @return A formatted data string
     */
    public static String formatRelativeOrDate(final Context context, final Date d, DateFormatType formatterType, TimeZone tz)
    {
        if( tz == null)
        {
            tz = TimeZone.getDefault();
        }

        // A relative name wins. Otherwise the date is formatted in the same tz, so both paths
        // agree on which day d falls on.
        String relativeDayName = getRelativeDayName(context, d, tz);
        return !TextUtil.isNullOrEmpty(relativeDayName) ? relativeDayName : formatDateInZone(context, d, formatterType, tz);
    }

    /**
     * Formats a date as a short date using the default TimeZone.
     * @param context The context to use for localization
     * @param d The date to format
     * @return A formatted date string
     */
    public static String formatDate(final Context context, final Date d)
    {
        return formatDateWithType(context, d, DateFormatType.DATE);
    }

    /**
     * Formats a date using the default TimeZone.
     * @param context The context to use for localization
     * @param d The date to format
     * @param formatterType Determines what kind of date you expect to receive (SHORT, MEDIUM, TIME, etc)
     * @return A formatted date string
     */
    public static String formatDateWithType(final Context context, final Date d, DateFormatType formatterType)
    {
        return formatDateInZone(context, d, formatterType, null);
    }

    /**
     *
     * @param context The context to use for localization
     * @param d The date to format
     * @param formatterType Determines what kind of date you expect to receive (SHORT, MEDIUM, TIME, etc)
     * @param tz TimeZone to use for formatting. Supply null to use the device-default.
     * @return A formatted date string
     */
    public static String formatDateInZone(final Context context, final Date d, DateFormatType formatterType, TimeZone tz)
    {
        if (d == null)
        {
            return "";
        }
        if (tz == null)
        {
            tz = TimeZone.getDefault();
        }

        java.text.DateFormat df;

        switch (formatterType)
        {
            case TIME:
                df = getDateFormat(DateFormatStringType.TIME);
                break;
            case DATETIME:
                df = getDateFormat(DateFormatStringType.SHORT_DATE_AND_TIME);
                break;
            case RELATIVE:
            {
                // With a null context this case always falls back to the short date.
                String relativeDayString = getRelativeDayName(context, d, tz);
                if (!TextUtil.isNullOrEmpty(relativeDayString))
                {
                    return relativeDayString;
                }

                df = getDateFormat(DateFormatStringType.SHORT_DATE);
                break;
            }
            case FULL:
                df = getDateFormat(DateFormatStringType.FULL);
                break;
            case FULL_DATE_AND_TIME:
                // Reads the device's 12/24-hour setting through context.
                df = android.text.format.DateFormat.is24HourFormat(context) ? getDateFormat(DateFormatStringType.FULL_DATE_AND_TIME_24) : getDateFormat(DateFormatStringType.FULL_DATE_AND_TIME_12);
                break;
            case SERVER:
                df = getDateFormat(DateFormatStringType.SERVER_FORMAT);
                break;
            case SERVER_DATE:
                df = getDateFormat(DateFormatStringType.SERVER_DATE_FORMAT);
                break;
            case SERVER_TIME:
                df = getDateFormat(DateFormatStringType.SERVER_TIME_FORMAT);
                break;
            case SERVER_WITH_TIMEZONE:
                df = getDateFormat(DateFormatStringType.SERVER_FORMAT_WITH_TIMEZONE);
                break;
            case SERVER_WITH_TIMEZONE_WITHOUT_SECONDS:
                df = getDateFormat(DateFormatStringType.SERVER_FORMAT_WITH_TIMEZONE_WITHOUT_SECONDS);
                break;
            case ISO_8601:
                df = getDateFormat(DateFormatStringType.ISO8601_FORMAT);
                break;
            case LONG:
                df = getDateFormat(DateFormatStringType.LONG_DATE);
                break;
            case MEDIUM:
                df = getDateFormat(DateFormatStringType.MEDIUM_DATE);
                break;
            case MEDIUM_WITHOUT_YEAR:
                df = getDateFormat(DateFormatStringType.MONTH_DATE_SHORT);
                break;
            case MEDIUM_DATE_AND_TIME:
                df = android.text.format.DateFormat.is24HourFormat(context) ? getDateFormat(DateFormatStringType.MEDIUM_DATE_AND_TIME_24) : getDateFormat(DateFormatStringType.MEDIUM_DATE_AND_TIME_12);
                break;
            case LONG_WITHOUT_YEAR:
                df = getDateFormat(DateFormatStringType.LONG_WITHOUT_YEAR);
                break;
            case MONTH_YEAR:
                df = getDateFormat(DateFormatStringType.MONTH_YEAR);
                break;
            case DAY_IN_WEEK_AND_MONTH:
                df = getDateFormat(DateFormatStringType.DAY_IN_WEEK_AND_MONTH);
                break;
            case DAY_IN_WEEK_AND_FULL_MONTH:
                df = getDateFormat(DateFormatStringType.DAY_IN_WEEK_AND_FULL_MONTH);
                break;
            case DAY_WITH_RELATIVE_DATE:
            {
                String relativeDay = getRelativeDayName(context, d, tz);
                if (!TextUtil.isNullOrEmpty(relativeDay))
                {
                    return relativeDay;
                }
            }
            // falls through to the day-with-relative-date format
            case FULL_WITHOUT_TIME_OR_YEAR:
                df = getDateFormat(DateFormatStringType.DAY_WITH_RELATIVE_DATE_FORMAT);
                break;
            case DAY_WITH_RELATIVE_DATE_AND_YEAR:
            {
                String relativeDayName = getRelativeDayName(context, d, tz);
                if (!TextUtil.isNullOrEmpty(relativeDayName))
                {
                    return relativeDayName;
                }
                df = getDateFormat(DateFormatStringType.DAY_WITH_RELATIVE_DATE_AND_YEAR_FORMAT);
                break;
            }
            case TIME_24:
                df = getDateFormat(DateFormatStringType.TIME_24);
                break;
            case FULL_DATE_AND_FUZZY_TIME:
                df = getDateFormat(DateFormatStringType.FULL_DATE_AND_FUZZY_TIME);
                break;
            case DATE:
            default:
                df = getDateFormat(DateFormatStringType.SHORT_DATE);
                break;
        }


        // The zone is set only for this call and restored afterwards, leaving the formatter as it
        // was obtained.
        TimeZone originalTimeZone = df.getTimeZone();
        df.setTimeZone(tz);
        String sDate = df.format(d);
        df.setTimeZone(originalTimeZone);
        return sDate;
    }


    /**
     * Formats a date with the given pattern in the formatter locale.
     *
     * @param date The date to format, or null for an empty string
     * @param pattern The SimpleDateFormat pattern
     * @return The formatted date
     */
    public static String formatWithPattern(Date date, String pattern)
    {
        if (date == null)
            return "";

        DateFormat df = new SimpleDateFormat(pattern, LocaleUtil.getAndroidFormatterLocale());
        return df.format(date);
    }

    /**
     * Returns just the day of month for a given date.
     *
     * @param date The date to retrieve day for.
     * @param tz TimeZone to use for formatting. Supply null to use the device-default.
     * @return The day of month as a string (Ex. 2)
     */
    public static String getDayOfMonth(Date date, TimeZone tz)
    {
        DateFormat df = new SimpleDateFormat("d", LocaleUtil.getAndroidFormatterLocale());

        // A null tz leaves the formatter on the device default zone.
        if (tz != null)
        {
            df.setTimeZone(tz);
        }

        return df.format(date);
    }

    /**
     * Returns just the year for a given date.
     *
     * @param date The date to retrieve year for.
     * @param tz TimeZone to use for formatting. Supply null to use the device-default.
     * @return The four-digit year of date as a string (Ex. 2015)
     */
    public static String formatYear(Date date, TimeZone tz)
    {
        DateFormat df = new SimpleDateFormat("yyyy", LocaleUtil.getAndroidFormatterLocale());

        if (tz != null)
        {
            df.setTimeZone(tz);
        }

        return df.format(date);
    }

    /**
     * Returns short form month name for a date.
     *
     * @param date The date to retrieve month for.
     * @param tz TimeZone to use for formatting. Supply null to use the device-default.
     * @return The three letter month of year (Ex. Dec)
     */
    public static String getShortMonthName(Date date, TimeZone tz)
    {
        Locale locale = LocaleUtil.getAndroidFormatterLocale();
        DateFormat monthFormatter = new SimpleDateFormat("MMM", locale);

        if (tz != null)
        {
            monthFormatter.setTimeZone(tz);
        }

        String monthName = monthFormatter.format(date);

        // For Finnish, remove an ending dot (ex. "tammik." becomes "tammik").
        if (locale.getLanguage().equals("fi"))
        {
            if (monthName.endsWith("."))
            {
                monthName = monthName.substring(0, monthName.length() - 1);
            }
            // Then remove an ending "k" (ex. "tammik" becomes "tammi").
            if (monthName.endsWith("k"))
            {
                monthName = monthName.substring(0, monthName.length() - 1);
            }
        }
        return monthName;
    }

    /**
     * Returns the full month name for the date provided
     *
     * @param date The date to retrieve month for.
     * @param tz TimeZone to use for formatting. Supply null to use the device-default.
     * @return The month name string
     */
    public static String getMonthName(Date date, TimeZone tz)
    {
        java.text.DateFormat monthFormatter = new SimpleDateFormat("MMMM", LocaleUtil.getAndroidFormatterLocale());

        if (tz != null)
        {
            monthFormatter.setTimeZone(tz);
        }

        return monthFormatter.format(date);
    }


    /*
     * Retrieves the appropriate DateFormat for the given DateFormatStringType, according to the device locale.
     */
    public static DateFormat getDateFormat(DateFormatStringType formatType)
    {
        // Every call builds a new formatter. Callers may therefore change its time zone without
        // affecting other callers, and no SimpleDateFormat, which is not thread-safe, is shared.
        Locale locale = LocaleUtil.getAndroidFormatterLocale();
        switch (formatType)
        {
            // Server patterns use Locale.US so that digits and field text do not depend on the
            // user's locale.
            case SERVER_FORMAT:
                return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
            case SERVER_DATE_FORMAT:
                return new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            case SERVER_TIME_FORMAT:
                return new SimpleDateFormat("HH:mm:ss", Locale.US);
            case SERVER_FORMAT_WITH_TIMEZONE:
                return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ", Locale.US);
            case SERVER_FORMAT_WITH_TIMEZONE_WITHOUT_SECONDS:
                return new SimpleDateFormat("yyyy-MM-dd'T'HH:mmZZZZZ", Locale.US);
            case DAY_WITH_RELATIVE_DATE_AND_YEAR_FORMAT:
                return getLocalizedDateFormat("EEEE, MMM d, yyyy");
            case DAY_WITH_RELATIVE_DATE_FORMAT:
                return getLocalizedDateFormat("EEEE, MMMM d");
            case LONG_WITHOUT_YEAR:
                return getLocalizedDateFormat("MMMM d");
            case MONTH_YEAR:
                return getLocalizedDateFormat("MMMM yyyy");
            case DAY_IN_WEEK_AND_MONTH:
                return getLocalizedDateFormat("EEEE, MMM d");
            case MEDIUM_DATE_AND_TIME_12:
                // When FormatterUtil.useShortFormats() is true, the 12- and 24-hour variants both
                // return the locale's SHORT date-time style. The hour style then follows the
                // locale, not the variant asked for.
                if (FormatterUtil.useShortFormats())
                {
                    return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, locale);
                }
                return getLocalizedDateFormat("MMM dd, yyyy, hh:mm aa");
            case MEDIUM_DATE_AND_TIME_24:
                if (FormatterUtil.useShortFormats())
                {
                    return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, locale);
                }
                return getLocalizedDateFormat("MMM dd, yyyy, HH:mm");
            case MONTH_DATE_SHORT:
                if (FormatterUtil.useShortFormats())
                {
                    return DateFormat.getDateInstance(
                            DateFormat.SHORT, locale);
                }
                return getLocalizedDateFormat("MMM d");
            case SHORT_DATE:
                return DateFormat.getDateInstance(
                        DateFormat.SHORT, locale);
            case SHORT_DATE_AND_TIME:
                return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, locale);
            case MEDIUM_DATE:
                if (FormatterUtil.useShortFormats())
                {
                    return DateFormat.getDateInstance(
                            DateFormat.SHORT, locale);
                }
                return DateFormat.getDateInstance(DateFormat.MEDIUM,
                        locale);
            case LONG_DATE:
                return DateFormat.getDateInstance(DateFormat.LONG, locale);
            case FULL:
                return DateFormat.getDateInstance(
                        DateFormat.FULL, locale);
            case TIME:
                if (FormatterUtil.useShortFormats())
                {
                    // Under short formats, times always use the 24-hour "H:mm" pattern, whatever
                    // the locale.
                    return new SimpleDateFormat("H:mm", locale);
                }
                return DateFormat.getTimeInstance(DateFormat.SHORT, locale);
            case FULL_DATE_AND_TIME_12:
                return getLocalizedDateFormat("EEEE, MMMM dd, yyyy, hh:mm aa");
            case FULL_DATE_AND_TIME_24:
                return getLocalizedDateFormat("EEEE, MMMM dd, yyyy, HH:mm");
            case DAY_IN_WEEK_AND_FULL_MONTH:
                return getLocalizedDateFormat("EEEE, MMMM d");
            case TIME_24:
                return getLocalizedDateFormat("HH:mm");
            case FULL_DATE_AND_FUZZY_TIME:
                return new SimpleDateFormat("EEEE, MMMM dd, yyyy, a", locale);
        }

        // UNKNOWN, ISO8601_FORMAT and FULL_WITHOUT_TIME_OR_YEAR use the ISO-8601 pattern
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
    }

    /**
     * Returns a date format with the given format string, localized to the user's location and language. Note that you have
     * to provide the format string in English but it will be localized for the user. For example, '{@code ddMMMyyyy}'.
     *
     * @param formatStringEnglish The english format string for the date format you want. For example, 'MM/dd/yyyy'.
     * @return A SimpleDateFormat instance that is formatted for the current user's location/language.
     */
    private static SimpleDateFormat getLocalizedDateFormat(String formatStringEnglish)
    {
        Locale locale = LocaleUtil.getAndroidFormatterLocale();
        // getBestDateTimePattern treats the English pattern as a skeleton and returns the locale's
        // field order and separators, so "MMMM d" may come back as "d MMMM".
        String formatString = android.text.format.DateFormat.getBestDateTimePattern(locale, formatStringEnglish);
        return new SimpleDateFormat(formatString, locale);
    }

    /**
     * DateFormat strings, for use with getDateFormat() and SimpleDateFormat.
     */
    public enum DateFormatStringType
    {
        UNKNOWN,
        ISO8601_FORMAT,
        SERVER_FORMAT,
        SERVER_DATE_FORMAT,
        SERVER_TIME_FORMAT,
        SERVER_FORMAT_WITH_TIMEZONE,
        SERVER_FORMAT_WITH_TIMEZONE_WITHOUT_SECONDS,
        DAY_WITH_RELATIVE_DATE_AND_YEAR_FORMAT,
        DAY_WITH_RELATIVE_DATE_FORMAT,
        LONG_WITHOUT_YEAR,
        MONTH_YEAR,
        DAY_IN_WEEK_AND_MONTH,
        MEDIUM_DATE_AND_TIME_12,
        MEDIUM_DATE_AND_TIME_24,
        MONTH_DATE_SHORT,
        SHORT_DATE,
        SHORT_DATE_AND_TIME,
        MEDIUM_DATE,
        LONG_DATE,
        FULL,
        TIME,
        FULL_DATE_AND_TIME_12,
        FULL_DATE_AND_TIME_24,
        FULL_WITHOUT_TIME_OR_YEAR,
        DAY_IN_WEEK_AND_FULL_MONTH,
        TIME_24,
        FULL_DATE_AND_FUZZY_TIME
    }

    /**
     * DateFormats, for use with formatDate() and parseDate().
     */
    public enum DateFormatType
    {
        DATE,
        TIME,
        DATETIME,
        RELATIVE,
        FULL,
        FULL_DATE_AND_TIME,
        SERVER,
        SERVER_DATE,
        SERVER_TIME,
        SERVER_WITH_TIMEZONE,
        SERVER_WITH_TIMEZONE_WITHOUT_SECONDS,
        ISO_8601,
        LONG,
        MEDIUM,
        MEDIUM_WITHOUT_YEAR,
        MEDIUM_DATE_AND_TIME,
        LONG_WITHOUT_YEAR,
        MONTH_YEAR,
        DAY_IN_WEEK_AND_MONTH,
        DAY_IN_WEEK_AND_FULL_MONTH,
        DAY_WITH_RELATIVE_DATE,
        FULL_WITHOUT_TIME_OR_YEAR,
        DAY_WITH_RELATIVE_DATE_AND_YEAR,
        TIME_24,
        FULL_DATE_AND_FUZZY_TIME
    }
}
