package com.brivitra.patientengagement.mychartnow.utilities

import android.net.Uri
import com.brivitra.patientengagement.core.extensions.removeQueryParam
import com.brivitra.patientengagement.core.webservice.IWebService
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener
import com.brivitra.patientengagement.core.webservice.UserAgentProvider
import com.brivitra.patientengagement.core.webservice.WebProcessorProvider
import com.brivitra.patientengagement.core.webservice.WebService
import com.brivitra.patientengagement.core.webservice.annotation.RequestFormat
import com.brivitra.patientengagement.core.webservice.annotation.ResponseFormat
import epic.mychart.android.library.utilities.PreferenceStore

/**
 * Utility class for handling Swank authentication requests and URL parameters.
 */
object SwankAuthService {

    /**
     * Setting (PreferenceStore) naming a server that stands in for the streaming service (a test server on this
     * machine); unset, the service's own address is used.
     */
    const val PREF_KEY_SWANK_SERVICE_URL = "com.brivitra.patientengagement.mychartnow.utilities.SwankAuthService#ServiceUrl"

    /** [url] at the streaming service, or its host and path under the server the setting names. */
    private fun serviceUrl(url: String): String {
        val base = PreferenceStore.getString(PREF_KEY_SWANK_SERVICE_URL, "")
        if (base.isNullOrEmpty()) return url
        val uri = Uri.parse(url)
        return base.trimEnd('/') + "/" + uri.host + uri.encodedPath
    }

    /**
     * Creates a WebService for Swank authentication with the provided auth ID.
     *
     * @param swankAuthId The Swank authentication ID
     * @param onComplete Listener for successful completion
     * @param onError Listener for error handling
     * @return Configured WebService for Swank authentication
     */
    @JvmStatic
    fun createAuthRequest(
        swankAuthId: String,
        onComplete: OnWebServiceCompleteListener<SwankAuthResponse>,
        onError: OnWebServiceErrorListener
    ): IWebService<SwankAuthResponse> {
        val uriBuilder = Uri.parse(serviceUrl("https://streaming.swankmp.net/api/2.0/authentication"))
            .buildUpon()
            .appendQueryParameter("portalId", swankAuthId)

        val swankAuthService = WebService<SwankAuthResponse>(false)
        swankAuthService.setUrl(uriBuilder.toString())
        swankAuthService.setUserAgent(UserAgentProvider.getInstance().getUserAgent())
        swankAuthService.setRequestProcessor(
            WebProcessorProvider.createRequestProcessor(RequestFormat.Get)
        )
        swankAuthService.setResponseProcessor(
            WebProcessorProvider.createResponseProcessor(
                ResponseFormat.JSON,
                SwankAuthResponse::class.java
            )
        )
        swankAuthService.setCompleteListener(onComplete).setErrorListener(onError)

        return swankAuthService
    }

    /**
     * Extracts the Swank authentication ID from a URL and returns the URL without the parameter.
     *
     * @param urlString The URL string potentially containing the Swank auth parameter
     * @return Pair containing the URL without the auth parameter and the extracted auth ID
     */
    @JvmStatic
    fun stripSwankAuthId(urlString: String): Pair<String, String> {
        val parsedUrl = Uri.parse(urlString)
        var swankAuthId = ""
        var urlWithoutSwankAuthId = urlString

        // A non-hierarchical URI such as "mailto:x" has no query to read, so the input comes back
        // unchanged with an empty id.
        if (parsedUrl.isHierarchical) {
            val parameterKeyName = "BedsideSwankAuthID"
            // The lookup is case-sensitive, so "bedsideswankauthid" is neither read nor treated as
            // the auth parameter.
            val queryParamValue = parsedUrl.getQueryParameter(parameterKeyName)

            if (queryParamValue != null) {
                // An absent parameter and one with an empty value both give an empty id, so
                // callers cannot tell them apart.
                swankAuthId = queryParamValue
            }

            // Remove the parameter from the URL
            urlWithoutSwankAuthId = urlString.removeQueryParam(parameterKeyName)
        }

        return Pair(urlWithoutSwankAuthId, swankAuthId)
    }
}
