package com.brivitra.patientengagement.core.mychartweb

/**
 * Listener told when the web session event queue has run all its events.
 */
fun interface IWebSessionEventListener {
    /**
     * @param result true when the last event succeeded and a session is active
     */
    fun onQueueComplete(result: Boolean)
}
