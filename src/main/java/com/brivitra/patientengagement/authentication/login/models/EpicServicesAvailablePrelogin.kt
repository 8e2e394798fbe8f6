/*
 * Gives one bit, from 0x1 to 0x40, to each prelogin feature. AvailablePreloginFeatures decodes its
 * Long through this companion's toEnumSet. For example, 0x14 yields PASSKEY_LOGIN_ENABLED and
 * USE_SYSTEM_WEBVIEWS_FOR_EXTERNAL_SSO.
 */
package com.brivitra.patientengagement.authentication.login.models

enum class EpicServicesAvailablePrelogin(override val value: Long) : IFeatureBit {
    MYCHART_EPIC_PRELOGIN_MYCHART_CENTRAL_ON(0x1),
    MYCHART_EPIC_PRELOGIN_MYCHART_CENTRAL(0x2),
    MYCHART_EPIC_PRELOGIN_MYCHART_PASSKEY_LOGIN_ENABLED(0x4),
    MYCHART_EPIC_PRELOGIN_MYCHART_COMBINED_RECOVERY(0x8),
    MYCHART_EPIC_PRELOGIN_USE_SYSTEM_WEBVIEWS_FOR_EXTERNAL_SSO(0x10),
    MYCHART_EPIC_PRELOGIN_MOBILE_PASSTHROUGH(0x20),
    MYCHART_EPIC_PRELOGIN_ID_VERIFICATION_OPENID_PROVIDER_CONFIGURED(0x40),
    ;

    companion object : FeatureBit<EpicServicesAvailablePrelogin>(EpicServicesAvailablePrelogin.entries)
}
