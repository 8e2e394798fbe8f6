package com.brivitra.patientengagement.core.extensions

import android.view.View
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.ViewCompat

/**
 * Sets a window insets listener on this view.
 */
fun View.setWindowInsetsListener(listener: OnApplyWindowInsetsListener) {
    // Goes through ViewCompat so the listener works across API levels; it replaces any listener
    // set before.
    ViewCompat.setOnApplyWindowInsetsListener(this, listener)
}
