package com.brivitra.patientengagement.core.mychartweb.cache

/**
 * A boolean holder that callers also synchronize on, so a check and an update of it happen
 * together.
 */
class LockBoolean(private var value: Boolean) {
    fun get(): Boolean = value

    fun set(value: Boolean) {
        this.value = value
    }
}
