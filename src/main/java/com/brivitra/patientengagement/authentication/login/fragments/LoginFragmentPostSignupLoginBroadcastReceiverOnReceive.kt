/*
 * Handles the post-signup login broadcast by making sure the org is a favorite before running the
 * post-signup login with the intent.
 */
package com.brivitra.patientengagement.authentication.login.fragments

import android.content.Intent

import com.brivitra.patientengagement.authentication.login.models.OrganizationLogin

internal suspend fun LoginFragment.postSignupLoginOnReceive(
    org: OrganizationLogin?,
    orgId: String,
    intent: Intent
) {
    // The lookup uses the org object but the add uses orgId, so a null org adds orgId unless
    // favoriteOrgs already holds null.
    if (!favoriteOrgs.contains(org)) {
        addOrgToFavorites(orgId)
    }
    performPostSignupLogin(intent, org)
}
