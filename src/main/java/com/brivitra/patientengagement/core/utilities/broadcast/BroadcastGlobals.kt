package com.brivitra.patientengagement.core.utilities.broadcast

import android.content.Intent
import android.content.IntentFilter

/**
 * The action of a received broadcast or launch [intent]; "" when there is none.
 */
fun getBroadcastAction(intent: Intent?): String = intent?.action ?: ""

/**
 * An [IntentFilter] that matches each of [actions].
 */
fun createIntentFilter(actions: List<String>?): IntentFilter =
    IntentFilter().apply { actions?.forEach { addAction(it) } }

/**
 * An [IntentFilter] that matches [action].
 */
fun intentFilterForAction(action: String): IntentFilter = IntentFilter(action)
