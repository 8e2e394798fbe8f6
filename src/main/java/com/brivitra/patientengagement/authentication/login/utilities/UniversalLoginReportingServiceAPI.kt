package com.brivitra.patientengagement.authentication.login.utilities

import com.brivitra.patientengagement.core.webservice.EmptyResponse
import com.brivitra.patientengagement.core.webservice.UserAgentProvider
import com.brivitra.patientengagement.core.webservice.WebProcessorProvider
import com.brivitra.patientengagement.core.webservice.WebService
import com.brivitra.patientengagement.core.webservice.annotation.MyChartNamespace
import com.brivitra.patientengagement.core.webservice.annotation.RequestFormat
import com.brivitra.patientengagement.core.webservice.annotation.ResponseFormat

/**
 * API used to report what the user chooses on the universal (Epic ID or local username) login
 * screen.
 */
object UniversalLoginReportingServiceAPI {

    /**
     * Reports the universal login button clicks for the organization at url.
     */
    class UniversalLoginAuditTracker {
        fun logUsernameInsteadButtonClick(url: String) = logClick(url, "UsernameInstead")
        fun logUseEpicIDInsteadButtonClick(url: String) = logClick(url, "UseEpicIDInstead")
        fun logCentralBackButtonClick(url: String) = logClick(url, "CentralBack")
        fun logLocalBackButtonClick(url: String) = logClick(url, "LocalBack")

        /**
         * Sends the report to {url}_2025/UniversalLogin/LogButtonClick without waiting for it; the
         * buttons' own actions go on regardless of its outcome.
         */
        private fun logClick(url: String, button: String) {
            WebService<EmptyResponse>(true).also { service ->
                service.setUrl("$url${MyChartNamespace.Namespace_2025.nameSpaceSuffix}/UniversalLogin/LogButtonClick")
                service.addParameter("Button", button)
                service.setUserAgent(UserAgentProvider.getInstance().getUserAgent())
                service.setRequestProcessor(WebProcessorProvider.createRequestProcessor(RequestFormat.JSON))
                service.setResponseProcessor(
                    WebProcessorProvider.createResponseProcessor(ResponseFormat.JSON, EmptyResponse::class.java)
                )
            }.run()
        }
    }
}
