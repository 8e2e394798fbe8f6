package com.brivitra.patientengagement.core.mychartweb;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Json deserialized response holder containing information obtained from a MyChart URL request
 */
public class GetMyChartUrlResponse {

    @SerializedName("RedirectURL")
    private String _redirectURL;

    @SerializedName("AllowedHosts")
    final private List<String> _allowedHosts;

    @SerializedName("LaunchOutsideApp")
    private boolean _launchOutsideApp;

    /**
     * These defaults stay when the JSON leaves a key out, so a missing key gives an empty host
     * list and an empty redirect URL instead of null.
     */
    public GetMyChartUrlResponse() {
        _allowedHosts = new ArrayList<>();
        _redirectURL = "";
        _launchOutsideApp = false;
    }

    /**
     * Provides a list of allowed hosts to use when jumping to an URL
     *
     * @return The allowed hosts
     */
    public List getAllowedHosts() {
        return _allowedHosts;
    }

    public String getRedirectUrl() {
        return _redirectURL;
    }

    public boolean isLaunchOutsideApp() {
        return _launchOutsideApp;
    }

}
