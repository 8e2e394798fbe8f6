package com.brivitra.patientengagement.authentication.enums

/**
 * Whether the organization's terms and conditions must be shown at login (ServerData.ShowTerms).
 */
enum class TermsStatus {
    DoNotShow,
    NewTerms,
    ProxyDisclaimerOnly,
    UpdatedTerms,
}
