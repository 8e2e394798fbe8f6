package com.brivitra.patientengagement.core.ui.buttons

/**
 * How a core button lays out its icon and text: side by side or stacked.
 */
enum class ButtonOrientation {
    HORIZONTAL,
    VERTICAL
}
