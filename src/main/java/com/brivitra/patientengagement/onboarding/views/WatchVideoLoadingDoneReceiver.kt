/*
 * Clears a shared Compose loading flag whenever a broadcast arrives.
 */
package com.brivitra.patientengagement.onboarding.views

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.compose.runtime.MutableState

internal class WatchVideoLoadingDoneReceiver(
    private val loadingState: MutableState<Boolean>
) : BroadcastReceiver() {
    
    override fun onReceive(context: Context?, intent: Intent?) {
        // Context and intent are ignored; any delivered broadcast resets the flag.
        loadingState.value = false
    }
}
