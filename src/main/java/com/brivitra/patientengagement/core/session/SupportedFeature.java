/*
 * Names the features an organization can report as supported, each tied to a fixed integer code.
 * IPEOrganization.isFeatureAvailable takes one of these constants. fromInt turns a number back
 * into its constant with a linear search and falls back to UNKNOWN. getFeatureBitValue gives a
 * single-bit long for a few features and -1 for the rest. Each code is kept in the private value
 * field set by the constructor and does not change once the constants are built.
 */
package com.brivitra.patientengagement.core.session;

public enum SupportedFeature{
    /**
     * Code 0 and every code with no constant both map to UNKNOWN through fromInt, so a caller
     * cannot tell the two apart from the result.
     */
    UNKNOWN                             (0),
    SHARE_EVERYWHERE                    (1),
    MYC3_NOTIFICATION_SETTINGS          (2),
    PATIENT_FRIENDLY_NAME               (3),
    PATIENT_ENTERED_FLOWSHEETS          (4),
    TO_DO                               (5),
    MYC3_PERSONALIZATION                (6),
    MARK_HMTOPIC_COMPLETE               (7),
    HAPPY_TOGETHER                      (8),
    HOME_PAGE                           (9),
    PROBLEM_LIST                        (10),
    PROVIDER_PHOTOS                     (11),
    MYC3_TIMEZONE_CUSTOMIZATION         (12),
    HAPPENING_SOON                      (13),
    TEST_RESULTS                        (14),
    MOBILE_OPTIMIZED_WEB                (15),
    CLINICAL_INFO                       (16),
    TREATMENT_TEAM                      (17),
    CARETEAM_SCHEDULING                 (18),
    ENCOUNTERSPECIFIC_MEDICATIONS       (19),
    MO_DIRECT_URL                       (20),
    NPP_MOBILE_OPTIMIZED_WEB            (21),
    EDUCATION                           (22),
    TWO_FACTOR_OPT_IN                   (23),
    HM_SCHEDULING                       (24),
    PATIENT_CREATED_TASK                (25),
    TO_DO_PROGRESS                      (26),
    H2G_ACTIONS                         (27),
    MYC3_TASK_TYPE_NOTIFICATIONS        (28),
    /**
     * Codes skip some numbers, for example 29 and 31, so fromInt(29) returns UNKNOWN while
     * fromInt(30) returns TREATMENT_TEAM_2019.
     */
    TREATMENT_TEAM_2019                 (30),
    PANEL_APPOINTMENTS                  (32),
    MO_MESSAGES                         (33),
    EXPLORE_MORE_AUDITING               (34),
    MO_SHORTCUT_PERSONALIZATION         (35),
    COVID_STATUS                        (36),
    BRANDING_PATHS_LOOKUP               (37),
    MO_TO_DO_CHANGE_DETAILS             (38),
    TO_DO_PERSISTENT_QUESTIONNAIRES     (39),
    TO_DO_PATIENT_CREATED_TASK_SECURITY_POINTS  (40),
    UPCOMING_ORDERS                     (41),
    HP_REMOVE_FUN_ICONS                 (43),
    HOW_TO_VIDEOS                       (44),
    NPP_BILLING                         (45),
    MO_PERSONAL_INFORMATION             (46),
    LAUNCH_PREVENTIVE_CARE_FOR_HEALTH_MAINT     (47),
    MO_TO_DO                            (48),
    MO_IMMUNIZATIONS                    (49),
    COVID_PDF                           (51),
    EMMI_EDUCATION                      (52),
    COVID_REGISTRY_QUERY                (53),
    COVID_VACCINE_RECONCILIATION        (55),
    COVID_STATUS_ALWAYS_ON              (56),
    HOME_PAGE_MENU_AUDIT                (57),
    MO_EDUCATION                        (58),
    COVID_TEST_RESULTS                  (59),
    COVID_CREDENTIALS_HOW_TO_VIDEO      (60),
    MO_EDUCATION_IP                     (61),
    ENCOUNTER_SUMMARY_PDF_DOWNLOAD      (62),
    H2G_COVID_VACCINE_SYNC              (63),
    NEW_BDSD_QNR_SECURITY               (64),
    MO_COMMUNICATION_PREFERENCES        (65),
    ACCOUNT_DEACTIVATION                (66),
    FEATURE_USAGE_LOGGING               (67),
    FEATURE_LIBRARY                     (68),
    MO_APPOINTMENT_ARRIVAL              (69),
    PATIENT_ESTIMATES                   (70),
    ARRIVAL_EVENT_AUDIT                 (71),
    MO_TEST_RESULTS                     (72),
    MO_PROVIDER_DETAILS                 (74),
    TWO_FACTOR_INFO_FOR_LOGIN           (75),
    MO_MY_DOCUMENTS                      (76),
    SELF_REPORTED_CLINICAL_UPDATES      (77),
    MO_APPOINTMENT_TICKET_DECLINE       (78),
    BDSD_MO_TEST_RESULTS                (81),
    MO_PROVIDER_FINDER                  (82),
    HEALTH_CONNECT                      (83),
    PERSONAL_NOTES                      (84),
    MO_HEALTH_SUMMARY                   (86),
    NPP_FDI_LINK                        (87),
    MYCHART_CENTRAL                     (88),
    MO_TRACK_MY_HEALTH                  (89),
    MO_PAPERLESS_SETTINGS               (90),
    MO_PAST_VISIT_DETAILS               (91),
    REMOTE_PROXY_ACCESS                 (93),
    EXPANDED_HOMEPAGE_SHORTCUTS         (94),
    GET_MYCHART_URL_WITH_PATIENT_CONTEXT(95),
    PATIENT_ACCESS_UPDATES              (96),
    OIDC_FEDERATED_LOGOUT               (97),
    SHOULD_USE_ORG_LOGO_CE              (98),
    MO_SHARE_EVERYWHERE                 (99),
    MYCHART_CENTRAL_ON                  (100),
    MYCHART_CENTRAL_DTC                 (101),
    DRIVING_DIRECTIONS_CONSENT_ENABLED  (102),
    DECLUTTERED_QNR_NAVIGATION_BUTTONS  (103),
    DETAILED_PUSH_NOTIFICATIONS         (104),
    MYCHART_SEARCH                      (105),
    MYCHART_CENTRAL_V1                  (109),
    MYCHART_EPIC_FUN_FACTS              (110),
    MYCHART_PREVIEW_FEATURES            (111),
    MYCHART_CENTRAL_SYNC                (112),
    CENTRAL_PASSKEY_LOGIN               (113),
    APP_HIBERNATION_ONBOARDING          (114),
    PATIENT_VISIT_GUIDE_2025_SERVICE    (115),
    MO_BEDSIDE_MEDICATIONS              (116),
    TMH_WOUNDS                          (117),
    MYCHART_PERSONALIZED_HOMEPAGE       (119),
    MYCHART_CENTRAL_DATA_ACCESS         (120),
    SEARCH_AS_YOU_TYPE_MENU             (121),
    LOCAL_PASSKEY_LOGIN                 (122),
    PAPERLESS_ALWAYS_ON                 (123),
    MO_BEDSIDE_CARE_TEAM                (124),
    MOBILE_RTT                          (126),
    CARE_COMPANION                      (127),


