/*
 * Gson-mapped record of an earlier screening: its outcome, its submission date as the server sent
 * it, and the URL of its answers. It has getters only.
 */
package com.brivitra.patientengagement.infectioncontrol.models;

import com.brivitra.patientengagement.core.utilities.DateUtil;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;

/** A screening questionnaire the patient submitted before, with the link to its answers. */
public class CovidPreviousScreening implements Serializable {
    @SerializedName("Status")
    private CovidQuestionnaireScreenStatus _status;

    @SerializedName("SubmittedDate")
    private String _submittedDate;

    @SerializedName("Url")
    private String _url;

    public CovidQuestionnaireScreenStatus getStatus() {
        return _status;
    }

    /**
     * The raw date string is parsed by DateUtil on every call instead of being stored as a Date.
     */
    public Date getSubmittedDate() {
        return DateUtil.parseDate(_submittedDate);
    }

    public String getUrl() {
        return _url;
    }
}
