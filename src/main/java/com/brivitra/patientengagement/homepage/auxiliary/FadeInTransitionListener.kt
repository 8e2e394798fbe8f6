/*
 * Fades three views in from fully transparent when a transition starts. The end, cancel, pause and
 * resume callbacks do nothing.
 */
package com.brivitra.patientengagement.homepage.auxiliary

import android.transition.Transition
import android.view.View

internal class FadeInTransitionListener(primaryProblemTextView: View, detailsView: View, actionButtonControl: View) : Transition.TransitionListener {
    private val problemTextView: View = primaryProblemTextView
    private val detailsView: View = detailsView
    private val actionButtonView: View = actionButtonControl

    override fun onTransitionEnd(transition: Transition) {}

    /**
     * Each view is reset to alpha 0 first, so its fade starts from invisible even if it was
     * visible before. The three 150 ms fades run side by side, because animate() starts on its own
     * without a start call.
     */
    override fun onTransitionStart(transition: Transition) {
        problemTextView.alpha = 0f
        problemTextView.animate().alpha(1f).setDuration(150)
        detailsView.alpha = 0f
        detailsView.animate().alpha(1f).setDuration(150)
        actionButtonView.alpha = 0f
        actionButtonView.animate().alpha(1f).setDuration(150)
    }

    override fun onTransitionCancel(transition: Transition) {}

    override fun onTransitionPause(transition: Transition) {}

    override fun onTransitionResume(transition: Transition) {}
}
