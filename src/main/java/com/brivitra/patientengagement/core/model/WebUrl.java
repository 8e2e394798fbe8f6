package com.brivitra.patientengagement.core.model;

import com.google.gson.annotations.SerializedName;

/**
 * The server's answer to a request for a web link: the URL to open.
 */
public class WebUrl {

    @SerializedName("Url")
    private String url;

    public String getUrl() {
        return url;
    }
}
