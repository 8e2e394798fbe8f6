package com.brivitra.patientengagement.onboarding.service

import com.brivitra.patientengagement.core.component.IApplicationComponentAPI
import com.brivitra.patientengagement.core.component.util.getApplicationAPI
import com.brivitra.patientengagement.onboarding.repository.PrivacyPolicyRepository
import java.time.Clock
import java.time.ZoneOffset
import java.time.ZonedDateTime
import kotlin.time.toJavaDuration

/**
 * Evaluates whether the privacy policy prompt should be shown to the user.
 *
 * A prompt is shown if either:
 * - The privacy policy was updated after the user last acknowledged it and the
 *   configured prompt interval has elapsed since that policy update.
 * - An Epic-submitted policy update is newer than the one last recorded.
 */
internal object OnboardingStatusChecker {

    /**
     * Returns `true` if the Epic-submitted server type is supported and the policy
     * update instant from MyChart is newer than the last recorded one, or none was recorded.
     */
    private fun hasPendingSubmission(): Boolean {
        // This is null when the app API is absent, the server type is unsupported, or MyChart has
        // no instant. Each of these means nothing is pending.
        val epicPolicyUpdate =
            getApplicationAPI()?.takeIf { it.isEpicSubmittedApp(IApplicationComponentAPI.EpicSubmittedServerType.ANY) }
                ?.let { PrivacyPolicyRepository.getLastPolicyUpdateInstantFromMyChart() } ?: return false
        // With nothing recorded yet, any MyChart instant counts as pending.
        val lastPolicyUpdate =
            PrivacyPolicyRepository.lastRecordedPrivacyPolicyUpdateInstantEpicSubmitted ?: return true
        // Strict comparison, so an instant equal to the recorded one is already handled.
        return lastPolicyUpdate < epicPolicyUpdate
    }

    /**
     * Returns `true` if:
     * - The last privacy policy publication instant is provided, and
     * - The user never consented, OR the consent is older than the last publication
     *   and one prompt interval has passed since that publication.
     */
    private suspend fun computePromptDue(): Boolean {
        val lastPolicyUpdate = PrivacyPolicyRepository.getLastPrivacyPolicyUpdateInstant() ?: return false
        val lastDisplayed = PrivacyPolicyRepository.lastPrivacyPolicyConsentInstant ?: return true
        // The interval counts from the policy update, not from the last consent.
        val nextPrompt = lastPolicyUpdate.plus(PromptInterval.getInterval().toJavaDuration())
        return lastDisplayed < lastPolicyUpdate && ZonedDateTime.now(Clock.systemUTC()) > nextPrompt
    }

    /**
     * Records the current policy update instant from MyChart as the last recorded
     * Epic-submitted one, if the Epic-submitted server type is supported.
     */
    private fun clearPendingSubmission() {
        // This uses the same gate as hasPendingSubmission, so it records exactly the value that
        // check compares against. When the gate fails nothing is written and the earlier record
        // stays.
        val epicPolicyUpdate = getApplicationAPI()
            ?.takeIf { it.isEpicSubmittedApp(IApplicationComponentAPI.EpicSubmittedServerType.ANY) }
            ?.let { PrivacyPolicyRepository.getLastPolicyUpdateInstantFromMyChart() } ?: return
        PrivacyPolicyRepository.lastRecordedPrivacyPolicyUpdateInstantEpicSubmitted = epicPolicyUpdate
    }

    /**
     * Determines whether the privacy policy prompt should be shown.
     *
     * Returns `true` if the prompt is due or an Epic-submitted policy update is pending.
     */
    suspend fun shouldShowPrompt(): Boolean = computePromptDue() || hasPendingSubmission()

    /**
     * Records that the prompt has been shown, updating the consent timestamp
     * to the current UTC time and recording the Epic-submitted policy update.
     */
    fun recordPrompt() {
        // Stamping consent and recording the MyChart instant together clears both conditions of
        // shouldShowPrompt.
        PrivacyPolicyRepository.lastPrivacyPolicyConsentInstant = ZonedDateTime.now(ZoneOffset.UTC)
        clearPendingSubmission()
    }
}
