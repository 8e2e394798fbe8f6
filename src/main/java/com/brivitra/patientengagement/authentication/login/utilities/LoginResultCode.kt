package com.brivitra.patientengagement.authentication.login.utilities

import android.content.Context
import android.content.Intent
import com.brivitra.patientengagement.authentication.R
import com.brivitra.patientengagement.authentication.login.models.OrganizationLogin
import com.brivitra.patientengagement.core.component.util.getApplicationAPI

/**
 * An enumeration class that represents the results of a log in attempt.
 * Each code contains a numeric value along with the resources or providers used to build its error title and message.
 *
 * @param errorTitleKey The resource id for the string that contains the error title.
 *
 * @param errorMessageKey The resource id for the string that contains the error message.
 *
 * @param errorMessageProvider A custom error message provider to use instead of the constant error message key. This handles scenarios where the message depends on the organization or the intent data.
 *
 * @param errorTitleProvider A custom error title provider to use instead of the constant error title key.
 */
enum class LoginResultCode constructor(val value: Int, private val errorTitleKey: Int? = null, private val errorMessageKey: Int? = null, private val errorMessageProvider: IErrorStringProvider? = null, private val errorTitleProvider: IErrorStringProvider? = null)
{
    /**
     * UNKNOWN is the fallback for fromInt. It has no message or title, so both getters return
     * null.
     */
    UNKNOWN(-1),
    SUCCESS(1),

    EXPIRED_TEST_LIBRARY(2, errorMessageKey = R.string.wp_login_failed_test_library_expired),
    /**
     * The non-null assertion relies on GENERIC_ERROR having a fixed message key. If that key were
     * removed, this provider and every other one that delegates to GENERIC_ERROR would throw.
     */
    WEBSERVICE_ERROR(3, errorMessageProvider = IErrorStringProvider { context, org, intent -> LoginResultCode.GENERIC_ERROR.getErrorMessage(context, org, intent)!! }),
    GENERIC_ERROR(4, errorMessageKey = R.string.wp_login_failed_general),

    /**
     * The user has tried to log in too many times.
     */
    MAX_ATTEMPTS_EXCEEDED(5, errorMessageKey = R.string.wp_login_failed_maximum_attampts_exceeded_error),

    MAX_PASSWORD_RESET_TRIES_REACHED(6, errorMessageProvider = IErrorStringProvider { context, org, _ -> context.resources.getString(R.string.wp_login_failed_wrong_password_cannotresetpassword, org.getUsernameText(context), org.getPasswordText(context)) }),

    READ_ONLY_SERVER(7, errorMessageKey = R.string.wp_login_failed_readonly),

    /**
     * User's password has expired.
     */
    PASSWORD_EXPIRED(8, errorMessageProvider = IErrorStringProvider { context, org, _ -> context.resources.getString(R.string.wp_login_failed_password_expired, org.phonebookEntry.savedUsername) }),

    TERMS_AND_CONDITION_FAILED(10, errorMessageKey = R.string.wp_login_failed_termsconditions),

    TWO_FACTOR_FAILED(11, errorMessageProvider = IErrorStringProvider { context, org, intent -> LoginResultCode.GENERIC_ERROR.getErrorMessage(context, org, intent)!! }),

    PASSWORD_EXPIRED_FAILED(12, errorMessageProvider = IErrorStringProvider { context, org, intent -> LoginResultCode.GENERIC_ERROR.getErrorMessage(context, org, intent)!! }),

    USERNAME_PASSWORD_FAILED(13, errorMessageProvider = IErrorStringProvider {context, org, _ ->
        val appAPI = getApplicationAPI()
        // The accessibility-mode check comes first, so it overrides any message built from custom
        // username or password labels.
        if (appAPI != null && appAPI.isAppReviewModeEnabled()) {
            context.resources.getString(R.string.wp_login_failed_in_app_review_environment_Android)
        } else if (org.hasCustomUsernameLabel() || org.hasCustomPasswordLabel()) {
            context.resources.getString(R.string.wp_login_failed_username_password_override, org.getUsernameText(context), org.getPasswordText(context))
        } else {
            context.resources.getString(R.string.wp_login_failed_username_password_default)
        }
    }),

