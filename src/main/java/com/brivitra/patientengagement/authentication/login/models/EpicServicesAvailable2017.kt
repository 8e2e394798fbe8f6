package com.brivitra.patientengagement.authentication.login.models

/**
 * Features the server reports in Available2017Features, one bit each.
 */
enum class EpicServicesAvailable2017(override val value: Long) : IFeatureBit {
    /**
     * Twelve masks, bits 0 through 11, so none overlap.
     */
    APPOINTMENT_FDI_LINKS(1L shl 0),
    CARETEAM_SCHEDULING(1L shl 1),
    HAPPY_TOGETHER(1L shl 2),
    MARK_HMTOPIC_COMPLETE(1L shl 3),
    MED_LEVEL_COMMENTS(1L shl 4),
    MESSAGE_VIEWERS(1L shl 5),
    MYC3_PERSONALIZATION(1L shl 6),
    PASSWORD_SERVICES(1L shl 7),
    PATIENT_ESTIMATES(1L shl 8),
    SHARE_EVERYWHERE(1L shl 9),
    TODO(1L shl 10),
    VISIT_GUIDE(1L shl 11),
    /**
     * The last shift is 11, giving VISIT_GUIDE = 2048. The next entry would take 1L shl 12.
     */
    ;

    companion object : FeatureBit<EpicServicesAvailable2017>(EpicServicesAvailable2017.entries)
}
