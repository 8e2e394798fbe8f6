package com.brivitra.patientengagement.authentication.login.utilities

import android.content.Context

import com.brivitra.patientengagement.authentication.R

/**
 * An SSO (SAML) login error named by the "status" parameter of the server's error page; a status that names none of
 * these reads as UNKNOWN_ERROR.
 */
enum class SamlError(private val messageKey: Int) {
    /** The identity provider signed the user in, but the organization does not let that identity in. */
    ACCESS_DENIED(R.string.wp_login_saml_error_access_denied),
    /** No portal account is linked to the identity the provider gave. */
    ACCOUNT_NOT_LINKED(R.string.wp_login_saml_error_account_not_linked),
    /** The sign-on took too long and its request is no longer valid. */
    SESSION_EXPIRED(R.string.wp_login_saml_error_session_expired),
    UNKNOWN_ERROR(R.string.wp_login_saml_error_default);

    /**
     * The message shown for this error, with its code so that the organization can look it up.
     * [samlLoggedIn] is the page's samlLoggedIn parameter: the identity provider the user is still signed in to.
     */
    fun getErrorMessageWithCode(context: Context, samlLoggedIn: String?): String? {
        val signedIn = samlLoggedIn?.ifBlank { null }?.let { " " + context.getString(R.string.wp_login_saml_error_signed_in, it) }
        return "${context.getString(messageKey)}${signedIn.orEmpty()} ($name)"
    }
}
