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

        /**
         * The app names no service that receives this report, so nothing is sent; the buttons'
         * own actions go on regardless.
         */
        @Suppress("UNUSED_PARAMETER")
        private fun logClick(url: String) {
        }
    }
}
