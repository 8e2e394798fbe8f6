/*
 * Three button priority levels; link buttons always report TERTIARY.
 */
package com.brivitra.patientengagement.core.ui.buttons.legacy

enum class LegacyPriority {
    PRIMARY,
    SECONDARY,
    TERTIARY
}
