/*
 * Packs four corner flags into bits 0 to 3 of one Int; masks are combined with xor and tested with
 * containsCorners. The absolute property turns the stored corners into physical ones for the
 * current layout direction.
 */
package com.brivitra.patientengagement.core.model

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection

/**
 * The constructor is private, so values come only from the companion constants and from xor.
 */
@JvmInline
value class MaskedCorners private constructor(private val rawValue: Int) {

    data class AbsoluteCorners(val topLeft: Boolean, val topRight: Boolean, val bottomLeft: Boolean, val bottomRight: Boolean)

    companion object {
        val none = MaskedCorners(0)
        val topLeft = MaskedCorners(1 shl 0)
        val topRight = MaskedCorners(1 shl 1)
        val bottomLeft = MaskedCorners(1 shl 2)
        val bottomRight = MaskedCorners(1 shl 3)
        val all = MaskedCorners(15)
    }

    /**
     * Right-to-left layout swaps left and right: a mask of topLeft alone yields AbsoluteCorners
     * with only topRight true.
     */
    val absolute: AbsoluteCorners @Composable get() = if(LocalLayoutDirection.current == LayoutDirection.Rtl){
        AbsoluteCorners(
            topLeft = containsCorners(topRight),
            topRight = containsCorners(topLeft),
            bottomLeft = containsCorners(bottomRight),
            bottomRight = containsCorners(bottomLeft)
        )
    } else {
        AbsoluteCorners(
            topLeft = containsCorners(topLeft),
            topRight = containsCorners(topRight),
            bottomLeft = containsCorners(bottomLeft),
            bottomRight = containsCorners(bottomRight)
        )
    }

    infix fun xor(other: MaskedCorners) = MaskedCorners(rawValue xor other.rawValue)

    /**
     * True only when every bit of corner is also set here, so every mask contains none.
     */
    fun containsCorners(corner: MaskedCorners): Boolean = (rawValue.and(corner.rawValue) == corner.rawValue)

    val isNone: Boolean get() = rawValue == 0
    // 15 has all four corner bits set
    val isAllCorners: Boolean get() = rawValue == 15
}
