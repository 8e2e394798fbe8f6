package com.brivitra.patientengagement.authentication.login.fragments

/**
 * Hides the phonebook loading indicator
 */
private fun LoginFragment.hidePhonebookLoadingAtEnd() =
    hideLoadingIndicator(LoadingIndicatorType.Phonebook)
