package com.brivitra.patientengagement.core.compose

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalInspectionMode
import com.brivitra.patientengagement.core.R
import com.brivitra.patientengagement.core.compat.getDrawableOfType

/**
 * Gets a placeholder bitmap.
 *
 * In non-preview mode this simply returns null. During preview time, this gives back some bitmap.
 */
val placeholderBitmap: Bitmap?
  @Composable get() {
    // The drawable is loaded in every mode, even when the result is thrown away below.
    val bitmap = (LocalContext.current.getDrawableOfType(R.drawable.beaker, BitmapDrawable::class.java) as? BitmapDrawable)?.bitmap
    // Outside inspection mode this always yields null, so runtime callers must handle a missing
    // bitmap.
    return bitmap?.takeIf { LocalInspectionMode.current }
  }
