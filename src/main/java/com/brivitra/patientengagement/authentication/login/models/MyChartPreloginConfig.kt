/*
 * Holds the prelogin config's local passkey login URL, which stays null until JSON supplies it.
 */
package com.brivitra.patientengagement.authentication.login.models

import com.google.gson.annotations.SerializedName

/**
 * Models MyChart's prelogin config.
 */
class MyChartPreloginConfig {
    @SerializedName("LocalPasskeyLoginUrl")
    var localPasskeyLoginUrl: String? = null
        /**
         * Other code can only read it, since Gson writes the backing field directly.
         */
        private set
}
