/*
 * Two-value choice, Fill or Hug, carrying no other data.
 */
package com.brivitra.patientengagement.core.compose.button

enum class ButtonFillBehavior {
    Fill,
    Hug,
}
