package com.brivitra.patientengagement.happeningsoon.models;

import com.google.gson.annotations.SerializedName;

/**
 * How exactly an event's time is known: to the minute, or only its day.
 */
public enum TimePrecision {
    @SerializedName("1")
    EXACT,
    @SerializedName("2")
    DAY
}
