package epic.mychart.android.library.api.enums;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.authentication.login.models.OrganizationLogin;
import com.brivitra.patientengagement.authentication.login.utilities.LoginResultCode;

import epic.mychart.android.library.prelogin.WebServer;

import java.util.Arrays;

/**
 * An enum of the results of an attempt to log a user into full MyChart.
 */
public enum WPAPILoginResult {

    /**
     * Indicates an unknown error occurred with a full MyChart login. SDK consumers should
     * show some sort of generic error message to the user if this occurs.
     */
    UNKNOWN(LoginResultCode.UNKNOWN),

    /**
     * Indicates a successful login.
     */
    SUCCESS(LoginResultCode.SUCCESS),

    /**
     * Indicates that the linked Test organization's build has expired.
     */
    EXPIRED_TEST_LIBRARY(LoginResultCode.EXPIRED_TEST_LIBRARY),

    /**
     * Indicates a webservice error.
     */
    WEBSERVICE_ERROR(LoginResultCode.WEBSERVICE_ERROR),

    /**
     * Indicates a generic error.
     */
    GENERIC_ERROR(LoginResultCode.GENERIC_ERROR),

    /**
     * Indicates that the maximum login attempts are exceeded.
     */
    MAX_ATTEMPTS_EXCEEDED(LoginResultCode.MAX_ATTEMPTS_EXCEEDED),

    /**
     * Indicates that the maximum amount of password resets has been reached.
     */
    MAX_PASSWORD_RESET_TRIES_REACHED(LoginResultCode.MAX_PASSWORD_RESET_TRIES_REACHED),

    /**
     * Indicates that the server is in read-only mode and cannot process the request.
     */
    READ_ONLY_SERVER(LoginResultCode.READ_ONLY_SERVER),

    /**
     * Indicates that the user's password has expired.
     */
    PASSWORD_EXPIRED(LoginResultCode.PASSWORD_EXPIRED),

    /**
     * Indicates that the user failed to agree to the terms and conditions.
     */
    TERMS_AND_CONDITION_FAILED(LoginResultCode.TERMS_AND_CONDITION_FAILED),

    /**
     * Indicates that the user failed two-factor authentication.
     */
    TWO_FACTOR_FAILED(LoginResultCode.TWO_FACTOR_FAILED),

    /**
     * Indicates that the user provided incorrect current password information when changing their password.
     */
    PASSWORD_EXPIRED_FAILED(LoginResultCode.PASSWORD_EXPIRED_FAILED),

    /**
     * Indicates that the user failed to login due to an invalid username and/or password.
     */
    USERNAME_PASSWORD_FAILED(LoginResultCode.USERNAME_PASSWORD_FAILED),

    /**
     * Indicates that the login that the user attempted is inactive.
     */
    LOGIN_INACTIVE(LoginResultCode.LOGIN_INACTIVE),

    /**
     * Indicates that the login that the user attempted is deleted.
     */
    LOGIN_DELETED(LoginResultCode.LOGIN_DELETED),

    /**
     * Indicates that the login that the user attempted is expired.
     */
    LOGIN_EXPIRED(LoginResultCode.LOGIN_EXPIRED),

    /**
     * Indicates that something went wrong on the login request.
     */
    LOGIN_SERVER_ERROR(LoginResultCode.LOGIN_SERVER_ERROR),

    /**
     * Indicates that the login that the user attempted is a proxy only login.
     */
    PROXY_ONLY(LoginResultCode.PROXY_ONLY),

    /**
     * Indicates that the app version is too low.
     */
    APP_VERSION_TOO_LOW(LoginResultCode.APP_VERSION_TOO_LOW),

    /**
     * Indicates that the provided secondary login auth token was invalid.
     */
    SECONDARY_LOGIN_INVALID_AUTH_TOKEN(LoginResultCode.SECONDARY_LOGIN_INVALID_AUTH_TOKEN),

    /**
     * Indicates that the secondary login failed because the password changed.
     */
    SECONDARY_LOGIN_PASSWORD_CHANGED(LoginResultCode.SECONDARY_LOGIN_PASSWORD_CHANGED),

    /**
     * Indicates when the maximum password attempts is exceeded and the user is able to reset their password.
     */
    MAX_PASSWORD_EXCEEDED_CAN_RESET(LoginResultCode.MAX_PASSWORD_EXCEEDED_CAN_RESET),

    /**
     * Indicates when the maximum password attempts is exceeded and the user is unable to reset their password.
     */
    MAX_PASSWORD_EXCEEDED_CAN_NOT_RESET(LoginResultCode.MAX_PASSWORD_EXCEEDED_CAN_NOT_RESET),

    /**
     * Indicates when network is not available.
     */
    NETWORK_NOT_AVAILABLE(LoginResultCode.NETWORK_NOT_AVAILABLE),

