package com.brivitra.patientengagement.authentication.utilities

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64

object PkceGenerator {
    private var verifier: String? = null
    private var challenge: String? = null

    @JvmStatic
    fun takeVerifier(): String? {
        // Reading and clearing together means a verifier can be taken only once. Later calls
        // return null until refresh runs again.
        val verifier = verifier
        clear()
        return verifier
    }

    fun clear() {
        verifier = null
        challenge = null
    }

    fun refresh() {
        verifier = randomVerifier()
        // Both values are replaced together, so the stored challenge always matches the stored
        // verifier.
        challenge = computeChallenge(verifier!!)
    }

    /**
     * Creates a new PKCE pair of verifier and challenge
     * @return a new PKCE Pair object
     */
    fun createPair(): PkceCodes {
        val verifier = randomVerifier()
        val challenge = computeChallenge(verifier)
        return PkceCodes(verifier, challenge)
    }

    /** Creates a PKCE verifier with a random string (unreserved character set) */
    fun randomVerifier(): String {
        val availChars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-._~"
        val sr = SecureRandom()
        val sb = StringBuilder()
        // Builds 64 characters, each drawn from the 66 allowed ones.
        for (i in 0..63) {
            val index: Int = sr.nextInt(availChars.length)
            sb.append(availChars.get(index))
        }
        return sb.toString()
    }

    /** Issues PKCE challenge from the verifier using SHA256 */
    fun computeChallenge(verifier: String): String {
        val bytes = verifier.toByteArray()
        val md = MessageDigest.getInstance("SHA-256")
        val digest = md.digest(bytes)
        // A 32-byte SHA-256 digest becomes 43 URL-safe characters once padding is dropped.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(digest)
    }

    fun getChallenge() = challenge

}
