package com.brivitra.patientengagement.core.compose.button

/**
 * Determines how each button of a [CoreButtonSet] is given horizontal space within the row.
 */
enum class CoreButtonSetMode {
    /** Each button receives half of the available width when laid out horizontally. */
    EqualWidthMatchParent,

    /** Buttons keep their natural widths and can be centered within the available width. */
    WrapContent,
}
