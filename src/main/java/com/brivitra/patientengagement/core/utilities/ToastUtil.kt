package com.brivitra.patientengagement.core.utilities

import android.content.Context
import android.widget.Toast
import androidx.annotation.StringRes

/**
 * Creates the app's toasts. Callers call show() on the result.
 */
object ToastUtil {

    @JvmStatic
    fun makeText(context: Context?, text: CharSequence?, duration: Int): Toast =
        Toast.makeText(context, text, duration)

    @JvmStatic
    fun makeText(context: Context?, @StringRes resId: Int, duration: Int): Toast =
        Toast.makeText(context, resId, duration)
}
