/*
 * Gson-mapped details for an appointment event: instructions in plain-text and HTML forms, patient
 * notes, providers, visit type names and procedures. The getters return the deserialized values as
 * they are. The has* methods report whether a value is present and non-empty. getUniqueProviders
 * builds a deduplicated copy of the provider list.
 */
package com.brivitra.patientengagement.happeningsoon.inpatient.models;

import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashSet;

public class InpatientAppointmentEventDetails {
    @SerializedName("InstructionsPlainText")
    private String _instructions;
    @SerializedName("InstructionsHTML")
    private String _instructionsHTML;
    @SerializedName("PatientNotes")
    private String _patientNotes;
    @SerializedName("Providers")
    private ArrayList<InpatientEventDetailsProvider> _providers;
    @SerializedName("VisitTypeNames")
    private ArrayList<String> _visitTypeNames;
    @SerializedName("Procedures")
    private ArrayList<InpatientEventDetailsAppointmentProcedure> _procedures;

    public String getInstructions() {
        return _instructions;
    }

    public String getInstructionsHTML() {
        return _instructionsHTML;
    }

    public String getPatientNotes() {
        return _patientNotes;
    }

    public ArrayList getProcedures() {
        return _procedures;
    }

    /**
     * Returns a new list that keeps only the first provider seen for each provider ID, in input
     * order. For example, IDs A, B, A give A, B. A null provider list gives an empty list, not
     * null.
     */
    public ArrayList getUniqueProviders() {
        ArrayList<InpatientEventDetailsProvider> uniqueProviders = new ArrayList<>();
        HashSet<String> providerIds = new HashSet<>();
        if (_providers == null) {
            return uniqueProviders;
        }
        for (InpatientEventDetailsProvider currProvider : _providers) {
            if (!providerIds.contains(currProvider.getProviderID())) {
                uniqueProviders.add(currProvider);
                providerIds.add(currProvider.getProviderID());
            }
        }
        return uniqueProviders;
    }

    public ArrayList getVisitTypeNames() {
        return _visitTypeNames;
    }

    /**
     * True when either the plain-text or the HTML form is non-empty, so a caller may still find
     * one of the two getters returning null or empty.
     */
    public boolean hasInstructions() {
        return !StringUtils.isNullOrEmpty(_instructions) || !StringUtils.isNullOrEmpty(_instructionsHTML);
    }

    public boolean hasPatientNotes() {
        return !StringUtils.isNullOrEmpty(_patientNotes);
    }

    /**
     * A null list and an empty list both give false, here and in the two methods below.
     */
    public Boolean hasProcedures() {
        return _procedures != null && _procedures.size() > 0;
    }

    public Boolean hasProviders() {
        return _providers != null && _providers.size() > 0;
    }

    public Boolean hasVisitTypeNames() {
        return _visitTypeNames != null && _visitTypeNames.size() > 0;
    }
}
