package com.brivitra.patientengagement.authentication.enums

/**
 * How a two-factor code reaches the user.
 */
enum class TwoFactorDeliveryMethod {
    None,
    Email,
    SMS,
    TOTP;

    companion object {
        /** The method named by [value] (case ignored), or null when none matches. */
        @JvmStatic
        fun fromValue(value: String?): TwoFactorDeliveryMethod? =
            entries.firstOrNull { it.name.equals(value, ignoreCase = true) }
    }
}
