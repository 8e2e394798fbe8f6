/*
 * Runs an age check against the Play age signals API within a three-second limit and turns the
 * answer into an AgeCheckResult, where user statuses 2, 3 and 4 become Blocked. Every result other
 * than Allowed, and every timeout, is reported in the background. showAgeVerificationDialog takes
 * the same status codes and shows a non-cancelable dialog. Its close and dismiss paths end the
 * whole task through finishAffinity.
 */
package epic.mychart.android.library.prelogin

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import androidx.appcompat.app.AlertDialog
import com.brivitra.patientengagement.core.component.util.getApplicationAPI
import com.brivitra.patientengagement.core.model.ReportableIssue
import com.brivitra.patientengagement.core.webservice.WebServiceExceptionType
import com.google.android.play.agesignals.AgeSignalsException
import com.google.android.play.agesignals.AgeSignalsManagerFactory
import com.google.android.play.agesignals.AgeSignalsRequest
import epic.mychart.android.library.R
import epic.mychart.android.library.customobjects.MyChartManager
import epic.mychart.android.library.preferences.MyChartPreferencesActivity
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Utility object for handling age verification logic within the app.
 *
 * This tool executes the verification process, using the [AgeVerificationHelper] client
 * when the application API reports a debug build.
 */
object AgeVerifier {
    // Timeout of the age verification process
    private val timeout = 3.seconds

    /**
     * Executes the age verification check against the Google Play Services API.
     * If the API returns no status, the result is [AgeCheckResult.Allowed].
     */
    private suspend fun runAgeCheck(context: Context): AgeCheckResult {
        // Self-submitted apps skip the API entirely and are always Allowed.
        if (MyChartManager.isSelfSubmittedApp()) {
            return AgeCheckResult.Allowed
        }
        return try {
            val applicationAPI = getApplicationAPI()
            // Debug builds call AgeVerificationHelper.submitStatus first and then ask its client.
            // Other builds create a client from the factory for this context. Both send the same
            // empty request.
            val response = if (applicationAPI != null && applicationAPI.isDebugBuild) {
                AgeVerificationHelper.submitStatus()
                AgeVerificationHelper.getClient().checkAgeSignals(AgeSignalsRequest.builder().build()).await()
            } else {
                val asClient = AgeSignalsManagerFactory.create(context)
                asClient.checkAgeSignals(AgeSignalsRequest.builder().build()).await()
            }
            // A null status, or any value other than 2, 3 or 4, falls into else and is Allowed.
            // For example, 1 gives Allowed and 3 gives Blocked(3).
            val code = response.userStatus()
            when (code) {
                2, 3, 4 ->
                    AgeCheckResult.Blocked(code)
                else -> AgeCheckResult.Allowed
            }
        } catch (ex: Exception) {
            // Any exception thrown while building the client or awaiting the task is returned as
            // Error instead of propagating to the caller.
            AgeCheckResult.Error(ex)
        }
    }

    /**
     * Checks age verification and handles any resulting issues.
     * Returns `null` when the check times out.
     */
    suspend fun checkAgeWithTimeout(context: Context): AgeCheckResult? {
        // This is null if runAgeCheck has not finished within three seconds, so a null return
        // means a timeout, not an error.
        val result = withTimeoutOrNull(timeout) { runAgeCheck(context) }

        // Reporting does not wait for the send, so this method returns as soon as the result is
        // known.
        when (result) {
            is AgeCheckResult.Blocked ->
                reportIssue("Blocked with status: ${result.status}")

            is AgeCheckResult.Error ->
                reportIssue("Exception: ${result.exception.message}", result.exception)

            null ->
                reportIssue("Timeout after $timeout")

            AgeCheckResult.Allowed -> Unit
        }

        return result
    }

