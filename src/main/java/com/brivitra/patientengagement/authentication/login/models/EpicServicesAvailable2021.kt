/*
 * Names single-bit masks in a feature flag word. The companion's toEnumSet returns the entries
 * whose bit is set and ignores unlisted bits such as 1, 2 and 7. Example: 0x300 yields MO_TO_DO
 * and MO_IMMUNIZATIONS.
 */
package com.brivitra.patientengagement.authentication.login.models

enum class EpicServicesAvailable2021(override val value: Long) : IFeatureBit {
    TO_DO_PATIENT_CREATED_TASK_SECURITY_POINTS(1 shl 0),
    UPCOMING_ORDERS(1 shl 3),
    HP_REMOVE_FUN_ICONS(1 shl 4),
    HOW_TO_VIDEOS(1 shl 5),
    MO_PERSONAL_INFORMATION(1 shl 6),
    MO_TO_DO(1 shl 8),
    MO_IMMUNIZATIONS(1 shl 9),
    MO_EDUCATION(1 shl 10),
    COVID_PDF(1 shl 11),
    EMMI_EDUCATION(1 shl 13),
    COVID_REGISTRY_QUERY(1 shl 15),
    HOME_PAGE_MENU_AUDIT(1 shl 16),
    APPLE_WATCH_SNOWFLAKE(1 shl 17),
    COVID_VACCINE_RECONCILIATION(1 shl 18),
    COVID_TEST_RESULTS(1 shl 20),
    COVID_CREDENTIALS_HOW_TO_VIDEO(1 shl 22),
    COVID_STATUS_ALWAYS_ON(1 shl 23),
    ;

    companion object : FeatureBit<EpicServicesAvailable2021>(EpicServicesAvailable2021.entries)
}
