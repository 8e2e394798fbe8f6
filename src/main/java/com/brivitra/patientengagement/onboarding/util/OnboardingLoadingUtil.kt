/*
 * Turns loading and button-state requests into app broadcasts sent through BroadcastManager, each
 * an intent with a fixed action and one boolean extra. Show and hide share one action with true or
 * false, and so do enable and disable, so a listener learns the new state from the extra alone.
 * The permission callbacks are aliases for show and hide, so calls should come in
 * start-then-finish pairs.
 */
package com.brivitra.patientengagement.onboarding.util

import android.content.Context
import android.content.Intent
import com.brivitra.patientengagement.core.utilities.broadcast.BroadcastManager

/**
 * Sends the broadcasts that OnboardingLoadingIndicatorReceiver and
 * OnboardingEnablePositiveButtonReceiver apply to the onboarding step on screen.
 */
internal object OnboardingLoadingUtil {
    /**
     * These action and extra strings must match what the receiving side listens for and reads;
     * changing one side alone stops the updates.
     */
    private const val ACTION_LOADING_INDICATOR =
        "com.brivitra.patientengagement.onboarding.broadcast.OnboardingLoadingIndicatorBroadcastReceiver#ACTION_TOGGLE_ONBOARDING_LOADING_INDICATOR"
    private const val EXTRA_LOADING_INDICATOR_STATE =
        "OnboardingLoadingIndicatorBroadcastReceiver#EXTRA_LOADING_INDICATOR_STATE"
    private const val ACTION_ENABLE_POSITIVE_BUTTON =
        "com.brivitra.patientengagement.onboarding.broadcast.OnboardingEnablePositiveButtonBroadcastReceiver#ACTION_ENABLE_ONBOARDING_POSITIVE_BUTTON"
    private const val EXTRA_ENABLE_POSITIVE_BUTTON =
        "OnboardingEnablePositiveButtonBroadcastReceiver#EXTRA_ENABLE_POSITIVE_BUTTON"

    fun showLoadingIndicator(context: Context) = sendLoadingIndicatorState(context, true)

    fun hideLoadingIndicator(context: Context) = sendLoadingIndicatorState(context, false)

    fun enablePositiveButton(context: Context) = sendPositiveButtonState(context, true)

    fun disablePositiveButton(context: Context) = sendPositiveButtonState(context, false)

    /** The step's buttons show as busy while a permission request is on screen. */
    fun onPermissionRequestStarted(context: Context) = showLoadingIndicator(context)

    /**
     * This hides the indicator whatever turned it on, since it sends the same broadcast as
     * hideLoadingIndicator.
     */
    fun onPermissionRequestFinished(context: Context) = hideLoadingIndicator(context)

    private fun sendLoadingIndicatorState(context: Context, isLoading: Boolean) {
        BroadcastManager.sendBroadcast(
            context,
            Intent(ACTION_LOADING_INDICATOR).putExtra(EXTRA_LOADING_INDICATOR_STATE, isLoading)
        )
    }

    private fun sendPositiveButtonState(context: Context, isEnabled: Boolean) {
        BroadcastManager.sendBroadcast(
            context,
            Intent(ACTION_ENABLE_POSITIVE_BUTTON).putExtra(EXTRA_ENABLE_POSITIVE_BUTTON, isEnabled)
        )
    }
}
