package com.brivitra.patientengagement.authentication.login.models

/**
 * Features the server reports in Available2015Features, one bit each.
 */
enum class EpicServicesAvailable2015(override val value: Long) : IFeatureBit {
    MobileOptimizedWeb(1L shl 0),
    ;

    companion object : FeatureBit<EpicServicesAvailable2015>(EpicServicesAvailable2015.entries)
}
