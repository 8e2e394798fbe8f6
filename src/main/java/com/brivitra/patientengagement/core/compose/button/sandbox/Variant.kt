/*
 * Lists the four button variants the sandbox can choose among, including None.
 */
package com.brivitra.patientengagement.core.compose.button.sandbox

internal enum class Variant { None, Standard, Link, ActionStrip }
