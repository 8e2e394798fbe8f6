/*
 * Sends one finished RTT workflow step to the server as a JSON request. reportRttData first checks
 * that the step data is complete. It then builds the URL from the Interconnect base, a namespace
 * suffix and "/ReportRttData", and adds the timing and metric fields as parameters. Finally it
 * sets locale, device and website headers and runs the request.
 */
package com.brivitra.patientengagement.core.rtt

import com.brivitra.patientengagement.core.component.util.getApplicationAPI
import com.brivitra.patientengagement.core.webservice.EmptyResponse
import com.brivitra.patientengagement.core.webservice.UrlProvider
import com.brivitra.patientengagement.core.webservice.UserAgentProvider
import com.brivitra.patientengagement.core.webservice.WebProcessorProvider
import com.brivitra.patientengagement.core.webservice.WebService
import com.brivitra.patientengagement.core.webservice.annotation.MyChartNamespace
import com.brivitra.patientengagement.core.webservice.annotation.RequestFormat
import com.brivitra.patientengagement.core.webservice.annotation.ResponseFormat
import com.brivitra.patientengagement.core.webservice.annotation.UrlType

internal object RttWebServiceAPI {
    fun reportRttData(data: RttWorkflowStepData) {
        // Returns without sending if the end time, webservice time or end timestamp is missing;
        // webservice time stays null until RttManager.recordMetrics runs, so such steps are
        // dropped.
        val totalTime = data.totalTime ?: return
        val mobileClientWebserviceTime = data.mobileClientWebserviceTime ?: return
        val mobileClientEndDateUtcIso = data.mobileClientEndDateUtcIso ?: return

        // Also returns without sending when there is no application API, because the headers below
        // are read from it.
        val api = getApplicationAPI() ?: return

        val webService = WebService<EmptyResponse>(true)
        val baseUrl = UrlProvider.getInstance().toUrl(UrlType.Interconnect)
        val namespaceSuffix = MyChartNamespace.Namespace_2026.getNameSpaceSuffix()
        webService.setUrl(baseUrl.toString() + namespaceSuffix + "/ReportRttData")
        webService.setUserAgent(UserAgentProvider.getInstance().getUserAgent())
        webService.setRequestProcessor(WebProcessorProvider.createRequestProcessor(RequestFormat.JSON))
        webService.setResponseProcessor(
            WebProcessorProvider.createResponseProcessor(ResponseFormat.JSON, EmptyResponse::class.java))

        webService.addParameter("Identifier", data.recordDescriptor)
        webService.addParameter("PivotValue", data.pivot)
        webService.addParameter("EndTimeUTCISO", mobileClientEndDateUtcIso)
        webService.addParameter("TotalTime", totalTime)
        webService.addParameter("MobileClientWebserviceTime", mobileClientWebserviceTime)
        // Metric lists go out as collected, with one inner list per matching response header.
        webService.addParameter("EncryptedServerMetrics", data.serverTimings)
        webService.addParameter("EncryptedInterconnectMetrics", data.interconnectTimings)

        val context = api.getUserContext()

        webService.addHeader("X-Epic-Locale", api.getCommandLocale().getLocaleString())
        webService.addHeader("X-Epic-DeviceID", api.getDeviceId())
        // The website name is null when there is no user context or organization.
        webService.addHeader("X-Epic-WebsiteName", context?.organization?.websiteName)

        webService.run()
    }
}
