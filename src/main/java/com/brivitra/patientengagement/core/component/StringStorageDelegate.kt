/*
 * Implements a delegated String property backed by readString and writeString. Writing null passes
 * the null straight through. The storage key defaults to the property name when key is null.
 */
package com.brivitra.patientengagement.core.component

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * Persistently-stored [String].
 */
class StringStorageDelegate : ReadWriteProperty<Any?, String?> {
    private var storage: IPersistentStorageComponentAPI
    private var key: String? = null

    constructor(storage: IPersistentStorageComponentAPI, key: String?) {
        this.storage = storage
        this.key = key
    }

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: String?) {
        storage.writeString(key ?: property.name, value)
    }

    /**
     * Nothing is cached, so every read goes to storage.
     */
    override fun getValue(thisRef: Any?, property: KProperty<*>): String? = storage.readString(key ?: property.name)
}
