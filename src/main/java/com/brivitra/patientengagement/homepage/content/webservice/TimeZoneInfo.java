/*
 * Captures the device's time zone and today's date once, at construction, for sending with the
 * feed request.
 */
package com.brivitra.patientengagement.homepage.content.webservice;

import android.content.Context;
import android.text.format.DateFormat;

import com.google.gson.annotations.SerializedName;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/* package */class TimeZoneInfo{
    @SerializedName("OffsetFromUTC") private int _timeZoneOffsetFromUTC;
    @SerializedName("TimeZoneMarker") private String _timeZoneMarker;
    @SerializedName("Use24HourFormat") private boolean _use24HourFormat;
    @SerializedName("TimeZoneIdentifier") private String _timeZoneIdentifier;
    @SerializedName("TodayDateIso") private String _todayDateIso;

    TimeZoneInfo(Context context) {
        Date currentDate = new Date();
        long currentDateInMillis = currentDate.getTime();
        TimeZone timezone = TimeZone.getDefault();
        boolean isDateDST = timezone.inDaylightTime(currentDate);
        // getOffset gives milliseconds, including any daylight shift in effect now, and these are
        // turned into seconds; for example, UTC-5 gives -18000.
        _timeZoneOffsetFromUTC = (int)TimeUnit.MILLISECONDS.toSeconds(timezone.getOffset(currentDateInMillis));
        // The short name is chosen by whether daylight time is in effect now, so the marker agrees
        // with the offset.
        _timeZoneMarker = timezone.getDisplayName(isDateDST, TimeZone.SHORT);
        _use24HourFormat = DateFormat.is24HourFormat(context);
        _timeZoneIdentifier = timezone.getID();
        // Locale.US keeps ASCII digits in the yyyy-MM-dd date whatever the device locale is.
        _todayDateIso = (new SimpleDateFormat("yyyy-MM-dd", Locale.US)).format(currentDate);
    }
}
