package com.brivitra.patientengagement.authentication.login.utilities

/**
 *  Wrapper for easier throwing (see LoginResultCode code)
 */
data class LoginResultCodeException(
    val code: LoginResultCode
) : Exception()
