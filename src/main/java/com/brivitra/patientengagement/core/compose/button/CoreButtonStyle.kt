package com.brivitra.patientengagement.core.compose.button

/**
 * The visual styles of a core button.
 */
enum class CoreButtonStyle {
    Standard,

    Link,

    ActionStrip,

    Image,
}
