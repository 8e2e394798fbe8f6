package com.brivitra.patientengagement.authentication.login.models

/**
 * Features the server reports in Available2013Features, one bit each.
 */
enum class EpicServicesAvailable2013(override val value: Long) : IFeatureBit {
    ;

    companion object : FeatureBit<EpicServicesAvailable2013>(EpicServicesAvailable2013.entries)
}
