package com.brivitra.patientengagement.authentication.passkey

import android.app.Activity
import androidx.credentials.CreatePublicKeyCredentialRequest
import androidx.credentials.CreatePublicKeyCredentialResponse
import androidx.credentials.CredentialManager
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.GetPublicKeyCredentialOption

/**
 * Talks to the system credential manager for passkey creation and sign-in. Any failure is thrown
 * to the caller (CreateCredentialException / GetCredentialException).
 *
 * @param activity the activity the system passkey UI is shown over
 */
internal class CredentialManagerHandler(private val activity: Activity) {

    private val credentialManager = CredentialManager.create(activity)

    /**
     * Creates a passkey from a WebAuthn creation options JSON.
     */
    suspend fun createPasskey(requestJson: String): CreatePublicKeyCredentialResponse {
        val request = CreatePublicKeyCredentialRequest(requestJson)
        return credentialManager.createCredential(activity, request) as CreatePublicKeyCredentialResponse
    }

    /**
     * Asks the user for a passkey matching a WebAuthn request options JSON.
     */
    suspend fun getPasskey(requestJson: String): GetCredentialResponse {
        val request = GetCredentialRequest(listOf(GetPublicKeyCredentialOption(requestJson)))
        return credentialManager.getCredential(activity, request)
    }
}
