/*
 * Twenty masks, bits 0 through 19, one bit each. For example, UseHomePage is 1L shl 19 = 524288.
 */
package com.brivitra.patientengagement.authentication.login.models

/**
 * Features the server reports in Available2019Features, one bit each.
 */
enum class EpicServicesAvailable2019(override val value: Long) : IFeatureBit {
    GENERIC_MO_JUMP(1L shl 0),
    H2GA(1L shl 1),
    H2GPPR2D2(1L shl 2),
    H2GPP_ASYN_LOADING(1L shl 3),
    HMS(1L shl 4),
    MO_MEDICATIONS(1L shl 5),
    MO_MY_DOCUMENTS(1L shl 6),
    MYC3_TASK_TYPE_NOTIFICATIONS(1L shl 7),
    PANEL_APPOINTMENTS(1L shl 8),
    PAST_ADMISSIONS(1L shl 9),
    PATIENT_CREATED_TASK(1L shl 10),
    TODO_PROGRESS(1L shl 11),
    /**
     * Bit 12 here is unrelated to the 2018 entry of the same name, which is bit 14 of its own set.
     */
    TREATMENT_TEAM(1L shl 12),
    UPCOMING_ED_VISITS(1L shl 13),
    /**
     * The shifts run on without a gap from 13 to 14, whatever the naming style.
     */
    H2GAffiliateBranding(1L shl 14),
    HMScheduling(1L shl 15),
    HomePage(1L shl 16),
    NewCommunityConnectionAlert(1L shl 17),
    TwoFactorOptIn(1L shl 18),
    UseHomePage(1L shl 19),
    ;

    companion object : FeatureBit<EpicServicesAvailable2019>(EpicServicesAvailable2019.entries)
}
