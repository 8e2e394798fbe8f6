package com.brivitra.patientengagement.authentication.login.utilities

import com.brivitra.patientengagement.core.component.ComponentAPIKey
import com.brivitra.patientengagement.core.component.ComponentAPIProvider
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI
import com.brivitra.patientengagement.core.component.util.getApplicationAPI
import com.brivitra.patientengagement.core.webservice.UserAgentProvider
import com.brivitra.patientengagement.core.webservice.WebProcessorProvider
import com.brivitra.patientengagement.core.webservice.WebService
import com.brivitra.patientengagement.core.webservice.annotation.MyChartNamespace
import com.brivitra.patientengagement.core.webservice.annotation.ResponseFormat
import com.brivitra.patientengagement.core.webservice.annotation.TokenType
import com.brivitra.patientengagement.core.webservice.processor.JsonRequestProcessor
import com.google.gson.annotations.SerializedName

/**
 * API used to obtain a Central Identity Access Token.
 */
object MyChartCentralAccessTokenServiceAPI {

    /**
     * Get a web service for a Central Identity Access Token.
     *
     * @param url Root url for the MyChart web server from which to query Identity Access Token.
     * @param clientId Client ID
     * @param redirectUri Redirect URI after login
     * @param responseType Response type
     * @param scope OICD token scope
     * @param requestJwt Request JWT
     * @param dxoId Organization ID
     */
    @JvmStatic
    internal fun getMyChartCentralAccessTokenService(
        url: String,
        clientId: String,
        redirectUri: String,
        responseType: String,
        scope: String,
        requestJwt: String,
        dxoId: String
    ): WebService<MyChartCentralAccessTokenResponse> =
        WebService<MyChartCentralAccessTokenResponse>(true).also { service ->
            service.setUrl(
                "$url${MyChartNamespace.Namespace_2025.nameSpaceSuffix}/GetMyChartCentralAccessToken"
            )

            // Parameters
            service.addParameter("Client_id", clientId)
            // These parameter names, including their capitalization, are what the service reads.
            service.addParameter("Redirect_uri", redirectUri)
            service.addParameter("Response_type", responseType)
            service.addParameter("Scope", scope)
            service.addParameter("RequestJwt", requestJwt)
            service.addParameter("OrganizationId", dxoId)

            // Request headers
            service.setUserAgent(UserAgentProvider.getInstance().getUserAgent())
            // This may be null. In that case no Authorization header is set and the user and
            // organization headers get null or empty values.
            val userContext = getApplicationAPI()?.userContext
            // These defaults stay in effect when the Application component is not registered.
            var tokenType = TokenType.MyChartLegacyTicket // default to legacy ticket
            var authorizationPrefix = "MyChart "

            ComponentAPIProvider.getSharedInstance()
                .getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI::class.java)
                ?.also {
                    // Any prefix other than the legacy one means an OAuth2 token
                    authorizationPrefix = it.tokenType.authHeaderPrefix
                    // The comparison is exact and includes the trailing space, so a prefix of
                    // "MyChart" without the space counts as OAuth2.
                    if (authorizationPrefix != "MyChart ") {
                        tokenType = TokenType.OAuth2
                    }
                }

            userContext?.user?.also {
                // The token type must match the prefix: the legacy ticket goes with "MyChart ",
                // and the OAuth2 token goes with any other prefix.
                service.setAuthorization("$authorizationPrefix${it.getToken(tokenType)}")
            }

            service.addHeader("Cookie", userContext?.user?.sessionAffinityCookie)
            // A missing user sends an empty locale instead of null.
            service.addHeader("X-Epic-Locale", userContext?.user?.commandLocaleString ?: "")
            service.addHeader("X-Epic-DeviceID", getApplicationAPI()?.deviceId)
            service.addHeader("X-Epic-WebsiteName", userContext?.organization?.websiteName)

            service.setRequestProcessor(JsonRequestProcessor())
            // The response processor is built for this userContext, which may be null.
            service.setResponseProcessor(
                WebProcessorProvider.createResponseProcessorForContext(
                    ResponseFormat.JSON,
                    MyChartCentralAccessTokenResponse::class.java,
                    userContext
                )
            )
        }

    /**
     * Response to the GetMyChartCentralAccessToken web service.
     *
     * @param accessToken: Access token
     * @param tokenType: Token Type
     * @param expiresIn: Token expiration
     * @param redirectUri: Redirect URI
     * @param responseJwt: Response jwt
     */
    data class MyChartCentralAccessTokenResponse(
        @SerializedName("Access_token")
        val accessToken: String?,
        @SerializedName("Token_type")
        val tokenType: String,
        @SerializedName("Expires_in")
        val expiresIn: Int,
        @SerializedName("Redirect_uri")
        val redirectUri: String?,
        @SerializedName("Response_jwt")
        val responseJwt: String?
    ) {
        /**
         * The generated data class toString would include the access token and JWTs. This fixed
         * string keeps them out of any string form of the response.
         */
        override fun toString(): String = "MyChartCentralAccessTokenResponse"
    }
}
