package com.brivitra.patientengagement.happeningsoon.inpatient.models;

import com.google.gson.annotations.SerializedName;

/**
 * A provider named in an event's details (who ordered or gave a medication).
 */
public class InpatientEventDetailsProvider {
    @SerializedName("ProviderID")
    private String _providerID;
    @SerializedName("ProviderName")
    private String _providerName;

    public String getProviderID() {
        return _providerID;
    }

    public String getProviderName() {
        return _providerName;
    }
}
