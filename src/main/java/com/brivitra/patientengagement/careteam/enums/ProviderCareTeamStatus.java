package com.brivitra.patientengagement.careteam.enums;

import com.google.gson.annotations.SerializedName;

/**
 * Whether the patient keeps a provider on their care team list: a hidden provider shows only when hidden providers
 * are shown. The value is what the server sends and receives.
 */
public enum ProviderCareTeamStatus {
    @SerializedName("0")
    NoStatus(0),
    @SerializedName("1")
    Hidden(1);

    private final int value;

    ProviderCareTeamStatus(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
