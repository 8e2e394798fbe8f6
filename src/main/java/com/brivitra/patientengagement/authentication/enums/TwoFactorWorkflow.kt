package com.brivitra.patientengagement.authentication.enums

/**
 * The workflow a two-factor screen runs in.
 */
enum class TwoFactorWorkflow {
    UNKNOWN,
    LOGIN,
    LOGIN_WITHOUT_DELIVERY_SELECTION,
    ENROLLMENT,
    OPT_IN,
    OPT_OUT;

    /** True while logging in, where the code is sent for the pending login. */
    fun isLoginWorkflow(): Boolean = this == LOGIN || this == LOGIN_WITHOUT_DELIVERY_SELECTION

    /** True for the opt-in and opt-out screens reached from account settings after login. */
    fun isPostLoginWorkflow(): Boolean = this == OPT_IN || this == OPT_OUT
}
