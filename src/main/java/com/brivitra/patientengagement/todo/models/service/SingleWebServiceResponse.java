package com.brivitra.patientengagement.todo.models.service;

import com.google.gson.annotations.SerializedName;

/**
 * The answer to a to-do request that changes one thing: whether the server did it.
 */
public class SingleWebServiceResponse {
    @SerializedName("Success")
    private boolean success;

    public boolean wasSuccessful() {
        return success;
    }
}
