package com.brivitra.patientengagement.core.utilities

import android.app.Activity
import android.content.pm.PackageManager

object GooglePayUtil {

    /** Receives whether Google Pay can be used on this device. */
    fun interface IGooglePayAvailabilityCallback {
        fun onResult(isAvailable: Boolean)
    }

    private const val GOOGLE_WALLET_PACKAGE = "com.google.android.apps.walletnfcrel"

    /** Answers through [callback] whether the Google Wallet (Google Pay) app is installed and enabled. */
    @JvmStatic
    fun checkGooglePayAvailability(activity: Activity?, callback: IGooglePayAvailabilityCallback) {
        val available = activity != null && try {
            activity.packageManager.getApplicationInfo(GOOGLE_WALLET_PACKAGE, 0).enabled
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
        callback.onResult(available)
    }
}
