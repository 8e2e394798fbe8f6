package com.brivitra.patientengagement.authentication.login.utilities

import android.content.Context

import com.brivitra.patientengagement.authentication.R

/**
 * An SSO (SAML) login error named by the "status" parameter of the server's error page.
 */
enum class SamlError {
    UNKNOWN_ERROR;

    /**
     * The message shown for this error, with its code so that the organization can look it up.
     * [samlLoggedIn] is the page's samlLoggedIn parameter.
     */
    fun getErrorMessageWithCode(context: Context, samlLoggedIn: String?): String? =
        "${context.getString(R.string.wp_login_saml_error_default)} ($name)"
}
