package com.brivitra.patientengagement.authentication.login.models;

/**
 * The result of a completed authentication: the bearer token to send, or null when there is none.
 */
public class AuthenticationCompletedActionResult {
    private final String bearerToken;

    public AuthenticationCompletedActionResult(String bearerToken) {
        this.bearerToken = bearerToken;
    }

    public String getBearerToken() {
        return bearerToken;
    }
}
