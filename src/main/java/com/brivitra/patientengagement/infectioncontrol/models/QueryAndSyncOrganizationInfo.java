package com.brivitra.patientengagement.infectioncontrol.models;

import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/** An outside organization whose COVID vaccines can be synced into the record. */
public class QueryAndSyncOrganizationInfo implements Serializable {
    @SerializedName("OrganizationInfo")
    private PEOrganizationInfo _organizationInfo;

    public PEOrganizationInfo getOrganizationInfo() {
        return _organizationInfo;
    }
}
