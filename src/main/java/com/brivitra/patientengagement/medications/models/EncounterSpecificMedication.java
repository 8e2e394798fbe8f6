package com.brivitra.patientengagement.medications.models;

import com.brivitra.patientengagement.happeningsoon.inpatient.models.InpatientEvent;
import com.google.gson.annotations.SerializedName;

/**
 * A medication of the encounter: its name, how it is given and when it is next due or was last given.
 */
public class EncounterSpecificMedication {
    @SerializedName("Name")
    private String _name;
    @SerializedName("Instructions")
    private String _instructions;
    @SerializedName("NextDue")
    private String _nextDue;
    @SerializedName("LastGiven")
    private String _lastGiven;
    @SerializedName("ScheduleNote")
    private String _scheduleNote;
    @SerializedName("HasDetails")
    private boolean _hasDetails;
    @SerializedName("AdminEvent")
    private InpatientEvent _adminEvent;

    public String getName() {
        return _name;
    }

    public String getInstructions() {
        return _instructions;
    }

    public String getNextDue() {
        return _nextDue;
    }

    public String getLastGiven() {
        return _lastGiven;
    }

    public String getScheduleNote() {
        return _scheduleNote;
    }

    public boolean hasDetails() {
        return _hasDetails;
    }

    /**
     * The administration event whose details the medication's row opens.
     */
    public InpatientEvent getAdminEvent() {
        return _adminEvent;
    }
}
