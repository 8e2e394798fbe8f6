/*
 * Gson reads the server's codes "1" to "6" into these kinds by SerializedName; only
 * MEDICATION_ADMINISTRATION and NURSING_TASK events open details on the schedule.
 */
package com.brivitra.patientengagement.happeningsoon.inpatient.models;

import com.google.gson.annotations.SerializedName;

/**
 * The kinds of inpatient schedule events.
 */
public enum InpatientEventType {
    @SerializedName("1")
    APPOINTMENT,
    @SerializedName("2")
    MEDICATION_ADMINISTRATION,
    @SerializedName("3")
    NURSING_TASK,
    @SerializedName("4")
    SURGERY,
    @SerializedName("5")
    USER_EVENT,
    @SerializedName("6")
    HOV_APPOINTMENT
}
