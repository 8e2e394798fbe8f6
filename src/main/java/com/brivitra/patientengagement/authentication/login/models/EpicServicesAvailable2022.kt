/*
 * Sixteen masks, bits 0 through 15, one bit each. For example, TWO_FACTOR_INFO_FOR_LOGIN is 1L shl
 * 15 = 32768.
 */
package com.brivitra.patientengagement.authentication.login.models

/**
 * Features the server reports in Available2022Features, one bit each.
 */
enum class EpicServicesAvailable2022(override val value: Long) : IFeatureBit {
    ACCOUNT_DEACTIVATION(1L shl 0),
    APPOINTMENT_REQUESTS(1L shl 1),
    ARRIVAL_EVENT_AUDIT(1L shl 2),
    ENCOUNTER_SUMMARY_PDF_DOWNLOAD(1L shl 3),
    FEATURE_LIBRARY(1L shl 4),
    FEATURE_USAGE_LOGGING(1L shl 5),
    H2GPP_WORKFLOW_UPDATE(1L shl 6),
    H2G_COVID_VACCINE_SYNC(1L shl 7),
    MO_APPOINTMENT_ARRIVAL(1L shl 8),
    MO_COMMUNICATION_PREFERENCES(1L shl 9),
    MO_EDUCATION_IP(1L shl 10),
    MO_PROVIDER_DETAILS(1L shl 11),
    MO_TEST_RESULTS(1L shl 12),
    NEW_BDSD_QNR_SECURITY(1L shl 13),
    SELF_REPORTED_CLINICAL_UPDATES(1L shl 14),
    TWO_FACTOR_INFO_FOR_LOGIN(1L shl 15),
    /**
     * An added entry would need 1L shl 16 so that it shares no bit with an existing one.
     */
    ;

    companion object : FeatureBit<EpicServicesAvailable2022>(EpicServicesAvailable2022.entries)
}
