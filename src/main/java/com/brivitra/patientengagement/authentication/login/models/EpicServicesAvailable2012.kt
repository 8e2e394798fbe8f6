package com.brivitra.patientengagement.authentication.login.models

/**
 * Features the server reports in Available2012Features, one bit each.
 */
enum class EpicServicesAvailable2012(override val value: Long) : IFeatureBit {
    ;

    companion object : FeatureBit<EpicServicesAvailable2012>(EpicServicesAvailable2012.entries)
}
