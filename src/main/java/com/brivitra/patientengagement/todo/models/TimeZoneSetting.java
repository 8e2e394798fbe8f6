package com.brivitra.patientengagement.todo.models;

/**
 * The time zone a task instance is scheduled in, and the one its due time is shown in (the secondary zone).
 */
public class TimeZoneSetting {
    private final TimeZoneInfo displayTimeZone;
    private final TimeZoneInfo timeZone;

    public TimeZoneSetting(TimeZoneInfo displayTimeZone, TimeZoneInfo timeZone) {
        this.displayTimeZone = displayTimeZone;
        this.timeZone = timeZone;
    }

    public TimeZoneInfo getDisplayTimeZone() {
        return displayTimeZone;
    }

    public TimeZoneInfo getTimeZone() {
        return timeZone;
    }

    public TimeZoneInfo getSecondaryTimeZone() {
        return displayTimeZone;
    }
}
