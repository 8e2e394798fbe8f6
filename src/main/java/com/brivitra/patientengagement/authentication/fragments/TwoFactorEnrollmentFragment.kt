/*
 * Shows the two-factor enrollment screen in Compose. It picks a required or optional view from the
 * onboarding component API and routes each button to a navigation through the attached host.
 * Arguments set by newInstance are read back from the bundle on every access. The host and the
 * auth listener come from the attaching context, and any navigation needing a missing host quietly
 * does nothing. Most actions show the onboarding loading indicator first. The warning dialog and
 * the bypass coroutine hide it again, but the navigating actions do not hide it here.
 */
package com.brivitra.patientengagement.authentication.fragments

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.fragment.app.Fragment
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.brivitra.patientengagement.authentication.R
import com.brivitra.patientengagement.authentication.enums.TwoFactorWorkflow
import com.brivitra.patientengagement.authentication.interfaces.AuthInteractionListener
import com.brivitra.patientengagement.authentication.models.TwoFactorInformation
import com.brivitra.patientengagement.authentication.utilities.TwoFactorFragmentFactory
import com.brivitra.patientengagement.core.compat.getBundleValueCompat
import com.brivitra.patientengagement.core.compat.getSerializableCompat
import com.brivitra.patientengagement.core.component.ComponentAPIKey
import com.brivitra.patientengagement.core.component.ComponentAPIProvider
import com.brivitra.patientengagement.core.component.IComponentHost
import com.brivitra.patientengagement.core.component.IOnboardingComponentAPI
import com.brivitra.patientengagement.core.component.NavigationType
import com.brivitra.patientengagement.core.component.util.getApplicationAPI
import com.brivitra.patientengagement.core.session.UserContext
import com.brivitra.patientengagement.core.utilities.AlertUtil
import com.brivitra.patientengagement.core.utilities.broadcast.BroadcastManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.job
import kotlinx.coroutines.launch

class TwoFactorEnrollmentFragment : Fragment() {

    /**
     * Set in onAttach only when the context implements IComponentHost. While it is null, every
     * navigation in this class is skipped.
     */
    private var hostComponent: IComponentHost? = null
    /**
     * Used only by the bypass path, to finish with a successful result.
     */
    private var authListener: AuthInteractionListener? = null

    @Composable
    private fun composeContent() {
        Surface(modifier = Modifier.fillMaxSize()) {
            composeEnrollmentView()
        }
    }

    @Composable
    private fun composeEnrollmentView() {
        // Each callback is remembered with the fragment as its key, so recompositions pass the
        // same lambda instances to the views.
        val onEnrollRequired = remember(this) {{ onEnrollRequiredClicked() }}
        val onUpdateDemographics = remember(this) {{ onUpdateDemographicsClicked() }}
        val onOptionalEnroll = remember(this) {{ onOptionalEnrollClicked() }}
        val onCancel = remember(this) {{ onCancelClicked() }}
        // The label and the click are derived from the same flag, so the views get both of them or
        // neither. A null TwoFactorInformation counts as no bypass.
        val exemptionLabel = if (getTwoFactorInformation()?.allowBypassExemption == true){
            getString(R.string.wp_two_factor_exemption_label)
        }else{
            null
        }
        val exemptionClick = if (getTwoFactorInformation()?.allowBypassExemption == true){
            remember(this) { { onBypassClicked() } }
        }else {
            null
        }
        val enrollmentComponentAPI = ComponentAPIProvider.getComponentAPI(
            ComponentAPIKey.Onboarding, IOnboardingComponentAPI::class.java)
        // Without the onboarding API nothing is drawn. The effect runs once and tries to replace
        // this screen with the next-step fragment, which needs both the host and the two-factor
        // information.
        if (enrollmentComponentAPI == null) {
            LaunchedEffect(Unit) { navigateToReplacement() }
            return
        }
        if (isEnrollmentRequired()) {
            enrollmentComponentAPI.TwoFactorEnrollmentRequiredView(
                onEnrollRequired,
                onUpdateDemographics,
                onCancel,
                exemptionLabel,
                exemptionClick
            )
        } else {
            // The optional view gets the opt-in callback, while the required view gets the cancel
            // callback in that position.
            enrollmentComponentAPI.TwoFactorEnrollmentOptionalView(
                onEnrollRequired,
                onUpdateDemographics,
                onOptionalEnroll,
                exemptionLabel,
                exemptionClick
            )
        }
    }

