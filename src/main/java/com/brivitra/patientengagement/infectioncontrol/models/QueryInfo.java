package com.brivitra.patientengagement.infectioncontrol.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/** Whether the patient's vaccines may be looked up in the immunization registry, and the registry's name. */
public class QueryInfo implements Serializable {
    @SerializedName("CanQueryRegistry")
    private boolean _canQueryRegistry;

    @SerializedName("RegistryName")
    private String _registryName;

    public boolean canQueryRegistry() {
        return _canQueryRegistry;
    }

    public String getRegistryName() {
        return _registryName;
    }
}
