package com.brivitra.patientengagement.core.utilities

import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.provider.MediaStore
import android.util.Log
import android.webkit.MimeTypeMap

object UriUtil {

    /**
     * Returns the lower-cased file extension for the given [uri], taken from its mime type,
     * its display name or, as a fallback, its url. Returns an empty string if
     * [context] or [uri] is null.
     */
    @JvmStatic
    fun getFileExtension(context: Context?, uri: Uri?): String =

        if (context == null || uri == null) {
            ""
        } else {
            // Null when the content query throws IllegalArgumentException. In that case the URL
            // fallback decides the extension.
            val cursor: Cursor? = queryCursor(uri, context)
            var extension: String? = ""

            if (cursor != null) {
                try {
                    // getColumnIndex returns -1 for a column missing from the result, hence the
                    // guard before every read.
                    var columnIndex = cursor.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE)
                    if (columnIndex >= 0) {
                        val mimeType = cursor.getString(columnIndex)
                        extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType)
                    }

                    // Order of sources: mime type first, then display name, then the URL string.
                    if (StringUtils.isNullOrEmpty(extension)) {
                        columnIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME)
                        if (columnIndex >= 0) {
                            val name = cursor.getString(columnIndex)
                            if (!StringUtils.isNullOrEmpty(name)) {
                                val lastIndex = name.lastIndexOf(".")

                                // Rejects names starting or ending with a dot. Example: "scan.PDF"
                                // yields "PDF", which is lowercased below. ".nomedia" and "file."
                                // yield nothing.
                                if (lastIndex > 0 && lastIndex < name.length - 1) {
                                    extension = name.substring(lastIndex + 1)
                                }
                            }
                        }
                    }
                } catch (e: Exception) {
                    // A failure while reading is logged and not rethrown. The URL fallback still
                    // runs.
                    Log.e("MyChart", e.toString())
                } finally {
                    // The cursor is always closed here, including when reading throws.
                    cursor.close()
                }
            }

            if (StringUtils.isNullOrEmpty(extension)) {
                // Only the text of the URI is examined. A URI with no extension in its path yields
                // an empty result.
                extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString())
            }

            // Lowercased and trimmed of spaces and control characters, so callers can compare
            // against plain lowercase extensions.
            StringUtils.toLowerCase(extension).trim { it <= ' ' }.toString()
        }

    /**
     * Returns a cursor queried from the content resolver associated with the context from the MediaStore.
     * @param contentUri The pointer to the location of the object.
     * @return A cursor queried from the media store with the given uri, or null if the query failed.
     */
    private fun queryCursor(contentUri: Uri?, context: Context): Cursor? {
        if (contentUri == null) return null

        return try {
            val cursor = context.contentResolver.query(
                contentUri,
                arrayOf(
                    MediaStore.Images.ImageColumns.DATA,
                    MediaStore.Images.Media._ID,
                    MediaStore.Images.ImageColumns.MIME_TYPE,
                    MediaStore.Images.ImageColumns.SIZE,
                    MediaStore.MediaColumns.DISPLAY_NAME,
                    MediaStore.Images.Media.TITLE,
                ),
                null,
                null,
                null,
            )
            // Positions the cursor on the first row for the reads in getFileExtension. On an empty
            // result those reads throw and are caught there.
            cursor?.moveToFirst()
            cursor
        } catch (e: IllegalArgumentException) {
            // Only IllegalArgumentException becomes null. Other exceptions from the query reach
            // the caller.
            null
        }
    }
}
