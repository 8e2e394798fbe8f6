/*
 * Shows an alert about a deep link in a given Android context.
 */
package com.brivitra.patientengagement.core.deeplink

import android.content.Context
import java.io.Serializable

interface IDeepLinkAlertProvider: Serializable {
    fun showAlert(context: Context, deepLink: IDeepLink)
}
