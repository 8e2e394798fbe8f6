package com.brivitra.patientengagement.authentication.login.fragments

import com.brivitra.patientengagement.core.component.util.getApplicationAPI

/**
 * Reloads the organizations and adds the demo orgs to the favorites when enabled
 */
private suspend fun LoginFragment.preferenceChangeOnReceive3() {
    // Leaves the favorite orgs and the login pager unchanged.
    loadOrganizations(true, true)

    val api = getApplicationAPI()
    if (api != null && api.isPushEnabled()) {
        addDemoOrgsToFavorites()
    }
}
