/*
 * Starts coroutines in the process-wide lifecycle scope, so launched work is bound to the
 * application process lifecycle rather than to a single screen or view.
 */
package com.brivitra.patientengagement.core.mychartweb

import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal fun launchCoroutine(block: suspend CoroutineScope.() -> Unit) = newCoroutine(block)

// Runs the block in the process-wide lifecycle scope.
private fun newCoroutine(block: suspend CoroutineScope.() -> Unit): Job {
    return ProcessLifecycleOwner.get().lifecycleScope.launch {
        block()
    }
}
