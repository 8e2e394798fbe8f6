package com.brivitra.patientengagement.onboarding.ui

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Navigation route for the welcome screen.
 */
@Serializable
@SerialName("com.brivitra.patientengagement.onboarding.ui.OnboardingWelcomeRoute.OnboardingWelcomeScreen")
data object OnboardingWelcomeScreen
