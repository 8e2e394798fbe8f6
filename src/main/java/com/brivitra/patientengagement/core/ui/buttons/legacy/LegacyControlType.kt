package com.brivitra.patientengagement.core.ui.buttons.legacy

/**
 * Type of control to use.
 */
@Suppress("internal")
enum class LegacyControlType {
    /** Use a button as the control. */
    BUTTON,

    /** Use a link as the control. */
    LINK
}
