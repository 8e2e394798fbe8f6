/*
 * Logs any exception that escapes a coroutine in the Bluetooth bridge scope to the Android log,
 * but stays silent for cancellations.
 */
package com.brivitra.patientengagement.bluetooth.web

import android.util.Log
import kotlinx.coroutines.CoroutineExceptionHandler
import java.util.concurrent.CancellationException
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

class CoroutineExceptionLogger :
    AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        // On the JVM, kotlinx cancellation exceptions are this java.util.concurrent type, so
        // coroutine cancellations match here.
        when (exception) {
            is CancellationException -> {
                // Not an error. Job was cancelled.
            }
            else -> {
                Log.e(
                    "MyChart BluetoothJSInterface",
                    "Exception in BLE coroutine",
                    exception
                )
            }
        }
    }
}
