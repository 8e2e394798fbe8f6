/*
 * Runs a mid-login activity that fetches the organization's terms as HTML, shows them in a WebView
 * inside the onboarding step layout, and reports the user's choice by broadcast before closing.
 * termsText is the Compose state shared by the fetch callback and the step UI. It starts null,
 * which hides the web view and makes Accept do nothing, until the fetch result fills it. Each exit
 * goes through finishWorkflow, which sends the result broadcast and then finishes.
 */
package com.brivitra.patientengagement.onboarding.views

import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import com.brivitra.patientengagement.core.compat.getSerializableExtraCompat
import com.brivitra.patientengagement.core.component.IOnboardingComponentAPI
import com.brivitra.patientengagement.core.component.util.getMyChartRefAPI
import com.brivitra.patientengagement.core.compose.button.TernaryPriority
import com.brivitra.patientengagement.core.general.CoreActivity
import com.brivitra.patientengagement.core.utilities.broadcast.BroadcastManager
import com.brivitra.patientengagement.onboarding.R
import com.brivitra.patientengagement.onboarding.util.OnboardingLoadingUtil

/**
 * Mid-login step that shows the organization's terms and conditions. Accepting them or declining
 * them ends the step with the result LoginHelper waits for.
 */
internal class OrgTermsConditionsView : CoreActivity() {

    /**
     * Steps shown as progress dots, passed in by the caller; when they are absent, the step shows
     * a single dot for itself.
     */
    private var progressDots: List<IOnboardingComponentAPI.OnboardingStep>? = null

    // The terms text (HTML) once loaded; null while it is loading.
    private val termsText = mutableStateOf<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Read as Serializable and cast to the list of steps; a missing extra gives null.
        progressDots = intent.getSerializableExtraCompat(
            "IOnboardingComponentAPI#EXTRA_MID_LOGIN_PROGRESS_DOTS",
            java.io.Serializable::class.java
        ) as List<IOnboardingComponentAPI.OnboardingStep>?
        setContent {
            Surface(modifier = Modifier.fillMaxSize()) {
                TermsStep()
            }
        }
        // The content is set first so the step has a screen while the fetch runs. Without the
        // reference API the terms cannot be fetched, so the step ends as declined.
        val myChartRefApi = getMyChartRefAPI() ?: return finishWorkflow(false)
        // A failed fetch also declines. Success sets termsText, which recomposes TermsStep and
        // loads the WebView.
        myChartRefApi.fetchOrgTerms(true, object : IOnboardingComponentAPI.IOnGetOrgTermsConditionsListener {
            override fun onSucceeded(data: String) {
                termsText.value = data
            }

            override fun onFailed() {
                finishWorkflow(false)
            }
        })
    }

    @Composable
    private fun TermsStep() {
        val context = LocalContext.current
        // Reading the state here makes this composable recompose when the fetch stores the text.
        val text = termsText.value
        val details = IOnboardingComponentAPI.OnboardingDetails(
            currentStep = IOnboardingComponentAPI.OnboardingStep.ORG_TERMS_CONDITIONS,
            onboardingSteps = progressDots ?: listOf(IOnboardingComponentAPI.OnboardingStep.ORG_TERMS_CONDITIONS),
            headerTitle = context.getString(R.string.wp_onboarding_org_terms_title),
            minimalHeader = true,
            bodyContentView = {
                if (text != null) {
                    // factory makes the WebView, and update loads the terms HTML into it as UTF-8
                    // text with no base URL.
                    AndroidView(
                        factory = { WebView(it) },
                        update = { it.loadDataWithBaseURL(null, text, "text/html", "UTF-8", null) }
                    )
                }
            },
            positiveButtonText = context.getString(R.string.wp_onboarding_org_terms_accept_button),
            negativeButtonText = context.getString(R.string.wp_onboarding_org_terms_decline_button),
            positiveButtonAction = { if (termsText.value != null) acceptTerms() },
            negativeButtonAction = { finishWorkflow(false) },
            systemBackButtonAction = { finishWorkflow(false) },
            negativeButtonPriority = TernaryPriority.Secondary,
            showProgressIndicator = true
        )
        OnboardingWorkflowStepView(details)
    }

    /**
     * Shows the busy indicator during the accept call and hides it on both outcomes before
     * reporting. A failed accept ends the step as declined, with no retry.
     */
    private fun acceptTerms() {
        val myChartRefApi = getMyChartRefAPI() ?: return finishWorkflow(false)
        OnboardingLoadingUtil.showLoadingIndicator(this)
        myChartRefApi.acceptOrgTerms(object : IOnboardingComponentAPI.IOnAcceptOrgTermsConditionsListener {
            override fun onSucceeded() {
                OnboardingLoadingUtil.hideLoadingIndicator(this@OrgTermsConditionsView)
                finishWorkflow(true)
            }

            override fun onFailed() {
                OnboardingLoadingUtil.hideLoadingIndicator(this@OrgTermsConditionsView)
                finishWorkflow(false)
            }
        })
    }

    /**
     * Reports the outcome to the login workflow; anything but acceptance cancels the login.
     */
    private fun finishWorkflow(accepted: Boolean) {
        // The action and extra names must match what the login side listens for; the accepted flag
        // travels as the boolean extra.
        val intent = Intent("com.brivitra.patientengagement.authentication.broadcast.IAuthenticationComponentAPI#ACTION_TERMS_AND_CONDITIONS_COMPLETE")
        intent.putExtra("IAuthenticationComponentAPI#EXTRA_TERMS_AND_CONDITIONS_WORKFLOW_COMPLETE", accepted)
        BroadcastManager.sendBroadcast(this, intent)
        // The activity closes right after the broadcast, whatever the outcome.
        finish()
    }
}
