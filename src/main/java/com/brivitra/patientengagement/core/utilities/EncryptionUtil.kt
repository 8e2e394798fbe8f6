package com.brivitra.patientengagement.core.utilities

import android.util.Base64
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.IvParameterSpec

/**
 * Hashing, and AES-128 encryption of values kept in memory (such as session tickets).
 */
object EncryptionUtil {

    /** A key made for this process; values it encrypts are not meant to outlive the process. */
    private val key: SecretKey by lazy { KeyGenerator.getInstance("AES").apply { init(128) }.generateKey() }

    /** SHA-256 of [value] as lower-case hex; null for null. */
    @JvmStatic
    fun hash(value: String?): String? {
        value ?: return null
        val digest = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
        return digest.joinToString("") { "%02x".format(it) }
    }

    /** [value] encrypted with AES-128-CBC, as Base64 of the IV followed by the cipher text; null for null. */
    @JvmStatic
    fun encrypt(value: String?): String? {
        value ?: return null
        val iv = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.ENCRYPT_MODE, key, IvParameterSpec(iv))
        val encrypted = cipher.doFinal(value.toByteArray(Charsets.UTF_8))
        return Base64.encodeToString(iv + encrypted, Base64.NO_WRAP)
    }
}
