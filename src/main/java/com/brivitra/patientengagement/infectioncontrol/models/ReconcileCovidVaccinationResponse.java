package com.brivitra.patientengagement.infectioncontrol.models;

import com.google.gson.annotations.SerializedName;

/** The answer of ReconcileCovidVaccination: whether it was kept, and the status reloaded when asked for. */
public class ReconcileCovidVaccinationResponse {
    @SerializedName("Success")
    private boolean _success;

    @SerializedName("CovidStatus")
    private CovidStatus _covidStatus;

    public boolean isSuccess() {
        return _success;
    }

    public CovidStatus getCovidStatus() {
        return _covidStatus;
    }
}
