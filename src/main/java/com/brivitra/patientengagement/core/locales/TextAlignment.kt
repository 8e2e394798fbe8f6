package com.brivitra.patientengagement.core.locales

/**
 * The writing direction of a locale.
 */
enum class TextAlignment {
    LEFTTORIGHT,
    RIGHTTOLEFT,
}
