/*
 * Keeps a FadeInTransitionListener attached to the activity window's shared element reenter
 * transition. Contexts that are not an Activity are ignored by both methods.
 */
package com.brivitra.patientengagement.homepage.auxiliary

import android.app.Activity
import android.content.Context
import android.transition.Transition
import android.view.View

internal class TransitionListenerHolder {
    private var listener : FadeInTransitionListener? = null

    fun addListener(context: Context, primaryProblemTextView: View, detailsView: View, actionButtonControl: View) {
        if (context is Activity) {
            listener = FadeInTransitionListener(primaryProblemTextView, detailsView, actionButtonControl)
            // If the window has no reenter transition, the listener is still stored but never
            // runs.
            context.window.sharedElementReenterTransition?.addListener(listener)
        }
    }

    fun removeListener(context: Context) {
        if (context is Activity && listener != null) {
            context.window.sharedElementReenterTransition?.removeListener(listener)
            // Clearing the field makes a repeated removeListener call do nothing.
            listener = null
        }
    }
}
