/*
 * Twenty-three masks, bits 0 through 22. For example, VISITS_LIST_SECURITY is 1L shl 22 = 4194304.
 */
package com.brivitra.patientengagement.authentication.login.models

/**
 * Features the server reports in Available2024Features, one bit each.
 */
enum class EpicServicesAvailable2024(override val value: Long) : IFeatureBit {
    /**
     * The Long 1L keeps every shift up to 63 valid. An Int 1 shifted by 32 would wrap back to 1
     * and collide with bit 0.
     */
    DECLUTTERED_QNR_NAVIGATION_BUTTONS(1L shl 0),
    DRIVING_DIRECTIONS_CONSENT_ENABLED(1L shl 1),
    EXPANDED_HOMEPAGE_SHORTCUTS(1L shl 2),
    GET_MYCHART_URL_WITH_PATIENT_CONTEXT(1L shl 3),
    HEALTH_CONNECT(1L shl 4),
    MO_HEALTH_SUMMARY(1L shl 5),
    MO_ONLY_LINKED_DEVICES(1L shl 6),
    MO_PAPERLESS_SETTINGS(1L shl 7),
    MO_SHARE_EVERYWHERE(1L shl 8),
    MO_TRACK_MY_HEALTH(1L shl 9),
    MYCHART_CENTRAL(1L shl 10),
    MYCHART_CENTRAL_DTC(1L shl 11),
    MYCHART_CENTRAL_ON(1L shl 12),
    MYCHART_CENTRAL_V1(1L shl 13),
    MYCHART_SEARCH(1L shl 14),
    OIDC_FEDERATED_LOGOUT(1L shl 15),
    PASSKEY_LOGIN_ENABLED(1L shl 16),
    PAST_VISIT_DETAILS(1L shl 17),
    PATIENT_ACCESS_UPDATES(1L shl 18),
    REMOTE_PROXY_ACCESS(1L shl 19),
    SECONDARY_LOGIN_OFF_SWITCH(1L shl 20),
    SHOULD_USE_ORG_LOGO_CE(1L shl 21),
    VISITS_LIST_SECURITY(1L shl 22),
    ;

    /**
     * The companion passes all entries to FeatureBit.
     */
    companion object : FeatureBit<EpicServicesAvailable2024>(EpicServicesAvailable2024.entries)
}
