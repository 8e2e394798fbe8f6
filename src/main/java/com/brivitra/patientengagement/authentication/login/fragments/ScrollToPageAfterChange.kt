package com.brivitra.patientengagement.authentication.login.fragments

/**
 * [LoginFragment.scrollToPage] for the page at [index], with its flag set to true.
 * @param index Index of page to scroll to
 */
private suspend fun LoginFragment.scrollToPageAfterChange(index: Int) = scrollToPage(index, true)
