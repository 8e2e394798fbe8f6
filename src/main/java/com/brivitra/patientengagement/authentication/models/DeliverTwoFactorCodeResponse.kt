package com.brivitra.patientengagement.authentication.models

import com.brivitra.patientengagement.authentication.enums.TwoFactorDeliveryStatus
import com.google.gson.annotations.SerializedName

/**
 * Answer of the request that sends a two-factor code.
 */
data class DeliverTwoFactorCodeResponse(
    @SerializedName("DeliveryStatus")
    var deliveryStatus: TwoFactorDeliveryStatus = TwoFactorDeliveryStatus.Unknown
)