    LOGIN_INACTIVE(14, errorMessageKey = R.string.wp_login_failed_login_inactive),

    LOGIN_DELETED(15, errorMessageKey = R.string.wp_login_failed_login_deleted_error),

    LOGIN_EXPIRED(16, errorMessageKey = R.string.wp_login_failed_login_expired_error),

    LOGIN_SERVER_ERROR(17, errorMessageKey = R.string.wp_generic_failed_servererror),

    PROXY_ONLY(18, errorMessageKey = R.string.wp_login_failed_proxy_account_only_error),

    /**
     * The title comes from a fixed key, while the message is built with the organization's brand
     * name.
     */
    APP_VERSION_TOO_LOW(19, errorTitleKey = R.string.wp_login_failed_phonebook_min_version_title, errorMessageProvider = IErrorStringProvider { context, org, _ -> context.resources.getString(R.string.wp_login_failed_customer_min_version_error, org.phonebookEntry.myChartBrandName) }),

    //Secondary login error values
    SECONDARY_LOGIN_INVALID_AUTH_TOKEN(20, errorMessageProvider = IErrorStringProvider { context, org, intent ->
        val appAPI = getApplicationAPI()
        // The accessibility-mode check comes first, so it overrides the messages chosen by the
        // last attempt type.
        if (appAPI != null && appAPI.isAppReviewModeEnabled()) {
            context.resources.getString(R.string.wp_login_failed_in_app_review_environment_Android)
        } else {
            // Only biometric and passcode attempts get specific wording. Any other attempt type
            // gets the generic message.
            when(org.lastAttemptType) {
                OrganizationLogin.LoginAttemptType.Biometric -> {
                    context.resources.getString(R.string.wp_login_failed_biometric_error)
                }
                OrganizationLogin.LoginAttemptType.Passcode -> {
                    context.resources.getString(R.string.wp_login_failed_passcode_login_error)
                }
                else -> {
                    LoginResultCode.GENERIC_ERROR.getErrorMessage(context, org, intent)!!
                }
            }
        }
    }),

    SECONDARY_LOGIN_PASSWORD_CHANGED(21, errorMessageProvider = IErrorStringProvider { context, org, intent ->
        when(org.lastAttemptType) {
            OrganizationLogin.LoginAttemptType.Biometric -> {
                context.resources.getString(R.string.wp_login_failed_password_changed_biometric, org.getUsernameText(context), org.getPasswordText(context))
            }
            OrganizationLogin.LoginAttemptType.Passcode -> {
                context.resources.getString(R.string.wp_login_failed_password_changed_passcode, org.getUsernameText(context), org.getPasswordText(context))
            }
            else -> {
                LoginResultCode.GENERIC_ERROR.getErrorMessage(context, org, intent)!!
            }
        }
    }),

    //MAX ALERT TRIES EXCEEDED
    //Can Reset Password
    MAX_PASSWORD_EXCEEDED_CAN_RESET(22, errorMessageProvider = IErrorStringProvider { context, org, _ ->
        if (org.hasCustomPasswordLabel()) {
            // The override string takes the custom password label followed by the brand name. The
            // default string takes only the brand name.
            context.resources.getString(R.string.wp_login_max_attempts_exceeded_can_reset_password_override, org.getPasswordText(context), org.phonebookEntry.myChartBrandName)
        } else {
            context.resources.getString(R.string.wp_login_max_attempts_exceeded_can_reset_password_default, org.phonebookEntry.myChartBrandName)
        }
    }),
    //Cannot Reset Password
    MAX_PASSWORD_EXCEEDED_CAN_NOT_RESET(23, errorMessageProvider = IErrorStringProvider { context, org, _ ->
        if (org.hasCustomPasswordLabel()) {
            // Only the override string takes an argument, which is the custom password label.
            context.resources.getString(R.string.wp_login_max_attempts_exceeded_cannot_reset_password_override, org.getPasswordText(context))
        } else {
            context.resources.getString(R.string.wp_login_max_attempts_exceeded_cannot_reset_password_default)
        }
    }),

