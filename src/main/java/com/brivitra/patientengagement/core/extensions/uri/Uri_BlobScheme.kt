package com.brivitra.patientengagement.core.extensions.uri

import android.net.Uri

fun Uri.toBlobBaseUri() : Uri? {
    return stripBlobScheme()
}

/**
 * Strips scheme and/or UUID from the blob URI. Returns null for non blob URIs
 *
 * @param includeUUID whether the path of the URI is kept
 * @return Uri without (or with) its path
 */
fun Uri.stripBlobScheme(includeUUID: Boolean = false) : Uri? {
    if (!isBlobUri()) return null
    val uriString = toString()
    val noSchemeUri = uriString.substring(5) //Minus the preceding "blob:"
    // Remove the blob uuid
    return if (includeUUID) { Uri.parse(noSchemeUri) }
    else { Uri.parse(noSchemeUri).buildUpon().path(null).build() }
}

/**
 * Returns whether this [Uri] has "blob" scheme or not.
 */
fun Uri.isBlobUri() = "blob".equals(this.scheme, true)
