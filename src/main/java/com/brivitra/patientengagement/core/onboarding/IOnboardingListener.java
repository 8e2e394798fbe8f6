package com.brivitra.patientengagement.core.onboarding;

/**
 * Called when onboarding ends. onboardingActionCompleted is false when the last page's next button
 * finishes the flow (see OnboardingPageFragment.onNextClicked).
 */
public interface IOnboardingListener {
    void onOnboardingComplete(boolean onboardingActionCompleted);
}
