/*
 * Shows the consent flow for an updated EULA, privacy policy, or both, chosen by a serializable
 * mode extra that getIntent sets. onCreate builds one consent document for each needed part, each
 * with its own callback. It passes them to the nav host as a DocumentUpdate workflow and, on
 * completion, returns RESULT_OK and finishes. With no mode, the activity finishes at once without
 * calling setResult.
 */
package com.brivitra.patientengagement.onboarding

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import com.brivitra.patientengagement.core.compat.getSerializableExtraCompat
import com.brivitra.patientengagement.core.general.CoreActivity
import com.brivitra.patientengagement.onboarding.repository.EulaRepository
import com.brivitra.patientengagement.onboarding.repository.PrivacyPolicyRepository
import com.brivitra.patientengagement.onboarding.service.ExpirationChecker
import com.brivitra.patientengagement.onboarding.service.OnboardingStatusChecker
import com.brivitra.patientengagement.onboarding.ui.OnboardingWelcomeNavHost
import com.brivitra.patientengagement.onboarding.ui.OnboardingWelcomeViewModel

/**
 * Activity to show the document update flow when updated privacy policy or eula is required.
 */
class DocumentUpdateActivity: CoreActivity() {
    private fun getMode(): DocumentUpdateMode? =
        this.intent.getSerializableExtraCompat("mode", DocumentUpdateMode::class.java)

    /**
     * Type of document update that is required.
     */
    enum class DocumentUpdateMode {
        Eula,
        PrivacyPolicy,
        Both;

        // Both makes isEula and isPrivacyPolicy true, so it yields two documents.
        val isEula: Boolean get() = this == Eula || this == Both
        val isPrivacyPolicy: Boolean get() = this == PrivacyPolicy || this == Both
    }

    companion object {
        fun getIntent(context: Context?, documentUpdateMode: DocumentUpdateMode): Intent {
            return Intent(context, DocumentUpdateActivity::class.java).apply {
                // The key must match the "mode" that getMode reads, or onCreate finds no mode and
                // finishes.
                putExtra("mode", documentUpdateMode)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val mode = this.getMode()
        if(mode != null) {
            this.setContent {
                // The EULA document carries ExpirationChecker::recordRefreshTime as its callback
                // and is null when the mode doesn't need a EULA.
                val eula = if(mode.isEula) EulaRepository.buildEulaUri().let { uri -> OnboardingWelcomeViewModel.ConsentDocument(uri, ExpirationChecker::recordRefreshTime) } else null
                // The privacy document carries OnboardingStatusChecker::recordPrompt instead and
                // is null for Eula mode.
                val privacyStatement = if(mode.isPrivacyPolicy) PrivacyPolicyRepository.getPrivacyPolicyUri().let { uri -> OnboardingWelcomeViewModel.ConsentDocument(uri, OnboardingStatusChecker::recordPrompt) } else null

                val workflow = OnboardingWelcomeViewModel.Workflow.DocumentUpdate(eula, privacyStatement)

                // Only this completion callback sets RESULT_OK, so leaving the flow any other way
                // doesn't report success.
                OnboardingWelcomeNavHost(workflow, onWorkflowComplete = {
                    this@DocumentUpdateActivity.setResult(RESULT_OK)
                    this@DocumentUpdateActivity.finish()
                })
            }
        }
        else finish()
    }
}
