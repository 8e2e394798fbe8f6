package com.brivitra.patientengagement.core.mychartweb

import android.content.Context

/**
 * Handles the clearing of current session state.
 */
internal object SessionSetupStep {
    
    /**
     * Clears the current session state and returns the result.
     * @param context Android context
     */
    suspend fun setupSessionForPatient(context: Context) =
        WebSessionManager.clearCurrentSessionState(context)
}
