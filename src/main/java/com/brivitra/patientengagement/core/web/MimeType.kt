package com.brivitra.patientengagement.core.web

import android.content.Context
import android.net.Uri
import com.brivitra.patientengagement.core.extensions.uri.isContentUri

/** Known MIME types and their raw string values */
enum class MimeType(val rawValue: String) {
    PDF("application/pdf"),
    DOCX("application/vnd.openxmlformats-officedocument.wordprocessingml.document"),
    XLSX("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"),
    PPTX("application/vnd.openxmlformats-officedocument.presentationml.presentation"),
    UNKNOWN("");

    companion object {
        /** Returns the MimeType matching the given raw value, or UNKNOWN if no match is found. */
        fun fromRawValue(rawValue: String?): MimeType {
            if (rawValue == null) return UNKNOWN
            // Matching is exact and case-sensitive, so "Application/PDF" or "application/pdf;
            // charset=utf-8" yields UNKNOWN.
            return entries.firstOrNull { it.rawValue == rawValue } ?: UNKNOWN
        }

        /**
         * Resolves the MIME type for a given URI.
         * @param context Using this to resolve content:// URIs
         * @param uri The URI to resolve the MIME type for
         * @return The resolved MIME type string, or null if it cannot be resolved
         */
        fun resolveMimeType(context: Context, uri: Uri): String? {
            return if (uri.isContentUri()) {
                context.contentResolver.getType(uri)
            } else {
                null
            }
        }
    }
}
