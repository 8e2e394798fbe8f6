package com.brivitra.patientengagement.infectioncontrol.models;

import com.google.gson.annotations.SerializedName;

/** The answer of QueryAndSyncExternalCovidVaccines: the status with the vaccines the sync found. */
public class QueryAndSyncExternalCovidVaccinesResponse {
    @SerializedName("CovidStatus")
    private CovidStatus _covidStatus;

    public CovidStatus getCovidStatus() {
        return _covidStatus;
    }
}
