package com.brivitra.patientengagement.happeningsoon.inpatient.models;

import com.google.gson.annotations.SerializedName;

/**
 * The answer to a nursing task event's details.
 */
public class GetInpatientTaskEventDetailsResponse {
    @SerializedName("Details")
    private InpatientTaskEventDetails _details;

    public InpatientTaskEventDetails getDetails() {
        return _details;
    }
}
