/*
 * Holds static settings-screen configuration: two lists of titled preference sections and a list
 * of named server configurations, all built once in the static initializer when the class is first
 * loaded. Sections are PreferenceOptions made of value, action, custom-server, internal-phonebook
 * and date preference entries, each given a key, title and summary resources and three flags. The
 * four date entries receive getter and setter method references. These look up the onboarding
 * component API at call time, so an API registered after class loading is still used. When the API
 * is absent they return null or drop the write.
 */
package epic.mychart.android.library.preferences;

import com.brivitra.patientengagement.core.component.IOnboardingComponentAPI;
import com.brivitra.patientengagement.core.component.util.ComponentAPIGlobalsKt;

import epic.mychart.android.library.R;
import epic.mychart.android.library.preferences.date.DatePreference;

import java.time.ZonedDateTime;
import java.util.List;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public abstract class MyChartPreferences {
    /**
     * Raw List exposed as List<PreferenceOptions> by its getter through an unchecked conversion;
     * it holds the three sections built in the static block.
     */
    private static final List mainSections;

    /**
     * Every caller receives the same list instance built once at class load.
     */
    public static final List<PreferenceOptions> getMainSections() {
        return mainSections;
    }

    /**
     * Holds the five-section list: general, testing, web-view cache, app mode and document update,
     * in that order.
     */
    private static final List documentUpdateSections;

    public static final List<PreferenceOptions> getDocumentUpdateSections() {
        return documentUpdateSections;
    }

    /**
     * Six ServerConfig entries, each a display name paired with a configuration URL, kept in a
     * fixed order.
     */
    private static final List serverConfigs;

    public static final List<ServerConfig> getServerConfigs() {
        return serverConfigs;
    }

    static {

        // Fixed at three slots, filled in index order as the general, testing and app-mode
        // sections.
        PreferenceOptions[] mainSectionArray = new PreferenceOptions[3];
        int generalTitle = R.string.wp_preferences_generaltitle;
        // The three trailing booleans are passed through unchanged to each entry; only the
        // app-mode entries below use a different combination.
        ValuePreference screenShotsPreference = new ValuePreference(MyChartPreference.EnableScreenShots, R.string.wp_preferences_screenshots_title, R.string.wp_preferences_screenshots, true, true, true);
        // This entry has no summary resource, so a typed null is passed in place of one.
        ValuePreference saveUsernamePreference = new ValuePreference(MyChartPreference.SaveUsernameDisabled, R.string.wp_preferences_save_username_disabled_title, (Integer)null, true, true, true);
        // The general section here holds three entries: screenshots, save-username and the About
        // action.
        mainSectionArray[0] = new PreferenceOptions(generalTitle, CollectionsKt.listOf( screenShotsPreference, saveUsernamePreference, new ActionPreference(MyChartPreference.About, R.string.wp_menu_about, (Integer)null, true, true, true)));
        // The testing section pairs the custom-server toggle with the custom-server address entry.
        mainSectionArray[1] = new PreferenceOptions(R.string.wp_preferences_testingheadertitle, CollectionsKt.listOf( new ValuePreference(MyChartPreference.EnableCustomServer, R.string.wp_preferences_customserver_switch_title, R.string.wp_preferences_customserver_switch_summary, true, true, true), new CustomServerPreference(MyChartPreference.CustomServerAddress, R.string.wp_preferences_customserver_title, R.string.wp_preferences_testingsummary, true, true, true)));
        // The app-mode entries differ in their flags: app review mode passes true, true, false and
        // demo mode passes true, false, false.
        mainSectionArray[2] = new PreferenceOptions(R.string.wp_preferences_app_mode_settings_section_title, CollectionsKt.listOf( new ValuePreference(MyChartPreference.AppReviewMode, R.string.wp_preferences_app_review_mode_switch_title, (Integer)null, true, true, false), new ValuePreference(MyChartPreference.DemoMode, R.string.wp_preferences_demo_mode_switch_title, (Integer)null, true, false, false)));
        // The array is passed straight to the vararg, so its three sections become the list
        // elements, not one array element.
        mainSections = CollectionsKt.listOf( mainSectionArray);
        // This list builds fresh preference objects instead of reusing those in mainSections. It
        // extends the same general, testing and app-mode sections and adds a web-view cache and a
        // document-update section, giving 9, 5, 4, 2 and 4 entries, 24 in all. Each entry is cast
        // to BasePreference so every inner array has that element type.
        List sections = CollectionsKt.listOf(
                new PreferenceOptions( R.string.wp_preferences_generaltitle, CollectionsKt.listOf(
                        new BasePreference[]{(BasePreference)(new ValuePreference(
                                MyChartPreference.EnableScreenShots,
                                R.string.wp_preferences_screenshots_title,
                                R.string.wp_preferences_screenshots,
                                true, true, true)),
                                (BasePreference)(new ValuePreference(
                                MyChartPreference.SaveUsernameDisabled,
                                R.string.wp_preferences_save_username_disabled_title,
                                (Integer)null, true, true, true)
                        ), (BasePreference)(new ActionPreference(MyChartPreference.About, R.string.wp_menu_about, (Integer)null, true, true, true)),
                                (BasePreference)(new CustomServerPreference(MyChartPreference.CustomLocale, R.string.wp_preferences_custom_locale_title, R.string.wp_preferences_custom_locale_description, true, true, true)),
                                (BasePreference)(new ActionPreference(MyChartPreference.ToolTips, R.string.wp_preferences_tool_tips_title, R.string.wp_preferences_tool_tips_description, true, true, true)),
                                (BasePreference)(new ValuePreference(MyChartPreference.AllowAllLocales, R.string.wp_preferences_allow_all_locales_title, R.string.wp_preferences_allow_all_locales_description, true, true, true)),
                                (BasePreference)(new ValuePreference(MyChartPreference.UseLegacyAuthentication, R.string.wp_preferences_headless_auth_switch_title, R.string.wp_preferences_headless_auth_switch_summary, true, true, true)),
                                (BasePreference)(new ValuePreference(MyChartPreference.DisableLoggingOfMismatchedResponses, R.string.wp_preferences_headless_auth_error_logging_title, R.string.wp_preferences_headless_auth_error_logging_title, true, true, true)),
                                (BasePreference)(new InternalPhonebookPreference(MyChartPreference.AgeVerificationTestStatus, R.string.wp_preferences_age_verification_test_status_title, R.string.wp_preferences_age_verification_test_status_summary, true, true, true))
                        })), new PreferenceOptions(R.string.wp_preferences_testingheadertitle, CollectionsKt.listOf(
                        new BasePreference[]{(BasePreference)(new ValuePreference(
                                MyChartPreference.EnableCustomServer,
                                R.string.wp_preferences_customserver_switch_title,
                                R.string.wp_preferences_customserver_switch_summary,
                                true, true, true)),
                                (BasePreference)(new CustomServerPreference(
                                MyChartPreference.CustomServerAddress,
                                R.string.wp_preferences_customserver_title,
                                R.string.wp_preferences_testingsummary,
                                true, true, true)
                        ),
                                (BasePreference)(new InternalPhonebookPreference(
                                MyChartPreference.InternalPhonebook,
                                R.string.wp_preferences_phonebook_title,
                                R.string.wp_preferences_customphonebook_hint,
                                true, true, true)
                        ), (BasePreference)(new ValuePreference(
                                MyChartPreference.EnableHealthDataDebugSwitch,
                                R.string.wp_preferences_health_data_debug_switch_title,
                                R.string.wp_preferences_health_data_debug_switch_summary,
                                true, true, true)
                        ), (BasePreference)(new ValuePreference(
                                MyChartPreference.EnableHealthConnectSwitch,
                                R.string.wp_preferences_health_connect_switch_title,
                                R.string.wp_preferences_health_connect_switch_summary,
                                true, true, true)
                        )})), new PreferenceOptions(R.string.wp_preferences_webview_cache_title, CollectionsKt.listOf(
                        new BasePreference[]{(BasePreference)(new ValuePreference(
                                MyChartPreference.EnableWebViewCache,
                                R.string.wp_preferences_enable_webview_cache_title,
                                R.string.wp_preferences_enable_webview_cache_description,
                                true, true, true)),
                                (BasePreference)(new ActionPreference(
                                MyChartPreference.ClearWebViewCache,
                                R.string.wp_preferences_clear_webview_cache_title,
                                R.string.wp_preferences_clear_webview_cache_description,
                                true, true, true)
                        ), (BasePreference)(new ActionPreference(
                                MyChartPreference.ClearRamWebViewCache,
                                R.string.wp_preferences_clear_ram_webview_cache_title,
                                R.string.wp_preferences_clear_ram_webview_cache_description,
                                true, true, true)
                        ), (BasePreference)(new ActionPreference(
                                MyChartPreference.ClearDiscWebViewCache,
                                R.string.wp_preferences_clear_disc_webview_cache_title,
                                R.string.wp_preferences_clear_disc_webview_cache_description,
                                true, true, true)
                        )})), new PreferenceOptions(R.string.wp_preferences_app_mode_settings_section_title, CollectionsKt.listOf(
                        new BasePreference[]{(BasePreference)(new ValuePreference(
                                MyChartPreference.AppReviewMode,
                                R.string.wp_preferences_app_review_mode_switch_title,
                                (Integer)null,
                                true, true, false)),
                                (BasePreference)(new ValuePreference(
                                MyChartPreference.DemoMode,
                                R.string.wp_preferences_demo_mode_switch_title,
                                (Integer)null,
                                true, false, false)
                        )})), new PreferenceOptions(R.string.wp_preferences_document_update_group_title, CollectionsKt.listOf(
                        new BasePreference[]{
                                (BasePreference)(new DatePreference(
                                        MyChartPreference.DocumentUpdateLastEulaConsentInstant,
                                        R.string.wp_preferences_last_eula_consent_instant_title,
                                        R.string.wp_preferences_last_eula_consent_instant_description,
                                        true, true, false,
                                        (Function0<ZonedDateTime>) MyChartPreferences::getEulaConsentInstant,
                                        (Function1<ZonedDateTime, Unit>) MyChartPreferences::setEulaConsentInstant)
                                ),
                                (BasePreference)(new DatePreference(
                                        MyChartPreference.DocumentUpdateLastEulaUpdateInstantOverride,
                                        R.string.wp_preferences_last_eula_update_instant_override_title,
                                        R.string.wp_preferences_last_eula_update_instant_override_description,
                                        true, true, false,
                                        (Function0<ZonedDateTime>) MyChartPreferences::getEulaUpdateInstantOverride,
                                        (Function1<ZonedDateTime, Unit>) MyChartPreferences::setEulaUpdateInstantOverride)
                                ),
                                (BasePreference)(new DatePreference(
                                        MyChartPreference.DocumentUpdateLastPrivacyPolicyConsentInstant,
                                        R.string.wp_preferences_last_privacy_policy_consent_instant_title,
                                        R.string.wp_preferences_last_privacy_policy_consent_instant_description,
                                        true, true, false,
                                        (Function0<ZonedDateTime>) MyChartPreferences::getPrivacyPolicyConsentInstant,
                                        (Function1<ZonedDateTime, Unit>) MyChartPreferences::setPrivacyPolicyConsentInstant)
                                ),
                                (BasePreference)(new DatePreference(
                                        MyChartPreference.DocumentUpdateLastPrivacyPolicyUpdateInstantOverride,
                                        R.string.wp_preferences_last_privacy_policy_update_instant_override_title,
                                        R.string.wp_preferences_last_privacy_policy_update_instant_override_description,
                                        true, true, false,
                                        (Function0<ZonedDateTime>) MyChartPreferences::getPrivacyPolicyUpdateInstantOverride,
                                        (Function1<ZonedDateTime, Unit>) MyChartPreferences::setPrivacyPolicyUpdateInstantOverride)
                                )}))
        );
        // Assigned only after the whole list is built, so the field never holds a partly built
        // value.
        documentUpdateSections = sections;
        // The entries run QA, Dev, Staging, Prod, ProdBackup, Floaters, and callers see them in
        // this order.
        serverConfigs = CollectionsKt.listOf(
                new ServerConfig("QA", "https://config-test.example/orginfo-qa.xml"),
                new ServerConfig("Dev", "https://config-test.example/orginfo-dev.xml"),
                new ServerConfig("Staging", "https://config-test.example/orginfo-staging.xml"),
                new ServerConfig("Prod", "https://directory2.example/app/orginfo.xml"),
                new ServerConfig("ProdBackup", "https://directory1.example/app/orginfo.xml"),
                new ServerConfig("Floaters", "https://config-test.example/pb.xml")
        );
    }

    /**
     * Read side of the EULA consent date entry. An absent onboarding API yields null, which the
     * entry cannot tell apart from the API itself returning null.
     */
    private static final ZonedDateTime getEulaConsentInstant() {
        IOnboardingComponentAPI api = ComponentAPIGlobalsKt.getOnboardingAPI();
        return api != null ? api.getLastEulaConsentInstant() : null;
    }

    /**
     * Returns Unit so the method reference fits Function1<ZonedDateTime, Unit>. The value,
     * including null, is forwarded as given, and it is silently dropped when the onboarding API is
     * absent.
     */
    private static final Unit setEulaConsentInstant(ZonedDateTime it) {
        IOnboardingComponentAPI api = ComponentAPIGlobalsKt.getOnboardingAPI();
        if (api != null) {
            api.setLastEulaConsentInstant(it);
        }

        return Unit.INSTANCE;
    }

    /**
     * Read side of the EULA update override entry; it follows the same null-on-absent-API rule as
     * the consent getter.
     */
    private static final ZonedDateTime getEulaUpdateInstantOverride() {
        IOnboardingComponentAPI api = ComponentAPIGlobalsKt.getOnboardingAPI();
        return api != null ? api.getLastEulaUpdateInstantOverride() : null;
    }

    /**
     * Write side of the EULA update override entry; a missing onboarding API makes this a no-op
     * that still returns Unit.INSTANCE.
     */
    private static final Unit setEulaUpdateInstantOverride(ZonedDateTime it) {
        IOnboardingComponentAPI api = ComponentAPIGlobalsKt.getOnboardingAPI();
        if (api != null) {
            api.setLastEulaUpdateInstantOverride(it);
        }

        return Unit.INSTANCE;
    }

    /**
     * Read side of the privacy-policy consent date entry, looked up fresh on each call rather than
     * cached at class load.
     */
    private static final ZonedDateTime getPrivacyPolicyConsentInstant() {
        IOnboardingComponentAPI api = ComponentAPIGlobalsKt.getOnboardingAPI();
        return api != null ? api.getLastPrivacyPolicyConsentInstant() : null;
    }

    /**
     * Write side of the privacy-policy consent entry; the passed instant is handed to the API
     * without any conversion.
     */
    private static final Unit setPrivacyPolicyConsentInstant(ZonedDateTime it) {
        IOnboardingComponentAPI api = ComponentAPIGlobalsKt.getOnboardingAPI();
        if (api != null) {
            api.setLastPrivacyPolicyConsentInstant(it);
        }

        return Unit.INSTANCE;
    }

    /**
     * Read side of the privacy-policy update override entry; null comes back when no onboarding
     * API is registered.
     */
    private static final ZonedDateTime getPrivacyPolicyUpdateInstantOverride() {
        IOnboardingComponentAPI api = ComponentAPIGlobalsKt.getOnboardingAPI();
        return api != null ? api.getLastPrivacyPolicyUpdateInstantOverride() : null;
    }

    /**
     * Write side of the privacy-policy update override entry; Unit.INSTANCE is returned whether or
     * not the write reached the API.
     */
    private static final Unit setPrivacyPolicyUpdateInstantOverride(ZonedDateTime it) {
        IOnboardingComponentAPI api = ComponentAPIGlobalsKt.getOnboardingAPI();
        if (api != null) {
            api.setLastPrivacyPolicyUpdateInstantOverride(it);
        }

        return Unit.INSTANCE;
    }
}
