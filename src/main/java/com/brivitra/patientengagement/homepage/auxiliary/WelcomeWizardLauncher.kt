/*
 * Decides on a background thread whether to ask for the welcome wizard, then broadcasts that
 * request on the main thread. launchWizardCheck starts the work in the caller's scope.
 * showWelcomeWizardIfRequired awaits isWelcomeWizardRequired, which checks organization features
 * and then asks the server through a callback request that is turned into a suspension. A missing
 * organization, a missing user context, a request error or a null response all count as not
 * required, so no broadcast is sent.
 */
package com.brivitra.patientengagement.homepage.auxiliary

import android.content.Context
import com.brivitra.patientengagement.core.session.ContextProvider
import com.brivitra.patientengagement.core.session.SupportedFeature
import com.brivitra.patientengagement.core.utilities.broadcast.BroadcastManager
import com.brivitra.patientengagement.homepage.auxiliary.webservice.IsWelcomeWizardRequiredResponse
import com.brivitra.patientengagement.homepage.auxiliary.webservice.WelcomeWizardServices
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object WelcomeWizardLauncher {
    /**
     * Launch the welcome wizard if the org supports
     * MyChart Central, and the server
     * responds that a Welcome Wizard is required.
     * Requirements:
     *      1. You are loggedIn.
     *      2. Central DTC is NOT enabled.
     *
     */
    private suspend fun showWelcomeWizardIfRequired(context: Context) {
        if (!isWelcomeWizardRequired()) {
            return
        }

        // The broadcast is sent on the main dispatcher, while the check itself ran on IO.
        withContext(Dispatchers.Main) {
            BroadcastManager.sendBroadcastAction(
                context,
                "com.brivitra.patientengagement.homepage.broadcast.HomePageComponentAPI#ACTION_SHOULD_LAUNCH_WELCOME_WIZARD_FOR_UNLINKED"
            )
        }
    }

    /** Is the Welcome Wizard required? */
    private suspend fun isWelcomeWizardRequired(): Boolean = withContext(Dispatchers.IO) {
        val organization = ContextProvider.getInstance().organizationContext?.organization
        val isCentral = organization?.isFeatureAvailable(SupportedFeature.MYCHART_CENTRAL) ?: false
        val isCentralDtc = organization?.isFeatureAvailable(SupportedFeature.MYCHART_CENTRAL_DTC) ?: false
        // The organization must support MYCHART_CENTRAL and must not support MYCHART_CENTRAL_DTC.
        // If both are available, the result is false.
        if (organization == null || !isCentral || isCentralDtc) {
            return@withContext false
        }

        val user = ContextProvider.getInstance().organizationContext?.users?.firstOrNull()
        val userContext = ContextProvider.getInstance().getUserContext(organization, user) ?: return@withContext false

        // The coroutine stays suspended until the complete or error listener resumes it with a
        // Boolean.
        suspendCoroutine<Boolean> { continuation ->
            WelcomeWizardServices.getInstance().createWelcomeWizardRequest(userContext)
                .setCompleteListener {
                    val response = it as IsWelcomeWizardRequiredResponse?
                    continuation.resume(response?.isRequired() ?: false)
                }.setErrorListener {
                    continuation.resume(false)
                }.run()
        }
    }

    /** Launch the wizard for unlinked(but logged in) users */
    @JvmStatic
    fun launchWizardCheck(scope: CoroutineScope, context: Context) {
        // The check's lifetime follows the scope passed in by the caller.
        scope.launch {
            showWelcomeWizardIfRequired(context)
        }
    }
}
