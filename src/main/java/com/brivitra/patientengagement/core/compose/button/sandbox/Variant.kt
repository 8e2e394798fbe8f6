package com.brivitra.patientengagement.core.compose.button.sandbox

/**
 * Private to this file, so only code in Variant.kt can use it.
 */
private enum class Variant { None, Standard, Link, ActionStrip }
