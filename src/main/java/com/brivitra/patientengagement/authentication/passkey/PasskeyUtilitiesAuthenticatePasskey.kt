package com.brivitra.patientengagement.authentication.passkey

import android.app.Activity
import androidx.credentials.PublicKeyCredential
import com.brivitra.patientengagement.authentication.passkey.PasskeyUtilities.PasskeyAuthenticationResult
import com.brivitra.patientengagement.core.session.IPEPhonebookEntry

/**
 * A utility method that sequences the steps needed to log in with a passkey.
 * @param activity The activity that is prompting the user for credentials.
 * @param phonebookEntry The phonebook entry for the current org/env, used to request the passkey parameters from the server.
 * @param loginIdentifier The login identifier to use for passkey login.
 * @param onFoundPasskeys A callback that is told whether any passkeys were found for the user.
 * @return The result of the passkey login attempt.
 */
internal suspend fun authenticatePasskeyFlow(
    activity: Activity,
    phonebookEntry: IPEPhonebookEntry,
    loginIdentifier: String?,
    onFoundPasskeys: ((Boolean) -> Unit)?
): PasskeyAuthenticationResult {
    // Verify that login with passkeys is available.
    if (!PasskeyUtilities.isPasskeyLoginAvailablePreLogin()) {
        // Returns before any request is made, so onFoundPasskeys is never called on this path.
        return PasskeyAuthenticationResult.NotAllowedError
    }

    // Create the handler that talks to the credential manager.
    val credentialManager = CredentialManagerHandler(activity)

    // Send the request to the server.
    val pubKeyCredentialRequest =
        PasskeyUtilities.generatePasskeyGetRequest(phonebookEntry, loginIdentifier)
            ?: return PasskeyAuthenticationResult.NetworkError

    // An empty credential list ends the flow only when a login identifier was given; without one,
    // the prompt still runs.
    if (!loginIdentifier.isNullOrBlank() && (pubKeyCredentialRequest.allowCredentials?.size ?: 0) < 1) {
        // If a login identifier was given and we didn't find any passkeys available for that
        // account, we report that this user has no passkeys.
        onFoundPasskeys?.invoke(false)
        return PasskeyAuthenticationResult.NoPasskeysError
    }

    // Report whether we found passkeys for this user.
    onFoundPasskeys?.invoke((pubKeyCredentialRequest.allowCredentials?.size ?: 0) > 0)

    // Convert the response to a JSON object, which we can pass on to the system UI for prompting the user for a passkey.
    val pubKeyRequestJson =
        PasskeyUtilities.convertPasskeyGetRequestToJson(pubKeyCredentialRequest)

    // Invoke the authenticator to prompt the user for a passkey to use.
    val publicKeyGetCredentialResponse =
        PasskeyUtilities.authenticatePasskeyOnAuthenticator(credentialManager, pubKeyRequestJson)
            ?: return PasskeyAuthenticationResult.PromptError

    // Return the response, if the response was valid.
    (publicKeyGetCredentialResponse.credential as? PublicKeyCredential)?.let { pubKeyCredential ->
        pubKeyCredential.authenticationResponseJson?.let { authJson ->
            // Convert the response so we can transmit it to the server.
            val credential =
                PasskeyUtilities.convertJsonToPasskeyCredential(authJson)
                    ?: return PasskeyAuthenticationResult.CredentialError
            // The session affinity cookie from the request response is passed along with the
            // credential.
            return PasskeyAuthenticationResult.Success(credential, pubKeyCredentialRequest.sessionAffinityCookieName)
        }
    }
    // Reached when the returned credential is not a PublicKeyCredential or has no authentication
    // response JSON.
    return PasskeyAuthenticationResult.CredentialError
}
