package com.brivitra.patientengagement.onboarding.ui

import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.MutableCreationExtras
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.brivitra.patientengagement.core.component.util.getApplicationAPI
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn

/**
 * State of the welcome screens: the consent of each legal document the workflow offers and the
 * background of the welcome screen.
 */
class OnboardingWelcomeViewModel(workflow: Workflow) : ViewModel() {

    /** A legal document offered for consent and what to record once the user has consented. */
    class ConsentDocument(val documentUri: Uri, val onConsented: () -> Unit)

    /** The workflow that shows the welcome screens; a document that is not offered is null. */
    sealed class Workflow(val eula: ConsentDocument?, val privacyPolicy: ConsentDocument?) {
        /** The welcome step of the pre-login onboarding tour. */
        class Welcome(eula: ConsentDocument?, privacyPolicy: ConsentDocument?) : Workflow(eula, privacyPolicy)

        /** An updated EULA or privacy policy shown at launch. */
        class DocumentUpdate(eula: ConsentDocument?, privacyPolicy: ConsentDocument?) : Workflow(eula, privacyPolicy)
    }

    enum class BackgroundDisplayMode {
        Animated,
        Static
    }

    data class BackgroundState(
        val backgroundDisplayMode: BackgroundDisplayMode,
        val isContinueEnabled: Boolean,
        val showUpdatedText: Boolean
    )

    data class ConsentState(val hasUserConsent: Boolean)

    /** Consent to one document; onComplete records it when the workflow completes. */
    class DocumentConsent(document: ConsentDocument) {
        val documentUri: Uri = document.documentUri
        val onComplete: () -> Unit = document.onConsented
        private val mutableState = MutableStateFlow(ConsentState(hasUserConsent = false))
        val state: StateFlow<ConsentState> = mutableState

        fun setHasUserConsent(hasUserConsent: Boolean) {
            mutableState.value = ConsentState(hasUserConsent)
        }
    }

    val eulaState: DocumentConsent? = workflow.eula?.let { DocumentConsent(it) }
    val privacyState: DocumentConsent? = workflow.privacyPolicy?.let { DocumentConsent(it) }

    // A branded (locked) application shows its own logo instead of the animated background.
    private val backgroundDisplayMode =
        if (getApplicationAPI()?.isBrandedApp() == true) BackgroundDisplayMode.Static else BackgroundDisplayMode.Animated
    private val showUpdatedText = workflow is Workflow.DocumentUpdate

    /** Continuing is enabled once the user has consented to every document offered. */
    val backgroundState: StateFlow<BackgroundState> = combine(
        eulaState?.state ?: MutableStateFlow(ConsentState(true)),
        privacyState?.state ?: MutableStateFlow(ConsentState(true))
    ) { eula, privacy ->
        BackgroundState(backgroundDisplayMode, eula.hasUserConsent && privacy.hasUserConsent, showUpdatedText)
    }.stateIn(
        viewModelScope,
        SharingStarted.Eagerly,
        BackgroundState(backgroundDisplayMode, eulaState == null && privacyState == null, showUpdatedText)
    )

    companion object {
        private val WorkflowKey = object : CreationExtras.Key<Workflow> {}

        val factory = viewModelFactory {
            initializer { OnboardingWelcomeViewModel(requireNotNull(this[WorkflowKey])) }
        }

        fun createExtras(workflow: Workflow): CreationExtras =
            MutableCreationExtras().apply { set(WorkflowKey, workflow) }
    }
}
