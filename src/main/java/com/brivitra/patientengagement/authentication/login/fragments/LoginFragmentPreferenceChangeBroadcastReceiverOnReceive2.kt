package com.brivitra.patientengagement.authentication.login.fragments

import com.brivitra.patientengagement.core.component.util.getApplicationAPI

/**
 * Reloads the organizations, then rebuilds the favorite orgs and the login pager
 */
private suspend fun LoginFragment.preferenceChangeOnReceive2() {
    loadOrganizations(true, true)

    val api = getApplicationAPI()
    // Demo orgs are added before the favorites are rebuilt, so the rebuild can include them.
    if (api != null && api.isPushEnabled()) {
        addDemoOrgsToFavorites()
    }

    loginLiveModel.rebuildFavoriteOrgs()
    rebuildLoginPager()
}
