package com.brivitra.patientengagement.authentication.models

import com.google.gson.annotations.SerializedName

/**
 * What a push notification leads to: the person it is about ([focusWpr]) and the deep link to open.
 */
class PushNotificationDetails(
    @SerializedName("PushNotificationId") val pushNotificationId: String?,
    @SerializedName("FocusWPR") val focusWpr: String?,
    @SerializedName("DeepLinkUrl") val deepLinkUrl: String?,
) {
    /** True when there is a person or a link to go to. */
    fun notEmpty(): Boolean = !focusWpr.isNullOrEmpty() || !deepLinkUrl.isNullOrEmpty()
}
