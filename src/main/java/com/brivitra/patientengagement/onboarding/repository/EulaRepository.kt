package com.brivitra.patientengagement.onboarding.repository

import android.net.Uri
import com.brivitra.patientengagement.core.component.javaSerializableStorage
import com.brivitra.patientengagement.core.component.util.getApplicationAPI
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

internal object EulaRepository {
    private val lastEulaConsentInstantStorage =
        javaSerializableStorage("LAST_EULA_CONSENT_DATE", ZonedDateTime::class.java, getPersistentStorageAPI())

    /**
     * The timestamp of the EULA the user most recently consented to.
     */
    internal var lastEulaConsentInstant: ZonedDateTime? by lastEulaConsentInstantStorage

    private val lastEulaUpdateInstantOverrideStorage =
        javaSerializableStorage("LAST_EULA_UPDATE_DATE_OVERRIDE", ZonedDateTime::class.java, getPersistentStorageAPI())

    /**
     * An override value for the most recent EULA update. If set, and allowed by the application API, this will be used for the most recent EULA update
     * instead of fetching from network.
     */
    internal var lastEulaUpdateInstantOverride: ZonedDateTime? by lastEulaUpdateInstantOverrideStorage

    private val onboardingEulaMutex = Mutex()

    // Most recent EULA update time fetched from the web, kept for subsequent calls
    private var cachedLastEulaUpdateInstant: ZonedDateTime? = null

    fun buildEulaUri(): Uri {
        val lastEulaConsentInstant = lastEulaConsentInstant
        return if (lastEulaConsentInstant == null) {
            Uri.parse("https://www.vendor.example/eula-app-mobile/")
        } else {
            // toInstant() renders the stored time in UTC with a trailing Z, whatever zone it was
            // saved in.
            Uri.parse("https://www.vendor.example/eula-app-mobile/?lastViewed=${lastEulaConsentInstant.toInstant()}")
        }
    }

    private suspend fun fetchLastEulaUpdateInstant(): ZonedDateTime? {
        val request = Request.Builder().url("https://www.vendor.example/cached-api/eula-app-mobile/age/")
            .header("Accept", "application/json").build()
        val client = OkHttpClientSingleton.getClient()
        val lastUpdatedInstant: LastEulaUpdateInstantResponse? = withContext(Dispatchers.IO) {
            // A network failure, a non-2xx status, a missing body or undecodable JSON all resolve
            // to null rather than throwing.
            client.newCall(request).runCatching { executeAsync() }.getOrNull()?.use { response ->
                if (response.isSuccessful) {
                    val body = response.body
                    if (body != null) {
                        runCatching {
                            Json.decodeFromString<LastEulaUpdateInstantResponse>(body.string())
                        }.getOrNull()
                    } else {
                        null
                    }
                } else {
                    null
                }
            }
        }
        // Parsing runs outside runCatching, so a lastUpdated string that is not an ISO-8601
        // instant throws to the caller.
        return if (lastUpdatedInstant != null) ZonedDateTime.ofInstant(
            Instant.parse(lastUpdatedInstant.lastUpdated), ZoneOffset.UTC
        ) else null
    }

    /**
     * The most recent EULA update timestamp. Returns null if the application API says to skip the check. Will return the override value
     * [lastEulaUpdateInstantOverride] if provided and allowed by the application API. Otherwise, this will attempt to fetch the
     * most recent update time from the web and store in memory for subsequent calls.
     */
    suspend fun resolveLastEulaUpdateInstant(): ZonedDateTime? {
        // The lock is held across the fetch, so concurrent callers wait and then reuse the cached
        // value instead of each issuing a request.
        return onboardingEulaMutex.withLock {
            // The skip flag wins over both the override and the cache. A null application API
            // counts as not skipping and not allowing the override.
            if (getApplicationAPI()?.shouldSkipEulaUpdateCheck() == true) {
                return@withLock null
            }
            val lastUpdateInstantOverride = lastEulaUpdateInstantOverride
            if (getApplicationAPI()?.allowsEulaUpdateOverride() == true && lastUpdateInstantOverride != null) {
                lastUpdateInstantOverride
            } else {
                // A null fetch result is also stored, so the cache stays null and the next call
                // retries the network. Only a non-null value is reused for the object's lifetime.
                cachedLastEulaUpdateInstant ?: fetchLastEulaUpdateInstant()
                    .also { cachedLastEulaUpdateInstant = it }
            }
        }
    }

    @Serializable
    internal data class LastEulaUpdateInstantResponse(val lastUpdated: String)
}
