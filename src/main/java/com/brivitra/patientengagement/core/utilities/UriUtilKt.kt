@file:JvmName("UriUtilKt")

package com.brivitra.patientengagement.core.utilities

import android.net.Uri
import androidx.core.net.toUri

/**
 * Extension method to get the value of a query parameter in the specified string URI by the name.
 *
 * Is case insensitive if [ignoreCase] is set to true. If no element is found,
 * returns null, See [NoSuchElementException] for more information.
 * This is similar to the function of [Uri.getQueryParameter], but can be case insensitive.
 *
 * @param name The name to use for the query parameter lookup
 * @param ignoreCase Whether to ignore case when matching the name
 * @return The value of the query parameter or null if the name is not found.
 */
fun String.getQueryParameter(name: String, ignoreCase: Boolean = false): String? {
    val uri = toUri()
    // When ignoreCase is false, this is the platform lookup with an exact, case-sensitive name.
    return if (ignoreCase) uri.getQueryParameterIgnoreCase(name) else uri.getQueryParameter(name)
}

/**
 * Extension method to get the value of a query parameter in the specified
 * Android [Uri] by the name.
 *
 * Is case insensitive. If no element is found,
 * returns null, See [NoSuchElementException] for more information.
 * Where possible, prefer using the standard [Uri.getQueryParameter]
 * only use this for when you _need_ case insensitivity.
 *
 * @param name The name to use for the query parameter lookup
 */
fun Uri.getQueryParameterIgnoreCase(name: String): String? {
    return try {
        // If several names differ only by case, the first in queryParameterNames iteration order
        // wins.
        queryParameterNames.first {
            it.equals(other = name, ignoreCase = true)
        }.let(this::getQueryParameter)
    } catch (ignored: Exception) {
        null
    }
}

/**
 * Gets all the query parameters of the [Uri] instance.
 *
 * @see WebUtil.getQueryParameterMap
 */
fun Uri.getQueryParameters(): HashMap<String, String> {
    return WebUtil.getQueryParameterMap(this.toString())
}
