package com.brivitra.patientengagement.core.utilities.color

/**
 * A colour in the HSLuv space: [hue] 0..360, [saturation] 0..100, [lightness] 0..100.
 */
data class HuslColor(val hue: Double, val saturation: Double, val lightness: Double)
