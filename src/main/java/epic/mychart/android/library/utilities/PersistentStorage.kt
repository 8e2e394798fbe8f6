/*
 * Stores values as strings in PreferenceStore under caller-supplied keys. Typed values go through
 * kotlinx JSON with the given strategy. Serializable objects go through Java object serialization
 * and then Base64. Both paths end in writeString and are read back through readString. Encoding
 * and decoding run inside runCatching, so a failure does not throw out of these methods.
 */
package epic.mychart.android.library.utilities

import com.brivitra.patientengagement.core.component.IPersistentStorageComponentAPI
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.json.Json
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.Serializable
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi

internal class PersistentStorage: IPersistentStorageComponentAPI {
    /**
     * Both a missing key and a JSON decode failure produce null here, which is then cast to T.
     */
    override fun <T> loadValue(
        key: String,
        deserializationStrategy: DeserializationStrategy<T>
    ): T = readString(key)?.let { value ->
        runCatching {
            @OptIn(ExperimentalSerializationApi::class)
            Json.decodeFromString(deserializer = deserializationStrategy, value)
        }.getOrNull()
    } as T

    override fun <T> storeValue(
        key: String,
        value: T,
        serializationStrategy: SerializationStrategy<T>
    ) {
        // A null value deletes the key instead of being encoded as JSON.
        if (value == null) {
            removeValue(key)
            return
        }

        runCatching {
            @OptIn(ExperimentalSerializationApi::class)
            Json.encodeToString(serializer = serializationStrategy, value)
        }.getOrNull().let { value ->
            writeString(key, value)
        }
    }

    override fun <T : Serializable> readSerializable(
        key: String,
        clazz: Class<T>
    ): T? {
        val value = readString(key) ?: return null

        @Suppress("BlockingMethodInNonBlockingContext")
        @OptIn(ExperimentalEncodingApi::class)
        runCatching {
            // The stored text is Base64-decoded before being read as an object. If clazz.cast
            // fails on a type mismatch, runCatching turns the failure into a null result.
            ByteArrayInputStream(Base64.decode(value)).use {
                clazz.cast(ObjectInputStream(it).readObject())
            }
        }.getOrNull()?.let { return it }

        return null
    }

    override fun writeSerializable(
        key: String,
        serializable: Serializable
    ) {
        @Suppress("BlockingMethodInNonBlockingContext")
        @OptIn(ExperimentalEncodingApi::class)
        runCatching {
            // The inner use closes the ObjectOutputStream before toByteArray runs, which flushes
            // its buffered bytes into stream so the full object is encoded.
            ByteArrayOutputStream().use { stream ->
                ObjectOutputStream(stream).use {
                    it.writeObject(serializable)
                }
                Base64.encode(stream.toByteArray())
            }
        }.getOrNull().let {
            writeString(key, it)
        }
    }

    /**
     * This deletes the key outright, unlike writeString, which passes its value to putString.
     */
    fun removeValue(key: String) {
        PreferenceStore.remove(key)
    }

    override fun writeString(
        key: String,
        value: String?
    ) {
        PreferenceStore.putString(key, value)
    }

    override fun readString(key: String): String? {
        return PreferenceStore.getString(key, null)
    }
}
