package com.brivitra.patientengagement.authentication.login.utilities

import com.brivitra.patientengagement.core.utilities.getQueryParameter

private const val IdpKey = "idp"

object SsoSessionManager {

    var isLogoutInSystemWebView: Boolean = false
    var isSessionEphemeral: Boolean = false


    /**
     * Determine if we are already logged into the saml url.
     * @param samlUrl The saml url we want to log into.
     * @return true if we are already logged into the saml url (with the same idp), otherwise false.
     */
    fun isSamlLoginUrlAlreadyLoggedIn(samlUrl: String?): Boolean {
        if (samlUrl.isNullOrBlank()) {
            return false
        }

        // Without an active saml session there is no idp to compare against.
        val currentSamlSessionIdpName = SamlSessionManager.getIdpNameForSamlSession()
        if (currentSamlSessionIdpName.isNullOrBlank()) return false

        return samlUrl.getQueryParameter(IdpKey)
            .equals(currentSamlSessionIdpName, true)
    }
}
