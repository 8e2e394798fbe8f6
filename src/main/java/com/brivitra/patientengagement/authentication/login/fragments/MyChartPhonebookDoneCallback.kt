package com.brivitra.patientengagement.authentication.login.fragments

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

/**
 * @property continuation -> Func to call to finish the coroutine call
 */
private class MyChartPhonebookDoneCallback(private val continuation:Continuation<Unit>): () -> Unit {
    override fun invoke() {
        // A continuation resumes only once, so invoke this at most once.
        continuation.resume(Unit)
    }
}
