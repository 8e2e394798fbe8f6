/*
 * Two-value choice, Horizontal or Vertical, carrying no other data.
 */
package com.brivitra.patientengagement.core.compose.button

enum class ButtonOrientation {
    Horizontal,
    Vertical,
}
