/*
 * Ends the lifetime of two broadcast receivers together: when Compose disposes the effect that
 * returned this object, both are unregistered.
 */
package com.brivitra.patientengagement.onboarding.views

import android.content.BroadcastReceiver
import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import com.brivitra.patientengagement.core.utilities.broadcast.BroadcastManager

/**
 * Helper class to unregister the button receivers.
 */
internal class ButtonReceiversDisposable(
    private val context: Context,
    private val loadingIndicatorReceiver: BroadcastReceiver,
    private val buttonStateReceiver: BroadcastReceiver
) : DisposableEffectResult {
    /**
     * Both receivers go through the same context they were registered with, in registration order.
     */
    override fun dispose() {
        BroadcastManager.unregisterReceiver(context, loadingIndicatorReceiver)
        BroadcastManager.unregisterReceiver(context, buttonStateReceiver)
    }
}
