package com.brivitra.patientengagement.medications.models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Medications of the encounter that are given together (e.g. one of two, as needed).
 */
public class EncounterSpecificLinkedMedicationsGroup {
    @SerializedName("LinkType")
    private String _linkType;
    @SerializedName("Medications")
    private ArrayList<EncounterSpecificMedication> _medications;

    public String getLinkType() {
        return _linkType;
    }

    public ArrayList<EncounterSpecificMedication> getMedications() {
        return _medications == null ? new ArrayList<>() : _medications;
    }
}
