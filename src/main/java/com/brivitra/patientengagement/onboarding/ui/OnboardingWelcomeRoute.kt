/*
 * Declares the serializable route object for navigating to the EULA screen.
 */
package com.brivitra.patientengagement.onboarding.ui

import kotlinx.serialization.Serializable

interface OnboardingWelcomeRoute {
    @Serializable
    data object EulaScreen
}
