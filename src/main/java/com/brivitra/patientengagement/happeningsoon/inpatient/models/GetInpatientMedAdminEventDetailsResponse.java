package com.brivitra.patientengagement.happeningsoon.inpatient.models;

import com.google.gson.annotations.SerializedName;

/**
 * The answer to a medication administration event's details.
 */
public class GetInpatientMedAdminEventDetailsResponse {
    @SerializedName("Details")
    private InpatientMedAdminEventDetails _details;

    public InpatientMedAdminEventDetails getDetails() {
        return _details;
    }
}
