package com.brivitra.patientengagement.core.extensions

import android.content.Context
import android.content.res.Resources
import android.net.Uri
import com.brivitra.patientengagement.core.locales.PELocale
import com.brivitra.patientengagement.core.utilities.LocaleUtil
import com.brivitra.patientengagement.core.utilities.StringUtils

fun String.appendQueryParam(queryParam: String, value: String) : String {
    return appendQueryParamWithEncoding(queryParam, value, false)
}

fun String.appendQueryParamWithEncoding(queryParam: String, value: String, shouldEncode: Boolean): String {
    var param = queryParam
    var value = value
    // When shouldEncode is false, both name and value are inserted exactly as given.
    if (shouldEncode) param = Uri.encode(queryParam)
    if (shouldEncode) value = Uri.encode(value)
    // Avoids doubled separators: "a?" gives "a?x=1", "a?b=2" gives "a?b=2&x=1", and "a" gives
    // "a?x=1".
    val delimiter: String = if (this.endsWith("?") || this.endsWith("&"))
        ""
    else if (this.contains("?")) "&"
    else "?"
    return "$this$delimiter$param=$value"
}

/**
 * Removes the "0x" prefix if it exists in the string.
 */
fun String.stripHexPrefix(): String {
    // The prefix check is case-sensitive, so "0X" is kept.
    return if (this.startsWith("0x")) this.drop(2) else this
}

/**
 * Returns a string before the [searchString], where it searches for the first occurrence of the supplied [searchString].
 */
fun String.substringBefore(searchString: String, ignoreCase: Boolean): String? {
    val substringEnd = this.indexOf(searchString, ignoreCase = ignoreCase)
    // A negative index means the searchString does not exist in this string, so null is returned.
    return if (substringEnd >= 0) this.substring(0, substringEnd) else null
}

fun Char.isHexDigit(): Boolean {
    return this in '0'..'9'
            || this in 'a'..'f'
            || this in 'A'..'F'
}

fun String.isHexString(): Boolean {
    val aString = this.stripHexPrefix()
    // An empty string or a bare "0x" counts as hex, because all() is true when there are no
    // characters.
    return aString.all(Char::isHexDigit)
}

fun Char.isAlphanumericChar(): Boolean {
    return this in '0'..'9'
            || this in 'a'..'z'
            || this in 'A'..'Z'
}
/**
 * Checks if the string is non-empty and alphanumeric (letters a-z, A-Z and digits 0-9).
 */
fun String.isAlphanumeric(): Boolean {
    val length = this.length
    // An empty string is never alphanumeric.
    if (length > 0) {
        for (i in 0 until length) {
            if (!this[i].isAlphanumericChar()) {
                return false
            }
        }
        return true
    }
    return false
}


/**
 * Formats the string resource [id] with this [String] as its argument.
 * Uses the [Resources] for [locale] when available, and the main [Resources] of the [context] otherwise.
 */
fun String.getLocalizedString(context: Context, id: Int, locale: PELocale?): String {
    val localizedResources = locale?.let {
        // Falls back to context.resources when the locale is null or no localized resources are
        // returned.
        LocaleUtil.getLocalizedResources(context, locale)
    } ?: context.resources
    return localizedResources.getString(id, this)
}

fun String.prependString(aString: String) = aString + this

/**
 * Returns this URI string with the query params matching [queryParam] and their values removed.
 */
fun String.removeQueryParam(queryParam: String): String {
    val uri = Uri.parse(this)
    val uriBuilder = uri.buildUpon()
    // The query is cleared and every other key is re-added with all of its values.
    uriBuilder.clearQuery()
    val queryParameters = uri.queryParameterNames
    for (key in queryParameters) {
        if (!StringUtils.areEqual(key, queryParam)) {
                uri.getQueryParameters(key).forEach { uriBuilder.appendQueryParameter(key, it) }
        }
    }
    return uriBuilder.build().toString()
}
