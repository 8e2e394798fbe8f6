/*
 * Adapts IWebSessionEventListener to a coroutine by resuming the continuation with the isReady
 * value given to onQueueComplete.
 */
package com.brivitra.patientengagement.core.mychartweb

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class SessionReadyListener(
    private val continuation: Continuation<Boolean>
) : IWebSessionEventListener {
    override fun onQueueComplete(isReady: Boolean) {
        continuation.resume(isReady)
    }
}
