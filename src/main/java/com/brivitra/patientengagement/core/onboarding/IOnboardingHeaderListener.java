package com.brivitra.patientengagement.core.onboarding;

/**
 * Receives the skip button click from the OnboardingHeaderView.
 */
public interface IOnboardingHeaderListener {
    void onSkipClicked();
}
