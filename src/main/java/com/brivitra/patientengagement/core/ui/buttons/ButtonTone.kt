package com.brivitra.patientengagement.core.ui.buttons

/**
 * The colour tone of a core button. POSITIVE, NEGATIVE and NEUTRAL take the theme's matching
 * button colours; CUSTOM uses the tone colour set on the button.
 */
enum class ButtonTone {
    POSITIVE,
    NEGATIVE,
    NEUTRAL,
    CUSTOM
}
