package com.brivitra.patientengagement.authentication.login.fragments

/**
 * Refreshes the favorite organizations when the login broadcast is received.
 */
private suspend fun LoginFragment.reloadFavoriteOrgsOnBroadcast() =
    onFavoriteOrgsChanged()
