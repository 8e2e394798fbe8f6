package com.brivitra.patientengagement.happeningsoon.inpatient.models;

import com.google.gson.annotations.SerializedName;

/**
 * The answer to an encounter's schedule: its events.
 */
public class GetInpatientScheduleResponse {
    @SerializedName("Schedule")
    private InpatientSchedule _schedule;

    public InpatientSchedule getSchedule() {
        return _schedule;
    }
}
