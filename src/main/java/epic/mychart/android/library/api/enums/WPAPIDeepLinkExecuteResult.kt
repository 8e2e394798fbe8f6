package epic.mychart.android.library.api.enums

import android.content.Context
import com.brivitra.patientengagement.core.component.util.getApplicationAPI
import epic.mychart.android.library.R

/**
 * An enum class used to represent the result of an attempted deep link execution. The possible values give the reason why a deep link execution did not proceed as expected.
 */
enum class WPAPIDeepLinkExecuteResult {

    /**
     * Indicating that the deep link was successfully executed.
     */
    ExecuteSuccess,

    /**
     * An unknown problem occurred that prevented the deep link execution.
     */
    ExecuteFailedUnknown,

    /**
     * Indicating that the deep link will not be executed because the destination associated with the deep link is unsupported.
     */
    ExecuteFailedUnsupported,

    /**
     * Indicating that the deep link will not be executed because the destination associated with the deep link requires authentication, but no authentication is available.
     */
    ExecuteFailedNoSecurity,

    /**
     * Indicating that the deep link will not be executed because the URL is invalid.
     */
    ExecuteFailedBadUrl,

    /**
     * Indicating that the deep link will not be executed because the patient associated with the deep link is not the current patient.
     */
    ExecuteFailedPatientNotCurrent,

    /**
     * Indicating that the deep link will not be executed because the patient associated with the deep link is unknown locally.
     */
    ExecuteFailedPatientNotFound,

    /**
     * Indicating that the deep link cannot be executed because it is bound to a different organization than the organization context at the time of execution.
     */
    ExecuteFailedMismatchedOrganization,

    /**
     * Indicating that the deep link handler was unable to handle the request.
     */
    ExecuteFailedUnableToExecute,

    /**
     * Indicating that the deep link will not be executed because it is an unsupported Hyperspace-to-go deep link.
     */
    ExecuteFailedH2GUnsupported,

    /**
     * Indicating that the deep link will not be executed because the logout process was initiated.
     */
    ExecuteFailedLogout,

    /**
     * Indicating that the deep link is pending user login.
     */
    ExecutePendingLogin,

    /**
     * Indicating that the deep link is pending retrieval of data from the server.
     */
    ExecutePendingRetrievingData,

    /**
     * Indicating that the deep link will not be executed because the external link is unsupported.
     */
    ExecuteFailedExternalLinkUnsupported,

    /**
     * Indicating that the deep link will not be executed because there is an error in the push payload format.
     */
    ExecuteFailedInvalidPushNotificationFormat,

    /**
     * Indicating that the deep link will not be executed because there is an execution of another deep link in progress.
     */
    ExecuteFailedOtherDeepLinkInProgress,

    /**
     * Indicating that the deep link will not be executed because the security information is out of date.
     */
    ExecuteFailedSecurityOutOfDate,

    /**
     * Indicating that the deep link is pending a security update.
     */
    ExecutePendingUpdatedSecurity,

    /**
     * Indicating that the deep link execution will not proceed because the execution thread is not the main thread.
     */
    ExecuteFailedNotOnUIThread,

    /**
     * Indicating that the deep link will not be executed because it was initiated from a non-activity context.
     */
    ExecuteFailedNotInActivityContext,

    /**
     * Indicating that the deep link will not be executed because it requires switching proxies, which it does not support.
     */
    ExecuteFailedUnsupportedProxySwitch;

    /**
     * Returns an error message describing this result, or an empty [String] if there is none.
     *
     * @param context The context used to get the [String] message from resources.
     */
    fun getErrorMessage(context: Context): String {
        // Only some results map to a message. Every other result, including the pending ones,
        // gives an empty string, so callers must treat empty as "nothing to show".
        return when (this) {
            ExecuteSuccess -> ""
            // These three failure kinds share one user-facing message.
            ExecuteFailedUnknown, ExecuteFailedUnsupported, ExecuteFailedUnableToExecute -> context.getString(R.string.wp_deeplink_notsupported)
            // A patient who is not known locally is reported with the same message as missing
            // authentication.
            ExecuteFailedNoSecurity, ExecuteFailedPatientNotFound -> context.getString(R.string.wp_deeplink_nosecurity)
            ExecuteFailedSecurityOutOfDate -> context.getString(R.string.wp_deeplink_security_out_of_date)
            ExecuteFailedUnsupportedProxySwitch -> {
                // When getApplicationAPI() is null, this is false, so the user-facing string below is
                // used.
                val hasAccessToPush = getApplicationAPI()?.isDebugBuild ?: false
                // This developer text is inline rather than in resources, so it is not localized.
                // It is shown only when the flag above is true.
                if (hasAccessToPush) {
                    "Internal Error Message: This deeplink has special handling for launching its activity, so it " +
                            "doesn't support cross-proxy navigation by default. To add support, refer to the " +
                            "Supporting Cross-Proxy Navigation section of the Patient Experience Deep Links wiki."
                } else {
                    // Same message as the other unsupported results.
                    context.getString(R.string.wp_deeplink_notsupported)
                }
            }
            else -> ""
        }
    }
}
