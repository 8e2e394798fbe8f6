/*
 * Wraps a java.util.TimeZone, looked up by its ID string, with derived display strings: a city
 * name, long and short names, and a GMT offset label. initialize derives all of these from the
 * zone and a reference date, and the getters re-run it when a cached string is empty. compareTo
 * orders zones with selected ones first, then preferred ones, then by city name. Equality and
 * hashing use only the title.
 */
package com.brivitra.patientengagement.todo.models;

import com.google.gson.annotations.SerializedName;

import java.util.Calendar;
import java.util.Date;
import java.util.Objects;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class TimeZoneInfo implements Comparable {
    /**
     * The zone ID passed to TimeZone.getTimeZone; it is the only serialized field and the only one
     * used by equals and hashCode.
     */
    @SerializedName("Title")
    private String _title;

    private String cityName;
    private String displayName;
    private String gmtName;
    /**
     * The selected and preferred flags affect only sort order, not equality.
     */
    private boolean preferred = false;
    private Date referenceDate;
    private boolean selected = false;
    private String shortName;
    private TimeZone zone;

    public TimeZoneInfo(String title) {
        this._title = title;
        this.initialize();
    }

    public TimeZoneInfo(String title, Date referenceDate) {
        this._title = title;
        this.referenceDate = referenceDate;
        this.initialize();
    }

    private String formatOffset(int offset) {
        // Formats a millisecond offset as a signed hours:minutes string, so -19800000 becomes
        // "-05:30".
        String string = "";
        if (offset < 0) {
            offset = -offset;
            string = "-";
        }
        string += String.format("%02d:%02d", TimeUnit.MILLISECONDS.toHours(offset),
                TimeUnit.MILLISECONDS.toMinutes(offset) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(offset)));
        return string;
    }

    private void initialize() {
        // TimeZone.getTimeZone returns GMT for an unrecognized ID, so a bad title yields a GMT
        // zone and the city name "GMT".
        this.zone = TimeZone.getTimeZone(this._title);
        if (this.referenceDate == null) {
            this.referenceDate = Calendar.getInstance(this.zone).getTime();
        }
        // The city is the last segment of the zone ID, so "America/New_York" gives "New York".
        String[] split = this.zone.getID().split("/");
        this.cityName = split[split.length - 1].replace('_', ' ');
        boolean daylight = this.zone.inDaylightTime(this.referenceDate);
        // Daylight or standard naming follows the reference date.
        this.displayName = this.zone.getDisplayName(daylight, TimeZone.LONG);
        this.shortName = this.zone.getDisplayName(daylight, TimeZone.SHORT);
        // Short names that are not already GMT-based, such as abbreviations, get a computed "GMT"
        // plus offset label.
        if (!this.shortName.startsWith("GMT")) {
            this.gmtName = "GMT" + this.formatOffset(this.getOffsetMillis());
        } else {
            this.gmtName = this.shortName;
        }
        // The trimming happens after gmtName is set, so "GMT+05:00" stays whole in gmtName while
        // shortName becomes "GMT+5".
        this.shortName = this.shortName.replace("+0", "+");
        this.shortName = this.shortName.replace(":00", "");
    }

    public int compareTo(Object object) {
        // prepend selected or preferred time zones
        TimeZoneInfo other = (TimeZoneInfo) object;
        if (this.isSelected() != other.isSelected()) return this.isSelected() ? -1 : 1;
        else if (this.isPreferred() != other.isPreferred()) return this.isPreferred() ? -1 : 1;
        else return this.getCityName().compareTo(((TimeZoneInfo) object).getCityName());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TimeZoneInfo that = (TimeZoneInfo) o;
        return Objects.equals(_title, that._title);
    }

    public int hashCode() {
        return Objects.hash(_title);
    }

    public String getCityName() {
        // A cached string that is null or empty triggers a fresh initialize before returning; the
        // other string getters do the same.
        if (cityName == null || this.cityName.isEmpty()) {
            this.initialize();
        }
        return this.cityName;
    }

    public String getDisplayName() {
        if (displayName == null || displayName.isEmpty()) {
            this.initialize();
        }
        return this.displayName;
    }

    public String getGmtName() {
        if (gmtName == null || gmtName.isEmpty()) {
            this.initialize();
        }
        return this.gmtName;
    }

    public int getOffsetMillis() {
        // A zone with ID "GMT" returns 0 directly. Any other zone adds one hour during daylight
        // time, so a raw offset of -18000000 becomes -14400000.
        if (this.zone.getID().equals("GMT")) return 0;
        boolean isDaylight = this.zone.inDaylightTime(this.referenceDate);
        int offset = this.zone.getRawOffset();
        if (isDaylight)
            offset += (int) TimeUnit.MILLISECONDS.convert(1, TimeUnit.HOURS);
        return offset;
    }

    public String getShortName() {
        if (shortName == null || shortName.isEmpty()) {
            this.initialize();
        }
        return this.shortName;
    }

    public TimeZone getTimeZone() {
        if (this.zone == null) {
            this.initialize();
        }
        return this.zone;
    }

    public String getTitle() {
        return _title;
    }

    public boolean isSelected() {
        return this.selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isPreferred() {
        return this.preferred;
    }

    public void setPreferred(boolean preferred) {
        this.preferred = preferred;
    }
}
