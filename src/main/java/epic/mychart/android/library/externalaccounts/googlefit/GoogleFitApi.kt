package epic.mychart.android.library.externalaccounts.googlefit

import android.net.Network
import com.google.android.gms.auth.GoogleAuthException
import epic.mychart.android.library.externalaccounts.shared.supportclasses.FlowsheetMetricMapper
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
        val request = Request.Builder().url(url).header("Authorization", "Bearer $accessToken").build()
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
        val request = Request.Builder().url("https://oauth2.googleapis.com/token").post(body).build()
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
        val request = Request.Builder().url("https://oauth2.googleapis.com/token").post(body).build()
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
