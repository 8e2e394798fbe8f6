package com.brivitra.patientengagement.core.component

import java.io.Serializable

import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.SerializationStrategy

/**
 * Store and load a key with matching strategy types. loadValue returns T, so a missing key can
 * only come back as null when T is nullable.
 */
interface IPersistentStorageComponentAPI: IComponentAPI {
    fun <T> storeValue(key: String, value: T, serializationStrategy: SerializationStrategy<T>)
    fun <T> loadValue(key: String, deserializationStrategy: DeserializationStrategy<T>): T

    /**
     * readSerializable needs the class to rebuild the value that was written.
     */
    fun writeSerializable(key: String, value: Serializable)
    /**
     * Read a [Serializable] value of the given class at the given key, null when there is none.
     */
    fun <T: Serializable> readSerializable(key: String, clazz: Class<T>): T?

    /**
     * Write the value of the [String] at the given key.
     */
    fun writeString(key: String, value: String?)
    /**
     * Read the [String] at the given key
     */
    fun readString(key: String): String?
}
