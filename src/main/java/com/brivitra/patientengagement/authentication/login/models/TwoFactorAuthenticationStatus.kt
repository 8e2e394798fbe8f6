package com.brivitra.patientengagement.authentication.login.models

/**
 * Two-factor state of a login (LoginData.TwoFactorStatus) or of a code check.
 */
enum class TwoFactorAuthenticationStatus {
    Unknown,
    NotRequired,
    Disabled,
    EnrollmentRequired,
    LaunchActivity,
    Success,
    AccountDisabled,
    MustLogout,
}
