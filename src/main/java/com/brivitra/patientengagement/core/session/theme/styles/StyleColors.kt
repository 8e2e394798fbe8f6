package com.brivitra.patientengagement.core.session.theme.styles

import com.brivitra.patientengagement.core.utilities.color.ColorUtils
import com.brivitra.patientengagement.core.utilities.color.HexColorFormat

/**
 * Parses a text color of a theme style ("#RRGGBB" or "#RRGGBBAA"); null if it is not a color.
 */
internal fun parseTextColor(color: String): Int? = ColorUtils.parseColor(color, HexColorFormat.RRGGBBAA)

/**
 * Parses a card color of a theme style ("#RRGGBB" or "#RRGGBBAA"); null if it is not a color.
 */
internal fun parseCardColor(color: String): Int? = ColorUtils.parseColor(color, HexColorFormat.RRGGBBAA)
