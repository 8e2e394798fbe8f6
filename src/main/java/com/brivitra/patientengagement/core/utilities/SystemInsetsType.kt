package com.brivitra.patientengagement.core.utilities

/**
 * The kinds of window insets a view can be padded for.
 */
enum class SystemInsetsType {
    System,
    DisplayCutOut,
}
