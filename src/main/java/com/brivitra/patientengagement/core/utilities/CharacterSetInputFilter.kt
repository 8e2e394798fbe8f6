package com.brivitra.patientengagement.core.utilities

import android.content.Context
import android.text.InputFilter
import android.text.Spanned

/**
 * Keeps text within the characters the server stores: characters outside the Basic Multilingual
 * Plane (such as emoji, which take two UTF-16 units) are dropped as they are typed or pasted.
 */
class CharacterSetInputFilter(private val context: Context?) : InputFilter {

    override fun filter(source: CharSequence, start: Int, end: Int, dest: Spanned, dstart: Int, dend: Int): CharSequence? {
        var hasUnsupported = false
        for (i in start until end) {
            if (Character.isSurrogate(source[i])) {
                hasUnsupported = true
                break
            }
        }
        if (!hasUnsupported) return null
        val result = StringBuilder(end - start)
        for (i in start until end) {
            val c = source[i]
            if (!Character.isSurrogate(c)) result.append(c)
        }
        return result
    }
}
