/*
 * A three-level priority whose ordinals run from 0 for Primary to 2 for Tertiary.
 */
package com.brivitra.patientengagement.core.compose.button

enum class TernaryPriority {
    Primary,
    Secondary,
    Tertiary
}
