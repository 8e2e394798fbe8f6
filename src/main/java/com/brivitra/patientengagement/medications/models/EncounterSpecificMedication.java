package com.brivitra.patientengagement.medications.models;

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
}
