/*
 * Works out when the privacy policy last changed and builds the policy link, using instants stored
 * across launches. getLastPrivacyPolicyUpdateInstant runs one caller at a time under a mutex. It
 * returns null in debug mode and an override in debug builds. Otherwise it returns the in-memory
 * cached value or fetches it over the network. A null fetch result is not cached, so the next call
 * fetches again. getPrivacyPolicyUri adds the stored consent instant as a query parameter.
 */
package com.brivitra.patientengagement.onboarding.repository

import android.net.Uri

import com.brivitra.patientengagement.core.component.javaSerializableStorage
import com.brivitra.patientengagement.core.component.util.getApplicationAPI
import com.brivitra.patientengagement.core.component.util.getMyChartRefAPI
import com.brivitra.patientengagement.core.component.util.getPersistentStorageAPI
import com.brivitra.patientengagement.core.okhttp.OkHttpClientSingleton
import com.brivitra.patientengagement.core.okhttp.executeAsync

import java.time.Instant
import java.time.ZoneOffset
import java.time.ZonedDateTime

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

import okhttp3.Request

/** Helpers for privacy policy data */
internal object PrivacyPolicyRepository {
    /**
     * Makes a second concurrent caller wait, then read the cache the first one filled, instead of
     * starting a parallel fetch.
     */
    private val mutex = Mutex()

    /**
     * When set, getPrivacyPolicyUri sends it as the lastViewed parameter.
     */
    internal var lastPrivacyPolicyConsentInstant: ZonedDateTime? by javaSerializableStorage(
        "LAST_PRIVACY_POLICY_CONSENT_DATE",
        ZonedDateTime::class.java,
        getPersistentStorageAPI()
    )
    /**
     * Used only in debug builds, and only when debug mode is not on.
     */
    internal var lastPrivacyPolicyUpdateInstantOverride: ZonedDateTime? by javaSerializableStorage(
        "LAST_PRIVACY_POLICY_UPDATE_DATE_OVERRIDE",
        ZonedDateTime::class.java,
        getPersistentStorageAPI()
    )
    var lastRecordedPrivacyPolicyUpdateInstantEpicSubmitted: ZonedDateTime? by javaSerializableStorage(
        "LAST_RECORDED_PRIVACY_POLICY_UPDATE_DATE_EPIC_SUBMITTED",
        ZonedDateTime::class.java,
        getPersistentStorageAPI()
    )

    /**
     * Held in memory only, so it is empty again in each new process; null means not fetched yet or
     * the last fetch failed.
     */
    private var cachedPolicyUpdateInstant: ZonedDateTime? = null

    /**
     * Gets the privacy policy update instant from the cached API response, fetching it from the
     * network and storing it for future requests.
     */
    suspend fun getLastPrivacyPolicyUpdateInstant(): ZonedDateTime? = mutex.withLock {
        // Debug mode is checked first, so it wins over a stored override.
        if (getApplicationAPI()?.isDebugMode == true) {
            return@withLock null
        }
        val debugInstant = lastPrivacyPolicyUpdateInstantOverride
        if (getApplicationAPI()?.isDebugBuild == true && debugInstant != null) {
            return@withLock debugInstant
        }
        // The first successful call stores the fetched value here. If the fetch gives null,
        // nothing is kept, and the next caller triggers another request.
        return@withLock cachedPolicyUpdateInstant ?: fetchLastPrivacyPolicyUpdateInstant().also {
            cachedPolicyUpdateInstant = it
        }
    }

    /**
     * Fetches the last updated mobile policy patient instant from the API.
     * Returns null if something goes wrong.
     */
    private suspend fun fetchLastPrivacyPolicyUpdateInstant(): ZonedDateTime? {
        val request = Request.Builder()
            .url("https://policies.example/cached-api/privacypolicies/age/")
            .header("Accept", "application/json")
            .build()
        val client = OkHttpClientSingleton.getClient()

        // Any failure of the call, an unsuccessful status, a missing body or a parse error yields null
        val response = withContext(Dispatchers.IO) {
            val call = client.newCall(request)
            // If executeAsync throws, runCatching turns that into null; use closes the response on
            // every path.
            runCatching { call.executeAsync() }.getOrNull()?.use { httpResponse ->
                if (!httpResponse.isSuccessful) {
                    return@use null
                }
                val body = httpResponse.body ?: return@use null
                runCatching {
                    // With the default Json settings, an unexpected extra field makes decoding
                    // throw, and this turns that into null.
                    Json.decodeFromString<LastPrivacyPolicyUpdateInstantResponse>(body.string())
                }.getOrNull()
            }
        } ?: return null

        // The field must be an ISO-8601 instant. Text that cannot be parsed returns null, and a
        // valid value is pinned to UTC.
        return ZonedDateTime.ofInstant(
            runCatching { Instant.parse(response.lastUpdatedMobilePolicyPatient) }.getOrNull() ?: return null,
            ZoneOffset.UTC
        )
    }

    /**
     * Gets the last-updated instant for the privacy policy based on what MyChart has most recently
     * synced. See [IMyChartRefComponentAPI.lastSyncTime].
     */
    fun getLastPolicyUpdateInstantFromMyChart(): ZonedDateTime? {
        return getMyChartRefAPI()?.lastSyncTime
    }

    /** Gets the Privacy Policy URL. */
    fun getPrivacyPolicyUri(): Uri {
        // Throws instead of returning null, so callers must handle a missing component or a
        // missing URL.
        val api = getApplicationAPI()
            ?: throw IllegalStateException("Application Component API is not initialized")
        val baseUri = api.privacyPolicyUrl?.let { Uri.parse(it) }
            ?: throw IllegalStateException("Privacy Policy URL is not available")
        val lastViewed = lastPrivacyPolicyConsentInstant ?: return baseUri
        // Instant.toString gives the ISO-8601 UTC form, and the Uri builder encodes it as the
        // value of lastViewed.
        return baseUri.buildUpon().appendQueryParameter("lastViewed", lastViewed.toInstant().toString())
            .build()
    }

    @Serializable
    private data class LastPrivacyPolicyUpdateInstantResponse(
        val lastUpdatedMobilePolicyPatient: String,
    )
}
