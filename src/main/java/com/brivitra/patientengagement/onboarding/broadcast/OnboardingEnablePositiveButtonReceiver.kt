package com.brivitra.patientengagement.onboarding.broadcast

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.compose.runtime.MutableState
import com.brivitra.patientengagement.core.utilities.broadcast.intentFilterForAction

/**
 * A broadcast receiver that enables or disables the positive button on the onboarding dialog based on what is received. Construct with a mutable state containing a
 * boolean indicating whether the positive button should be enabled on the onboarding dialog. [createIntentFilter] can be used to construct the intent filter
 * the receiver must be registered with.
 */
internal class OnboardingEnablePositiveButtonReceiver(private val enablePositiveButton: MutableState<Boolean>) : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        // Every broadcast overwrites the state. A null intent or a missing extra yields false, so
        // the button is disabled rather than left as it was.
        enablePositiveButton.value = intent?.getBooleanExtra(
            "OnboardingEnablePositiveButtonBroadcastReceiver#EXTRA_ENABLE_POSITIVE_BUTTON",
            false
        ) ?: false
    }

    companion object Factory {
        fun createIntentFilter(): IntentFilter {
            // Senders must broadcast this exact action string, or this receiver never runs.
            return intentFilterForAction(
                "com.brivitra.patientengagement.onboarding.broadcast.OnboardingEnablePositiveButtonBroadcastReceiver#ACTION_ENABLE_ONBOARDING_POSITIVE_BUTTON"
            )
        }
    }
}
