package com.brivitra.patientengagement.core.okhttp

import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException
import kotlin.coroutines.resumeWithException

/**
 * Suspends until the enqueued call completes. A failure is rethrown to the caller as the
 * IOException.
 */
suspend fun Call.executeAsync(): Response = suspendCancellableCoroutine { continuation ->
    enqueue(object : Callback {
        override fun onResponse(call: Call, response: Response) {
            continuation.resume(response, onCancellation = { 
                // The caller was cancelled and no longer needs the response,
                // so close it to free its resources.
                response.close()
            })
        }

        override fun onFailure(call: Call, e: IOException) {
            continuation.resumeWithException(e)
        }
    })
    continuation.invokeOnCancellation {
        this@executeAsync.cancel()
    }
}
