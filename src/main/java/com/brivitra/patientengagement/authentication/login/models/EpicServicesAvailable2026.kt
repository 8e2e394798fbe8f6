/*
 * Maps bits 1, 4 and 6 of a feature flag word to three features, and decoding ignores every other
 * bit.
 */
package com.brivitra.patientengagement.authentication.login.models

enum class EpicServicesAvailable2026(override val value: Long) : IFeatureBit {
    MO_BEDSIDE_CARE_TEAM(1 shl 1),

    MOBILE_RTT(1 shl 4),

    CARE_COMPANION(1 shl 6),
    ;

    companion object : FeatureBit<EpicServicesAvailable2026>(EpicServicesAvailable2026.entries)
}