    /**
     * Returns null when the fragment has no arguments. The value is read fresh from the bundle on
     * each call.
     */
    private fun getTwoFactorInformation(): TwoFactorInformation? {
        return arguments?.let { it.getSerializableCompat("twoFactorInformation", TwoFactorInformation::class.java) }
    }

    private fun getUserContext(): UserContext? {
        return arguments?.let { it.getBundleValueCompat("userContext", UserContext::class.java) }
    }

    private fun onEnrollRequiredClicked() {
        startEnrollmentFlow()
    }

    /**
     * Despite its name, this can still end in the enrollment workflow when a demographics update
     * is not allowed.
     */
    private fun onUpdateDemographicsClicked() {
        proceedWithEnrollment()
    }

    private fun onOptionalEnrollClicked() {
        showEnrollmentWarning()
    }

    private fun onCancelClicked() {
        cancelTwoFactorFlow()
    }

    private fun onBypassClicked() {
        // The context is captured before launching, so the finally block can hide the indicator
        // without calling requireContext on a fragment that may have detached.
        val context = requireContext()
        showLoadingIndicator(context)
        // Runs on the main thread, tied to the process lifecycle so it outlives this fragment's view
        CoroutineScope(
            Dispatchers.Main + SupervisorJob(ProcessLifecycleOwner.get().lifecycleScope.coroutineContext.job)
        ).launch {
            try {
                // A missing user context ends the coroutine early, but the finally block still
                // hides the indicator.
                val userContext = getUserContext() ?: return@launch
                val result = TwoFactorFragmentFactory.exemptUserFromSecondaryValidation(context, userContext)
                // A null or false result leaves the user on this screen, with no message from this
                // code.
                if (result == true){
                    authListener?.finishWithResult(true, false)
                }
            } finally {
                // Runs on every exit, including an exception thrown by the exemption call.
                hideLoadingIndicator(context)
            }
        }
    }

    /**
     * Shows the indicator, then goes to the demographics update if the information allows it for
     * this user context, and otherwise to the enrollment workflow. A null TwoFactorInformation
     * fails the check and falls through.
     */
    private fun proceedWithEnrollment() {
        showLoadingIndicator(requireContext())
        val twoFactorInfo = getTwoFactorInformation()
        if(twoFactorInfo?.canUpdateDemographics(getUserContext()) == true){
            navigateToDemographicsUpdate()
            return
        }
        navigateToEnrollmentWorkflow()
    }

    private fun navigateToEnrollmentWorkflow() {
        val twoFactorInformation = getTwoFactorInformation()
        // If the host or the information is missing, nothing navigates and the indicator shown by
        // proceedWithEnrollment stays up.
        if(hostComponent != null && twoFactorInformation != null ){
            val fragment = TwoFactorFragmentFactory.createFragment(
                getUserContext(),
                TwoFactorWorkflow.ENROLLMENT,
                twoFactorInformation
            )
            hostComponent?.navigateTo(fragment, NavigationType.DRILLDOWN)
        }
    }

    /**
     * Missing information counts as required. For example, isTwoFactorRequired false with
     * allowOptIn() true gives the optional view, while allowOptIn() false gives required whatever
     * the other flag says.
     */
    private fun isEnrollmentRequired(): Boolean {
        return getTwoFactorInformation()?.let {
            if(it.isTwoFactorRequired){
                // Because let is inline, this return exits isEnrollmentRequired itself, not just
                // the lambda.
                return true
            }
            !it.allowOptIn()
        } ?: run {
            true
        }
    }

    /**
     * Needs only the host, not the two-factor information. DeliveryOptionsFragment receives null
     * as its third argument.
     */
    private fun navigateToEnrollment() {
        if (hostComponent != null){
            hostComponent?.navigateTo(
                DeliveryOptionsFragment.newInstance(
                    getUserContext(),
                    TwoFactorWorkflow.ENROLLMENT,
                    null
                ),
                NavigationType.DRILLDOWN
            )
        }
    }

