package com.brivitra.patientengagement.core.compose.button

/**
 * Controls the layout direction for a [CoreButtonSet].
 */
enum class CoreButtonSetLayoutDirection {
    /** Lays out horizontally when buttons fit and vertically when they do not. */
    Auto,

    /** Always lays out buttons vertically. */
    Vertical,

    /** Always lays out buttons horizontally. */
    Horizontal,
}
