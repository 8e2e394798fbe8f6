package com.brivitra.patientengagement.authentication.enums

/**
 * Result of asking the server to send a two-factor code.
 */
enum class TwoFactorDeliveryStatus {
    Unknown,
    CodeDelivered,
    Failed,
}