    /**
     * The indicator stays up while the alert is open. Cancel and dismiss hide it, and confirm
     * replaces the screen instead.
     */
    private fun showEnrollmentWarning() {
        val context = requireContext()
        showLoadingIndicator(context)
        AlertUtil.makeAlert(
            context,
            getUserContext(),
            getString(R.string.wp_two_factor_enrollment_warning_title),
            getString(R.string.wp_two_factor_enrollment_warning_message),
            true
        ).apply {
            this.setNegativeButton(getString(R.string.wp_two_factor_enrollment_warning_cancel_button)) { dialog, which ->
                onWarningCancelled(
                    context,
                    dialog,
                    which
                )
            }
            this.setPositiveButton(getString(R.string.wp_two_factor_enrollment_warning_confirm_button)) { _, _ ->
                onWarningConfirmed()
            }
            this.setOnDismissListener {
               onWarningDismissed(context, it)
            }
        }.run {
            // The alert is delivered through the host as an ALERT navigation. Without a host it
            // never appears, and the indicator shown above is not hidden.
            hostComponent?.navigateTo(this, NavigationType.ALERT)
        }
    }

    private fun onWarningDismissed(context: Context, di: DialogInterface) {
        hideLoadingIndicator(context)
    }

    private fun onWarningCancelled(context: Context, dialog: DialogInterface, which: Int) {
        hideLoadingIndicator(context)
    }

    private fun onWarningConfirmed() {
        navigateToReplacement()
    }

    /**
     * REPLACEMENT swaps this screen for the next step instead of stacking on it. This is the
     * shared target of both the warning's confirm button and the missing-API case.
     */
    private fun navigateToReplacement() {
        if (hostComponent != null && getTwoFactorInformation() != null){
            hostComponent?.navigateTo(
                TwoFactorNextStepFragment.newInstance(getUserContext(), TwoFactorWorkflow.ENROLLMENT),
                NavigationType.REPLACEMENT
            )
        }
    }

    private fun navigateToDemographicsUpdate() {
        // The two-factor information is passed on, so the opt-in screen works from the same
        // arguments as this one.
        if(hostComponent != null && getTwoFactorInformation() != null){
            hostComponent?.navigateTo(
                TwoFactorOptInFragment.newInstance(
                    getUserContext(),
                    getTwoFactorInformation(),
                    TwoFactorWorkflow.ENROLLMENT
                ),
                NavigationType.DRILLDOWN
            )
        }
    }

    private fun startEnrollmentFlow() {
        showLoadingIndicator(requireContext())
        navigateToEnrollment()
    }

    /**
     * Broadcasts that the workflow ended incomplete because the user cancelled. It then relaunches
     * the app through the application API when one is available.
     */
    private fun cancelTwoFactorFlow() {
        val intent = Intent("com.brivitra.patientengagement.authentication.broadcast.IAuthenticationComponentAPI#ACTION_TWO_FACTOR_COMPLETE")
        intent.putExtra("IAuthenticationComponentAPI#EXTRA_TWO_FACTOR_WORKFLOW_COMPLETE", false)
        intent.putExtra("IAuthenticationComponentAPI#EXTRA_TWO_FACTOR_USER_CANCELED", true)
        BroadcastManager.sendBroadcast(requireContext(), intent)
        getApplicationAPI()?.launchApp(requireContext())
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ):ComposeView {
        return ComposeView(requireContext()).apply {
            // The composition is disposed along with the view tree's lifecycle, so it lasts
            // exactly as long as this fragment's view.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent {
                composeContent()
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // as? leaves each field null when the context does not implement that interface, instead
        // of throwing.
        hostComponent = context as? IComponentHost
        authListener = context as? AuthInteractionListener
    }

    companion object {

        @JvmStatic
        fun newInstance(context: UserContext?, info: TwoFactorInformation?): TwoFactorEnrollmentFragment {
            return TwoFactorEnrollmentFragment().apply {
                arguments = Bundle().apply {
                    putParcelable("userContext", context)
                    putSerializable("twoFactorInformation", info)
                }
            }
        }

        /**
         * Both indicator helpers look up the onboarding API on each call and do nothing when it is
         * unavailable.
         */
        private fun showLoadingIndicator(context: Context) {
            ComponentAPIProvider.getComponentAPI(ComponentAPIKey.Onboarding, IOnboardingComponentAPI::class.java)
                ?.showOnboardingLoadingIndicator(context)
        }

        private fun hideLoadingIndicator(context: Context) {
            ComponentAPIProvider.getComponentAPI(ComponentAPIKey.Onboarding, IOnboardingComponentAPI::class.java)
                ?.hideOnboardingLoadingIndicator(context)
        }
    }
}