    /**
     * Reports an age verification issue in the background.
     */
    private fun reportIssue(messageForError: String, ex: Exception? = null) {
        // Only an AgeSignalsException supplies an error code. Any other exception, or no exception
        // at all, is reported with -1.
        val errorCode = (ex as? AgeSignalsException)?.errorCode ?: -1

        // Each report gets a new IO scope that is not bound to any lifecycle, so the send may
        // finish after the caller has moved on.
        CoroutineScope(Dispatchers.IO).launch {
            // When there is no exception, as with Blocked or a timeout, a new Exception carrying
            // the message is attached, so the issue always has one.
            val issue = ReportableIssue(
                "NULL",
                "NULL",
                errorCode,
                messageForError,
                "NULL",
                ex ?: Exception(messageForError),
                "NULL"
            )
            issue.setErrorType(WebServiceExceptionType.AgeVerificationError)
            issue.send()
        }
    }

    /**
     * Displays an age verification dialog based on the provided error code.
     */
    fun showAgeVerificationDialog(activity: Activity, errorCode: Int?) {
            // These codes match the Blocked statuses. A null or any other code returns early, and
            // no dialog is shown.
            val (titleResId, messageResId) = when (errorCode) {
                2 ->
                    R.string.wp_age_verification_pending_title to R.string.wp_age_verification_pending_message

                3 ->
                    R.string.wp_age_verification_denied_title to R.string.wp_age_verification_denied_message

                4 ->
                    R.string.wp_age_verification_unknown_title to R.string.wp_age_verification_unknown_message

                else ->
                    return // Nothing to show
            }


        // Because the dialog is not cancelable, back presses and outside taps do not close it. Any
        // dismissal that does happen ends the task.
        val builder = AlertDialog.Builder(activity)
                .setTitle(activity.getString(titleResId))
                .setMessage(activity.getString(messageResId))
                .setCancelable(false)
                .setOnDismissListener { closeAppOnDismiss(activity, it) }

        // Only status 4 offers a web page and a close button. Statuses 2 and 3 offer only close.
        if (errorCode == 4) {
            builder
                .setPositiveButton(activity.getString(R.string.wp_age_verification_unknown_web_button)) { di, _ ->
                    openLoginSignupWeb(
                        activity,
                        di
                    )
                }
                .setNegativeButton(
                    activity.getString(R.string.wp_generic_close)
                ) { di, which ->
                    exitAppOnClose(
                        activity,
                        di,
                        which
                    )
                }
        } else {
            builder.setPositiveButton(activity.getString(R.string.wp_generic_close)) { di, which ->
                exitAppOnDismiss(activity, di, which)
            }
        }

        val applicationAPI = getApplicationAPI()
        // Preferences are offered only while the application API reports a debug build.
        if (applicationAPI != null && applicationAPI.isDebugBuild) {
            builder.setNeutralButton(
                activity.getString(R.string.wp_menu_preferences)
            ) { di, _ -> openPreferences(activity, di) }
        }

        builder.show()
    }

    private fun closeAppOnDismiss(
        activity: Activity,
        dialog: DialogInterface
    ) {
        activity.finishAffinity()
    }

    private fun openLoginSignupWeb(
        activity: Activity,
        dialog: DialogInterface
    ) {
        // The browser page is started before the task is finished, so the user leaves the app and
        // lands on the sign-up page.
        val intent = Intent(
            Intent.ACTION_VIEW,
            Uri.parse("https://www.portal.example/LoginSignup")
        )
        activity.startActivity(intent)
        activity.finishAffinity()
    }

    private fun exitAppOnClose(
        activity: Activity,
        dialog: DialogInterface,
        which: Int
    ) {
        activity.finishAffinity()
    }

    private fun exitAppOnDismiss(
        activity: Activity,
        dialog: DialogInterface,
        which: Int
    ) {
        activity.finishAffinity()
    }

    private fun openPreferences(
        activity: Activity,
        dialog: DialogInterface
    ) {
        val intent = Intent(activity, MyChartPreferencesActivity::class.java)
        activity.startActivity(intent)
        // Unlike the other handlers, this finishes only the current activity rather than the task,
        // so the preferences screen stays open.
        activity.finish()
    }
}
