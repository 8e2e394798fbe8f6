/*
 * Marks where a deep link came from: an internal pre-login link or a push notification.
 */
package com.brivitra.patientengagement.core.deeplink

import java.io.Serializable

sealed class DeepLinkContext: Serializable {
    data object PreLoginInternalDeeplink: DeepLinkContext()
    data class PushNotification(val id: String, val websiteName: String?) : DeepLinkContext()
}
