package com.brivitra.patientengagement.careteam.models;

import com.google.gson.annotations.SerializedName;

/**
 * A treatment team member as getEncounterSpecificProviders2018 sends it: with the biography that the details show.
 */
public class EncounterSpecificListableProvider2018 extends EncounterSpecificListableProvider {
    @SerializedName("Biography")
    private String biography;

    public String getBiography() {
        return biography;
    }
}
