package com.brivitra.patientengagement.authentication.login.utilities

import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener
import com.brivitra.patientengagement.core.webservice.UserAgentProvider
import com.brivitra.patientengagement.core.webservice.WebProcessorProvider
import com.brivitra.patientengagement.core.webservice.WebService
import com.brivitra.patientengagement.core.webservice.annotation.MyChartNamespace
import com.brivitra.patientengagement.core.webservice.annotation.RequestFormat
import com.brivitra.patientengagement.core.webservice.annotation.ResponseFormat
import com.brivitra.patientengagement.core.webservice.processor.HtmlFormData
import com.google.gson.annotations.SerializedName

/**
 * API used before login to find out whether an identifier signs in through MyChart Central, and
 * to run the OIDC round trip with the Central identity provider.
 */
object MyChartCentralPreloginServiceAPI {

    /**
     * Looks up how the identifier signs in at the organization at url. The PKCE challenges for
     * state, nonce and code go with the lookup; their verifiers stay with the caller.
     */
    @JvmStatic
    internal fun getCentralPreloginInfo(
        url: String,
        username: String,
        stateChallenge: String,
        nonceChallenge: String,
        codeChallenge: String,
        onComplete: OnWebServiceCompleteListener<CentralPreloginInfoResponse>,
        onError: OnWebServiceErrorListener
    ): WebService<CentralPreloginInfoResponse> =
        // {url}_2025/MyChartCentral/GetCentralPreloginInfo
        WebService<CentralPreloginInfoResponse>(true).also { service ->
            service.setUrl("$url${MyChartNamespace.Namespace_2025.nameSpaceSuffix}/MyChartCentral/GetCentralPreloginInfo")
            service.addParameter("Username", username)
            service.addParameter("StateChallenge", stateChallenge)
            service.addParameter("NonceChallenge", nonceChallenge)
            service.addParameter("CodeChallenge", codeChallenge)

            service.setUserAgent(UserAgentProvider.getInstance().getUserAgent())
            service.setRequestProcessor(WebProcessorProvider.createRequestProcessor(RequestFormat.JSON))
            service.setResponseProcessor(
                WebProcessorProvider.createResponseProcessor(ResponseFormat.JSON, CentralPreloginInfoResponse::class.java)
            )
            service.setCompleteListener(onComplete)
            service.setErrorListener(onError)
        }

    /**
     * Sends the request JWT to the Central authorization endpoint. The answer is the HTML form the
     * identity provider returns.
     */
    @JvmStatic
    internal fun getCentralOIDCRequestJwtToken(
        authorizationEndpoint: String?,
        requestJwt: String?,
        clientId: String?,
        scope: String?,
        responseType: String?
    ): WebService<HtmlFormData> =
        WebService<HtmlFormData>(true).also { service ->
            service.setUrl(authorizationEndpoint)
            // Standard OIDC authorization request parameters
            service.addParameter("client_id", clientId)
            service.addParameter("response_type", responseType)
            service.addParameter("scope", scope)
            service.addParameter("request", requestJwt)

            service.setUserAgent(UserAgentProvider.getInstance().getUserAgent())
            service.setRequestProcessor(WebProcessorProvider.createRequestProcessor(RequestFormat.Get))
            service.setResponseProcessor(
                WebProcessorProvider.createResponseProcessor(ResponseFormat.CloudIdPForm, HtmlFormData::class.java)
            )
        }

    /**
     * Posts the response JWT from Central to its redirect URI, with the cookies of the
     * authorization step. The answer is the HTML form that carries the state and the code.
     */
    @JvmStatic
    internal fun getCentralOIDCContinueJwtToken(
        redirectUri: String?,
        responseJwt: String?,
        authorizeCookies: String?
    ): WebService<HtmlFormData> =
        WebService<HtmlFormData>(true).also { service ->
            service.setUrl(redirectUri)
            // JWT secured authorization response, posted as "response"
            service.addParameter("response", responseJwt)

            service.setUserAgent(UserAgentProvider.getInstance().getUserAgent())
            service.addHeader("Cookie", authorizeCookies)
            service.setRequestProcessor(WebProcessorProvider.createRequestProcessor(RequestFormat.FormPost))
            service.setResponseProcessor(
                WebProcessorProvider.createResponseProcessor(ResponseFormat.CloudIdPForm, HtmlFormData::class.java)
            )
        }

    /**
     * Answer of the central prelogin lookup. Status 10 and 200 are successful lookups.
     */
    data class CentralPreloginInfoResponse(
        @SerializedName("ResponseStatus")
        val responseStatus: Int = 0,
        @SerializedName("ShouldRedirectToCentral")
        val shouldRedirectToCentral: Boolean = false,
        @SerializedName("OIDCLoginInfo")
        val oidcLoginInfo: CentralPreloginOIDCInfo? = null
    )

    /**
     * What is needed to start the OIDC authorization at the Central identity provider.
     */
    data class CentralPreloginOIDCInfo(
        @SerializedName("AuthorizationEndpoint")
        val authorizationEndpoint: String? = null,
        @SerializedName("RequestJwt")
        val requestJwt: String? = null,
        @SerializedName("ClientId")
        val clientId: String? = null,
        @SerializedName("Scope")
        val scope: String? = null,
        @SerializedName("ResponseType")
        val responseType: String? = null
    ) {
        // Keeps the request JWT out of any string form of the info.
        override fun toString(): String = "CentralPreloginOIDCInfo"
    }
}
