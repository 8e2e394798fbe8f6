/*
 * Chooses which two-factor fragment to show, based on the user's delivery methods and consent
 * state, and asks the authentication service to exempt a user from secondary validation.
 * createFragment falls back to the reset screen when no delivery methods are known. It goes
 * straight to code entry when no choice is needed and otherwise shows the selection screen,
 * adjusting the login workflow to match. exemptUserFromSecondaryValidation shows a loading state
 * on the optional button and awaits the service. It shows an error toast when the call does not
 * succeed.
 */
package com.brivitra.patientengagement.authentication.utilities

import android.content.Context
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.brivitra.patientengagement.authentication.AuthenticationServiceFactory
import com.brivitra.patientengagement.authentication.R
import com.brivitra.patientengagement.authentication.TwoFactorExemptionButton
import com.brivitra.patientengagement.authentication.enums.TwoFactorDeliveryMethod
import com.brivitra.patientengagement.authentication.enums.TwoFactorWorkflow
import com.brivitra.patientengagement.authentication.fragments.ResetFragment
import com.brivitra.patientengagement.authentication.fragments.TwoFactorAuthenticationFragment
import com.brivitra.patientengagement.authentication.fragments.VerificationFragment
import com.brivitra.patientengagement.authentication.models.ExemptUserFromSecondaryValidationResponse
import com.brivitra.patientengagement.authentication.models.TwoFactorInformation
import com.brivitra.patientengagement.core.session.UserContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object TwoFactorFragmentFactory {
    @JvmStatic
    fun createFragment(context: UserContext?, twoFactorWorkflow: TwoFactorWorkflow, information: TwoFactorInformation?): Fragment {
        // A null information object, or a null or empty method list, leads to the reset screen,
        // and the possibly null information is passed along unchanged.
        if (information == null || information.userDeliveryMethods.isNullOrEmpty()) {
            return ResetFragment.getInstance(context, twoFactorWorkflow, information)
        }

        val shouldShowConsent = (information.consentStrings?.shouldShowConsent() ?: false)
        val delMethodSMS = information.userDeliveryMethods.contains(TwoFactorDeliveryMethod.SMS)
        // && binds tighter than ||, so this reads (SMS and consent) or more than one method. For
        // example, only SMS with consent shows the selection screen, while a single non-SMS method
        // goes straight to code entry.
        val shouldShowSelectionUI = delMethodSMS && shouldShowConsent || information.userDeliveryMethods.size > 1
        return if (!shouldShowSelectionUI) {
            // No delivery choice is offered on this path, so LOGIN becomes
            // LOGIN_WITHOUT_DELIVERY_SELECTION; every other workflow passes through unchanged.
            val updatedWorkflow: TwoFactorWorkflow = if (twoFactorWorkflow == TwoFactorWorkflow.LOGIN) {
                TwoFactorWorkflow.LOGIN_WITHOUT_DELIVERY_SELECTION
            } else {
                twoFactorWorkflow
            }
            // first() cannot throw here because the list was checked to be non-empty above.
            TwoFactorAuthenticationFragment.newInstance(context, information.userDeliveryMethods.first(), updatedWorkflow, information)
        } else {
            // This is the reverse mapping: the selection screen is shown, so
            // LOGIN_WITHOUT_DELIVERY_SELECTION is turned back into LOGIN.
            VerificationFragment.getInstance(
                context,
                if (twoFactorWorkflow == TwoFactorWorkflow.LOGIN_WITHOUT_DELIVERY_SELECTION)
                     TwoFactorWorkflow.LOGIN
                else  twoFactorWorkflow,
                information
            )
        }
    }

    suspend fun exemptUserFromSecondaryValidation(
        context: Context,
        userContext: UserContext,
        exemptButton: TwoFactorExemptionButton? = null
    ): Boolean {
        // Runs on the main dispatcher because the toast and the button updates touch the UI, while
        // awaitRun suspends rather than blocking.
        return withContext(Dispatchers.Main) {
            try {
                exemptButton?.announceLoading("Loading, please wait")

                val service = AuthenticationServiceFactory.getInstance().exemptUserFromSecondaryValidation(
                    userContext
                )
                // A null response counts as a failure, the same as a response whose success flag
                // is false.
                val webResponse = service.awaitRun() as ExemptUserFromSecondaryValidationResponse?

                val result = webResponse != null && webResponse.success
                if (!result)
                    Toast.makeText(
                        context,
                        R.string.wp_two_factor_exemption_error_message,
                        Toast.LENGTH_SHORT
                    ).show()
                // The last expression of the lambda becomes the value returned by withContext.
                result
            } finally {
                // The finally block stops the loading state even when the service call throws, and
                // the exception still reaches the caller.
                exemptButton?.stopLoading()
            }
        }
    }
}
