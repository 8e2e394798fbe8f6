package com.brivitra.patientengagement.authentication.login.fragments

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

/**
 * @property continuation -> Func to call to finish the coroutine call
 */
internal class OrganizationsPhonebookDoneCallback(val continuation: Continuation<Unit>):
    () -> Unit {

    /**
     * Must be invoked at most once; a second resume throws.
     */
    override fun invoke() {continuation.resume(Unit)}
}
