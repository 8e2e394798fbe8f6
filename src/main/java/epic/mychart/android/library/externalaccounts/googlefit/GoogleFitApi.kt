package epic.mychart.android.library.externalaccounts.googlefit

import android.net.Network
import android.net.Uri
import com.google.android.gms.auth.GoogleAuthException
import epic.mychart.android.library.externalaccounts.shared.supportclasses.FlowsheetMetricMapper
import epic.mychart.android.library.utilities.PreferenceStore
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.io.IOException
import java.util.Date

/**
 * Calls to the Google Fit REST API and Google's OAuth token endpoint, sent over [Network] when one
 * is given (for example Wi-Fi only).
 */
object GoogleFitApi {

    /**
     * Setting (PreferenceStore) naming a server that stands in for Google's services (a test server on this
     * machine); unset, Google's own addresses are used.
     */
    const val PREF_KEY_GOOGLE_SERVICES_URL = "epic.mychart.android.library.googlefit.GoogleFitApi#GoogleServicesUrl"

    /** [url] at Google, or its host and path under the server the setting names. */
    private fun resolve(url: String): String {
        val base = PreferenceStore.getString(PREF_KEY_GOOGLE_SERVICES_URL, "")
        if (base.isNullOrEmpty()) return url
        val uri = Uri.parse(url)
        return base.trimEnd('/') + "/" + uri.host + uri.encodedPath + (uri.encodedQuery?.let { "?$it" } ?: "")
    }

    private fun client(network: Network?): OkHttpClient =
        OkHttpClient.Builder().apply { network?.let { socketFactory(it.socketFactory) } }.build()

    /**
     * Returns the JSON of the data points of [valueType] between the dates, or of the changes since
     * [nextPageToken]. A rejected access token throws [GoogleAuthException].
     */
    @JvmStatic
    @Throws(GoogleAuthException::class, IOException::class)
    fun getDataPoints(accessToken: String, startDate: Date, endDate: Date, valueType: Int, nextPageToken: String?, network: Network?): String? {
        val url = FlowsheetMetricMapper.buildGoogleFitUrl(valueType, startDate, endDate, nextPageToken)
        if (url.isEmpty()) return null
        val request = Request.Builder().url(resolve(url)).header("Authorization", "Bearer $accessToken").build()
        client(network).newCall(request).execute().use { response ->
            if (response.code == 401) throw GoogleAuthException("Google Fit rejected the access token")
            if (!response.isSuccessful) throw IOException("Google Fit request failed: ${response.code}")
            return response.body?.string()
        }
    }

    /**
     * Exchanges the server auth code of a Google sign-in for an access token and a refresh token.
     */
    @JvmStatic
    @Throws(GoogleAuthException::class, IOException::class, org.json.JSONException::class)
    fun exchangeAuthCode(clientId: String?, clientSecret: String?, authCode: String): GoogleFitLinkResult {
        val body = FormBody.Builder()
            .add("client_id", clientId ?: "")
            .add("client_secret", clientSecret ?: "")
            .add("code", authCode)
            .add("grant_type", "authorization_code")
            .add("redirect_uri", "")
            .build()
        val request = Request.Builder().url(resolve("https://oauth2.googleapis.com/token")).post(body).build()
        client(null).newCall(request).execute().use { response ->
            val json = JSONObject(response.body?.string() ?: "")
            if (!response.isSuccessful) throw GoogleAuthException(json.optString("error", response.code.toString()))
            return GoogleFitLinkResult(
                json.optString("access_token"),
                System.currentTimeMillis() + json.optLong("expires_in") * 1000,
                json.optString("refresh_token")
            )
        }
    }

    /**
     * Requests a new access token with the account's refresh token.
     */
    @JvmStatic
    @Throws(GoogleAuthException::class, IOException::class, org.json.JSONException::class)
    fun requestAccessToken(clientId: String?, clientSecret: String?, refreshToken: String?, network: Network?): GoogleFitLinkResult {
        val body = FormBody.Builder()
            .add("client_id", clientId ?: "")
            .add("client_secret", clientSecret ?: "")
            .add("refresh_token", refreshToken ?: "")
            .add("grant_type", "refresh_token")
            .build()
        val request = Request.Builder().url(resolve("https://oauth2.googleapis.com/token")).post(body).build()
        client(network).newCall(request).execute().use { response ->
            val json = JSONObject(response.body?.string() ?: "")
            if (!response.isSuccessful) throw GoogleAuthException(json.optString("error", response.code.toString()))
            return GoogleFitLinkResult(
                json.optString("access_token"),
                System.currentTimeMillis() + json.optLong("expires_in") * 1000,
                refreshToken
            )
        }
    }
}
