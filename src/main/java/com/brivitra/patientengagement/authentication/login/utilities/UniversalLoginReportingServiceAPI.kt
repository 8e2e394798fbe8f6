package com.brivitra.patientengagement.authentication.login.utilities

/**
 * API used to report what the user chooses on the universal (Epic ID or local username) login
 * screen.
 */
object UniversalLoginReportingServiceAPI {

    /**
     * Reports the universal login button clicks for the organization at url.
     */
    class UniversalLoginAuditTracker {
        fun logUsernameInsteadButtonClick(url: String) = logClick(url)
        fun logUseEpicIDInsteadButtonClick(url: String) = logClick(url)
        fun logCentralBackButtonClick(url: String) = logClick(url)
        fun logLocalBackButtonClick(url: String) = logClick(url)

        private fun logClick(url: String): Unit =
            TODO("No endpoint path is named in the app for the universal login audit")
    }
}
