/*
 * Bridges a ValueCallback<Boolean> to a coroutine: any received value, even null or false, resumes
 * with Unit.
 */
package com.brivitra.patientengagement.core.mychartweb

import android.webkit.ValueCallback
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class CookieClearCallback(
    private val continuation: Continuation<Unit>
) : ValueCallback<Boolean> {
    override fun onReceiveValue(value: Boolean?) {
        continuation.resume(Unit)
    }
}
