package com.brivitra.patientengagement.onboarding.service

import com.brivitra.patientengagement.core.component.util.getApplicationAPI
import com.brivitra.patientengagement.core.component.util.getMyChartRefAPI
import com.brivitra.patientengagement.onboarding.repository.EulaRepository
import java.time.Clock
import java.time.ZoneOffset
import java.time.ZonedDateTime
import kotlin.time.toJavaDuration

/**
 * Determines whether a user's EULA acceptance should be re-verified.
 *
 * Consent is considered stale once both conditions are met:
 * - The EULA was updated after the user last acknowledged it.
 * - At least one [RefreshInterval] has elapsed since that EULA update.
 */
internal object ExpirationChecker {

    /**
     * Determines whether the EULA screen should be presented to the user.
     *
     * Returns `false` if an active session exists or no EULA update time is known.
     * Returns `true` if the EULA was never acknowledged, or if it was updated after
     * the last acknowledgment and the configured refresh interval has elapsed since that update.
     */
    suspend fun shouldRefresh(): Boolean {
        // Debug mode or completed onboarding skips the check before any repository read. A missing
        // API counts as false.
        if (hasActiveSession()) return false

        val lastEulaUpdate = EulaRepository.resolveLastEulaUpdateInstant() ?: return false
        val lastRefresh = EulaRepository.lastEulaConsentInstant ?: return true
        // Measured from the EULA update, not from the last consent. With a 30-day interval and an
        // update on day 0, a refresh is due only after day 30.
        val nextRefresh = lastEulaUpdate.plus(RefreshInterval.getInterval().toJavaDuration())

        // Both comparisons are strict. Consent at exactly the update instant counts as current,
        // and a time exactly equal to nextRefresh is not yet due.
        return lastRefresh < lastEulaUpdate && ZonedDateTime.now(Clock.systemUTC()) > nextRefresh
    }

    fun hasActiveSession(): Boolean {
        return getApplicationAPI()?.isDebugMode() == true ||
                getMyChartRefAPI()?.hasCompletedOnboarding() == true
    }

    /** Persists the current UTC time as the last EULA consent timestamp. */
    fun recordRefreshTime() {
        EulaRepository.lastEulaConsentInstant = ZonedDateTime.now(ZoneOffset.UTC)
    }
}
