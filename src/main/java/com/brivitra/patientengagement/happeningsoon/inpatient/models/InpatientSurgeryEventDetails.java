/*
 * Gson-mapped details for a surgery event: plain-text and HTML instructions, providers and
 * surgical procedures. It offers presence checks and a provider list deduplicated by ID.
 */
package com.brivitra.patientengagement.happeningsoon.inpatient.models;

import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashSet;

public class InpatientSurgeryEventDetails {
    @SerializedName("InstructionsPlainText")
    private String _instructions;
    @SerializedName("InstructionsHTML")
    private String _instructionsHTML;
    @SerializedName("Providers")
    private ArrayList<InpatientEventDetailsProvider> _providers;
    @SerializedName("Procedures")
    private ArrayList<InpatientEventDetailsSurgicalProcedure> _procedures;

    public String getInstructions() {
        return _instructions;
    }

    public String getInstructionsHTML() {
        return _instructionsHTML;
    }

    public ArrayList getProcedures() {
        return _procedures;
    }

    /**
     * Keeps the first provider seen for each ID, in input order. For example, IDs A, A, B give A,
     * B. The provider list must be non-null, because the loop iterates it directly.
     */
    public ArrayList getUniqueProviders() {
        ArrayList<InpatientEventDetailsProvider> uniqueProviders = new ArrayList<>();
        HashSet<String> providerIds = new HashSet<>();
        for (InpatientEventDetailsProvider currProvider : _providers) {
            if (!providerIds.contains(currProvider.getProviderID())) {
                uniqueProviders.add(currProvider);
                providerIds.add(currProvider.getProviderID());
            }
        }
        return uniqueProviders;
    }

    /**
     * True when either form of the instructions is non-empty.
     */
    public Boolean hasInstructions() {
        return !StringUtils.isNullOrEmpty(_instructions) || !StringUtils.isNullOrEmpty(_instructionsHTML);
    }

    /**
     * A null list and an empty list both give false, here and in hasProviders.
     */
    public Boolean hasProcedures() {
        if (_procedures != null) {
            return _procedures.size() > 0;
        } else {
            return false;
        }
    }

    public Boolean hasProviders() {
        if (_providers != null) {
            return _providers.size() > 0;
        } else {
            return false;
        }
    }
}
