package com.brivitra.patientengagement.core.utilities.color

/**
 * The channel order of an 8-digit hex colour string ("#RRGGBBAA" from the server, or Android's
 * "#AARRGGBB"). Six-digit strings are RRGGBB in both.
 */
enum class HexColorFormat {
    RRGGBBAA,
    AARRGGBB,
}
