package com.brivitra.patientengagement.authentication.login.models

import com.brivitra.patientengagement.authentication.models.GetPushNotificationDetailsResponse
import com.brivitra.patientengagement.authentication.models.PushNotificationDetails
import com.google.gson.annotations.SerializedName

/**
 * Login configuration data.
 *
 * @property allowTrustedDevices If True, use of trusted devices is enabled for two factor.
 * @property canRedirectToPasswordReset True if password reset is allowed, otherwise false.
 * @property maskedEmail The publicly displayable identifier for a preexisting fixed email on the patient record, used for two factor.
 * @property maskedPhone The publicly displayable identifier for a preexisting fixed phone on the patient record, used for two factor.
 * @property maxPasswordResetTriesReached True if the user has reached the maximum
 * allowed number of password reset attempts.
 * @property samlToken The SAML token that is sent to the backend services to validate the user.
 * @property termsConditions The terms and conditions to be agreed to by the user in order to log in.
 * @property twoFactorAllowedDestinations The publicly displayable identifier for delivery destinations where two factor tokens
 * are being sent to.
 * @property remoteProxyFollowUpRequired True when remote proxy access follow-up is required.
 * @property twoFactorStatus The Two-factor authentication status.
 * @property deepLinkPath The path to execute when deep linking.
 * @property accessVersion The access version.
 * @property pushNotificationDetails The push notification details.
 */

data class LoginConfigData(
    @SerializedName("AllowTrustedDevices") val allowTrustedDevices: Boolean,
    @SerializedName("CanRedirectToPasswordReset") val canRedirectToPasswordReset: Boolean,
    @SerializedName("MaskedEmail") val maskedEmail: String?,
    @SerializedName("MaskedPhone") val maskedPhone: String?,
    @SerializedName("MaxPasswordResetTriesReached") val maxPasswordResetTriesReached: Boolean,
    @SerializedName("SamlToken") val samlToken: String?,
    @SerializedName("TermsConditions") val termsConditions: String?,
    @SerializedName("TwoFactorAllowedDestinations") val twoFactorAllowedDestinations: String?,
    @SerializedName("RemoteProxyFollowUpRequired") var remoteProxyFollowUpRequired: Boolean,
    @SerializedName("TwoFactorStatus") val twoFactorStatus: TwoFactorAuthenticationStatus,
    @SerializedName("DeepLinkPath") val deepLinkPath: String?,
    @SerializedName("AccessVersion") val accessVersion: String?,
    @SerializedName("PushNotificationDetails") private val _pushNotificationDetailsResponse: GetPushNotificationDetailsResponse? = null
) {
    /**
     * Gson calls a no-argument constructor when one exists, so fields missing from the JSON keep
     * these defaults. Booleans default to false, strings to null, and twoFactorStatus to Unknown,
     * so the non-null status is never left null. The push details response is also null because it
     * uses the primary constructor's default.
     */
    constructor() : this(
        false, false, null, null, false, null, null, null, false,
        TwoFactorAuthenticationStatus.Unknown, null, null
    )

    /**
     * This is recomputed on each read from the serialized wrapper. It is null when the response
     * carried no PushNotificationDetails.
     */
    val pushNotificationDetails: PushNotificationDetails?
        get() = _pushNotificationDetailsResponse?.let { it.pushDetails }
}
