/*
 * Runs WebAuthn passkey login and central passkey registration by passing data between the app's
 * backend services and the Android Credential Manager. For login, authenticatePasskey fetches
 * get-parameters from the server, turns them into request JSON and hands that to a
 * CredentialManagerHandler bound to the activity. It then parses the authenticator's answer into a
 * PasskeyCredential wrapped in a PasskeyAuthenticationResult. For creation, createCentralPasskey
 * fetches creation parameters, builds creation JSON, has the authenticator create a credential,
 * converts the registration response into a CreatePasskeyRequest and posts it back to the server.
 * Binary values cross both boundaries as base64url strings, converted with StringUtilsKt.
 */
package com.brivitra.patientengagement.authentication.passkey

import android.app.Activity
import android.net.Uri
import android.util.Log
import androidx.credentials.CreatePublicKeyCredentialResponse
import androidx.credentials.GetCredentialResponse
import androidx.credentials.PublicKeyCredential
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.GetCredentialException
import com.brivitra.patientengagement.authentication.AuthenticationServiceFactory
import com.brivitra.patientengagement.authentication.login.models.AuthenticatorAssertion
import com.brivitra.patientengagement.authentication.login.models.PasskeyCredential
import com.brivitra.patientengagement.authentication.models.CreatePasskeyRequest
import com.brivitra.patientengagement.authentication.models.CreatePasskeyResponse
import com.brivitra.patientengagement.authentication.models.GeneratePasskeyCreateParamsResponse
import com.brivitra.patientengagement.authentication.models.GeneratePasskeyGetParamsRequest
import com.brivitra.patientengagement.authentication.models.GeneratePasskeyGetParamsResponse
import com.brivitra.patientengagement.authentication.models.PasskeyCredentialDescriptor
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI.PasskeyCreationResult
import com.brivitra.patientengagement.core.component.util.getApplicationAPI
import com.brivitra.patientengagement.core.component.util.getAuthenticationAPI
import com.brivitra.patientengagement.core.session.IPEPhonebookEntry
import com.brivitra.patientengagement.core.session.UserContext
import com.brivitra.patientengagement.core.utilities.StringUtilsKt
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.coroutineScope
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * Utilities to help with passkey authentication.
 */
internal object PasskeyUtilities {
    /**
     * Requests a passkey assertion from the authenticator for the given phonebook entry.
     *
     * @param phonebookEntry the endpoint being attempted to log in to
     * @param activity the Android activity to show any passkey UI over
     * @param onFoundPasskeys callback invoked when passkeys are found. Optional.
     * @param loginIdentifier the login identifier. Optional.
     *
     * @return The result of the passkey authentication attempt.
     */
    suspend fun authenticatePasskey(
        phonebookEntry: IPEPhonebookEntry?,
        activity: Activity,
        onFoundPasskeys: ((List<PasskeyCredentialDescriptor>?) -> Unit)?,
        loginIdentifier: String? = null
    ): PasskeyAuthenticationResult = coroutineScope {
        // A missing entry is reported as CredentialError rather than NoPasskeysError, and no
        // server request is made.
        if (phonebookEntry == null) {
            return@coroutineScope PasskeyAuthenticationResult.CredentialError
        }
        // A null parameter response becomes NoPasskeysError, so an empty server reply and an
        // account with no passkeys look the same to the caller.
        val passkeyRequest = generatePasskeyGetRequest(phonebookEntry, loginIdentifier)
            ?: return@coroutineScope PasskeyAuthenticationResult.NoPasskeysError
        val credentialDescriptors = passkeyRequest.allowCredentials
        // Both a null and an empty allowCredentials list end the attempt here, before any
        // authenticator UI appears. For example, a server reply with allowCredentials = [] returns
        // NoPasskeysError and never calls onFoundPasskeys.
        if (credentialDescriptors.isNullOrEmpty()) {
            return@coroutineScope PasskeyAuthenticationResult.NoPasskeysError
        }
        // The callback runs before the authenticator prompt and only ever receives a non-empty
        // list.
        onFoundPasskeys?.invoke(credentialDescriptors)
        val requestJson = convertPasskeyGetRequestToJson(passkeyRequest)
        // A new handler is built for each attempt, so it is tied to the activity passed in this
        // call.
        val credentialManagerHandler = CredentialManagerHandler(activity)
        val credentialResponse = authenticatePasskeyOnAuthenticator(credentialManagerHandler, requestJson)
            ?: return@coroutineScope PasskeyAuthenticationResult.CredentialError
        // If the returned credential is any type other than a public-key credential, the result is
        // CredentialError.
        val publicKeyCredential = credentialResponse.credential as? PublicKeyCredential
            ?: return@coroutineScope PasskeyAuthenticationResult.CredentialError
        // A response that lacks a required field is parsed to null and reported as UnknownError,
        // not CredentialError.
        val credential = convertJsonToPasskeyCredential(publicKeyCredential.authenticationResponseJson)
            ?: return@coroutineScope PasskeyAuthenticationResult.UnknownError
        // The cookie name from the get-parameter response travels with the credential, so the
        // caller receives both together.
        PasskeyAuthenticationResult.Success(credential, passkeyRequest.sessionAffinityCookieName)
    }

