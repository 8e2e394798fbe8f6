package com.brivitra.patientengagement.authentication.login.fragments

/**
 * Reloads the organizations when the login broadcast is received.
 */
private suspend fun LoginFragment.reloadOrganizationsOnBroadcast() =
    loadOrganizations(true)
