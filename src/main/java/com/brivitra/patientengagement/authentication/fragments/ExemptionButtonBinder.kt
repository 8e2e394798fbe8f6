/*
 * Shows or hides an exemption button on the two-factor authentication, verification and reset
 * screens, and wires its click to an exemption request. The button is visible only when the
 * fragment's two-factor information allows bypass. A click launches a coroutine on the shared
 * main-dispatcher scope and calls TwoFactorFragmentFactory.exemptUserFromSecondaryValidation with
 * the fragment's user context. When that returns true, the fragment's listener is told to finish
 * with result true, false. The authentication and verification handlers bracket the request with
 * showLoading and hideLoading.
 */
@file:JvmName("ExemptionButtonBinder")

package com.brivitra.patientengagement.authentication.fragments

import android.content.Context
import android.view.View

import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.lifecycleScope

import com.brivitra.patientengagement.authentication.utilities.TwoFactorFragmentFactory

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.job
import kotlinx.coroutines.launch

// Child of the process lifecycle scope, so requests are not tied to a single fragment
private var scope = CoroutineScope(
    Dispatchers.Main + SupervisorJob(ProcessLifecycleOwner.get().lifecycleScope.coroutineContext.job)
)

/**
 * Null two-factor information counts as no bypass allowed, so the button is set to GONE, taking no
 * layout space, though its click listener is still attached.
 */
fun bindExemptionButton(fragment: TwoFactorAuthenticationFragment, context: Context) {
    val exemptionBtn = fragment.exemptionButton
    val twoFactorInformation = fragment.twoFactorInformation
    val allowBypassExemption = twoFactorInformation?.allowBypassExemption ?: false

    exemptionBtn.visibility = if (allowBypassExemption) View.VISIBLE else View.GONE
    fragment.exemptionButton.setOnClickListener {
        onExemptionClicked(fragment, context, it)
    }
}

private fun onExemptionClicked(
    fragment: TwoFactorAuthenticationFragment,
    context: Context,
    view: View
) {
    fragment.showLoading()
    // Because the scope's job is a SupervisorJob, an exception thrown in this coroutine does not
    // cancel the shared scope, so later clicks can still launch.
    scope.launch {
        try {
            val userContext = fragment.userContext
            // A null user context short-circuits the condition, so no exemption request is made
            // and the listener is not called.
            if (userContext != null && TwoFactorFragmentFactory.exemptUserFromSecondaryValidation(
                    context,
                    userContext,
                    fragment.exemptionButton
                )
            ) {
                fragment.listener?.finishWithResult(true, false)
            }
        } finally {
            // The finally block runs on success, on a false result, on a null user context and on
            // an exception, so the loading indicator is not left showing.
            fragment.hideLoading()
        }
    }
}

/**
 * Uses the same visibility rule as the authentication screen, but routes clicks to the
 * verification handler.
 */
fun bindExemptionButtonForVerification(fragment: VerificationFragment, context: Context) {
    val exemptionBtn = fragment.exemptionButton
    val twoFactorInformation = fragment.twoFactorInformation
    val allowBypassExemption = twoFactorInformation?.allowBypassExemption ?: false

    exemptionBtn.visibility = if (allowBypassExemption) View.VISIBLE else View.GONE
    fragment.exemptionButton.setOnClickListener {
        onVerificationExemptionClicked(fragment, context, it)
    }
}

private fun onVerificationExemptionClicked(
    fragment: VerificationFragment,
    context: Context,
    view: View
) {
    fragment.showLoading()
    scope.launch {
        try {
            val userContext = fragment.userContext
            if (userContext != null && TwoFactorFragmentFactory.exemptUserFromSecondaryValidation(
                    context,
                    userContext,
                    fragment.exemptionButton
                )
            ) {
                fragment.listener?.finishWithResult(true, false)
            }
        } finally {
            fragment.hideLoading()
        }
    }
}

/**
 * Uses the same visibility rule for the reset screen, with clicks going to the reset handler.
 */
fun bindExemptionButtonForReset(fragment: ResetFragment, context: Context) {
    val exemptionBtn = fragment.exemptionButton
    val twoFactorInformation = fragment.twoFactorInformation
    val allowBypassExemption = twoFactorInformation?.allowBypassExemption ?: false

    exemptionBtn.visibility = if (allowBypassExemption) View.VISIBLE else View.GONE
    fragment.exemptionButton.setOnClickListener {
        onResetExemptionClicked(fragment, context, it)
    }
}

private fun onResetExemptionClicked(
    fragment: ResetFragment,
    context: Context,
    view: View
) {
    scope.launch {
        val userContext = fragment.userContext
        if (userContext == null) {
            // Returning from the launch lambda ends only this coroutine, and the listener is not
            // called.
            return@launch
        }

        if (TwoFactorFragmentFactory.exemptUserFromSecondaryValidation(context, userContext, fragment.exemptionButton)) {
            fragment.listener?.finishWithResult(true, false)
        }
    }
}
