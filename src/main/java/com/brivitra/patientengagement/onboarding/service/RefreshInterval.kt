package com.brivitra.patientengagement.onboarding.service

import kotlin.time.Duration
import kotlin.time.Duration.Companion.days

/**
 * How long after a EULA update the user is asked to consent again.
 */
internal object RefreshInterval {
    fun getInterval(): Duration = 30.days
}
