/*
 * Reads a Serializable by key from a Bundle or an Intent as the given class, using the typed
 * platform lookup on Tiramisu and newer and an untyped lookup on older versions.
 */
package com.brivitra.patientengagement.core.compat

import android.content.Intent
import android.os.Build
import android.os.Bundle
import java.io.Serializable

public object SerializableCompat {

    fun <T: Serializable> getSerializable(bundle: Bundle, name: String?, clazz: Class<T>): T? {
        return if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            bundle.getSerializable(name, clazz)
        } else {
            val serializable = bundle.getSerializable(name)
            // A missing key or a value of another type becomes null before the cast, so cast
            // returns null instead of throwing.
            clazz.cast(serializable.takeIf { clazz.isInstance(it) })
        }
    }
    fun < T: Serializable> getSerializableExtra(intent: Intent, name: String?, clazz: Class<T>): T? {
        return if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getSerializableExtra(name, clazz)
        } else {
            val serializableExtra = intent.getSerializableExtra(name)
            clazz.cast(serializableExtra.takeIf { clazz.isInstance(it) })
        }
    }
}
