package com.brivitra.patientengagement.authentication.login.models

import com.brivitra.patientengagement.authentication.enums.TermsStatus
import com.brivitra.patientengagement.authentication.enums.WebServerTechnology
import com.google.gson.annotations.SerializedName

/**
 * The server part (ServerData) of an authenticate answer.
 *
 * @property readOnlyServer The server takes no logins (a read-only copy).
 * @property showTerms Whether the organization's terms must be shown before the login finishes.
 * @property deviceTimeout Inactivity timeout of the device, in milliseconds.
 * @property ticketTimeout Lifetime of the session ticket, in milliseconds.
 */
class ServerConfigData {
    @SerializedName("ReadOnlyServer")
    val readOnlyServer: Boolean = false

    @SerializedName("ShowTerms")
    val showTerms: TermsStatus? = TermsStatus.DoNotShow

    @SerializedName("DeviceTimeout")
    val deviceTimeout: Long = 0

    @SerializedName("TicketTimeout")
    val ticketTimeout: Long = 0

    @SerializedName("EducationContentSourceFlags")
    val educationContentSourceFlags: List<String>? = null

    @SerializedName("ServerPrimaryLocale")
    val serverPrimaryLocale: String? = null

    @SerializedName("DefaultLocale")
    val defaultLocale: String? = null

    @SerializedName("AllowedLocales")
    val allowedLocales: List<String>? = null

    @SerializedName("IsUsingBluetoothBeacons")
    val isUsingBluetoothBeacons: Boolean = false

    @SerializedName("IsFinlandEnv")
    val isFinlandEnv: Boolean = false

    @SerializedName("ShowNonProductionWarning")
    val showNonProductionWarning: Boolean = false

    @SerializedName("RequiresCopyrightLink")
    val requiresCopyrightLink: Boolean = false

    @SerializedName("WebServerTechnology")
    val webServerTechnology: WebServerTechnology = WebServerTechnology.Unknown
}
