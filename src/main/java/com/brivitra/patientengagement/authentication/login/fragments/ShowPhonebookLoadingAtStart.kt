package com.brivitra.patientengagement.authentication.login.fragments

/**
 * Shows the phonebook loading indicator
 */
private fun LoginFragment.showPhonebookLoadingAtStart() =
     showLoadingIndicator(LoadingIndicatorType.Phonebook)
