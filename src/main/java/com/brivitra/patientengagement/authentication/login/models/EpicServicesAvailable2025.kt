/*
 * Names single-bit masks, from bit 0 to bit 24, in a feature flag word. The companion's toEnumSet
 * returns the entries whose bit is set and ignores unlisted bits such as 5 to 7. Example: 0x3
 * yields MYCHART_EPIC_FUN_FACTS and MO_LOCATION_FINDER.
 */
package com.brivitra.patientengagement.authentication.login.models

enum class EpicServicesAvailable2025(override val value: Long) : IFeatureBit {
    MYCHART_EPIC_FUN_FACTS(1 shl 0),
    MO_LOCATION_FINDER(1 shl 1),
    BLUETOOTH_LOW_ENERGY(1 shl 2),
    MYCHART_PREVIEW_FEATURES(1 shl 3),

    MYCHART_CENTRAL_SYNC(1 shl 4),

    MO_SCHEDULING_PREFERENCES(1 shl 8),
    MO_WAITING_LISTS(1 shl 9),
    APP_HIBERNATION_ONBOARDING(1 shl 11),
    ORGAN_DONOR(1 shl 13),
    PATIENT_VISIT_GUIDE_2025_SERVICE(1 shl 14),
    MO_BEDSIDE_MEDICATIONS(1 shl 16),
    TMH_WOUNDS(1 shl 17),

    MYCHART_CENTRAL_DATA_ACCESS(1 shl 20),

    SEARCH_AS_YOU_TYPE_MENU(1 shl 21),
    PAPERLESS_ALWAYS_ON(1 shl 22),
    VISIT_PAYMENT(1 shl 23),
    PERSONALIZED_HOMEPAGE(1 shl 24);

    companion object : FeatureBit<EpicServicesAvailable2025>(EpicServicesAvailable2025.entries)
}
