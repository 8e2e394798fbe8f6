package com.brivitra.patientengagement.authentication.login.models

import android.content.Context
import com.brivitra.patientengagement.authentication.R
import com.brivitra.patientengagement.authentication.enums.TwoFactorWorkflow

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
    MustLogout;

    /** The title of the error shown when a code check ends with this status. */
    fun getTitleForErrorMessage(context: Context): String = context.getString(
        when (this) {
            MustLogout -> R.string.wp_two_factor_error_must_logout_title
            AccountDisabled -> R.string.wp_two_factor_error_account_disabled_title
            else -> R.string.wp_two_factor_error_title
        }
    )

    /**
     * The error message for a code check that ended with this status. An incorrect code during
     * login asks the user to try again; after login the setting is simply left unchanged.
     */
    fun getErrorMessage(context: Context, workflow: TwoFactorWorkflow): String = context.getString(
        when {
            this == MustLogout -> R.string.wp_two_factor_error_must_logout_message
            this == AccountDisabled -> R.string.wp_two_factor_error_account_disabled_message
            workflow.isPostLoginWorkflow() -> R.string.wp_two_factor_error_code_not_verified_message
            else -> R.string.wp_two_factor_error_incorrect_code_message
        }
    )
}