    /**
     * These overloads leave a key out entirely when its value is null, instead of writing a JSON
     * null. Fields the server omitted are therefore absent from the request JSON.
     */
    private fun JsonObjectBuilder.putIfNotNull(key: String, value: String?) = value?.let { put(key, it) }
    private fun JsonObjectBuilder.putIfNotNull(key: String, value: Int?) = value?.let { put(key, it) }
    private fun JsonObjectBuilder.putIfNotNull(key: String, value: Boolean?) = value?.let { put(key, it) }

    /**
     * Creates a central passkey using WebAuthn credential request
     *
     * @param activity the Android activity to show any passkey creation UI over
     * @param userContext the user whose central passkey is being created
     *
     * @return The result of the attempted passkey creation
     */
    @JvmStatic
    suspend fun createCentralPasskey(activity: Activity, userContext: UserContext) = coroutineScope {
        // Only an explicit false stops creation here. When the authentication API is null, the
        // comparison null == false is false, so creation goes ahead.
        if (getAuthenticationAPI()?.isCentralPasskeyLoginAvailable() == false) {
            return@coroutineScope PasskeyCreationResult.FAILURE
        }
        // A null parameter response from the server ends creation with FAILURE.
        val passkeyRequestNullable = generatePasskeyCreateRequest(userContext)
        val passkeyRequest = passkeyRequestNullable ?: return@coroutineScope PasskeyCreationResult.FAILURE
        // An expired session returns AUTH_EXPIRATION before any creation UI is shown.
        if (passkeyRequest.authExpired) {
            return@coroutineScope PasskeyCreationResult.AUTH_EXPIRATION
        }
        val requestJson = convertPasskeyCreateRequestToJson(passkeyRequest)
        val credentialManagerHandler = CredentialManagerHandler(activity)
        // User cancellation and every other authenticator failure arrive here as null and map to
        // FAILURE.
        val createCredentialResponse = createPasskeyOnAuthenticator(credentialManagerHandler, requestJson)
            ?: return@coroutineScope PasskeyCreationResult.FAILURE
        val successfulAttempt = createCredentialResponse
        // Parsing errors in the registration JSON are not caught here, so they propagate to the
        // caller.
        val createPasskeyRequest = convertJsonToCreatePasskeyRequest(successfulAttempt.registrationResponseJson)
        // The server's answer to the save request decides the final result.
        return@coroutineScope saveCentralPasskey(userContext, createPasskeyRequest)
    }

    /**
     * Checks if local or central passkey login is available
     *
     * @return A boolean indicating whether any form of passkey login is available
     */
    @JvmStatic
    fun isAnyPasskeyLoginAvailable(): Boolean {
       // Elvis binds tighter than ||, so this reads (local ?: false) || (central ?: false). A null
       // API counts as unavailable, and the central check runs only when local login is not
       // available.
       return getAuthenticationAPI()?.isLocalPasskeyLoginAvailable() ?: false
               || getAuthenticationAPI()?.isCentralPasskeyLoginAvailable() ?: false
    }

