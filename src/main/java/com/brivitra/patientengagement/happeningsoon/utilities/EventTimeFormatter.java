/*
 * Turns schedule event dates into display texts: a relative day name or a medium date, a short
 * hour-and-minute time, or a start–end range. Day-only precision makes each time fall back to its
 * day text.
 */
package com.brivitra.patientengagement.happeningsoon.utilities;

import android.content.Context;

import com.brivitra.patientengagement.core.utilities.DateUtil;
import com.brivitra.patientengagement.happeningsoon.R;
import com.brivitra.patientengagement.happeningsoon.models.TimePrecision;

import java.util.Date;

/**
 * The day and time texts of schedule events.
 */
public final class EventTimeFormatter {
    /**
     * Holds only static helpers and is never instantiated.
     */
    private EventTimeFormatter() {
    }

    /**
     * Today, Tomorrow, Yesterday, or the date.
     */
    public static String formatDay(Date date, Context context) {
        // The checks run in order today, tomorrow, yesterday; any other date falls through to the
        // medium month-date-year format.
        if (DateUtil.isToday(date)) {
            return context.getString(R.string.wp_date_today);
        } else if (DateUtil.isTomorrow(date)) {
            return context.getString(R.string.wp_date_tomorrow);
        } else if (DateUtil.isYesterday(date)) {
            return context.getString(R.string.wp_date_yesterday);
        }
        return DateUtil.formatDate(date, DateUtil.DateFormatStyle.MEDIUM_MONTH_DATE_YEAR);
    }

    /**
     * The time of day, or only the day when the time is not known.
     */
    public static String formatTime(Date date, TimePrecision precision, Context context) {
        if (precision == TimePrecision.DAY) {
            return formatDay(date, context);
        }
        return DateUtil.formatDate(date, DateUtil.DateFormatStyle.SHORT_HOURS_MINUTES);
    }

    public static String formatTimeRange(Date start, Date end, TimePrecision precision, Context context) {
        // Both ends use the same precision, so with DAY precision a range starting today and
        // ending tomorrow passes the today and tomorrow strings as the two format arguments.
        return context.getString(R.string.wp_happening_soon_time_range, formatTime(start, precision, context), formatTime(end, precision, context));
    }
}
