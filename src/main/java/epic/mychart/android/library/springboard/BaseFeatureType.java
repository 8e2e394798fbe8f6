package epic.mychart.android.library.springboard;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import com.brivitra.patientengagement.authentication.login.models.EpicServicesAvailable2019;
import com.brivitra.patientengagement.authentication.login.models.MyChartPerson;
import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IVisitsComponentAPI;
import com.brivitra.patientengagement.core.deeplink.DeepLinkFeatureIdentifier;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.AlertType;
import epic.mychart.android.library.api.enums.WPAPIDeepLinkExecuteResult;
import epic.mychart.android.library.api.interfaces.IWPDeepLink;
import epic.mychart.android.library.api.interfaces.IWPPatient;
import epic.mychart.android.library.api.interfaces.IWPPerson;
import epic.mychart.android.library.components.ComponentActivity;
import epic.mychart.android.library.general.DeepLink;
import epic.mychart.android.library.general.WPUser;
import epic.mychart.android.library.prelogin.WebServer;
import epic.mychart.android.library.utilities.TextUtil;
import epic.mychart.android.library.webapp.LoginTokenRequester;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Enum describing MyChart's springboard features
 */
@SuppressWarnings("WeakerAccess")
public enum BaseFeatureType {
    ACCOUNT_DEACTIVATION(R.string.wp_feature_account_deactivation),
    ACCOUNT_RECOVERY(R.string.wp_feature_account_recovery),
    ACCOUNT_SETTINGS(R.string.wp_feature_account_settings),
    ADD_FLOWSHEET_READINGS(R.string.wp_feature_add_flowsheet_readings),
    ALLERGIES(R.string.wp_feature_allergies, "ALLERGIES"),
    APPOINTMENTS_LIST(R.string.wp_feature_appointments_list, "RECENTAPPTS", "RECENTVISITS", "APPTREVIEW"),
    APPOINTMENT_ARRIVAL_CHECKIN(R.string.wp_feature_appointment_arrival_checkin),
    APPOINTMENT_ARRIVAL_SETUP(R.string.wp_feature_appointment_arrival_setup),
    APPOINTMENT_TICKET_DECLINE(R.string.wp_feature_appointment_ticket_decline),
    APPOINTMENT_TICKET_SCHEDULING(R.string.wp_feature_appointment_ticket_scheduling, "TKTSCHED"),
    APP_PREFERENCES(R.string.wp_feature_app_preferences),
    APP_SETTINGS(R.string.wp_feature_app_settings),
    ASK_QUESTION(R.string.wp_feature_ask_question),
    ASK_QUESTIONNAIRE(R.string.wp_feature_ask_questionnaire),
    AVS_PDF(R.string.wp_feature_avs_pdf, "VISITSUMMARY") {
        @Override
        public boolean isComponentFeature(String deeplinkString) {
            // A summary document by its dcsId (the bedside page's link); a visit's link (dat, csn) opens its visit's screen.
            return deeplinkString != null && Uri.parse(deeplinkString).getQueryParameter("dcsId") != null;
        }

        @Override
        public Intent getComponentIntent(Context context, @NonNull PatientContext patientContext, String deeplinkString) {
            // The document's PDF, for the stay the bedside page adds (nowEncounterCSN), whose view is logged for it.
            IVisitsComponentAPI visits = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.Visits, IVisitsComponentAPI.class);
            String csn = getNowEncounterCSN(deeplinkString);
            EncounterContext stay = csn == null ? null : getEncounterContext(patientContext, csn);
            Uri link = Uri.parse(deeplinkString);
            return visits == null ? null : ComponentActivity.createIntent(context, visits.createDcsVisitFragment(
                    stay != null ? stay : patientContext, link.getQueryParameter("dcsId"), link.getQueryParameter("orgId")));
        }
    },
    BATTERY_SAVER_SETTINGS(R.string.wp_feature_battery_saver_settings),
    BEDSIDE_SELF_SERVICE_TABLET_CODE(R.string.wp_feature_bedside_self_service_tablet_code),
    BEDSIDE_TV_VIDEO_VISIT_INFO(R.string.wp_feature_bedside_tv_video_visit_info),
    BILLING_ACCOUNTS_LIST(R.string.wp_feature_billing_accounts_list, "ACCOUNTINQUIRY", "HBACCOUNTINQUIRY", "SBOACCOUNTINQUIRY"),
    BILLING_AUTO_PAY_SIGNUP(R.string.wp_feature_billing_auto_pay_signup),
    BILLING_DETAILS(R.string.wp_feature_billing_details, "ACCOUNTINQUIRY", "HBACCOUNTINQUIRY", "SBOACCOUNTINQUIRY"),
    BILLING_DOCUMENT(R.string.wp_feature_billing_document),
    BILLING_PAYMENTS(R.string.wp_feature_billing_payments, "ACCOUNTINQUIRY", "HBACCOUNTINQUIRY", "SBOACCOUNTINQUIRY"),
    BLOB_SCAN_PDF(R.string.wp_feature_blob_scan_pdf),
    BLUETOOTH_DEVICE_CONNECTION(R.string.wp_feature_bluetooth_device_connection),
    BLUETOOTH_DEVICE_DISCONNECTION(R.string.wp_feature_bluetooth_device_disconnection),
    BUTTON_SANDBOX(R.string.wp_feature_button_sandbox),
    CANCEL_APPOINTMENT(R.string.wp_feature_cancel_appointment, "APPTCANCEL", "APPTDIRCANCEL"),
    CARE_COMPANION(R.string.wp_feature_care_companion),
    CARE_COMPANION_LINK_TASK(R.string.wp_feature_care_companion_link_task),
    CARE_COMPANION_SETTINGS(R.string.wp_feature_care_companion_settings),
    CARE_TEAM(R.string.wp_feature_care_team),
    CARE_TEAM_ACTIVITY(R.string.wp_feature_care_team_activity),
    CHANGE_PASSWORD(R.string.wp_feature_change_password, "PASSWORDCHANGE"),
    COMMUNITY_MANAGE(R.string.wp_feature_community_manage),
    COMMUNITY_UPDATE(R.string.wp_feature_community_update),
    CONTACT_VERIFICATION(R.string.wp_feature_contact_verification) {
        @Override
        public Intent getComponentIntent(Context context, @NonNull PatientContext patientContext) {
            // The verification workflow is a MyChart web page.
            return FeatureIntentBuilder.buildWebIntent(context, this, patientContext,
                    new DeepLink("epichttp://" + DeepLinkFeatureIdentifier.CONTACT_VERIFICATION.getFeatureString()));
        }
    },
    CONTINUING_CARE(R.string.wp_feature_continuing_care),
    COPYRIGHT(R.string.wp_feature_copyright),
    COVID_STATUS(R.string.wp_feature_covid_status),
    CUSTOM_MODE(R.string.wp_feature_custom_mode),
    DEBUG_HEALTH_DATA_SYNC_LOGS(R.string.wp_feature_debug_health_data_sync_logs),
    DEBUG_THEME_SELECTOR(R.string.wp_feature_debug_theme_selector),
    DETAILED_PUSH_SETUP(R.string.wp_feature_detailed_push_setup),
    DOCUMENT_COLLECTOR(R.string.wp_feature_document_collector),
    DOCUMENT_DOWNLOAD(R.string.wp_feature_document_download),
    DOCUMENT_HUB(R.string.wp_feature_document_hub),
    DRIVING_DIRECTIONS(R.string.wp_feature_driving_directions, "DRIVINGDIRECTIONS"),
    ECHECKIN(R.string.wp_feature_echeckin, "ECHECKIN"),
    ECHECKIN_ADDITIONAL_STEPS(R.string.wp_feature_echeckin_additional_steps, "ECHECKIN"),
    EDUCATION(R.string.wp_feature_education),
    EDUCATION_POINT(R.string.wp_feature_education_point),
    EMAIL_VERIFICATION(R.string.wp_feature_email_verification) {
        @Override
        public Intent getComponentIntent(Context context, @NonNull PatientContext patientContext) {
            // The verification workflow is a MyChart web page.
            return FeatureIntentBuilder.buildWebIntent(context, this, patientContext,
                    new DeepLink("epichttp://" + DeepLinkFeatureIdentifier.EMAIL_VERIFICATION.getFeatureString()));
        }
    },
    EVISIT(R.string.wp_feature_evisit),
    EXTERNAL_PAYMENT_WINDOW(R.string.wp_feature_external_payment_window),
    FAMILY_ACCESS(R.string.wp_feature_family_access, "PROXYACCESS"),
    FDI_LINK_ACTIVITY(R.string.wp_feature_fdi_link_activity),
    FINANCIAL_ASSISTANCE(R.string.wp_feature_financial_assistance),
    FLOWSHEET_DETAILS(R.string.wp_feature_flowsheet_details),
    FRIENDS_AND_FAMILY_UPDATES(R.string.wp_feature_friends_and_family_updates),
    FUTURE_APPOINTMENT(R.string.wp_feature_future_appointment, "APPTDETAILS"),
    GENERIC_MO_JUMP(R.string.wp_feature_generic_mo_jump) {
        @Override
        public Intent getComponentIntent(Context context, @NonNull PatientContext patientContext, String deeplinkString) {
            // The site's page of the link the jump hands on (its KEY_GENERIC_LINK).
            return FeatureIntentBuilder.buildWebIntent(context, this, patientContext, new DeepLink(deeplinkString));
        }
    },
    GET_BILLING_CUSTOMER_SERVICE(R.string.wp_feature_get_billing_customer_service),
    GET_CUSTOMER_SERVICE(R.string.wp_feature_get_customer_service),
    GET_MEDICAL_ADVICE(R.string.wp_feature_get_medical_advice, "MEDICALADVICE"),
    HEALTH_CONNECTIONS(R.string.wp_feature_health_connections),
    HEALTH_CONNECT_ONBOARDING(R.string.wp_feature_health_connect_onboarding),
    HEALTH_CONNECT_SETTINGS(R.string.wp_feature_health_connect_settings),
    HEALTH_ISSUES(R.string.wp_feature_health_issues, "HEALTHISSUES"),
    HEALTH_LINKS(R.string.wp_feature_health_links),
    HEALTH_REMINDERS_LIST(R.string.wp_feature_health_reminders_list, "HEALTHREMINDERS"),
    HEALTH_SUMMARY(R.string.wp_feature_health_summary, "ALLERGIES", "IMMUNIZATIONS", "HEALTHISSUES", "HEALTHSUMMARY"),
    HISTORY_QUESTIONNAIRE(R.string.wp_feature_history_questionnaire, "HISTORYQUESTIONNAIRE"),
    IMMUNIZATIONS(R.string.wp_feature_immunizations, "IMMUNIZATIONS"),
    INSURANCE_LEGACY(R.string.wp_feature_insurance_legacy),
    LANGUAGE_PICKER(R.string.wp_feature_language_picker),
    LEGACY_GENERAL_QUESTIONNAIRE(R.string.wp_feature_legacy_general_questionnaire, "GENERALQUESTIONNAIRE"),
    LEGACY_GET_CUSTOMER_SERVICE(R.string.wp_feature_legacy_get_customer_service),
    LEGACY_GET_MEDICAL_ADVICE(R.string.wp_feature_legacy_get_medical_advice, "MEDICALADVICE"),
    LEGACY_MESSAGE_DETAIL(R.string.wp_feature_legacy_message_detail, "INBOX"),
    LEGACY_TRACK_MY_HEALTH(R.string.wp_feature_legacy_track_my_health),
    LETTERS(R.string.wp_feature_letters),
    LOCATION_FINDER(R.string.wp_feature_location_finder),
    LOCATION_FINDER_RESULTS(R.string.wp_feature_location_finder_results),
    LOGOUT(R.string.wp_feature_logout),
    MEDICATIONS_LIST(R.string.wp_feature_medications_list, "MEDSREVIEW"),
    MESSAGES_LIST(R.string.wp_feature_messages_list, "INBOX"),
    MESSAGE_DETAIL(R.string.wp_feature_message_detail, "INBOX"),
    MOBILE_ACCOUNT_SETTINGS(R.string.wp_feature_mobile_account_settings),
    MOBILE_APP_REVIEW(R.string.wp_feature_mobile_app_review),
    MOBILE_VERIFICATION(R.string.wp_feature_mobile_verification) {
        @Override
        public Intent getComponentIntent(Context context, @NonNull PatientContext patientContext) {
            // The verification workflow is a MyChart web page.
            return FeatureIntentBuilder.buildWebIntent(context, this, patientContext,
                    new DeepLink("epichttp://" + DeepLinkFeatureIdentifier.MOBILE_VERIFICATION.getFeatureString()));
        }
    },
    MYCHART_NOW_HOME(R.string.wp_feature_mychart_now_home),
    MY_DOCUMENTS(R.string.wp_feature_my_documents, "MYDOCUMENTS"),
    NOTIFICATION_PREFERENCES(R.string.wp_feature_notification_preferences),
    ONMYWAY(R.string.wp_feature_onmyway),
    OPEN_ATTACHMENT(R.string.wp_feature_open_attachment),
    OPEN_URL(R.string.wp_feature_open_url),
    ORGAN_DONOR(R.string.wp_feature_organ_donor),
    PAPERLESS_STATEMENTS(R.string.wp_feature_paperless_statements),
    PASSKEY_MANAGEMENT(R.string.wp_feature_passkey_management),
    PAST_APPOINTMENT(R.string.wp_feature_past_appointment, "PASTVISITDETAILS"),
    PATIENT_ESTIMATES(R.string.wp_feature_patient_estimates, "PATIENTESTIMATES"),
    PATIENT_ESTIMATE_DETAILS(R.string.wp_feature_patient_estimate_details, "PATIENTESTIMATES"),
    PATIENT_FACING_INTEROPS(R.string.wp_feature_patient_facing_interops),
    PAYER_TO_PAYER(R.string.wp_feature_payer_to_payer),
    PERSONALIZE(R.string.wp_feature_personalize),
    PHARMACY_SEARCH(R.string.wp_feature_pharmacy_search),
    PREGNANCY_HUB_ENROLL(R.string.wp_feature_pregnancy_hub_enroll),
    PREMIUM_BILLING(R.string.wp_feature_premium_billing),
    PREPAY(R.string.wp_feature_prepay, "COPAYPAY"),
    PRESCRIPTION_MESSAGE(R.string.wp_feature_prescription_message),
    PREVENTIVE_CARE(R.string.wp_feature_preventive_care),
    PROVIDER_ACCESS(R.string.wp_feature_provider_access),
    PROVIDER_DETAILS(R.string.wp_feature_provider_details),
    PROVIDER_FINDER(R.string.wp_feature_provider_finder),
    PROVIDER_FINDER_RESULTS(R.string.wp_feature_provider_finder_results),
    PROXY_CONFIRMATION(R.string.wp_feature_proxy_confirmation),
    QUESTIONNAIRES(R.string.wp_feature_questionnaires),
    QUICKSCHEDULE(R.string.wp_feature_quickschedule),
    REFILL_PREFERENCES(R.string.wp_feature_refill_preferences),
    RESCHEDULING(R.string.wp_feature_rescheduling, "RESCHEDULEAPPT"),
    SCHEDULING_PREFERENCES(R.string.wp_feature_scheduling_preferences),
    SCHEDULING_TICKETS(R.string.wp_feature_scheduling_tickets, "TKTSCHED"),
    SCREENING(R.string.wp_feature_screening),
    SHARE_EVERYWHERE(R.string.wp_feature_share_everywhere),
    SHORTCUT_PERSONALIZATION(R.string.wp_feature_shortcut_personalization),
    SVG_THEME_LIBRARY(R.string.wp_feature_svg_theme_library),
    SYMPTOMCHECKER(R.string.wp_feature_symptomchecker),
    TEST_APPOINTMENT_MONITORING(R.string.wp_feature_test_appointment_monitoring),
    TEST_ERROR_OLD_PAGE(R.string.wp_feature_test_error_old_page),
    TEST_ERROR_PAGE(R.string.wp_feature_test_error_page),
    TEST_RESULTS_DETAIL(R.string.wp_feature_test_results_detail, "LABS"),
    TEST_RESULTS_LIST(R.string.wp_feature_test_results_list, "LABS"),
    TIFF_ATTACHMENT(R.string.wp_feature_tiff_attachment),
    TODO(R.string.wp_feature_todo),
    TODO_CHANGE(R.string.wp_feature_todo_change),
    TODO_CHANGE_DETAIL(R.string.wp_feature_todo_change_detail),
    TODO_LINK_TASK(R.string.wp_feature_todo_link_task),
    TODO_MANAGE_REMINDERS(R.string.wp_feature_todo_manage_reminders),
    TODO_PROGRESS(R.string.wp_feature_todo_progress),
    TRACK_MY_HEALTH(R.string.wp_feature_track_my_health),
    TWO_FACTOR_OPT_IN_TOTP(R.string.wp_feature_two_factor_opt_in_totp),
    UNIQUE_CONTACT_VERIFICATION(R.string.wp_feature_unique_contact_verification),
    UNSUPPORTED(R.string.wp_feature_unsupported),
    UPCOMING_ORDERS(R.string.wp_feature_upcoming_orders, "UPCOMINGORDERS"),
    UPLOAD_ATTACHMENT(R.string.wp_feature_upload_attachment, "IMAGEUPLOAD"),
    VIRTUAL_ASSISTANT(R.string.wp_feature_virtual_assistant),
    WAITING_LISTS(R.string.wp_feature_waiting_lists, "AUTOWAITLIST", "UPDATEWAITLIST"),
    WEB_SCHEDULE_APPOINTMENT(R.string.wp_feature_web_schedule_appointment, "MAKEAPPT", "APPTSCHEDULE"),
    WELCOME_WIZARD(R.string.wp_feature_welcome_wizard),
    WOUNDS(R.string.wp_feature_wounds);

    /**
     * All feature types; copied by getFeatureSet
     */
    private static final EnumSet<BaseFeatureType> ALL_FEATURES = EnumSet.allOf(BaseFeatureType.class);

    /**
     * Map between each feature type (as the Key), and the Bitmap of its web icon
     */
    private static final Map<BaseFeatureType, Bitmap> WEB_ICON_MAP = new EnumMap<>(BaseFeatureType.class);

    /**
     * The feature's default name; a name the server gives it (setName) takes its place.
     */
    @StringRes
    private final int nameResId;

    /**
     * The security points of which the person needs at least one; none means unrestricted.
     */
    private final String[] securityPoints;

    private String name;

    BaseFeatureType(@StringRes int nameResId, String... securityPoints) {
        this.nameResId = nameResId;
        this.securityPoints = securityPoints;
    }

    public String getName(Context context) {
        return name != null ? name : context.getString(nameResId);
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns the activity class that hosts this feature.
     */
    public Class<? extends AppCompatActivity> getActivityClass() {
        // FeatureIntentBuilder knows where each feature opens; no constant names its own activity.
        return null;
    }

    /**
     * Creates the Intent to launch the feature's activity.
     * Only overridable for component activities (see {@link #isComponentFeature()}),
     * otherwise there is no reason to override.  Child classes which are considered standalone
     * (not {@link #isComponentFeature()})
     * @param context
     *      The current context (used for Intent construction)
     * @return
     *      An Intent which can be used to start this feature's activity.
     */
    @SuppressWarnings("unused")
    public Intent getComponentIntent(Context context, @NonNull PatientContext patientContext) {
        // A null Intent here is the default for features that do not override this method as
        // components.
        return null;
    }

    /**
     * Creates the Intent to launch the feature's activity. Same as getComponentIntent
     * but with extra String argument.
     * Only overridable for component activities (see {@link #isComponentFeature()}),
     * otherwise there is no reason to override.  Child classes which are considered standalone
     * (not {@link #isComponentFeature()})
     * @param context
     *      The current context (used for Intent construction)
     * @return
     *      An Intent which can be used to start this feature's activity.
     */
    @SuppressWarnings("unused")
    public Intent getComponentIntent(Context context, @NonNull PatientContext patientContext, String deeplinkString) {
        // The deep link string is dropped unless an override uses it, and the call ends at the
        // two-argument form.
        return getComponentIntent(context, patientContext);
    }

    /**
     * Creates the Intent to launch the feature's activity from a deep link, falling back to
     * {@link #getComponentIntent(Context, PatientContext)} when no deep link is given.
     */
    public Intent getComponentIntent(Context context, @NonNull PatientContext patientContext, DeepLink deepLink) {
        if (deepLink == null) {
            // Without a deep link, the string overloads are skipped entirely.
            return getComponentIntent(context, patientContext);
        }
        return getComponentIntent(context, patientContext, deepLink.getUrl());
    }

    @SuppressWarnings("unused")
    public Intent getComponentIntent(Context context, @NonNull PatientContext patientContext, String deeplinkString, boolean extraFlag) {
        // extraFlag is ignored by default.
        return getComponentIntent(context, patientContext, deeplinkString);
    }

    /**
     * @return  true, if the activity this type is for is a component of a springboard,
     *          false, if it's a normal activity
     */
    public boolean isComponentFeature() { return false; }

    /**
     * @return  true if this feature component; false otherwise
     */
    @SuppressWarnings("unused")
    public boolean isComponentFeature(String deeplinkString) { return isComponentFeature(); }

    /**
     * Determines if this feature should be enabled. This method performs a test against the result
     * of {@code isServerSupported} and {@code isSecurityEnabled()}, but should be overridden if any
     * extra logic is needed that can't be performed by the two mentioned tests alone. If this
     * feature should never be hidden regardless of the result of any of these tests, this method
     * should return true in all cases.
     * @param person The person to test against
     * @param deepLink A deep link that overrides may test against
     * @return {@code true} if this feature should be enabled, else {@code false}
     */
    public boolean isFeatureEnabled(IWPPerson person, IWPDeepLink deepLink) {
        // The deep link is ignored by default, so enablement depends only on the person.
        return isFeatureEnabled(person);
    }

    /**
     * Determines if this feature should be enabled. This method performs a test against the result
     * of {@code isServerSupported} and {@code isSecurityEnabled()}, but should be overridden if any
     * extra logic is needed that can't be performed by the two mentioned tests alone. If this
     * feature should never be hidden regardless of the result of any of these tests, this method
     * should return true in all cases.
     * @param person The person to test against
     * @return {@code true} if this feature should be enabled, else {@code false}
     */
    public boolean isFeatureEnabled(IWPPerson person) {
        // Server support is checked first, and the security check runs only when it passes.
        return isServerSupported() && isSecurityEnabled(person);
    }

    /**
     * Determines if this feature should be enabled.
     * @return {@code true} if this feature should be enabled, else {@code false}
     */
    public final boolean isFeatureEnabled() {
        // A null selected person falls through to isSecurityEnabled and yields false rather than
        // throwing, provided isServerSupported returns true first.
        return isFeatureEnabled((IWPPerson) WPUser.getSelectedPerson());
    }

    /**
     * Gets the set of security point strings assigned to this feature. See also
     * {@code getSecurityPoints(String...)} that will create a set from a list of string arguments for
     * less typing.
     * @return An {@code java.util.Set} containing security points
     */
    public Set<String> getSecurityPointStrings() {
        return getSecurityPoints(securityPoints);
    }

    /**
     * Determines if the any security point strings for this feature is enabled for the given
     * person.
     * @param person The person to test against
     * @return {@code true} if this feature is enabled, else {@code false}
     */
    public boolean isSecurityEnabled(IWPPerson person) {
        if (person instanceof IPEPerson) {
            Set<String> pointStrings = getSecurityPointStrings();
            for (String pointString : pointStrings) {
                boolean hasPoint = MyChartPerson.hasSecurityPoint(pointString, (IPEPerson) person);
                if (hasPoint)
                    return true;
            }
            // Reached only when the person holds none of the points, so a feature with an empty
            // point set counts as unrestricted and is enabled, while a non-empty set with no match
            // disables it.
            return pointStrings.isEmpty();
        } else {
            // Any person that is not an IPEPerson, including null, is treated as having no access,
            // even for features with no security points.
            return false;
        }
    }

    /**
     * Determines if the any security point strings for this feature is enabled for the currently
     * selected person.
     * @return {@code true} if this feature is enabled, else {@code false}
     */
    public final boolean isSecurityEnabled() {
        return isSecurityEnabled((IWPPerson) WPUser.getSelectedPerson());
    }

    /**
     * {@code true} if this feature is supported by the server, else {@code false}
     */
    public boolean isServerSupported() {
        // The server support the code names for a feature (the generic jump as DeepLinkRouter checks it, the others
        // by their server feature); the features without one are offered by every server the app supports.
        switch (this) {
            case GENERIC_MO_JUMP:
                return WPUser.isFeatureAvailable(EpicServicesAvailable2019.GENERIC_MO_JUMP) && LoginTokenRequester.isLoginTokenEnabled();
            case ACCOUNT_DEACTIVATION:
                return isServerFeatureAvailable(SupportedFeature.ACCOUNT_DEACTIVATION);
            case APPOINTMENT_ARRIVAL_CHECKIN:
            case APPOINTMENT_ARRIVAL_SETUP:
                return isServerFeatureAvailable(SupportedFeature.MO_APPOINTMENT_ARRIVAL);
            case APPOINTMENT_TICKET_DECLINE:
                return isServerFeatureAvailable(SupportedFeature.MO_APPOINTMENT_TICKET_DECLINE);
            case CARE_COMPANION:
            case CARE_COMPANION_LINK_TASK:
            case CARE_COMPANION_SETTINGS:
                return isServerFeatureAvailable(SupportedFeature.CARE_COMPANION);
            case COVID_STATUS:
                return isServerFeatureAvailable(SupportedFeature.COVID_STATUS);
            case DETAILED_PUSH_SETUP:
                return isServerFeatureAvailable(SupportedFeature.DETAILED_PUSH_NOTIFICATIONS);
            case EDUCATION:
                return isServerFeatureAvailable(SupportedFeature.EDUCATION);
            case HEALTH_CONNECT_ONBOARDING:
            case HEALTH_CONNECT_SETTINGS:
                return isServerFeatureAvailable(SupportedFeature.HEALTH_CONNECT);
            case PAPERLESS_STATEMENTS:
                return isServerFeatureAvailable(SupportedFeature.MO_PAPERLESS_SETTINGS);
            case PATIENT_ESTIMATES:
            case PATIENT_ESTIMATE_DETAILS:
                return isServerFeatureAvailable(SupportedFeature.PATIENT_ESTIMATES);
            case PROVIDER_DETAILS:
                return isServerFeatureAvailable(SupportedFeature.MO_PROVIDER_DETAILS);
            case PROVIDER_FINDER:
            case PROVIDER_FINDER_RESULTS:
                return isServerFeatureAvailable(SupportedFeature.MO_PROVIDER_FINDER);
            case SHARE_EVERYWHERE:
                return isServerFeatureAvailable(SupportedFeature.SHARE_EVERYWHERE);
            case SHORTCUT_PERSONALIZATION:
                return isServerFeatureAvailable(SupportedFeature.MO_SHORTCUT_PERSONALIZATION);
            case TODO:
                return isServerFeatureAvailable(SupportedFeature.TO_DO);
            case TODO_CHANGE_DETAIL:
                return isServerFeatureAvailable(SupportedFeature.MO_TO_DO_CHANGE_DETAILS);
            case TODO_PROGRESS:
                return isServerFeatureAvailable(SupportedFeature.TO_DO_PROGRESS);
            case UPCOMING_ORDERS:
                return isServerFeatureAvailable(SupportedFeature.UPCOMING_ORDERS);
            case WOUNDS:
                return isServerFeatureAvailable(SupportedFeature.TMH_WOUNDS);
            default:
                return true;
        }
    }

    /**
     * Whether the current organization's server offers the feature to the signed-in user.
     */
    private static boolean isServerFeatureAvailable(SupportedFeature feature) {
        return WebServer.currentServer != null && WebServer.currentServer.isFeatureAvailable(feature);
    }

    /**
     * Override if this enum requires special modification after creation (e.g., bundling extras in
     * an intent, or if the {@link Intent} needs more than just the {@link Context} passed).
     *
     * @param intent The intent to modify.
     * @param context The context (likely the launch activity).
     */
    public void modifyIntent(Intent intent, Context context) {}

    public WPAPIDeepLinkExecuteResult launch(Activity launchActivity, DeepLink deepLink, Intent intent, Integer requestCode, Fragment launchFragment) {
        // The intent is adjusted before it is started so that extras added by overrides reach the
        // launched activity.
        modifyIntent(intent, launchActivity);

        if (requestCode != null) {
            // Starting from the fragment routes the result to the fragment's onActivityResult
            // instead of the activity's.
            if (launchFragment != null) {
                launchFragment.startActivityForResult(intent, requestCode);
            } else {
                launchActivity.startActivityForResult(intent, requestCode);
            }
        } else {
            launchActivity.startActivity(intent);
        }

        // ExecuteSuccess is returned whenever starting the activity does not throw.
        return WPAPIDeepLinkExecuteResult.ExecuteSuccess;
    }

    /**
     * Switching proxies from a web view is supported only when this type does not override launch.
     */
    public ProxySwitchFromWebViewSupportType getProxySwitchFromWebViewSupportType() {
        try {
            Method launchMethod = this.getClass().getMethod("launch", Activity.class, DeepLink.class, Intent.class, Integer.class, Fragment.class);
            // getClass() on a constant with its own body is that constant's subclass, and
            // getMethod also finds inherited public methods, so the declaring class is
            // BaseFeatureType only when no constant overrides launch. Adding a launch override
            // therefore turns proxy switching from a web view off for that feature.
            if (launchMethod.getDeclaringClass().equals(BaseFeatureType.class)) {
                return ProxySwitchFromWebViewSupportType.SUPPORTED;
            }
        } catch (NoSuchMethodException ignored) {
        }

        return ProxySwitchFromWebViewSupportType.UNSUPPORTED;
    }

    public String customizeFeatureString() {
        return null;
    }

    public Drawable getDefaultIcon(Context context) {
        return ContextCompat.getDrawable(context, R.drawable.wp_feature_icon_default);
    }

    /**
     * If Cms provided an icon for this feature, then return a drawable built from it.
     * Otherwise, returns the default drawable provided by {@link #getDefaultIcon(Context)}
     * @param context The context used to build the drawable.
     * @return The feature's drawable.
     */
    @NonNull
    public Drawable getIcon(Context context) {
        Bitmap webIcon = getBitmap();
        if (webIcon != null) {
            // A web icon takes precedence over the default, and a new drawable is built on each
            // call.
            return new BitmapDrawable(context.getResources(), webIcon);
        }

        return getDefaultIcon(context);
    }

    /**
     * Sets the given {@code Bitmap} as the icon for this feature.
     * @param icon The new icon
     */
    public void putWebIcon(Bitmap icon) {
        // Icons are held in a static map shared by all callers, so a later put replaces the
        // earlier icon. Putting null makes getBitmap return null, and getIcon then uses the
        // default.
        WEB_ICON_MAP.put(this, icon);
    }

    /**
     * If Cms provided an icon for this feature, then return a bitmap built from it.
     * Otherwise, returns null.
     * @return The feature's icon.
     */
    @Nullable
    public Bitmap getBitmap() {
        return WEB_ICON_MAP.get(this);
    }

    public AlertType[] getAlertTypes() {
        return new AlertType[0];
    }

    public int makeBadgeNum(Map<String, Integer> pendingAlerts) {
        int badgeNum = 0;
        // A null alert type array gives a badge of 0.
        if (getAlertTypes() != null) {
            for (AlertType alertType : getAlertTypes()) {
                // Null entries and NONE are skipped, and a missing key or a null count adds 0.
                // With alert types A and B and pending {A=2, B=3}, the badge is 5.
                if (alertType != null && !alertType.equals(AlertType.NONE))
                    if (pendingAlerts.containsKey(alertType.getTypeString())) {
                        Integer alertCount = pendingAlerts.get(alertType.getTypeString());
                    badgeNum = badgeNum + (alertCount == null ? 0 : alertCount);
                }
            }
        }
        return badgeNum;
    }

    /**
     * Returns a new set of BaseFeatureTypes which are supported by the backing build of MyChart
     * and app.
     *
     * @param featureTypes The set of features (usually, all of them)
     * @return A new set of the filtered features
     */
    public static Set<BaseFeatureType> filterAvailableFeatures(@NonNull Set<BaseFeatureType> featureTypes) {
        // The result is a new HashSet sized to the input, so the given set is never modified.
        Set<BaseFeatureType> newList = new HashSet<>(featureTypes.size());
        for (BaseFeatureType featureType : featureTypes) {
            if (featureType.isServerSupported())
                newList.add(featureType);
        }
        return newList;
    }

    /**
     * Returns a new set of BaseFeatureTypes which are enabled to the given patient.
     *
     * @param patient The patient requesting the features.
     * @param featureTypes The set of features (usually, the web dto features for the person or patient)
     * @return A new set of the filtered features
     */
    public static Set<BaseFeatureType> filterEnabledFeatures(IWPPatient patient,
                                                             @NonNull Set<BaseFeatureType> featureTypes) {
        Set<BaseFeatureType> newList = new HashSet<>(featureTypes.size());
        for (BaseFeatureType featureType : featureTypes) {
            if (featureType.isFeatureEnabled(patient)) {
                newList.add(featureType);
            }
        }
        return newList;
    }

    /**
     * Creates a {@code java.util.Set} from a list of arguments.
     * @param securityPoints The list of security points
     * @return A {@code java.util.Set} of the given security points
     */
    private static Set<String> getSecurityPoints(String... securityPoints) {
        Set<String> otKeys = new HashSet<>();
        // Duplicate arguments collapse into one entry.
        Collections.addAll(otKeys, securityPoints);

        return otKeys;
    }

    /**
     * Returns a map containing all custom features and their corresponding BaseFeatureType
     */
    @SuppressWarnings("ConstantConditions")
    public static Map<String, BaseFeatureType> getAllCustomFeatureMap() {
        Map<String, BaseFeatureType> customFeatures = new HashMap<>();
        for (BaseFeatureType baseFeatureType : BaseFeatureType.values()) {
            String customFeature = baseFeatureType.customizeFeatureString();
            // Constants with a null or empty string are left out of the map.
            if (!TextUtil.isNullOrEmpty(customFeature)) {
                // If two constants return the same string, the later one in declaration order
                // replaces the earlier.
                customFeatures.put(customFeature, baseFeatureType);
            }
        }

        return customFeatures;
    }

    public static List<BaseFeatureType> getAllTypesInOrder() {
        // Arrays.asList returns a fixed-size list, so add and remove throw
        // UnsupportedOperationException.
        return Arrays.asList(
                TEST_RESULTS_LIST,
                MESSAGES_LIST,
                APPOINTMENTS_LIST,
                COVID_STATUS,
                WEB_SCHEDULE_APPOINTMENT,
                MEDICATIONS_LIST,
                TODO,
                ONMYWAY,
                MY_DOCUMENTS,
                HEALTH_REMINDERS_LIST,
                HEALTH_SUMMARY,
                BILLING_ACCOUNTS_LIST,
                PREMIUM_BILLING,
                PATIENT_ESTIMATES,
                LETTERS,
                QUESTIONNAIRES,
                TRACK_MY_HEALTH,
                SHARE_EVERYWHERE,
                INSURANCE_LEGACY,
                QUICKSCHEDULE,
                EVISIT,
                SYMPTOMCHECKER,
                EDUCATION,
                WELCOME_WIZARD
        );
    }

    private static EncounterContext getEncounterContext(PatientContext patientContext, String nowEncounterCSN) {
        // The bedside context reuses the organization, user and patient of the given context and
        // only adds the encounter CSN.
        return ContextProvider.getInstance().createBedsideContextForEncounterId(patientContext.getOrganization(),
                patientContext.getUser(), patientContext.getPatient(), nowEncounterCSN);
    }

    /**
     * Gets a new Set of all the BaseFeatureType enums.
     */
    public static Set<BaseFeatureType> getFeatureSet() {
        // A copy is returned so callers can change their set without changing ALL_FEATURES.
        return EnumSet.copyOf(ALL_FEATURES);
    }

    private static String getNowEncounterCSN(String value) {
        String param = "nowEncounterCSN";
        // The parameter name is matched in any case; the returned CSN keeps its own case,
        // e.g. "?NowEncounterCSN=AB12" gives "AB12".
        String paramLower = param.toLowerCase();
        String nowEncounterCsn = null;

        try {
            Uri uri = Uri.parse(value);
            for (String name : uri.getQueryParameterNames()) {
                if (name.toLowerCase().equals(paramLower)) {
                    nowEncounterCsn = uri.getQueryParameter(name);
                    break;
                }
            }
        } catch (UnsupportedOperationException e) {
            nowEncounterCsn = null;
        }

        return nowEncounterCsn;
    }

    private static boolean shouldShowUserInfoInTitleBar(String deeplinkString) {
        if (deeplinkString == null) {
            return false;
        }
        final String key = "showUserInfoInTitleBar";
        final String val = "1";

        // Unlike getNowEncounterCSN, this key is matched case-sensitively, and only the exact
        // value "1" turns the user info on.
        String queryParameter = Uri.parse(deeplinkString).getQueryParameter(key);
        if (TextUtil.isNullOrEmpty(queryParameter)) {
            return false;
        }

        return val.equals(queryParameter);
    }

    public static Bundle mergeExistingWebManagerArgsIntoNewBundle(Bundle src, Bundle dst) {
        // Carries the web view manager class and its arguments over to the new bundle.
        Serializable cls = src.getSerializable("MyChartWebViewFragment.KEY_MANAGER_CLASS");
        // Existing keys in dst are overwritten, and a missing value in src is copied across as
        // null.
        dst.putSerializable("MyChartWebViewFragment.KEY_MANAGER_CLASS", cls);

        Bundle args = src.getBundle("MyChartWebViewFragment.KEY_MANAGER_ARGS");
        dst.putBundle("MyChartWebViewFragment.KEY_MANAGER_ARGS", args);
        return dst;
    }

    @Nullable
    public String getActivityDescriptor() {
        return null;
    }

    /**
     * A null filter list or a feature without a descriptor is never filtered.
     */
    static boolean isFeatureFiltered(BaseFeatureType featureType, @Nullable List<String> filterActivities) {
        return filterActivities != null
            && featureType.getActivityDescriptor() != null
            && filterActivities.contains(featureType.getActivityDescriptor());
    }

    public static void resetAllFeatures() {
        // Clearing the icons makes getIcon fall back to getDefaultIcon for every feature.
        WEB_ICON_MAP.clear();
        for (BaseFeatureType feature : EnumSet.allOf(BaseFeatureType.class)) {
            feature.setName(null);
        }
    }
}
