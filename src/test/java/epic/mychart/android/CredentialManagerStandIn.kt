/*
 * Stands in for passkey registration and sign-in under Robolectric. Each call reads the WebAuthn
 * options JSON from the request bundle, builds the response JSON an authenticator returns, and
 * hands it back through the caller's executor and callback. A create call must come first: it
 * stores a Passkey in the companion's shared list, and a later get call finds it there by relying
 * party and allowed id. The CBOR, coordinate and client-data helpers build the byte layouts that
 * both calls put in their responses.
 */
package epic.mychart.android

import android.content.Context
import android.credentials.CreateCredentialException
import android.credentials.CreateCredentialRequest
import android.credentials.CreateCredentialResponse
import android.credentials.Credential
import android.credentials.CredentialManager
import android.credentials.GetCredentialException
import android.credentials.GetCredentialRequest
import android.credentials.GetCredentialResponse
import android.os.Bundle
import android.os.CancellationSignal
import android.os.OutcomeReceiver
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.ByteArrayOutputStream
import java.math.BigInteger
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.util.Base64
import java.util.concurrent.Executor

/**
 * Stand-in for the device's passkey provider behind the system credential manager
 * (android.credentials.CredentialManager), which Robolectric does not shadow. The user agrees at once: creating a
 * passkey makes a P-256 key pair and answers with WebAuthn registration JSON (attestation "none", the public key as
 * a COSE key in the attested credential data); getting one signs the authenticator data and the client data's
 * SHA-256 with the key of a passkey the request allows, as an authenticator does. The passkeys outlive app restarts.
 */
