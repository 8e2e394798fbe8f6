package com.brivitra.patientengagement.authentication.login.models

/**
 * Features the server reports in Available2011Features, one bit each.
 */
enum class EpicServicesAvailable2011(override val value: Long) : IFeatureBit {
    ;

    companion object : FeatureBit<EpicServicesAvailable2011>(EpicServicesAvailable2011.entries)
}
