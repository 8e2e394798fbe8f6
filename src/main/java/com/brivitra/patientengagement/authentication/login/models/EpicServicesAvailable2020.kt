/*
 * Seven masks, bits 0 through 6. For example, TO_DO_PERSISTENT_QUESTIONNAIRES is 1L shl 6 = 64.
 * The companion passes all entries to FeatureBit.
 */
package com.brivitra.patientengagement.authentication.login.models

/**
 * Features the server reports in Available2020Features, one bit each.
 */
enum class EpicServicesAvailable2020(override val value: Long) : IFeatureBit {
    BRANDING_PATHS_LOOKUP(1L shl 0),
    COVID_STATUS(1L shl 1),
    EXPLORE_MORE_AUDITING(1L shl 2),
    MO_MESSAGES(1L shl 3),
    MO_SHORTCUT_PERSONALIZATION(1L shl 4),
    MO_TO_DO_CHANGE_DETAILS(1L shl 5),
    TO_DO_PERSISTENT_QUESTIONNAIRES(1L shl 6),
    ;

    companion object : FeatureBit<EpicServicesAvailable2020>(EpicServicesAvailable2020.entries)
}
