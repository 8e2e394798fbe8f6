/*
 * Holds the login-information reply: prelogin feature bits, a banner, login features and methods,
 * support features, RTT settings, theme settings and two prelogin configurations. Every property
 * has a private setter, so outside this class only reflection, as Gson uses, can fill them, and
 * all other code only reads them.
 */
package com.brivitra.patientengagement.authentication.login.models

import com.brivitra.patientengagement.authentication.login.models.menuitems.LoginFeature
import com.brivitra.patientengagement.authentication.login.models.menuitems.LoginMethod
import com.brivitra.patientengagement.core.mychartcentral.MyChartCentralPreloginConfig
import com.brivitra.patientengagement.core.rtt.RttSettings
import com.brivitra.patientengagement.core.session.theme.models.ThemeSettings
import com.google.gson.annotations.SerializedName

class GetLoginInformationResponse {

    /**
     * This is the raw bit word of prelogin features and stays 0 when the key is absent. Passing it
     * to AvailablePreloginFeatures decodes it into flags.
     */
    @SerializedName("AvailablePreloginFeatures")
    var availablePreloginFeatures: Long = 0
        private set

    @SerializedName("Banner")
    var banner: Banner? = null
        private set

    @SerializedName("Features")
    var features: List<LoginFeature>? = null
        private set

    @SerializedName("Methods")
    var methods: List<LoginMethod>? = null
        private set

    @SerializedName("MyChartCentralPreloginConfig")
    var myChartCentralPreloginConfig: MyChartCentralPreloginConfig? = null
        private set

    @SerializedName("MyChartPreloginConfig")
    var myChartPreloginConfig: MyChartPreloginConfig? = null
        private set

    @SerializedName("RttSettings")
    var rttSettings: RttSettings? = null
        private set

    @SerializedName("SupportFeatures")
    var supportFeatures: List<LoginFeature>? = null
        private set

    @SerializedName("ThemeSettings")
    var themeSettings: List<ThemeSettings>? = null
        private set

    /**
     * Returns false both when the theme list is missing and when it is empty.
     */
    fun hasThemeData() = !themeSettings.isNullOrEmpty()

    companion object {
        const val DefaultThemeName = "default"
    }
}