    /**
     * This returns true only when the application API exists and reports isSelfSubmittedApp as
     * false; a null API gives false.
     */
    internal fun isPasskeyLoginAvailablePreLogin(): Boolean {
        return getApplicationAPI()?.isSelfSubmittedApp == false
    }

    private suspend fun saveCentralPasskey(
        userContext: UserContext,
        passkeyRequest: CreatePasskeyRequest
    ): PasskeyCreationResult {
        // The web service result is awaited and cast to the nullable response type.
        val webService = AuthenticationServiceFactory.getInstance().createPasskey(userContext, passkeyRequest)
        val response = webService.awaitRun() as CreatePasskeyResponse?
        if (response == null) {
            return PasskeyCreationResult.FAILURE
        } else if (response.success) {
            return PasskeyCreationResult.SUCCESS
        } else if (response.authExpired) {
            return PasskeyCreationResult.AUTH_EXPIRATION
        }
        return PasskeyCreationResult.FAILURE
    }

    private suspend fun generatePasskeyCreateRequest(userContext: UserContext): GeneratePasskeyCreateParamsResponse? {
        // A null service result passes straight through, and createCentralPasskey maps it to
        // FAILURE.
        return AuthenticationServiceFactory.getInstance().getPasskeyCreateParams(userContext).awaitRun() as GeneratePasskeyCreateParamsResponse?
    }

    private suspend fun createPasskeyOnAuthenticator(
        credentialManagerHandler: CredentialManagerHandler,
        requestJson: String
    ): CreatePublicKeyCredentialResponse? {
        // Any failure, including user cancellation, collapses to null; coroutine cancellation
        // propagates. The caller maps null to FAILURE, so the cause survives only in the debug log.
        try {
            return credentialManagerHandler.createPasskey(requestJson)
        } catch (e: CreateCredentialException) {
            Log.d(TAG, "Error: ${e.errorMessage} w type: ${e.type} w obj: $e")
            return null
        } catch (t: Throwable) {
            if (t is CancellationException) throw t
            Log.d(TAG, "Error: ${t.message}")
            return null
        }
    }

    internal suspend fun authenticatePasskeyOnAuthenticator(
        credentialManagerHandler: CredentialManagerHandler,
        requestJson: String
    ): GetCredentialResponse? {
        // Every thrown failure other than coroutine cancellation becomes null. authenticatePasskey
        // then reports it as CredentialError.
        try {
            return credentialManagerHandler.getPasskey(requestJson)
        } catch (ex: GetCredentialException) {
            Log.d(TAG, "Error: ${ex.errorMessage} w type: ${ex.type} w obj: $ex")
            return null
        } catch (t: Throwable) {
            if (t is CancellationException) throw t
            Log.d(TAG, "Error: ${t.message}")
            return null
        }
    }

    /**
     * This mirrors the registration response JSON from the authenticator. Every field defaults to
     * null, so a missing key decodes to null instead of failing.
     */
    @Serializable
    data class CreatePublicKeyCredentialResponseJson(
        val id: String? = null,
        val type: String? = null,
        val rawId: String? = null,
        val response: CreatePublicKeyCredentialResponseJsonInner? = null
    )

    /**
     * Both values are base64url strings that convertJsonToCreatePasskeyRequest decodes before they
     * are sent to the server.
     */
    @Serializable
    data class CreatePublicKeyCredentialResponseJsonInner(
        val clientDataJSON: String? = null,
        val attestationObject: String? = null
    )

    /**
     * This mirrors the assertion response JSON returned for a login; the same defaults make absent
     * keys null.
     */
    @Serializable
    data class PasskeyCredentialResponseJson(
        val id: String? = null,
        val type: String? = null,
        val rawId: String? = null,
        val response: PasskeyCredentialResponseJsonInner? = null
    )

