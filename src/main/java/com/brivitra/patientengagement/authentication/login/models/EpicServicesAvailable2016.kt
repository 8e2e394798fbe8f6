/*
 * Seven masks, bits 0 through 6, one distinct bit each. For example, TEST_RESULTS_LIST is 1L shl 6
 * = 64. The companion hands all entries to FeatureBit.
 */
package com.brivitra.patientengagement.authentication.login.models

/**
 * Features the server reports in Available2016Features, one bit each.
 */
enum class EpicServicesAvailable2016(override val value: Long) : IFeatureBit {
    CLINICAL_INFO(1L shl 0),
    GET_PREFERENCES(1L shl 1),
    PATIENT_FRIENDLY_NAME(1L shl 2),
    PREFERENCES_EDIT(1L shl 3),
    PROVIDER_PHOTOS(1L shl 4),
    PUSH_NOTIFICATIONS(1L shl 5),
    TEST_RESULTS_LIST(1L shl 6),
    ;

    companion object : FeatureBit<EpicServicesAvailable2016>(EpicServicesAvailable2016.entries)
}
