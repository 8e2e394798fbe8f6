package com.brivitra.patientengagement.core.session;

import com.brivitra.patientengagement.core.webservice.annotation.TokenType;

/**
 * Representation of the currently logged in user
 */
public interface IPEUser extends IPEPerson {

    /**
     * Gets the user patient that is logged into the application.
     */
    IPEPatient getPatient();

    /**
     * Gets the user token of the given type.
     */
    String getToken(TokenType tokenType);

    /**
     * Sets the user token of the given type.
     */
    void setToken(String token, TokenType tokenType);

    /**
     * Sets the session affinity cookie.
     *
     */
    void setSessionAffinityCookie(String affinityCookie);

    /**
     * Gets the session affinity cookie.
     *
     */
    String getSessionAffinityCookie();

    /**
     * Returns true if the session is timeout.
     */
    boolean isTimeout();

    /**
     * Gets the command locale string.
     */
    String getCommandLocaleString();

    /**
     * Gets the deviceID.
     */
    String getDeviceID();

    /**
     * Gets the AccessVersion.
     */
    default String getAccessVersion() {
        // Implementations that do not override this report no access version, so callers must
        // expect null here rather than an empty string. Overriding is optional, which keeps
        // existing implementations of this interface compiling without change.
        return null;
    }

    /**
     * Sets whether the user logged in with central.
     */
    void setIsLoginWithCentral(Boolean isLoginWithCentral);

    /**
     * Returns true if the user will be restricted to proxy subject access methods.
     *
     * @return true if the user is restricted to proxy subject access, false otherwise.
     */
    default boolean isRestrictedToProxySubjectAccess() { return false; }
}