    /**
     * userHandle is the only field here that convertJsonToPasskeyCredential does not require to be
     * non-blank.
     */
    @Serializable
    data class PasskeyCredentialResponseJsonInner(
        val clientDataJSON: String? = null,
        val authenticatorData: String? = null,
        val signature: String? = null,
        val userHandle: String? = null
    )

    /**
     * Each binary field is decoded from base64url. createdOnDevice is null when the application
     * API is unavailable. Unknown keys in the authenticator JSON are ignored.
     */
    private fun convertJsonToCreatePasskeyRequest(jsonRequest: String): CreatePasskeyRequest {
        val credentialResponse = Json { ignoreUnknownKeys = true }.decodeFromString<CreatePublicKeyCredentialResponseJson>(jsonRequest)
        val createPasskeyRequest = CreatePasskeyRequest(
            rawId = StringUtilsKt.fromBase64Url(credentialResponse.rawId),
            attestationData = StringUtilsKt.fromBase64Url(credentialResponse.response?.attestationObject),
            clientDataJSON = StringUtilsKt.fromBase64Url(credentialResponse.response?.clientDataJSON),
            createdOnDevice = getApplicationAPI()?.getDeviceName()
        )
        return createPasskeyRequest
    }

    internal fun convertJsonToPasskeyCredential(jsonRequest: String): PasskeyCredential? {
        val credentialResponse = Json { ignoreUnknownKeys = true }.decodeFromString<PasskeyCredentialResponseJson>(jsonRequest)
        // rawId is decoded before the check below, so the blank test applies to the decoded value
        // rather than the raw string.
        val rawId = StringUtilsKt.fromBase64Url(credentialResponse.rawId)
        val innerResponse = credentialResponse.response
        // Any blank or missing required field returns null. For example, a response with no
        // signature yields null, which authenticatePasskey reports as UnknownError.
        if (credentialResponse.type.isNullOrBlank() ||
            credentialResponse.id.isNullOrBlank() ||
            rawId.isNullOrBlank() ||
            innerResponse == null ||
            innerResponse.clientDataJSON.isNullOrBlank() ||
            innerResponse.authenticatorData.isNullOrBlank() ||
            innerResponse.signature.isNullOrBlank()
        ) {
            return null
        }
        val authenticatorAssertion = AuthenticatorAssertion(
            clientDataJson = StringUtilsKt.fromBase64Url(innerResponse.clientDataJSON),
            authenticatorData = StringUtilsKt.fromBase64Url(innerResponse.authenticatorData),
            signature = StringUtilsKt.fromBase64Url(innerResponse.signature),
            userHandle = StringUtilsKt.fromBase64Url(innerResponse.userHandle)
        )
        // type and id are passed on unchanged; the checks above let the compiler treat them as
        // non-null.
        return PasskeyCredential(
            type = credentialResponse.type,
            id = credentialResponse.id,
            rawId = rawId,
            authenticatorAssertion = authenticatorAssertion
        )
    }

    /**
     * This builds WebAuthn creation options JSON. The authenticatorSelection, rp and user objects,
     * and the excludeCredentials and pubKeyCredParams arrays, are always written, even when empty.
     * Scalar fields that are null are left out.
     */
    private fun convertPasskeyCreateRequestToJson(request: GeneratePasskeyCreateParamsResponse): String {
        return buildJsonObject {
            putIfNotNull("attestation", request.attestation)
            putJsonObject("authenticatorSelection") {
                putIfNotNull("authenticatorAttachment", request.authenticatorSelectionParams?.authenticatorAttachment)
                putIfNotNull("requireResidentKey", request.authenticatorSelectionParams?.requireResidentKey)
                putIfNotNull("residentKey", request.authenticatorSelectionParams?.residentKey)
                putIfNotNull("userVerification", request.authenticatorSelectionParams?.userVerification)
            }
            // The challenge and each credential or user id are stored in base64url form in the
            // JSON handed to the authenticator.
            putIfNotNull("challenge", StringUtilsKt.toBase64Url(request.challenge))
            putJsonArray("excludeCredentials") {
                request.excludeCredentials?.forEach { credential ->
                    addJsonObject {
                        putIfNotNull("id", StringUtilsKt.toBase64Url(credential.id))
                        putIfNotNull("type", credential.type)
                    }
                }
            }
            // Each algorithm entry keeps its type and alg from the server. A null list produces an
            // empty array.
            putJsonArray("pubKeyCredParams") {
                request.publicKeyCredParams?.forEach { param ->
                    addJsonObject {
                        putIfNotNull("type", param.type)
                        putIfNotNull("alg", param.alg)
                    }
                }
            }
            putJsonObject("rp") {
                putIfNotNull("id", request.relyingParty?.id)
                putIfNotNull("name", request.relyingParty?.name)
            }
            putIfNotNull("timeout", request.timeout)
            putJsonObject("user") {
                putIfNotNull("id", StringUtilsKt.toBase64Url(request.user?.id))
                putIfNotNull("name", request.user?.name)
                putIfNotNull("displayName", request.user?.displayName)
            }
        }.toString()
    }