    /**
     * Indicates when the user cancels a login.
     */
    USER_CANCELED(LoginResultCode.USER_CANCELED),

    /**
     * Indicates when the user cannot log in with a secondary login method and must log in with a password.
     */
    MUST_USE_PASSWORD(LoginResultCode.MUST_USE_PASSWORD),

    /**
     * Indicates when secondary login incorrect passcode.
     */
    SECONDARY_LOGIN_INCORRECT_PASSCODE(LoginResultCode.SECONDARY_LOGIN_INCORRECT_PASSCODE),

    /**
     * Indicates when secondary login incorrect passcode disabled -- essentially when passcodes can no longer be used.
     */
    SECONDARY_LOGIN_INCORRECT_PASSCODE_DISABLED(LoginResultCode.SECONDARY_LOGIN_INCORRECT_PASSCODE_DISABLED),

    /**
     * Indicates when secondary login incorrect biometric disabled -- essentially when biometrics can no longer be used.
     */
    SECONDARY_LOGIN_INCORRECT_BIOMETRIC_DISABLED(LoginResultCode.SECONDARY_LOGIN_INCORRECT_BIOMETRIC_DISABLED),

    /**
     * Indicates when secondary login encounters a device whose biometrics have changed behind the scenes.
     */
    SECONDARY_LOGIN_DEVICE_BIOMETRIC_CHANGED(LoginResultCode.SECONDARY_LOGIN_DEVICE_BIOMETRIC_CHANGED),

    /**
     * Indicates when secondary login began trying to use biometrics but the device reported a permanent error.
     */
    SECONDARY_LOGIN_DEVICE_BIOMETRIC_PERMANENT_LOCKOUT(LoginResultCode.SECONDARY_LOGIN_DEVICE_BIOMETRIC_PERMANENT_LOCKOUT),

    /**
     * Indicates when secondary login method is disabled by an organization.
     */
    SECONDARY_LOGIN_METHOD_DISABLED(LoginResultCode.SECONDARY_LOGIN_METHOD_DISABLED_BY_ORGANIZATION),

    /**
     * Indicates that the terms and conditions fails to load.
     */
    TERMS_AND_CONDITION_LOAD_FAILED(LoginResultCode.TERMS_AND_CONDITION_LOAD_FAILED),

    /**
     * Indicates that the user decline and canceled the login.
     */
    TERMS_AND_CONDITION_DECLINED(LoginResultCode.TERMS_AND_CONDITION_DECLINED);

    /**
     * The shared login code this constant stands for. getLoginResult matches on this field, so if
     * two constants held the same code, only the one declared first could ever be returned.
     */
    private final LoginResultCode resultCode;

    /**
     * Each constant is bound to exactly one shared code, fixed for the life of the enum.
     */
    WPAPILoginResult(LoginResultCode resultCode) {
        this.resultCode = resultCode;
    }

    /**
     * Maps a shared login code back to this SDK enum by scanning values() in declaration order and
     * taking the first constant whose code matches. Codes are compared with ==, which is enough
     * because they are enum constants. A null code, or any code no constant wraps, yields UNKNOWN
     * rather than an exception. Constant names do not always match code names:
     * SECONDARY_LOGIN_METHOD_DISABLED wraps SECONDARY_LOGIN_METHOD_DISABLED_BY_ORGANIZATION. So a
     * name-based valueOf lookup would not give the same mapping.
     */
    public static WPAPILoginResult getLoginResult(LoginResultCode resultCode) {
        return Arrays.stream(values())
                .filter(result -> result.resultCode == resultCode)
                .findFirst()
                .orElse(UNKNOWN);
    }

    /**
     * Get an appropriate error message for the result
     *
     * @param context {@link Context}
     * @return A user-readable message
     */
    @Deprecated(since = "10.6")
    @Nullable
    public String getErrorMessage(@NonNull Context context) {
        // Passes null result data, so the message depends only on the result code and the
        // self-submitted organization.
        return getErrorMessage(context, null);
    }

    /**
     * Get an appropriate error message for the result
     *
     * @param context {@link Context}
     * @param data {@link Intent} result data optionally returned back
     * @return A user-readable message
     */
    @Nullable
    public String getErrorMessage(@NonNull Context context,
                                  @Nullable Intent data) {
        // The organization is looked up again on every call, so the message reflects the branded
        // server at the time of this call, not at the time of the login. The null return comes
        // straight from the wrapped code.
        return resultCode.getErrorMessage(context, getSelfSubmittedOrg(context), data);
    }

    /**
     * Built from the context's branded server on each call; nothing is cached here.
     */
    private static OrganizationLogin getSelfSubmittedOrg(@NonNull Context context) {
        return OrganizationLogin.getSelfSubmittedInstance(WebServer.getBrandedServer(context));
    }
}
