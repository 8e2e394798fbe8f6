/*
 * Carries the values sent to audit a single feed item: a topic number, an organization, a URI id,
 * an identifier, an audit id and extra key/value pairs. Gson writes each field under the JSON name
 * in its SerializedName, and the constructor is the only place the fields are set.
 */
package com.brivitra.patientengagement.homepage.content.webservice;

import com.brivitra.patientengagement.core.utilities.GsonUtil;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import java.util.Map;

/**
 * A class for exposing json fields to AuditFeedItem request.
 */
public class AuditFeedItemRequest {

    @SerializedName("TopicID") private int topicID;
    @SerializedName("OrganizationID") private String organizationID;
    @SerializedName("UriId") private String uriId;
    @SerializedName("Identifier") private String identifier;
    @SerializedName("AuditLppId") private String auditLppId;
    /**
     * The extras map is written through the adapter named here instead of Gson's default map
     * output; the constructor stores whatever map it receives, null included.
     */
    @SerializedName("AuditExtras")
    @JsonAdapter(GsonUtil.ListToMapAdapter.class)
    private Map<String, String> auditExtras;

    public AuditFeedItemRequest(int topicID,
                                String organizationID,
                                String uriId,
                                String identifier,
                                String auditLppId,
                                Map<String, String> auditExtras) {
        this.topicID = topicID;
        this.organizationID = organizationID ;
        this.uriId = uriId;
        this.identifier = identifier;
        this.auditLppId = auditLppId;
        this.auditExtras = auditExtras;
    }
}
