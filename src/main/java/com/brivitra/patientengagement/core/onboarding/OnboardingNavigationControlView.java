/*
 * Bottom bar of an onboarding page, with back, next, action and video buttons. The constructors
 * inflate the layout and route each button click to a notify method. Each notify method forwards
 * to the bound IOnboardingNavigationListener, or does nothing if none is bound. bind stores the
 * listener, gives back and video a secondary neutral style and sets the default titles. The page
 * then adjusts the bar through setPrimaryButton, the title setters and the show and hide methods.
 * Visibility changes go one way only: back can be hidden, while action and video can only be
 * shown.
 */
package com.brivitra.patientengagement.core.onboarding;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.brivitra.patientengagement.core.R;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.ui.buttons.ButtonTone;
import com.brivitra.patientengagement.core.ui.buttons.legacy.LegacyCoreButton;
import com.brivitra.patientengagement.core.ui.buttons.legacy.LegacyPriority;

public class OnboardingNavigationControlView extends LinearLayout {

    // Views
    private LegacyCoreButton backButton;
    /**
     * Gets a default title in bind, which a page replaces through setNextTitle.
     */
    private LegacyCoreButton nextButton;
    /**
     * No default title is set for it; it gets one only through setActionTitle.
     */
    private LegacyCoreButton actionButton;
    /**
     * Its clicks reach the listener as onVideoClicked.
     */
    private LegacyCoreButton playButton;


    // Private properties
    private IOnboardingNavigationListener listener;
    private UserContext userContext;

    public OnboardingNavigationControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public OnboardingNavigationControlView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    /**
     * Only back and play get a fixed style here; next and action keep their layout defaults until
     * setPrimaryButton or setNextButtonStyle change them.
     */
    private void applyDefaultStyles() {
        backButton.setPriority(LegacyPriority.SECONDARY);
        backButton.setTone(ButtonTone.NEUTRAL);
        playButton.setPriority(LegacyPriority.SECONDARY);
        playButton.setTone(ButtonTone.NEUTRAL);
    }

    /**
     * Must run before setPrimaryButton and the title setters. It resets back and play to secondary
     * and overwrites the next title with the default, so changes made earlier would be lost.
     */
    public void bind(UserContext userContext, IOnboardingNavigationListener listener) {
        this.userContext = userContext;
        this.listener = listener;
        applyDefaultStyles();
        setButtonTitles();
    }

    /**
     * The click handlers take the view but ignore it; each only calls its notify method.
     */
    private void onActionButtonClick(View v) {
        notifyActionClicked();
    }

    private void onBackButtonClick(View v) {
        notifyBackClicked();
    }

    private void onNextButtonClick(View v) {
        notifyNextClicked();
    }

    private void onPlayButtonClick(View v) {
        notifyPlayClicked();
    }

    /**
     * Clicks before bind, or after binding a null listener, are ignored.
     */
    private void notifyActionClicked() {
        if (listener == null) return;
        listener.onActionClicked();
    }

    private void notifyBackClicked() {
        if (listener == null) return;
        listener.onBackClicked();
    }

    private void notifyNextClicked() {
        if (listener == null) return;
        listener.onNextClicked();
    }

    private void notifyPlayClicked() {
        if (listener == null) return;
        listener.onVideoClicked();
    }

    /**
     * Sets only the text; the button stays hidden until showActionButton.
     */
    public void setActionTitle(String actionTitle) {
        actionButton.setText(actionTitle);
    }

    public void setNextTitle(String nextTitle) {
        nextButton.setText(nextTitle);
    }

    /**
     * The action button is left untitled here.
     */
    private void setButtonTitles() {
        backButton.setText(R.string.wp_core_onboarding_back);
        nextButton.setText(R.string.wp_core_onboarding_next);
        playButton.setText(R.string.wp_core_onboarding_how_to_video);
    }

    /**
     * Only raises the chosen button to PRIMARY and never lowers another. For example, BACK after
     * bind turns back from SECONDARY to PRIMARY while next keeps its style. The default branch
     * matches no current constant, and a null buttonType throws at the switch.
     */
    public void setPrimaryButton(OnboardingNavButtonType buttonType) {
        switch (buttonType) {
            case BACK:
                backButton.setPriority(LegacyPriority.PRIMARY);
                break;
            case NEXT:
                nextButton.setPriority(LegacyPriority.PRIMARY);
                break;
            case ACTION:
                actionButton.setPriority(LegacyPriority.PRIMARY);
                break;
            default:
                nextButton.setPriority(LegacyPriority.PRIMARY);
                break;
        }
    }

    /**
     * Overrides next's priority, including one set earlier by setPrimaryButton.
     */
    public void setNextButtonStyle(LegacyPriority priority, ButtonTone buttonTone) {
        nextButton.setPriority(priority);
        nextButton.setTone(buttonTone);
    }

    /**
     * Disables as well as hides, and no method here shows the button again.
     */
    public void hideBackButton() {
        backButton.setEnabled(false);
        backButton.setVisibility(View.GONE);
    }

    /**
     * Enables as well as shows, so the button fires clicks only after this call.
     */
    public void showActionButton() {
        actionButton.setEnabled(true);
        actionButton.setVisibility(View.VISIBLE);
    }

    public void showPlayButton() {
        playButton.setEnabled(true);
        playButton.setVisibility(View.VISIBLE);
    }

    private void initViews() {
        // Inflated with no parent, so the params below apply; the layout root must be a
        // LinearLayout for the cast.
        LinearLayout layout = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.wp_core_onboarding_navigation_control, null);
        this.addView(layout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        actionButton = layout.findViewById(R.id.wp_action_button);
        backButton = layout.findViewById(R.id.wp_back_button);
        nextButton = layout.findViewById(R.id.wp_next_button);
        playButton = layout.findViewById(R.id.wp_play_button);
        // Each click is routed through its own handler to the matching notify method.
        actionButton.setOnClickListener((View v) -> onActionButtonClick(v));
        backButton.setOnClickListener((View v) -> onBackButtonClick(v));
        nextButton.setOnClickListener((View v) -> onNextButtonClick(v));
        playButton.setOnClickListener((View v) -> onPlayButtonClick(v));
    }

    /**
     * The button type that is given the more prominent style.
     */
    public enum OnboardingNavButtonType {
        /**
         * The BACK button.
         */
        BACK,
        /**
         * The NEXT button.
         */
        NEXT,
        /**
         * The ACTION button.
         */
        ACTION,

    }
}