    NETWORK_NOT_AVAILABLE(24, errorTitleKey = R.string.wp_login_no_network_title, errorMessageProvider = IErrorStringProvider { context, _, _ -> context.resources.getString(R.string.wp_login_no_network) }),

    USER_CANCELED(25),

    SERVER_OVERLOAD(26, errorMessageProvider = IErrorStringProvider { context, _, _ -> context.resources.getString(R.string.wp_login_failed_server_overload) }),
    /**
     * This value sits outside the contiguous ranges, so fromInt can only resolve it by an exact
     * match on 7007.
     */
    MUST_USE_PASSWORD(7007, errorMessageProvider = IErrorStringProvider { context, org, _ -> context.resources.getString(R.string.wp_login_failed_secondary_login_password_expired, org.getUsernameText(context), org.getPasswordText(context)) }),

    //Secondary login results
    SECONDARY_LOGIN_INCORRECT_PASSCODE(10000, errorMessageProvider = IErrorStringProvider { context, org, intent ->
        val remainingAttempts = intent?.getIntExtra(LoginResultCode.RemainingPasscodeAttemptsKey, 0) ?: 0
        // A missing intent, a missing extra, or a count of zero all give 0 here, and 0 shows the
        // generic message. For example, a count of 3 selects the plural form for 3 and passes "3"
        // as the format argument.
        if (remainingAttempts > 0) {
            context.resources.getQuantityString(R.plurals.wp_login_wrong_passcode_attempts, remainingAttempts, remainingAttempts.toString())
        } else {
            LoginResultCode.GENERIC_ERROR.getErrorMessage(context, org, intent)!!
        }
    }),
    SECONDARY_LOGIN_INCORRECT_PASSCODE_DISABLED(10001, errorMessageKey = R.string.wp_login_alert_passcode_wrong_no_more_tries),
    /**
     * These codes have no message key or provider, so getErrorMessage returns null for them.
     */
    SECONDARY_LOGIN_INCORRECT_BIOMETRIC_DISABLED(10002),
    SECONDARY_LOGIN_DEVICE_BIOMETRIC_CHANGED(10003),
    SECONDARY_LOGIN_DEVICE_BIOMETRIC_PERMANENT_LOCKOUT(10004),
    TERMS_AND_CONDITION_LOAD_FAILED(10005, errorMessageKey = R.string.wp_terms_conditions_could_not_load),
    TERMS_AND_CONDITION_DECLINED(10006),
    SECONDARY_LOGIN_METHOD_DISABLED_BY_ORGANIZATION(10007, errorMessageKey = R.string.wp_login_secondary_login_method_disabled_by_organization),

    /**
     * Epic ID errors
     */
    COULD_NOT_AUTHENTICATE_WITH_EPIC_ID(10008, errorMessageKey = R.string.wp_login_could_not_authenticate_with_epic_id),

    /**
     * Epic ID returned successfully, but there were no linked accounts.
     */
    EPIC_ID_NO_LINKED_ACCOUNTS(10009, errorMessageKey = R.string.wp_login_epic_id_no_linked_accounts);

    /**
     * Getter for the error message. Will first check if the errorMessageKey has a value and use that. If not, then it will fall back on the provider object.
     *
     * @param context The context used to get res values.
     *
     * @param org The login for the organization.
     *
     * @param data The optional intent data that could be required for more complicated errors.
     */
    fun getErrorMessage(context: Context, org: OrganizationLogin, data: Intent?): String? {
        // A message key always wins over a provider. A code with neither returns null, so callers
        // must handle null for UNKNOWN, SUCCESS, USER_CANCELED and the codes 10002–10004 and
        // 10006.
        val errorMessageId = errorMessageKey
        if (errorMessageId != null) {
            context.resources.getString(errorMessageId)?.let {
                return it
            }
        }

        return errorMessageProvider?.getErrorString(context, org, data)
    }

