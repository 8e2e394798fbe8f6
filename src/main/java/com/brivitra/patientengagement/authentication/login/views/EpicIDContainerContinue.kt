package com.brivitra.patientengagement.authentication.login.views

import android.content.Context

import androidx.compose.runtime.MutableState

/**
 * Sets expansion state to indicate that the child EpicID composable should expand and request focus, and then calls the onContinueSelected callback.
 */
private suspend fun continueWithEpicId(onContinueSelected: (Context) -> Unit, context: Context, requestPasswordFocusOnExpansion: MutableState<Boolean>){
    // Set before the callback, so the expansion it triggers already sees the focus request.
    requestPasswordFocusOnExpansion.value = true
    onContinueSelected(context)
}
