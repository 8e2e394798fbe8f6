/*
 * Six masks, bits 0 through 5. For example, PERSONAL_NOTES is 1L shl 5 = 32. The companion passes
 * all entries to FeatureBit.
 */
package com.brivitra.patientengagement.authentication.login.models

/**
 * Features the server reports in Available2023Features, one bit each.
 */
enum class EpicServicesAvailable2023(override val value: Long) : IFeatureBit {
    BDSD_MO_TEST_RESULTS(1L shl 0),
    DETAILED_PUSH_NOTIFICATIONS(1L shl 1),
    MO_APPOINTMENT_TICKET_DECLINE(1L shl 2),
    MO_PROVIDER_FINDER(1L shl 3),
    NPP_FDI_LINK(1L shl 4),
    PERSONAL_NOTES(1L shl 5),
    ;

    companion object : FeatureBit<EpicServicesAvailable2023>(EpicServicesAvailable2023.entries)
}
