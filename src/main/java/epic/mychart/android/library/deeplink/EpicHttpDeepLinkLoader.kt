/*
 * Turns an epichttp link into an in-app deep link. It asks the MyChart web server for a login
 * token and adds the token's redirect URL to the link. loadDeepLink must run first: it starts the
 * token request, and on success onTokenReceived stores the token in loginToken for resolveDeepLink
 * to read later. A failure at any step reports false through the callback.
 */
package epic.mychart.android.library.deeplink

import android.net.Uri
import com.brivitra.patientengagement.core.deeplink.DeepLinkOption
import com.brivitra.patientengagement.core.deeplink.DeepLinkParam
import com.brivitra.patientengagement.core.deeplink.IDeepLink
import com.brivitra.patientengagement.core.deeplink.IDeepLinkLoader
import com.brivitra.patientengagement.core.mychartweb.GetLoginTokenResponse
import com.brivitra.patientengagement.core.mychartweb.MyChartWebArgs
import com.brivitra.patientengagement.core.mychartweb.Parameter
import com.brivitra.patientengagement.core.mychartweb.WebSessionWebServiceAPI
import com.brivitra.patientengagement.core.session.PatientContext
import com.brivitra.patientengagement.core.session.UserContext
import com.brivitra.patientengagement.core.utilities.StringUtils
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException
import epic.mychart.android.library.general.DeepLink
import java.io.Serializable
import java.net.URLEncoder
import java.util.Collections

/**
 * A deep link loader for epichttp deep links. The link is first sent to the MyChart web server,
 * which answers with a login token; the deep link is then redirected to the token's redirect URL
 * through the "targetUrl" query parameter.
 *
 * @param epicHttpLink The epichttp URL contained within the deep link.
 * @param userContext The current user context
 * @param patientContext The patient context.
 */
class EpicHttpDeepLinkLoader(private val epicHttpLink: String, private val userContext: UserContext, private val patientContext: PatientContext) : IDeepLinkLoader,
    Serializable {

    /**
     * Stays null until a usable token arrives; resolveDeepLink then falls back to an empty
     * targetUrl.
     */
    private var loginToken: GetLoginTokenResponse? = null

    private fun onTokenError(callBack: (Boolean) -> Unit, e: WebServiceFailedException) {
        callBack(false)
    }

    private fun onTokenReceived(callBack: (Boolean) -> Unit, loader: EpicHttpDeepLinkLoader, response: GetLoginTokenResponse?) {
        // A token counts only when its redirect URL is non-empty and it isn't marked to launch
        // outside the app; anything else reports false and leaves loginToken unchanged.
        if (response != null &&
            !StringUtils.isNullOrEmpty(response.getRedirectUrl()) &&
            !response.isLaunchOutsideApp) {
            loader.loginToken = response
            callBack(true)
        } else {
            callBack(false)
        }
    }

    override fun resolveDeepLink(deepLink: IDeepLink): IDeepLink {
        val url = loginToken?.redirectUrl ?: ""
        val encodedUrl = URLEncoder.encode(url, "UTF-8")
        val newUrl = Uri.parse(deepLink.url).buildUpon()
            .appendQueryParameter("targetUrl", encodedUrl.toString())
            .build().toString()
        // Dropping the server-data tag and the DataLoader parameter means the returned link no
        // longer asks for extra server data or carries this loader.
        return DeepLink(deepLink.withUrl(newUrl)).apply {
            tags.remove(DeepLinkOption.RetrieveExtraDataFromServer)
            parameters.remove(DeepLinkParam.DataLoader)
        }
    }

    override fun loadDeepLink(deepLink: IDeepLink, callBack: (Boolean) -> Unit) {
        // With no link or no signed-in user there is nothing to request, so the load fails at once
        // without a network call.
        if (StringUtils.isNullOrEmpty(epicHttpLink) || userContext.getUser() == null) {
            callBack(false)
            return
        }

        val loginArg = Parameter("epichttp", epicHttpLink)
        val args = MyChartWebArgs(userContext, patientContext, "handleepichttp", Collections.singletonList(loginArg))
        val service = WebSessionWebServiceAPI.createTokenWebService(args, args.organizationInfo, false, false)
        // A null service means no request could be built; the callback gets false and nothing is
        // sent.
        if (service == null) {
            callBack(false)
            return
        }

        // The completion listener casts the response to GetLoginTokenResponse? and passes this
        // loader, so the token is stored on the instance resolveDeepLink later reads.
        service
            .setCompleteListener { response -> onTokenReceived(callBack, this, response as GetLoginTokenResponse?) }
            .setErrorListener { e -> onTokenError(callBack, e) }
            .run()
    }
}
