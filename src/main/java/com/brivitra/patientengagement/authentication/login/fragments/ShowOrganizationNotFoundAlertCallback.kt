/*
 * Wraps a suspended coroutine's continuation as a no-argument callback that resumes it with Unit
 * when invoked.
 */
package com.brivitra.patientengagement.authentication.login.fragments

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

private class ShowOrganizationNotFoundAlertCallback(private val continuation: Continuation<Unit>) : () -> Unit {
    override fun invoke() {
        continuation.resume(Unit)
    }
}
