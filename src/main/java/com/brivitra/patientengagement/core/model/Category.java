package com.brivitra.patientengagement.core.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A category value sent by the server, by its number.
 */
public class Category implements Serializable {

    @SerializedName("Number")
    private int value;

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }
}
