package com.brivitra.patientengagement.core.compat

import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Parcelable
import android.util.Log
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.IntentCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.os.BundleCompat
import java.io.File
import java.io.Serializable
import java.util.ArrayList

/**
 * Extensions for various Android classes to provide backwards compatibility for use across
 * OS versions.
 */

/**
 * Utility function to support the [Resources.getColor] method across Android versions.
 */
@Suppress("DEPRECATION")
@ColorInt
fun Resources.getColorCompat(@ColorRes id: Int, theme: Resources.Theme? = null): Int {
    return ResourcesCompat.getColor(this, id, theme)
}

/**
 * Utility function to support the [Context.getDrawable] method across Android versions.
 */
@Suppress("DEPRECATION")
fun Context.getDrawableCompat(@DrawableRes resId: Int): Drawable? {
    return AppCompatResources.getDrawable(this, resId)
}

/**
 * Returns the drawable for [resId] if it is an instance of [clazz], otherwise null.
 */
fun Context.getDrawableOfType(@DrawableRes resId: Int, clazz: Class<out Drawable>): Drawable? {
    // Returns null both when the resource cannot be loaded and when it loads as a different
    // Drawable subclass.
    return getDrawableCompat(resId)?.takeIf { clazz.isInstance(it) }?.let { clazz.cast(it) }
}

/**
 * Extension to [Bundle] that is a direct replacement for the method [Bundle.getParcelableArray].
 */
fun Bundle.getParcelableArrayCompat(key: String?, clazz: Class<out Parcelable?>): Array<Parcelable>? {
    return BundleCompat.getParcelableArray(this, key, clazz)
}

/**
 * Extension to [Intent] that supports extraction of a [ArrayList] of [Parcelable]
 * across Android versions.
 */
fun <T : Parcelable> Intent.getParcelableArrayListCompat(name: String?, clazz: Class<T>): ArrayList<T>? {
    return IntentCompat.getParcelableArrayListExtra(this, name, clazz)
}

/**
 * Extension to [Bundle] that supports extraction of a [Parcelable] from a [Bundle]
 * across Android versions.
 *
 * @param key A constant [String]
 * @return A [Parcelable] object or null if none is found
 */
@Suppress("UNCHECKED_CAST")
fun <T> Bundle.getBundleValueCompat(key: String?, clazz: Class<T>): T? {
    // Despite the generic name, only Parcelable values are read, through BundleCompat. A
    // Serializable stored under the key is not returned here; use getSerializableCompat instead.
    return BundleCompat.getParcelable(this, key, clazz)
}

/**
 * Extension to [Intent] that supports extraction of a [Parcelable] from an [Intent]
 * across Android versions.
 *
 * @param name A constant [String]
 * @return A [Parcelable] object or null if none is found
 */
fun <T> Intent.getIntentValueCompat(name: String?, clazz: Class<T>): T? {
    // Like getBundleValueCompat, this reads Parcelable extras only.
    return IntentCompat.getParcelableExtra(this, name, clazz)
}

/**
 * Extension to [Bundle] that supports extraction of a [Serializable] from a [Bundle]
 * that would not compile on API levels 32 and below.
 *
 * @param name A constant [String]
 * @param clazz A [Class] with the cast type for the serializable.
 * @return A [Serializable] object or null if none is found
 */
fun <T: Serializable> Bundle.getSerializableCompat(name: String?, clazz: Class<T>): T? {
    // The version switch lives in SerializableCompat so both Bundle and Intent share it.
    return SerializableCompat.getSerializable(this, name, clazz)
}

/**
 * Extension to [Intent] that supports extraction of a [Serializable] from a [Intent]
 * that would not compile on API levels 32 and below.
 *
 * @param name A constant [String]
 * @param clazz A [Class] with the cast type for the serializable.
 * @return A [Serializable] object or null if none is found
 */
fun <T: Serializable> Intent.getSerializableExtraCompat(name: String?, clazz: Class<T>): T? {
    return SerializableCompat.getSerializableExtra(this, name, clazz)
}

/**
 * Returns null on any Exception, such as a missing file, a permission error or an I/O failure.
 * Callers cannot tell these cases apart. Errors such as OutOfMemoryError are not caught.
 */
fun File.readBytesCompat(): ByteArray? {
    return try {
        readBytes()
    } catch (exception: Exception) {
        // Only the exception text is logged, not the stack trace.
        Log.e("MyChart", exception.toString())
        null
    }
}