     /**
      * The lone semicolon closes the constant list; the trailing comma after the last constant is
      * allowed by the language.
      */
     ;

     private final int value;
     SupportedFeature(int value) {
         this.value = value;
     }
     public int getValue() {
         return value;
     }

     /**
      * Walks values() in declaration order and returns the first constant whose code equals the
      * argument, so lookup cost grows with the number of constants; each code appears once, so the
      * first match is the only one. Any code with no constant, including negatives, yields UNKNOWN
      * rather than null.
      */
     public static SupportedFeature fromInt(int code) {
         for(SupportedFeature feature : SupportedFeature.values()) {
            if (feature.getValue() == code) {
                return feature;
            }
         }
         return UNKNOWN;
     }

     /**
      * Each value returned here has exactly one bit set (8 is bit 3, 32 is bit 5, 262144 is bit
      * 18, 1048576 is bit 20, 8388608 is bit 23), so several can be combined with OR into one long
      * mask; for example COVID_STATUS with HAPPY_TOGETHER gives 8 | 32 = 40, and mask & 8 != 0
      * then finds COVID_STATUS.
      */
     public long getFeatureBitValue() {
         switch (this) {
             case COVID_STATUS:
                 return 8L;
             case HAPPY_TOGETHER:
                 return 32L;
             case COVID_STATUS_ALWAYS_ON:
                 return 8388608L;
             case COVID_TEST_RESULTS:
                 return 1048576L;
             case COVID_VACCINE_RECONCILIATION:
                 return 262144L;
             // Every other feature, UNKNOWN included, gets -1L, which as a long has all 64 bits
             // set and so is not a single-bit value like those above; check for it before
             // combining results into a mask.
             default:
                 return -1L;
         }
    }
}
