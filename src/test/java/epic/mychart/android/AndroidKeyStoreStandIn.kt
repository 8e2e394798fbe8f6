/*
 * Registers an in-process "AndroidKeyStore" provider whose KeyStore and key generators share one
 * map keyed by alias. A caller initialises RsaGenerator or AesGenerator with a
 * KeyGenParameterSpec, which sets the alias. Generating a key then stores the key pair or secret
 * key under that alias. Store only reads and deletes from that map, so install must run before any
 * getInstance call that names the provider. Entries last until the process ends or the alias is
 * deleted.
 */
package epic.mychart.android

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey

/**
 * Stand-in for the device's Android Keystore (the "AndroidKeyStore" security provider), which Robolectric does
 * not have: keys made through it (RSA key pairs, AES keys, named by KeyGenParameterSpec's alias) are kept in
 * memory for the process, and the JDK's own ciphers use them. It holds no hardware keys and asks for no user
 * authentication; the biometric prompt that unlocks a key is Robolectric's shadow.
 */
object AndroidKeyStoreStandIn {
    /**
     * Each value is either a KeyPair or a SecretKey, written by the generators and read by Store.
     * Generating again under an existing alias replaces the earlier key.
     */
    private val entries = Collections.synchronizedMap(mutableMapOf<String, Any>())

    /** Makes the stand-in the provider of "AndroidKeyStore" (once a process). */
    fun install() {
        // A second call finds the provider already registered and returns at once, so registration
        // happens once per process.
        if (Security.getProvider("AndroidKeyStore") != null) return
        Security.addProvider(object : Provider("AndroidKeyStore", "1.0", "Android Keystore stand-in") {
            init {
                // Each service entry maps "Type.Algorithm" to a class name that the JCA builds by
                // reflection, so these classes need public no-argument constructors.
                put("KeyStore.AndroidKeyStore", Store::class.java.name)
                put("KeyPairGenerator.RSA", RsaGenerator::class.java.name)
                put("KeyGenerator.AES", AesGenerator::class.java.name)
            }
        })
    }

    /** The public key of a key pair, as the keystore's certificate hands it out. */
    class PublicKeyCertificate(private val key: PublicKey) : Certificate("X.509") {
        /**
         * The bytes are the public key's own encoding, which for RSA is its X.509
         * SubjectPublicKeyInfo.
         */
        override fun getEncoded(): ByteArray = key.encoded
        override fun verify(key: PublicKey?) = Unit
        override fun verify(key: PublicKey?, sigProvider: String?) = Unit
        override fun toString(): String = "PublicKeyCertificate"
        override fun getPublicKey(): PublicKey = key
    }

    class Store : KeyStoreSpi() {
        /**
         * An RSA alias yields the pair's private key and an AES alias the secret key itself. The
         * password is not read, and an unknown alias gives null.
         */
        override fun engineGetKey(alias: String, password: CharArray?): Key? = when (val e = entries[alias]) {
            is KeyPair -> e.private
            is SecretKey -> e
            else -> null
        }
        /**
         * Only key-pair aliases have a certificate. AES aliases and unknown ones give null, and so
         * does the chain built from this.
         */
        override fun engineGetCertificate(alias: String): Certificate? =
            (entries[alias] as? KeyPair)?.let { PublicKeyCertificate(it.public) }
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? =
            engineGetCertificate(alias)?.let { arrayOf(it) }
        override fun engineGetCreationDate(alias: String): Date? = if (alias in entries) Date() else null
        /**
         * All three setters throw, so entries only ever come from the generators.
         */
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException("Keys are made by the generators")
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException("Keys are made by the generators")
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
            throw UnsupportedOperationException("Keys are made by the generators")
        override fun engineDeleteEntry(alias: String) { entries.remove(alias) }
        /**
         * The keys are copied first, so later changes to the map do not affect the returned
         * enumeration.
         */
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(entries.keys.toList())
        override fun engineContainsAlias(alias: String): Boolean = alias in entries
        override fun engineSize(): Int = entries.size
        /**
         * Every entry is a key entry, so this answers the same as engineContainsAlias.
         */
        override fun engineIsKeyEntry(alias: String): Boolean = alias in entries
        override fun engineIsCertificateEntry(alias: String): Boolean = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        /**
         * Nothing is read or written. KeyStore still requires load(null) before other calls.
         */
        override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
    }

    class RsaGenerator : KeyPairGeneratorSpi() {
        private var alias: String? = null
        /**
         * Initialising by size alone leaves the alias null, so the generated pair is returned but
         * not stored.
         */
        override fun initialize(keysize: Int, random: SecureRandom?) = Unit
        override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) {
            // Any spec other than KeyGenParameterSpec throws ClassCastException here. Only the
            // spec's alias is used.
            alias = (params as KeyGenParameterSpec).keystoreAlias
        }
        /**
         * Delegates to the JDK's SunRsaSign provider at a fixed 2048 bits, then records the pair
         * under the alias if one was set.
         */
        override fun generateKeyPair(): KeyPair = KeyPairGenerator.getInstance("RSA", "SunRsaSign")
            .apply { initialize(2048) }.generateKeyPair().also { pair -> alias?.let { entries[it] = pair } }
    }

    class AesGenerator : KeyGeneratorSpi() {
        private var alias: String? = null
        override fun engineInit(random: SecureRandom?) = Unit
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            alias = (params as KeyGenParameterSpec).keystoreAlias
        }
        override fun engineInit(keysize: Int, random: SecureRandom?) = Unit
        /**
         * Always produces 256-bit AES from SunJCE, whatever size was requested, and stores the key
         * under the alias when one is set.
         */
        override fun engineGenerateKey(): SecretKey = KeyGenerator.getInstance("AES", "SunJCE")
            .apply { init(256) }.generateKey().also { key -> alias?.let { entries[it] = key } }
    }
}
