package com.brivitra.patientengagement.infectioncontrol.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/** Whether vaccines from outside organizations (and the registry) can be synced into the record. */
public class QueryAndSyncInfo implements Serializable {
    @SerializedName("CanSync")
    private boolean _canSync;

    @SerializedName("ShouldIncludeRegistryQuery")
    private boolean _shouldIncludeRegistryQuery;

    public boolean canSync() {
        return _canSync;
    }

    public boolean shouldIncludeRegistryQuery() {
        return _shouldIncludeRegistryQuery;
    }
}
