/*
 * Implements a delegated property that forwards each read to loadValue and each write to
 * storeValue, passing the same KSerializer in both directions. The storage key is the explicit key
 * when one is given, and the property's name when key is null.
 */
package com.brivitra.patientengagement.core.component

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

import kotlinx.serialization.KSerializer

/**
 * Persistently-stored property serialized with a Kotlin serializer.
 */
class KotlinSerializableStorageDelegate<T: Any?> : ReadWriteProperty<Any?, T> {
    private var storage: IPersistentStorageComponentAPI
    private var key: String? = null
    private var serializer: KSerializer<T>

    /**
     * The serializer is used both to store and to load.
     */
    constructor(storage: IPersistentStorageComponentAPI, key: String?, serializer: KSerializer<T>) {
        this.storage = storage
        this.key = key
        this.serializer = serializer
    }

    override fun getValue(thisRef: Any?, property: KProperty<*>): T {
        // Nothing is cached, so every read of the property goes back to storage.
        return storage.loadValue(key ?: property.name, serializer)
    }

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        storage.storeValue(key ?: property.name, value, serializer)
    }
}
