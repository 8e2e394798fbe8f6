package com.brivitra.patientengagement.authentication.login.fragments

/**
 * What the login screen's loading indicator is shown for; it stays until every type is hidden.
 */
enum class LoadingIndicatorType {
    Phonebook,
    Login,
}
