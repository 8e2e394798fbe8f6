package com.brivitra.patientengagement.authentication.login.models

/**
 * Features the server reports in Available2014Features, one bit each.
 */
enum class EpicServicesAvailable2014(override val value: Long) : IFeatureBit {
    AutoWaitList(1L shl 0),
    PatientEnteredFlowsheets(1L shl 1),
    ;

    companion object : FeatureBit<EpicServicesAvailable2014>(EpicServicesAvailable2014.entries)
}
