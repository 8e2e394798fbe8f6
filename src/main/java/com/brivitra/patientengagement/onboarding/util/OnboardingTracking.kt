package com.brivitra.patientengagement.onboarding.util

import android.app.Activity
import android.view.accessibility.AccessibilityEvent

/**
 * Tells accessibility services that the onboarding activity now shows another page, so a screen
 * reader moves on to it after a button moved the pager.
 */
internal object OnboardingTracking {
    fun sendPageChangedAccessibilityEvent(activity: Activity) {
        activity.window?.decorView?.sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED)
    }
}
