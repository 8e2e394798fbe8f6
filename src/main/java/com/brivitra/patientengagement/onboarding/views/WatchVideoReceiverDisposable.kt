/*
 * Unregisters the watch video receiver when Compose disposes the effect that returned this object.
 */
package com.brivitra.patientengagement.onboarding.views

import android.content.BroadcastReceiver
import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import com.brivitra.patientengagement.core.utilities.broadcast.BroadcastManager

/**
 * Helper class to unregister the watch video receiver.
 */
internal class WatchVideoReceiverDisposable(
    private val context: Context,
    private val receiver: BroadcastReceiver
) : DisposableEffectResult {
    /**
     * Uses the same context and receiver instance that were passed at registration.
     */
    override fun dispose() {
        BroadcastManager.unregisterReceiver(context, receiver)
    }
}
