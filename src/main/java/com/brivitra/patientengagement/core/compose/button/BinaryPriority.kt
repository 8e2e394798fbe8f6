/*
 * Two-value choice, Primary or Secondary, carrying no other data.
 */
package com.brivitra.patientengagement.core.compose.button

enum class BinaryPriority {
    Primary,
    Secondary,
}
