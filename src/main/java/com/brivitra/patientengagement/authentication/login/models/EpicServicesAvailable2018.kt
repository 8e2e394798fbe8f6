/*
 * Sixteen masks, bits 0 through 15. For example, XORG_TELEHEALTH is 1L shl 15 = 32768. The
 * companion passes all entries to FeatureBit.
 */
package com.brivitra.patientengagement.authentication.login.models

/**
 * Features the server reports in Available2018Features, one bit each.
 */
enum class EpicServicesAvailable2018(override val value: Long) : IFeatureBit {
    COMMUNITY_MANAGE_EXTERNAL_ACCOUNTS(1L shl 0),
    EDUCATION(1L shl 1),
    ENABLE_SECONDARY_LOGIN_WITHOUT_PASSWORD(1L shl 2),
    ENCOUNTERSPECIFIC_MEDICATIONS(1L shl 3),
    ENCOUNTER_PROBLEM_LIST(1L shl 4),
    HAPPENING_SOON(1L shl 5),
    LOGOUT(1L shl 6),
    MO_DIRECT_URL(1L shl 7),
    MO_HAPPYTOGETHER(1L shl 8),
    MYC3_NOTIFICATION_SETTINGS(1L shl 9),
    MYCVC_TIMEZONE_CUSTOMIZATION(1L shl 10),
    NPP_MOBILE_OPTIMIZED_JUMP(1L shl 11),
    RECENT_ENCOUNTER_ALERT(1L shl 12),
    SENT_MESSAGES(1L shl 13),
    /**
     * Bit 14 of this set. The 2019 set has an entry of the same name at its own bit 12, in a
     * separate enum.
     */
    TREATMENT_TEAM(1L shl 14),
    XORG_TELEHEALTH(1L shl 15),
    ;

    companion object : FeatureBit<EpicServicesAvailable2018>(EpicServicesAvailable2018.entries)
}
