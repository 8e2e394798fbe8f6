package com.brivitra.patientengagement.core.pushnotifications

/**
 * Reports the result of turning detailed push notifications on or off.
 */
interface IEnableDetailedPushCallback {
    fun onSuccess()

    fun onFailure()
}