    /**
     * Getter for the error title String.
     *
     * @param context The context used to get res values.
     *
     * @param org The login for the organization.
     *
     * @param data The optional intent data that could be required for more complicated errors.
     */
    fun getErrorTitle(context: Context, org: OrganizationLogin, data: Intent?): String? {
        // Only APP_VERSION_TOO_LOW and NETWORK_NOT_AVAILABLE set a title key here. Every other
        // code returns null unless it is given a title provider.
        val errorTitleId = errorTitleKey
        if (errorTitleId != null) {
            context.resources.getString(errorTitleId)?.let {
                return it
            }
        }

        return errorTitleProvider?.getErrorString(context, org, data)
    }

    /**
     * A lazily created exception for this result code.
     */
    val exception: LoginResultCodeException by lazy {
        // The exception is built once per code and then shared by every caller that reads this
        // property.
        return@lazy LoginResultCodeException(this)
    }

    companion object {
        /**
         * Intent extra key holding the number of remaining passcode attempts when the wrong secondary login passcode is typed.
         */
        const val RemainingPasscodeAttemptsKey = "RemainingPasscodeAttemptsKey"

        /**
         * Method to return the login code that matches the rawValue
         *
         * @param value the raw value to get the code from
         *
         * @returns The found login code, or UNKNOWN if not found.
         */
        @JvmStatic
        fun fromInt(value: Int): LoginResultCode {
            // This is a linear scan that returns the first match. The numeric values must stay
            // unique, or later duplicates can never be returned.
            for (code in LoginResultCode.values()) {
                if (code.value == value) {
                    return code
                }
            }

            // Any value with no matching code maps to UNKNOWN, including unused numbers such as 9.
            return LoginResultCode.UNKNOWN
        }

        @JvmStatic
        fun getCodeForStatus(status: LoginStatus?): LoginResultCode {
            // A null status matches no branch and falls through to GENERIC_ERROR.
            when(status) {
                LoginStatus.Success -> return LoginResultCode.SUCCESS
                LoginStatus.Failed -> return LoginResultCode.USERNAME_PASSWORD_FAILED
                LoginStatus.PasswordExpired -> return LoginResultCode.PASSWORD_EXPIRED
                LoginStatus.LoginInactive -> return LoginResultCode.LOGIN_INACTIVE
                LoginStatus.LoginDeleted -> return LoginResultCode.LOGIN_DELETED
                LoginStatus.LoginExpired -> return LoginResultCode.LOGIN_EXPIRED
                // All of these server-side and routing statuses collapse into one user-facing
                // server error.
                LoginStatus.UnauthorizedWebsite,
                LoginStatus.NonHomeAccess,
                LoginStatus.ReHomeOrMergeInProgress,
                LoginStatus.RemotelyAuthorized,
                LoginStatus.RemoteAuthorizationFailed,
                LoginStatus.RemoteProxyLogin,
                LoginStatus.RemoteProxySelfLogin,
                LoginStatus.PointerMisMatch,
                LoginStatus.RedirectToHome,
                LoginStatus.LoginServerError-> return LoginResultCode.LOGIN_SERVER_ERROR
                LoginStatus.ProxyOnly -> return LoginResultCode.PROXY_ONLY
                LoginStatus.MaxAttemptsExceeded -> return LoginResultCode.MAX_ATTEMPTS_EXCEEDED
                LoginStatus.AppVersionTooLow -> return LoginResultCode.APP_VERSION_TOO_LOW

                //Secondary login values
                LoginStatus.SecondaryLoginUnknownError,
                LoginStatus.SecondaryLoginInvalidAuthToken,
                LoginStatus.SecondaryLoginDeviceInActive,
                LoginStatus.SecondaryLoginDeviceNotFound-> {
                    // Every listed secondary-login failure shares one code. The message then
                    // depends on how the last attempt was made.
                    return LoginResultCode.SECONDARY_LOGIN_INVALID_AUTH_TOKEN
                }
                LoginStatus.SecondaryLoginPasswordChanged-> return LoginResultCode.SECONDARY_LOGIN_PASSWORD_CHANGED

                LoginStatus.SecondaryLoginDisabledByOrganization -> return LoginResultCode.SECONDARY_LOGIN_METHOD_DISABLED_BY_ORGANIZATION

                else -> {
                    // Statuses not listed above are reported as the generic failure.
                    return LoginResultCode.GENERIC_ERROR
                }
            }
        }
    }
}
