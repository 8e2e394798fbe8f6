package com.brivitra.patientengagement.onboarding.service

import kotlin.time.Duration
import kotlin.time.Duration.Companion.days

/**
 * How long after a privacy policy update the user is prompted to acknowledge it.
 */
internal object PromptInterval {
    fun getInterval(): Duration = 30.days
}
