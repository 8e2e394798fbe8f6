/*
 * Gson reads the server's reply into a single flag.
 */
package com.brivitra.patientengagement.homepage.auxiliary.webservice;

import com.google.gson.annotations.SerializedName;

/**
 * The answer of homepage/IsWelcomeWizardRequired.
 */
public class IsWelcomeWizardRequiredResponse {

    /**
     * Filled from the IsRequired key; it stays false when the key is absent.
     */
    @SerializedName("IsRequired")
    private boolean isRequired;

    public boolean isRequired() {
        return isRequired;
    }
}
