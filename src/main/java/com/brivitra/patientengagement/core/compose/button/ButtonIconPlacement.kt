/*
 * Two-value choice, Start or End, carrying no other data.
 */
package com.brivitra.patientengagement.core.compose.button

enum class ButtonIconPlacement {
    Start,
    End,
}
