package epic.mychart.android.library.externalaccounts.googlefit

import android.content.Context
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

    private fun logToFile(context: Context?, message: String) {
        if (context != null && PreferenceStore.getBoolean(MyChartManager.sPrefKeyHealthDataSyncingLogs)) {
            HealthDataLogger.appendLogFile(context, message, FlowsheetReadingExternalSource.GOOGLE_FIT)
        }
    }
}
