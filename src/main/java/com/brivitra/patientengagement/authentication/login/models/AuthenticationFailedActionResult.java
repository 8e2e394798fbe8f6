package com.brivitra.patientengagement.authentication.login.models;

/**
 * The result of an authentication that failed.
 */
public class AuthenticationFailedActionResult {
}
