package com.brivitra.patientengagement.authentication.login.fragments

import com.brivitra.patientengagement.authentication.login.utilities.authHostingApiKtx
import com.brivitra.patientengagement.core.component.util.getApplicationAPI

/**
 * Handles Login processing in the event of the login methods changing
 */
private suspend fun LoginFragment.preferenceChangeOnReceive1() {
    val api = getApplicationAPI()

    // The review mode config is fetched only in app review mode and when the hosting API
    // exists.
    if (api != null && api.isAppReviewModeEnabled()) {
        authHostingApiKtx?.fetchAppReviewModeConfig()
    }

    // Runs whether or not the fetch happened.
    onLoginMethodsChanged(true)
}
