/*
 * Gson-filled info banner of the login page. The raw Type number stays private and is read through
 * getBannerType, which converts it with BannerType.fromInt.
 */
package com.brivitra.patientengagement.authentication.login.models

import com.brivitra.patientengagement.authentication.login.models.menuitems.LoginFeature
import com.google.gson.annotations.SerializedName

/**
 * The information banner of the login page (GetLoginInformationResponse.Banner).
 */
class Banner {
    @SerializedName("ShortText")
    val shortText: String? = null

    @SerializedName("LongText")
    val longText: String? = null

    @SerializedName("Feature")
    val feature: LoginFeature? = null

    /**
     * Defaults to UNKNOWN's value when the answer carries no Type.
     */
    @SerializedName("Type")
    private val type: Int = BannerType.UNKNOWN.value

    fun getBannerType(): BannerType = BannerType.fromInt(type)
}
