package com.brivitra.patientengagement.authentication.login.fragments

import androidx.activity.OnBackPressedCallback

/**
 * Callback for the pre-login flow's system back press button. This particular callback starts out
 * disabled and does nothing when invoked.
 */
class LoginBackPressedCallback : OnBackPressedCallback(false) {
    /**
     * When enabled, it consumes the back press and does nothing else.
     */
    override fun handleOnBackPressed() {
        return
    }
}
