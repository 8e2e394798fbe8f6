package com.brivitra.patientengagement.authentication.models

import com.google.gson.annotations.SerializedName

/**
 * Answer of the push-notification details service (also sent as LoginData.PushNotificationDetails).
 */
class GetPushNotificationDetailsResponse(
    @SerializedName("PushDetails") val pushDetails: PushNotificationDetails?,
)
