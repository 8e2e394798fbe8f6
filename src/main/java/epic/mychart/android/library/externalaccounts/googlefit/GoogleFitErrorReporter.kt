package epic.mychart.android.library.externalaccounts.googlefit

import android.content.Context
import android.os.Handler
import android.os.Looper
import epic.mychart.android.library.R
import epic.mychart.android.library.customobjects.MyChartManager
import epic.mychart.android.library.externalaccounts.shared.healthdata.HealthDataLogger
import epic.mychart.android.library.trackmyhealth.enums.FlowsheetReadingExternalSource
import epic.mychart.android.library.utilities.PreferenceStore
import epic.mychart.android.library.utilities.ThisDevice

/**
 * Reports Google Fit sign-in and token failures to the Google Fit sync log, and keeps the access
 * token for a linked account.
 */
object GoogleFitErrorReporter {

    /** A failure that stops the Google Fit sync; it is shown and logged like a connection failure. */
    @JvmStatic
    fun reportError(context: Context?, e: Exception, accountId: String) {
        HealthDataLogger.logConnectionFailed(context, e, accountId, FlowsheetReadingExternalSource.GOOGLE_FIT)
    }

    /** A failure that the next sync may not repeat: it is only written to the sync log. */
    @JvmStatic
    fun reportRetryableError(context: Context?, e: Exception, accountId: String) {
        logToFile(context, "Retryable Google Fit error for $accountId: $e")
    }

    @JvmStatic
    fun reportTokenSaveFailure(context: Context?) {
        logToFile(context, "The Google Fit access token could not be saved")
    }

    /**
     * Stores the access token in the form token&&&expirationMillis, which FlowsheetSyncTask reads
     * back through ThisDevice.getAccessToken.
     */
    @JvmStatic
    fun saveAccessToken(storageKey: String, accessToken: String, expirationTime: Long) {
        ThisDevice.storeAccessToken(storageKey, "$accessToken&&&$expirationTime")
    }

    /** The org's Google OAuth client id, used for the server auth code and token requests. */
    @JvmStatic
    fun getClientId(context: Context): String = context.getString(R.string.Branding_Google_Fit_Client_Id)

    @JvmStatic
    fun getClientSecret(context: Context): String = context.getString(R.string.Branding_Google_Fit_Client_Secret)

    /** Result of [exchangeAuthCode], delivered on the main thread. */
    interface GoogleFitSupportCallback {
        fun onFailed()
        fun onSucceeded(result: GoogleFitLinkResult)
    }

    /**
     * Exchanges the server auth code of a Google sign-in for tokens off the main thread. A failure
     * or a response without a refresh token is logged for [orgId] and reported as onFailed.
     */
    @JvmStatic
    fun exchangeAuthCode(orgId: String, clientId: String?, clientSecret: String?, authCode: String, callback: GoogleFitSupportCallback) {
        val mainHandler = Handler(Looper.getMainLooper())
        Thread {
            val result = try {
                GoogleFitApi.exchangeAuthCode(clientId, clientSecret, authCode)
            } catch (e: Exception) {
                reportError(null, e, orgId)
                null
            }
            mainHandler.post {
                if (result == null || result.refreshToken.isNullOrEmpty()) callback.onFailed() else callback.onSucceeded(result)
            }
        }.start()
    }

    private fun logToFile(context: Context?, message: String) {
        if (context != null && PreferenceStore.getBoolean(MyChartManager.sPrefKeyHealthDataSyncingLogs)) {
            HealthDataLogger.appendLogFile(context, message, FlowsheetReadingExternalSource.GOOGLE_FIT)
        }
    }
}
