/*
 * Runs login workflows one at a time. launchWorkflow takes the mutex, waits for any earlier job,
 * then launches the new job inside the caller's coroutineScope, so the caller stays suspended
 * until that job finishes.
 */
package com.brivitra.patientengagement.authentication.login.fragments

import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class LoginWorkflowManager {
    var loginWorkflowJob: Job? = null
        private set
    val mutex = Mutex()

    fun clearWorkflow() {
        loginWorkflowJob = null
    }

    suspend fun launchWorkflow(function: suspend () -> Boolean) {
        coroutineScope {
            // The lock is released as soon as launch returns, before the job finishes, so a second
            // caller can take it meanwhile and then wait in join.
            mutex.withLock {
                loginWorkflowJob?.join()
                clearWorkflow()
                loginWorkflowJob = launch {
                    // A false result resets the stored job, while a true result leaves the
                    // finished job in place until the next launch or clearWorkflow.
                    if (!function()) {
                        clearWorkflow()
                    }
                }
            }
        }
    }
}
