package com.brivitra.patientengagement.core.extensions.uri

import android.net.Uri

/**
 * Returns whether this [Uri] has "content" scheme or not.
 */
fun Uri.isContentUri() = "content".equals(this.scheme, true)
