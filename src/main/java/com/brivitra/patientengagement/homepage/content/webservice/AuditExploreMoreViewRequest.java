package com.brivitra.patientengagement.homepage.content.webservice;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A class for exposing json fields to AuditExploreMoreViewRequest request.
 */

public class AuditExploreMoreViewRequest {

    /**
     * The caller's list is stored as is, not copied, so later changes to it are sent too.
     */
    @SerializedName("EncryptedCctIds")
    List<String> _encryptedCctIds;

    public AuditExploreMoreViewRequest(List<String> encryptedCctIds) {
        _encryptedCctIds = encryptedCctIds;
    }
}
