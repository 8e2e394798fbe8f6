package com.brivitra.patientengagement.authentication.login.fragments

import com.brivitra.patientengagement.authentication.login.models.OrganizationLogin
import com.brivitra.patientengagement.authentication.login.utilities.IOrganizationUpdateListener

import java.util.concurrent.atomic.AtomicBoolean

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

/**
 * Resumes the continuation the first time an organization is updated.
 * @property isResumed Whether or not the continuation has been resumed yet.
 * @property continuation -> Func to call to finish the coroutine call
 */
private class PhonebookUpdateListener( val isResumed:AtomicBoolean, val continuation:Continuation<Unit>):
    IOrganizationUpdateListener {
    override fun onOrgUpdated(organization: OrganizationLogin) {
        // compareAndSet lets only the first update resume, even when updates repeat or arrive on
        // several threads; a second resume would throw.
        if (isResumed.compareAndSet(false, true)) {
            continuation.resume(Unit)
        }
    }
}
