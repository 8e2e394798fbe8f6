package com.brivitra.patientengagement.core.mychartweb;

import android.net.Uri;

import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Json deserialized response holder containing information obtained from a login token request
 */
public class GetLoginTokenResponse {

    @SerializedName("AllowedHosts")
    private List<String> _allowedHosts;

    @SerializedName("RedirectURL")
    private String _redirectURL;

    @SerializedName("IsSSOPost")
    private boolean _isSSOPost;

    @SerializedName("SSOParams")
    private List<Parameter> _ssoParams;

    @SerializedName("CELocationHSI")
    private String _ceLocationHSI;

    @SerializedName("CELocationId")
    private String _ceLocationId;

    @SerializedName("FallbackCELocationId")
    private String _fallbackCELocationId;

    @SerializedName("SupportMobileTokenJump")
    private boolean _supportMobileTokenJump;

    @SerializedName("OrganizationIdentifier")
    private String _organizationIdentifier;

    @SerializedName("OrganizationInfo")
    private PEOrganizationInfo _organizationInfo;

    @SerializedName("SupportMobilePrinting")
    private boolean _supportMobilePrinting;

    /**
     * Keeps false when the JSON has no LaunchOutsideApp key.
     */
    @SerializedName("LaunchOutsideApp")
    private boolean _launchOutsideApp = false;

    public boolean isSupportMobilePrinting() {
        return _supportMobilePrinting;
    }

    /**
     * Checks whether mobile token jumps are supported and a CE location is available
     *
     * @return True if the mobile token can be used for the jump.
     */
    public boolean canJumpWithMobileToken() {
        // Needs the flag plus at least one non-empty location value. For example, the flag set
        // with only FallbackCELocationId present gives true, and the flag unset gives false
        // whatever the locations hold.
        return _supportMobileTokenJump &&
                (!StringUtils.isNullOrEmpty(_ceLocationHSI) ||
                        !StringUtils.isNullOrEmpty(_ceLocationId) ||
                        !StringUtils.isNullOrEmpty(_fallbackCELocationId));
    }

    /**
     * Provides a list of allowed hosts to use when jumping to an URL
     *
     * @return The allowed hosts
     */
    public List getAllowedHosts() {
        // Null when the JSON had no AllowedHosts key, because this field has no default.
        return _allowedHosts;
    }

    public String getCeLocationHSI() {
        return _ceLocationHSI;
    }

    public String getCeLocationId() {
        return _ceLocationId;
    }

    public PEOrganizationInfo getOrganizationInfo() {
        return _organizationInfo;
    }

    public String getRedirectUrl() {
        return _redirectURL;
    }

    /**
     * Builds the SSO query from the SSO parameters
     *
     * @return The query key/values as an encoded string
     */
    String buildSsoQuery() {
        // Null or empty parameters give an empty string, never null.
        if (_ssoParams == null || _ssoParams.isEmpty()) {
            return "";
        }

        // Names and values are percent-encoded in list order and duplicates are kept as repeated
        // keys. For example, a name of "a b" with the value "c&d" becomes "a%20b=c%26d".
        Uri.Builder builder = new Uri.Builder();
        for (Parameter parameter : _ssoParams) {
            builder.appendQueryParameter(parameter.getName(), parameter.getValue());
        }
        return builder.build().getEncodedQuery();
    }

    boolean isSsoPost() {
        return _isSSOPost;
    }

    public boolean isLaunchOutsideApp() {
        return _launchOutsideApp;
    }

}
