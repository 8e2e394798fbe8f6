package com.brivitra.patientengagement.infectioncontrol.models;

import com.google.gson.annotations.SerializedName;

/** The answer of QueryImmunizationRegistry: the status with what the registry added. */
public class QueryImmunizationRegistryResponse {
    @SerializedName("CovidStatus")
    private CovidStatus _covidStatus;

    public CovidStatus getCovidStatus() {
        return _covidStatus;
    }
}
