package com.brivitra.patientengagement.core.onboarding;

/**
 * Navigation requests from an OnboardingPageFragment to the view that holds the pages.
 */
public interface IOnboardingPageFragmentListener {

    /**
     * Moves to the next page.
     */
    void next();

    /**
     * Moves to the previous page, or ends onboarding from the first page.
     */
    void goToPreviousPage();

    /**
     * Ends onboarding and tells the onboarding listeners.
     */
    void notifyOnboardingComplete(boolean onboardingActionCompleted);
}