@Implements(CredentialManager::class)
class CredentialManagerStandIn {
    companion object {
        /**
         * One registered passkey: its random credential id, the relying party id and user id
         * copied from the create options, and the key pair that signs later assertions.
         */
        private class Passkey(val id: ByteArray, val rpId: String, val userId: String, val keys: KeyPair)

        /**
         * Held in the companion, so every shadow instance and every app restart within the test
         * process sees the same passkeys, kept in creation order.
         */
        private val passkeys = mutableListOf<Passkey>()
        private const val REQUEST_JSON = "androidx.credentials.BUNDLE_KEY_REQUEST_JSON"
        /**
         * URL-safe Base64 without padding, the form WebAuthn JSON uses; a 16-byte id becomes 22
         * characters.
         */
        private val base64Url = Base64.getUrlEncoder().withoutPadding()

        /** Whether the device signs with keys that no server has seen (its passkeys copied without their keys). */
        var foreignKeys = false

        private fun newKeys(): KeyPair =
            KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()

        private fun sha256(data: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(data)

        /** CBOR (RFC 8949) of integers, text, bytes and maps: what an attestation object holds. */
        private fun cbor(value: Any): ByteArray = ByteArrayOutputStream().also { out ->
            fun head(major: Int, n: Long) {
                // The head byte carries the major type in its top three bits. Values under 24 fit
                // in the low five bits, values under 256 follow in one byte (info 24), and larger
                // ones in two big-endian bytes (info 25), so only values below 65536 are covered.
                // The longest item, the 148-byte authData, gets the head 0x58 0x94.
                if (n < 24) out.write(major shl 5 or n.toInt())
                else if (n < 256) { out.write(major shl 5 or 24); out.write(n.toInt()) }
                else { out.write(major shl 5 or 25); out.write((n shr 8).toInt()); out.write(n.toInt() and 0xff) }
            }
            // Negative integers use major type 1 with -1 - n, so -7 becomes head(1, 6), the byte
            // 0x26. A value of any other type writes nothing, and map entries follow the map's
            // iteration order.
            when (value) {
                is Int -> if (value >= 0) head(0, value.toLong()) else head(1, -1L - value)
                is String -> value.toByteArray().let { head(3, it.size.toLong()); out.write(it) }
                is ByteArray -> { head(2, value.size.toLong()); out.write(value) }
                is Map<*, *> -> { head(5, value.size.toLong()); value.forEach { (k, v) -> out.write(cbor(k!!)); out.write(cbor(v!!)) } }
            }
        }.toByteArray()

        /**
         * BigInteger.toByteArray is signed big-endian. A coordinate with its top bit set comes out
         * as 33 bytes with a leading zero, which takeLast drops. A smaller one comes out as 31
         * bytes or fewer and is left-padded with zeros to the fixed 32 bytes a P-256 coordinate
         * needs.
         */
        private fun coordinate(n: BigInteger): ByteArray = n.toByteArray().takeLast(32).toByteArray().let { ByteArray(32 - it.size) + it }

        private fun clientData(type: String, request: JsonObject): ByteArray =
            JsonObject().apply {
                addProperty("type", type)
                addProperty("challenge", request.get("challenge").asString)
                // The challenge is copied exactly as the request gave it, so the server can match
                // it against the one it issued; the origin is a fixed value.
                addProperty("origin", "android:apk-key-hash:stand-in")
            }.toString().toByteArray()

        private fun credentialJson(id: ByteArray, response: JsonObject) = JsonObject().apply {
            addProperty("id", base64Url.encodeToString(id))
            addProperty("rawId", base64Url.encodeToString(id))
            addProperty("type", "public-key")
            add("response", response)
        }.toString()
    }

    @Implementation
    protected fun createCredential(
        context: Context,
        request: CreateCredentialRequest,
        cancel: CancellationSignal?,
        executor: Executor,
        callback: OutcomeReceiver<CreateCredentialResponse, CreateCredentialException>
    ) {
        // The options JSON sits in the request's credential data under the androidx key, and the
        // relying party id and user id are read from it.
        val options = JsonParser.parseString(request.credentialData.getString(REQUEST_JSON)).asJsonObject
        val rpId = options.getAsJsonObject("rp").get("id").asString
        // A 16-byte random credential id. The user id keeps the string form the options gave, and
        // getCredential returns it unchanged as the userHandle.
        val passkey = Passkey(ByteArray(16).also { SecureRandom().nextBytes(it) }, rpId,
            options.getAsJsonObject("user").get("id").asString, newKeys())
        passkeys += passkey
        val key = passkey.keys.public as ECPublicKey
        // A COSE EC2 key: kty 2, alg -7 (ES256), crv 1 (P-256), then the x and y coordinates under
        // -2 and -3.
        val coseKey = mapOf(1 to 2, 3 to -7, -1 to 1, -2 to coordinate(key.w.affineX), -3 to coordinate(key.w.affineY))
        // Flags: user present, user verified, attested credential data; sign count 0; an all-zero AAGUID.
        val authData = sha256(rpId.toByteArray()) + byteArrayOf(0x45, 0, 0, 0, 0) + ByteArray(16) +
            byteArrayOf(0, passkey.id.size.toByte()) + passkey.id + cbor(coseKey)
        // The attestation object is a CBOR map whose keys keep mapOf's insertion order: fmt,
        // attStmt, authData.
        val response = JsonObject().apply {
            addProperty("clientDataJSON", base64Url.encodeToString(clientData("webauthn.create", options)))
            addProperty("attestationObject", base64Url.encodeToString(cbor(mapOf("fmt" to "none", "attStmt" to emptyMap<String, Any>(), "authData" to authData))))
        }
        val data = Bundle().apply { putString("androidx.credentials.BUNDLE_KEY_REGISTRATION_RESPONSE_JSON", credentialJson(passkey.id, response)) }
        // The result reaches the callback through the caller's executor, as the platform delivers
        // it; the cancellation signal is not consulted.
        executor.execute { callback.onResult(CreateCredentialResponse(data)) }
    }

    @Implementation
    protected fun getCredential(
        context: Context,
        request: GetCredentialRequest,
        cancel: CancellationSignal?,
        executor: Executor,
        callback: OutcomeReceiver<GetCredentialResponse, GetCredentialException>
    ) {
        // Only the request's first credential option is read.
        val options = JsonParser.parseString(request.credentialOptions.first().credentialRetrievalData.getString(REQUEST_JSON)).asJsonObject
        val allowed = options.getAsJsonArray("allowCredentials").map { it.asJsonObject.get("id").asString }
        // A passkey matches when its relying party equals the request's rpId and its base64url id
        // is among allowCredentials; the earliest created match wins.
        val passkey = passkeys.firstOrNull { it.rpId == options.get("rpId").asString && base64Url.encodeToString(it.id) in allowed }
        // With no match, the callback gets TYPE_NO_CREDENTIAL, again through the executor, and
        // nothing is signed.
        if (passkey == null) {
            executor.execute { callback.onError(GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL, "No passkey")) }
            return
        }
        val clientData = clientData("webauthn.get", options)
        // Assertion authenticator data carries no attested credential data: the rpId hash, flags
        // 0x05 (user present and verified), and a sign count of 1.
        val authData = sha256(passkey.rpId.toByteArray()) + byteArrayOf(0x05, 0, 0, 0, 1)
        val signature = Signature.getInstance("SHA256withECDSA").run {
            // The signed bytes are authData followed by the SHA-256 of the client data JSON, as
            // WebAuthn verifies them. With foreignKeys set, a freshly made key signs instead, so
            // the signature fails against the registered public key.
            initSign(if (foreignKeys) newKeys().private else passkey.keys.private); update(authData); update(sha256(clientData)); sign()
        }
        val response = JsonObject().apply {
            addProperty("clientDataJSON", base64Url.encodeToString(clientData))
            addProperty("authenticatorData", base64Url.encodeToString(authData))
            addProperty("signature", base64Url.encodeToString(signature))
            addProperty("userHandle", passkey.userId)
        }
        val data = Bundle().apply { putString("androidx.credentials.BUNDLE_KEY_AUTHENTICATION_RESPONSE_JSON", credentialJson(passkey.id, response)) }
        executor.execute { callback.onResult(GetCredentialResponse(Credential("androidx.credentials.TYPE_PUBLIC_KEY_CREDENTIAL", data))) }
    }
}
