/*
 * Lists banner kinds keyed by integer code; fromInt maps any code without a match, such as 9, to
 * UNKNOWN.
 */
package com.brivitra.patientengagement.authentication.login.models

enum class BannerType(val value: Int) {
    UNKNOWN(0),
    ALERT(1),
    INFO(2),
    TRAFFIC(3),
    WARNING(4),
    WEATHER(5),
    CUSTOM(6);

    companion object {
        fun fromInt(value: Int) = entries.firstOrNull { it.value == value } ?: UNKNOWN
    }
}