    /**
     * This builds WebAuthn request options JSON. allowCredentials is always written and becomes an
     * empty array when the server list is null. Ids are base64url-encoded.
     */
    internal fun convertPasskeyGetRequestToJson(request: GeneratePasskeyGetParamsResponse): String {
        return buildJsonObject {
            putIfNotNull("attestation", request.attestation)
            putIfNotNull("challenge", StringUtilsKt.toBase64Url(request.challenge))
            putIfNotNull("rpId", request.rpId)
            putIfNotNull("timeout", request.timeout)
            putIfNotNull("userVerification", request.userVerification)
            putJsonArray("allowCredentials") {
                request.allowCredentials?.forEach { credential ->
                    addJsonObject {
                        putIfNotNull("id", StringUtilsKt.toBase64Url(credential.id))
                        putIfNotNull("type", credential.type)
                    }
                }
            }
        }.toString()
    }

    /**
     * A null entry returns null without contacting the server. Otherwise the request is built and
     * sent, and a null or missing reply also comes back as null.
     */
    internal suspend fun generatePasskeyGetRequest(phonebookEntry: IPEPhonebookEntry?, loginIdentifier: String?): GeneratePasskeyGetParamsResponse? {
        if (phonebookEntry == null) {
            return null
        }
        // The constructor takes these values by position: app identifier, device id, login
        // identifier, then website name. When the application API is null, the first two are null.
        val request = GeneratePasskeyGetParamsRequest(
            getApplicationAPI()?.getAppIdentifier(),
            getApplicationAPI()?.getDeviceId(),
            loginIdentifier,
            phonebookEntry.getWebsiteName()
        )
        // The request is sent to the "_2025" variant of the phonebook entry's URL
        return AuthenticationServiceFactory.getInstance()
            .getPasskeyGetParams(null, request)
            .setUrl(Uri.Builder().encodedPath(phonebookEntry.getUrl() + "_2025").appendEncodedPath("Passkey/GeneratePasskeyGetParams").toString())
            .awaitRun() as GeneratePasskeyGetParamsResponse?
    }

    /**
     * The outcomes authenticatePasskey can produce are Success, CredentialError, UnknownError and
     * NoPasskeysError. Success carries the parsed credential and the session affinity cookie name
     * from the get-parameter response.
     */
    sealed class PasskeyAuthenticationResult {
        data class Success(
            val passkeyCredential: PasskeyCredential,
            val sessionAffinityCookie: String?
        ) : PasskeyAuthenticationResult()
        data object CredentialError : PasskeyAuthenticationResult()
        data object UnknownError : PasskeyAuthenticationResult()
        data object NetworkError : PasskeyAuthenticationResult()
        data object NoPasskeysError : PasskeyAuthenticationResult()
        data object PromptError : PasskeyAuthenticationResult()
        data object NotAllowedError : PasskeyAuthenticationResult()
    }

    /**
     * This tag labels every debug log line written when the authenticator fails.
     */
    private const val TAG = "PasskeyUtilities"
}
