package com.brivitra.patientengagement.core.component

import java.io.Serializable

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * Persistently-stored property which can only be a [Serializable] Java class.
 */

class JavaSerializableStorageDelegate<T>(
    private val storage: IPersistentStorageComponentAPI,
    private val key: String?,
    private val clazz: Class<T>) : ReadWriteProperty<Any?, T> where T : Any?, T : Serializable{

    /**
     * A null key falls back to the property name, so renaming the property changes the stored key
     * unless a key is given.
     */
    override fun getValue(thisRef: Any?, property: KProperty<*>): T = storage.readSerializable(key ?: property.name, clazz) as T

    /**
     * Must use the same key rule as getValue, or writes and reads would miss each other.
     */
    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        storage.writeSerializable(key ?: property.name, value)
    }
}

/**
 * A persistently-stored nullable property of a [Serializable] class: a missing value reads as null, and
 * writing null clears it.
 */
fun <T : Serializable> javaSerializableStorage(key: String?, clazz: Class<T>, storage: IPersistentStorageComponentAPI) =
    object : ReadWriteProperty<Any?, T?> {
        override fun getValue(thisRef: Any?, property: KProperty<*>): T? = storage.readSerializable(key ?: property.name, clazz)

        override fun setValue(thisRef: Any?, property: KProperty<*>, value: T?) {
            if (value == null) storage.writeString(key ?: property.name, null) else storage.writeSerializable(key ?: property.name, value)
        }
    }
