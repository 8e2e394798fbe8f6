package com.brivitra.patientengagement.infectioncontrol.models;

import com.google.gson.annotations.SerializedName;

/** A synced vaccine as it is to be kept in the record (sent with ReconcileCovidVaccination). */
public class ReconciledVaccine {
    @SerializedName("URI")
    private final String _uri;

    @SerializedName("Name")
    private final String _name;

    @SerializedName("AdministrationDate")
    private final String _administrationDate;

    public ReconciledVaccine(String uri, String name, String administrationDate) {
        _uri = uri;
        _name = name;
        _administrationDate = administrationDate;
    }
}
