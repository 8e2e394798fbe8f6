/*
 * Bridges ValueCallback-based web APIs to coroutines: the suspend helper hands the caller's
 * function a callback that resumes the coroutine with the response, and the async variant wraps
 * that in a Deferred. A crash toast helper sits alongside.
 */
@file:JvmName("WebViewGlobals")

package com.brivitra.patientengagement.core.webview

import android.content.Context
import android.webkit.ValueCallback
import android.widget.Toast
import com.brivitra.patientengagement.core.R
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

suspend fun getValueFromWebFunctionCallback(function: (ValueCallback<Any>) -> Unit): Any? {
    // This never resumes if function never invokes the callback, and a second invocation throws
    // IllegalStateException.
    return suspendCoroutine { continuation ->
        val valueCallback = ValueCallback<Any> { response ->
            continuation.resume(response)
        }
        function(valueCallback)
    }
}

suspend fun getValueFromWebFunctionCallbackAsync(
    function: (ValueCallback<Any>) -> Unit
): Deferred<Any?> {
    return coroutineScope {
        async {
            getValueFromWebFunctionCallback(function)
        }
    }
}

/**
 * Shows a generic message that the web view has crashed.
 */
fun showCrashToast(context: Context) {
    Toast.makeText(
        context,
        R.string.wp_web_view_generic_crash_message,
        Toast.LENGTH_LONG
    ).show()
}
