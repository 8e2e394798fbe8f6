package com.brivitra.patientengagement.onboarding.broadcast

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.compose.runtime.MutableState
import com.brivitra.patientengagement.core.utilities.broadcast.intentFilterForAction

/**
 * A broadcast receiver that toggles the loading indicator on the onboarding dialog based on what is received. Construct with a mutable state containing a boolean
 * indicating whether the loading indicator should be shown on the onboarding dialog. [createIntentFilter] can be used to construct the intent filter
 * the receiver must be registered with.
 */
internal class OnboardingLoadingIndicatorReceiver(private val showLoadingIcon: MutableState<Boolean>) : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        // Every broadcast overwrites the state. A null intent or a missing extra hides the
        // indicator rather than leaving it unchanged.
        showLoadingIcon.value = intent?.getBooleanExtra(
            "OnboardingLoadingIndicatorBroadcastReceiver#EXTRA_LOADING_INDICATOR_STATE",
            false
        ) ?: false
    }

    companion object Factory {
        fun createIntentFilter(): IntentFilter {
            // Senders must broadcast this exact action string and use the extra key above, or the
            // indicator stays hidden.
            return intentFilterForAction(
                "com.brivitra.patientengagement.onboarding.broadcast.OnboardingLoadingIndicatorBroadcastReceiver#ACTION_TOGGLE_ONBOARDING_LOADING_INDICATOR"
            )
        }
    }
}
