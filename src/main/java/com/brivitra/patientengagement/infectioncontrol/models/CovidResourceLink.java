package com.brivitra.patientengagement.infectioncontrol.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/** A link of the status page (a resource, or the health wallet's page). */
public class CovidResourceLink implements Serializable {
    @SerializedName("Title")
    private String _title;

    @SerializedName("Url")
    private String _url;

    public String getTitle() {
        return _title;
    }

    public String getUrl() {
        return _url;
    }
}
