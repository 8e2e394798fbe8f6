/*
 * Maps the numeric status codes of an authentication response to named outcomes. Gson reads them
 * through the serialized names, and code that holds a raw Int converts it through getEnum. The
 * numbering has gaps: there is no 17, and the list jumps from 18 to 40 and from 60 to 4001.
 */
package com.brivitra.patientengagement.authentication.login.utilities

import com.google.gson.annotations.SerializedName

/**
 *  Represents the possible status code values returned in AuthenticateResponse
 *
 *  @property SerializedName for proper Gson deserialization
 */
enum class LoginStatus(private val rawValue: Int) {
    /**
     * Gson matches the JSON value against this name, so each serialized name must stay equal to
     * its constant's rawValue, or Gson and getEnum will disagree.
     */
    @SerializedName("1")
    Success(1),

    @SerializedName("2")
    Failed(2),

    @SerializedName("3")
    PasswordExpired(3),

    @SerializedName("4")
    LoginInactive(4),

    @SerializedName("5")
    LoginDeleted(5),

    @SerializedName("6")
    LoginExpired(6),

    @SerializedName("7")
    UnauthorizedWebsite(7),

    @SerializedName("8")
    NonHomeAccess(8),

    @SerializedName("9")
    ReHomeOrMergeInProgress(9),

    @SerializedName("10")
    RemotelyAuthorized(10),

    @SerializedName("11")
    RemoteAuthorizationFailed(11),

    @SerializedName("12")
    RemoteProxyLogin(12),

    @SerializedName("13")
    RemoteProxySelfLogin(13),

    @SerializedName("14")
    PointerMisMatch(14),

    @SerializedName("15")
    ProxyOnly(15),

    @SerializedName("16")
    MaxAttemptsExceeded(16),

    @SerializedName("18")
    RequestForEncryptedPassword(18),

    @SerializedName("40")
    RedirectToHome(40),

    @SerializedName("50")
    LoginServerError(50),

    @SerializedName("60")
    AppVersionTooLow(60),

    /**
     * The 4000-range codes cover secondary-login failures.
     */
    @SerializedName("4001")
    SecondaryLoginUnknownError(4001),

    @SerializedName("4002")
    SecondaryLoginInvalidAuthToken(4002),

    @SerializedName("4003")
    SecondaryLoginPasswordChanged(4003),

    @SerializedName("4004")
    SecondaryLoginDeviceInActive(4004),

    @SerializedName("4005")
    SecondaryLoginDeviceNotFound(4005),

    @SerializedName("4006")
    SecondaryLoginDisabledByOrganization(4006);

    companion object {
        fun getEnum(value: Int): LoginStatus {
            // Does a linear search over all entries, and any Int with no matching rawValue falls
            // back to LoginServerError instead of returning null or throwing. For example,
            // getEnum(17) or getEnum(0) yields LoginServerError, while getEnum(4003) yields
            // SecondaryLoginPasswordChanged.
            return entries.firstOrNull { it.rawValue == value } ?: LoginServerError
        }
    }
}
