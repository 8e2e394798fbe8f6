/*
 * Callbacks fired by a page's navigation bar for its four buttons.
 */
package com.brivitra.patientengagement.core.onboarding;

public interface IOnboardingNavigationListener {

    void onActionClicked();

    void onBackClicked();

    void onNextClicked();

    void onVideoClicked();
}
