package com.brivitra.patientengagement.core.utilities

import android.util.Log

/**
 * Reports programming errors that the app recovers from: each is logged with the calling stack.
 */
object ErrorUtil {

    private const val TAG = "ErrorUtil"

    @JvmStatic
    fun reportNotImplemented() {
        Log.e(TAG, "Called a method that is not implemented", Throwable())
    }

    @JvmStatic
    fun reportUnexpectedCall() {
        Log.e(TAG, "Unexpected call", Throwable())
    }

    @JvmStatic
    fun reportUnexpectedState() {
        Log.e(TAG, "Unexpected state", Throwable())
    }
}
