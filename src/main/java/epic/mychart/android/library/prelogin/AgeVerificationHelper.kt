package epic.mychart.android.library.prelogin

import com.google.android.play.agesignals.AgeSignalsException
import com.google.android.play.agesignals.AgeSignalsResult
import com.google.android.play.agesignals.testing.FakeAgeSignalsManager
import epic.mychart.android.library.customobjects.MyChartManager
import epic.mychart.android.library.utilities.PreferenceStore

/**
 * Test-only store: keeps the chosen status string in PreferenceStore and replays it to the testing
 * client.
 */
object AgeVerificationHelper {
    private const val DEFAULT_STATUS = "0" // Default to Verified (18+)

    /**
     * Created on first use and reused for every later call.
     */
    private val testClientLazy = lazy { FakeAgeSignalsManager() }

    /**
     * Saves the user-selected status and submits it to the testing client.
     */
    fun saveStatus(statusString: String) {
        PreferenceStore.putString(MyChartManager.sPrefKeyAgeVerificationTestStatus, statusString)
        // Saved first, because submitStatus reads the stored value.
        submitStatus()
    }

    fun getStatusCode(): Int? {
        val statusString = getStatus()
        // "null" and "exception" give no code. Any other non-numeric string also gives null
        // through toIntOrNull.
        return if (statusString == "null" || statusString == "exception") null else statusString.toIntOrNull()
    }

    fun getStatus(): String =
        PreferenceStore.getString(MyChartManager.sPrefKeyAgeVerificationTestStatus, DEFAULT_STATUS) ?: DEFAULT_STATUS

    fun getClient(): FakeAgeSignalsManager = testClientLazy.value

    /**
     * Returns the ordered list of testable options as (display name, code string) pairs.
     */
    fun getStatusOptions(): List<Pair<String, String>> = listOf(
        Pair("Verified (18+)", "0"),
        Pair("Supervised", "1"),
        Pair("Supervised Approval Pending", "2"),
        Pair("Supervised Approval Denied", "3"),
        Pair("Unknown", "4"),
        Pair("Null (All Other Users)", "null"),
        Pair("Exception (API Error)", "exception")
    )

    fun isStatusException(): Boolean = getStatus() == "exception"

    /**
     * Reads the stored status on every call, so it reflects the latest saveStatus.
     */
    fun submitStatus() {
        // Check if the current test mode is 'exception'
        if (isStatusException()) {
            // Report an error with code -100 to test error handling
            getClient().setNextAgeSignalsException(AgeSignalsException(-100))
        } else {
            // Proceed with normal result reporting
            getClient().setNextAgeSignalsResult(
                AgeSignalsResult.builder().setUserStatus(getStatusCode()).build()
            )
        } }
}
