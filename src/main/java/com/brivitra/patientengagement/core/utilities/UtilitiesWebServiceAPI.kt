package com.brivitra.patientengagement.core.utilities

import com.brivitra.patientengagement.core.webservice.UserAgentProvider
import com.brivitra.patientengagement.core.webservice.WebProcessorProvider
import com.brivitra.patientengagement.core.webservice.WebService
import com.brivitra.patientengagement.core.webservice.annotation.RequestFormat
import com.brivitra.patientengagement.core.webservice.processor.MyChartJsonResponseProcessor

/**
 * Defines webservices for the Utilities component
 */
object UtilitiesWebServiceAPI {

    /**
     * Retrieves a [WebService] for validating MyChart API usage.
     *
     * @param url The base URL of the MyChart API endpoint.
     * @param clientId The client ID sent with the request.
     * @param api The specific API being validated.
     * @return A [WebService] object for retrieving the resources.
     */
    internal fun buildValidateUsageService(url: String, clientId: String, api: String):WebService<ValidateMyChartAPIUsageResponse> {
        return WebService<ValidateMyChartAPIUsageResponse>(true).apply {
            // The base URL is joined with no separator, so it must already end in "/". A base
            // ending "api/" gives "api/_2025/ValidateMyChartApiUsage".
            setUrl("${url}_2025/ValidateMyChartApiUsage")
            setUserAgent(UserAgentProvider.getInstance().userAgent)
            setRequestProcessor(WebProcessorProvider.createRequestProcessor(RequestFormat.JSON))
            setResponseProcessor(
                MyChartJsonResponseProcessor<ValidateMyChartAPIUsageResponse>(
                    ValidateMyChartAPIUsageResponse::class.java, null
                )
            )
            // ClientID and API are sent as request parameters through the JSON request processor
            // set above. Renaming them changes what the endpoint receives.
            addParameter("ClientID", clientId)
            addParameter("API", api)
        }
    }
}
