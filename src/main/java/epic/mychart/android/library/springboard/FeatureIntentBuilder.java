/*
 * Turns a deep link's feature type into the Intent that opens it, trying routes in a fixed order.
 * buildIntent first lets the type build its own component intent when a patient is selected, then
 * uses the type's own activity class, and otherwise switches on the type. Many cases name a screen
 * directly. Messaging, care team, Now, documents, to-do and shortcut personalization ask the
 * shared ComponentAPIProvider for a component and fall back to buildWebIntent when it is absent or
 * denied. The selected patient and signed-in user are read from WPUser on each call.
 */
package epic.mychart.android.library.springboard;

import android.content.Context;
import android.content.Intent;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.health.connect.client.HealthConnectClient;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IHomePageComponentAPI;
import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.core.component.ICareTeamComponentAPI;
import com.brivitra.patientengagement.core.component.IH2GManageMyAccountComponentAPI;
import com.brivitra.patientengagement.core.component.IMessagingComponentAPI;
import com.brivitra.patientengagement.core.component.IMyChartNowComponentAPI;
import com.brivitra.patientengagement.core.component.IMyDocumentsComponentAPI;
import com.brivitra.patientengagement.core.component.IOnboardingComponentAPI;
import com.brivitra.patientengagement.core.component.IToDoComponentAPI;
import com.brivitra.patientengagement.core.compose.button.ButtonSandboxFragment;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebArgs;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.infectioncontrol.fragments.CovidStatusFragment;
import com.brivitra.patientengagement.core.mychartweb.Parameter;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.session.theme.override.DebugThemeSelectorFragment;
import com.brivitra.patientengagement.core.session.UserContext;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import epic.mychart.android.library.accountsettings.NotificationPreferencesActivity;
import epic.mychart.android.library.accountsettings.AccountSettingsWebViewManager;
import epic.mychart.android.library.accountsettings.PasswordChangeActivity;
import epic.mychart.android.library.accountsettings.accountsettings.AccountSettingsFragment;
import epic.mychart.android.library.appointments.AppointmentAfterVisitSummaryActivity;
import epic.mychart.android.library.appointments.AppointmentsActivity;
import epic.mychart.android.library.appointments.FutureAppointmentFragment;
import epic.mychart.android.library.attachments.AttachmentLauncherActivity;
import epic.mychart.android.library.attachments.AttachmentUploadActivity;
import epic.mychart.android.library.attachments.BlobScanLauncherActivity;
import epic.mychart.android.library.attachments.DocumentLauncherActivity;
import epic.mychart.android.library.attachments.TiffLauncherActivity;
import epic.mychart.android.library.appointments.WebCheckInOnlineActivity;
import epic.mychart.android.library.appointments.WebSchedulingActivity;
import epic.mychart.android.library.components.ComponentActivity;
import epic.mychart.android.library.customactivities.MyChartTestErrorsActivity;
import epic.mychart.android.library.personalize.PersonalizeFragment;
import epic.mychart.android.library.preferences.MyChartPreferencesActivity;
import epic.mychart.android.library.device.AccountSettingsActivity;
import epic.mychart.android.library.externalaccounts.bluetoothdeviceconnection.fragments.BluetoothDeviceConnectionFragment;
import epic.mychart.android.library.externalaccounts.healthconnect.HealthConnectOnboardingFragment;
import epic.mychart.android.library.externalaccounts.shared.healthdata.HealthDataSyncLogFragment;
import epic.mychart.android.library.externalaccounts.shared.healthlinks.HealthLinksActivity;
import epic.mychart.android.library.billing.BillingDocumentLauncherActivity;
import epic.mychart.android.library.community.WebCommunityManageMyAccountsActivity;
import epic.mychart.android.library.community.WebCommunityUpdateMyAccountsActivity;
import epic.mychart.android.library.familyaccess.WebFamilyAccessActivity;
import epic.mychart.android.library.familyaccess.WebProxyConfirmationActivity;
import epic.mychart.android.library.general.DeepLink;
import epic.mychart.android.library.general.DeepLinkRouter;
import epic.mychart.android.library.general.DeepLinkWebFragmentManager;
import epic.mychart.android.library.general.FDILauncherActivity;
import epic.mychart.android.library.general.LogoutActivity;
import epic.mychart.android.library.general.SVGLibraryViewerActivity;
import epic.mychart.android.library.general.WPUser;
import epic.mychart.android.library.evisit.EVisitWebFragmentManager;
import epic.mychart.android.library.healthadvisories2013.HealthAdvisoriesActivity;
import epic.mychart.android.library.location.AppointmentArrivalNavigator;
import epic.mychart.android.library.location.activities.AppointmentMonitoringDebugActivity;
import epic.mychart.android.library.onmyway.OnMyWayWebManager;
import epic.mychart.android.library.locales.LanguagePickerFragment;
import epic.mychart.android.library.medications.MedicationsActivity;
import epic.mychart.android.library.messages.ComposeActivity;
import epic.mychart.android.library.messages.InboxPagerActivity;
import epic.mychart.android.library.messages.Message;
import epic.mychart.android.library.questionnaires.WebQuestionnairesActivity;
import epic.mychart.android.library.trackmyhealth.enums.FlowsheetReadingExternalSource;
import epic.mychart.android.library.testresults.TestResultDetailActivity;
import epic.mychart.android.library.trackmyhealth.activities.AddFlowsheetReadingsActivity;
import epic.mychart.android.library.trackmyhealth.activities.FlowsheetDetailActivity;
import epic.mychart.android.library.trackmyhealth.fragments.TrackMyHealthWebViewFragment;
import epic.mychart.android.library.trackmyhealth.supportclasses.TrackMyHealthFragmentManager;
import epic.mychart.android.library.virtualassistant.AiAgentWebViewFragmentManager;
import epic.mychart.android.library.welcomewizard.WelcomeWizardWebViewFragmentManager;

/**
 * Builds the intent that opens a feature for a deep link: the feature's own screen where the app has
 * one, else the feature's MyChart web page (the deep link's feature path, with its parameters) in a
 * web view hosted by {@link ComponentActivity}.
 */
public final class FeatureIntentBuilder {

    /**
     * Holds only static methods, and the private constructor stops instances.
     */
    private FeatureIntentBuilder() {}

    /**
     * @return the intent, or null when the feature can't be opened (unsupported, or no one signed in for a
     * web feature).
     */
    @Nullable
    public static Intent buildIntent(Context context, BaseFeatureType type, DeepLink deepLink) {
        // A missing context or type, or an UNSUPPORTED type, returns null before WPUser is read,
        // which is the same null a caller sees for any feature that cannot be opened.
        if (context == null || type == null || type == BaseFeatureType.UNSUPPORTED) {
            return null;
        }
        // This is null when no patient is selected, and the branches below either test it or pass
        // it on as is.
        PatientContext patientContext = WPUser.getSelectedPatientContext();
        // Component features are routed this way only when a patient is selected; with none, the
        // same type goes on to its activity class or the switch.
        if (patientContext != null && type.isComponentFeature(deepLink.getUrl())) {
            return type.getComponentIntent(context, patientContext, deepLink);
        }
        // A type with its own activity class returns here before the switch, so a switch case for
        // such a type is never reached.
        Class<? extends AppCompatActivity> activityClass = type.getActivityClass();
        if (activityClass != null) {
            return new Intent(context, activityClass);
        }
        // The link's parameters are built once and read below by key, and a key the link lacks
        // reads as null.
        Map<String, String> params = deepLink.buildParams();
        switch (type) {
            case APPOINTMENTS_LIST:
                return new Intent(context, AppointmentsActivity.class);
            case PAST_APPOINTMENT:
                // The summary screen reads the link's parameters (dat or csn, submode=notes, h2g_org_id, ...).
                return new Intent(context, AppointmentAfterVisitSummaryActivity.class);
            case AVS_PDF:
                // The summary screen loads the visit the link names (dat or csn) and opens its summary PDF's screen.
                return new Intent(context, AppointmentAfterVisitSummaryActivity.class).putExtra(AppointmentAfterVisitSummaryActivity.AVS_PDF_KEY, true);
            case FUTURE_APPOINTMENT:
                // The details screen reads the link's parameters (csn or ecsn, h2g_org_id, startVideoVisit, ...).
                return FutureAppointmentFragment.createIntent(context);
            case MESSAGE_DETAIL:
            case LEGACY_MESSAGE_DETAIL:
                // id wins over mid: a link with mid=42 and no id gives messageId "42", and with
                // neither key null is passed on.
                String messageId = params.get("id") != null ? params.get("id") : params.get("mid");
                return InboxPagerActivity.createIntentForMessage(context, messageId);
            case LEGACY_GET_MEDICAL_ADVICE:
                return ComposeActivity.createIntentForType(context, Message.MessageType.kMessageTypeMedicalAdvice);
            case LEGACY_GET_CUSTOMER_SERVICE:
                return ComposeActivity.createIntentForType(context, Message.MessageType.kMessageTypeCustomerService);
            case OPEN_ATTACHMENT:
                return new Intent(context, AttachmentLauncherActivity.class);
            case DOCUMENT_DOWNLOAD:
                return new Intent(context, DocumentLauncherActivity.class);
            case TIFF_ATTACHMENT:
                return new Intent(context, TiffLauncherActivity.class);
            case BLOB_SCAN_PDF:
                return new Intent(context, BlobScanLauncherActivity.class);
            case UPLOAD_ATTACHMENT:
                return new Intent(context, AttachmentUploadActivity.class);
            case MEDICATIONS_LIST:
                return new Intent(context, MedicationsActivity.class);
            case TEST_RESULTS_DETAIL:
                // The activity reads the result's orderId from the link's query parameters.
                return new Intent(context, TestResultDetailActivity.class);
            case HEALTH_REMINDERS_LIST:
                return new Intent(context, HealthAdvisoriesActivity.class);
            case QUESTIONNAIRES:
                return new Intent(context, WebQuestionnairesActivity.class);
            case WEB_SCHEDULE_APPOINTMENT:
            case RESCHEDULING:
                // The activity reads the link's parameters (webSchedulingType, csn, ...).
                return new Intent(context, WebSchedulingActivity.class);
            case ECHECKIN:
                // The activity reads the visit's csn and flags from the link's query parameters.
                return new Intent(context, WebCheckInOnlineActivity.class);
            case APPOINTMENT_ARRIVAL_SETUP:
                return AppointmentArrivalNavigator.createIntent(context, WPUser.getUserContext());
            case TEST_APPOINTMENT_MONITORING:
                return new Intent(context, AppointmentMonitoringDebugActivity.class);
            case ONMYWAY:
                // Each link parameter is copied into a name/value Parameter for the On My Way
                // page, in the map's iteration order.
                List<Parameter> onMyWayParameters = new ArrayList<>();
                for (Map.Entry<String, String> param : params.entrySet()) {
                    onMyWayParameters.add(new Parameter(param.getKey(), param.getValue()));
                }
                return OnMyWayWebManager.createIntent(context, onMyWayParameters);
            case EVISIT:
                return EVisitWebFragmentManager.createIntent(context);
            case FAMILY_ACCESS:
                return WebFamilyAccessActivity.createIntent(context);
            case PROXY_CONFIRMATION:
                return new Intent(context, WebProxyConfirmationActivity.class);
            case COMMUNITY_MANAGE:
                return WebCommunityManageMyAccountsActivity.createManageAccountsIntent(context);
            case COMMUNITY_UPDATE:
                return WebCommunityUpdateMyAccountsActivity.createUpdateIntent(context,
                        IH2GManageMyAccountComponentAPI.CommunityUpdateContext.MANAGEMYACCOUNT);
            case MESSAGES_LIST:
            case ASK_QUESTION:
            case GET_CUSTOMER_SERVICE:
            case GET_BILLING_CUSTOMER_SERVICE:
                // The messaging component's page is used when messaging is available; otherwise
                // buildMessagingIntent returns null and the feature's web page opens instead.
                Intent messagingIntent = buildMessagingIntent(context, type, patientContext, deepLink);
                return messagingIntent != null ? messagingIntent : buildWebIntent(context, type, patientContext, deepLink);
            case CARE_TEAM_ACTIVITY:
                ICareTeamComponentAPI careTeam = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.CareTeam, ICareTeamComponentAPI.class);
                // A missing care team component, or a null fragment from it, sends the link to the
                // web page.
                Fragment careTeamList = careTeam == null ? null : careTeam.createCareTeamListFragment(patientContext, null);
                return careTeamList == null ? buildWebIntent(context, type, patientContext, deepLink) : ComponentActivity.createIntent(context, careTeamList);
            case MYCHART_NOW_HOME:
                IMyChartNowComponentAPI now = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.MyChartNow, IMyChartNowComponentAPI.class);
                // Here a missing patient also skips the component, so createNowFragment is only
                // called with a selected patient.
                Fragment nowPage = now == null || patientContext == null ? null : now.createNowFragment(patientContext);
                return nowPage == null ? buildWebIntent(context, type, patientContext, deepLink) : ComponentActivity.createIntent(context, nowPage);
            case MY_DOCUMENTS:
            case DOCUMENT_HUB:
            case DOCUMENT_COLLECTOR:
            case LETTERS:
                IMyDocumentsComponentAPI documents = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.MyDocuments, IMyDocumentsComponentAPI.class);
                // The component is used only with a selected patient and a documents access of
                // ACCESS_ALLOWED; any other access result opens the web page.
                if (patientContext == null || documents == null || documents.getDocumentsAccess(patientContext) != ComponentAccessResult.ACCESS_ALLOWED) {
                    return buildWebIntent(context, type, patientContext, deepLink);
                }
                // My Documents opens the document center; its other pages are reached through it by their link.
                return ComponentActivity.createIntent(context, type == BaseFeatureType.MY_DOCUMENTS
                        ? documents.createDocumentsFragment(patientContext, context)
                        : documents.createDocumentsListFragment(patientContext, context, deepLink.getUrl()));
            case ACCOUNT_SETTINGS:
                return AccountSettingsActivity.createIntent(context);
            case MOBILE_ACCOUNT_SETTINGS:
                return AccountSettingsFragment.makeIntent(context);
            case CHANGE_PASSWORD:
                // Opens the password change screen in its PasswordReset mode.
                return PasswordChangeActivity.createIntent(context, PasswordChangeActivity.PasswordChangeType.PasswordReset);
            case NOTIFICATION_PREFERENCES:
                return new Intent(context, NotificationPreferencesActivity.class);
            case LANGUAGE_PICKER:
                // With no signed-in user this returns null rather than falling back to a web page.
                return WPUser.getUserContext() == null ? null
                        : ComponentActivity.createIntent(context, LanguagePickerFragment.newInstance(WPUser.getUserContext()));
            case APP_PREFERENCES:
                return new Intent(context, MyChartPreferencesActivity.class);
            case BILLING_DOCUMENT:
                return new Intent(context, BillingDocumentLauncherActivity.class);
            case PERSONALIZE:
                return ComponentActivity.createIntent(context, PersonalizeFragment.newInstance(WPUser.getUserContext()));
            case SHORTCUT_PERSONALIZATION:
                // The home page's own editor: its page in shortcut personalization mode.
                IHomePageComponentAPI homePage = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.HomePage, IHomePageComponentAPI.class);
                // Falls back to the web page when the home page component or the signed-in user is
                // missing, and the patient passed on may be null.
                return homePage == null || WPUser.getUserContext() == null ? buildWebIntent(context, type, patientContext, deepLink)
                        : ComponentActivity.createIntent(context, homePage.createShortcutPersonalizationFragment(WPUser.getUserContext(), patientContext, context));
            case LOGOUT:
                return LogoutActivity.createIntent(context);
            case OPEN_URL:
                String url = params.get("url");
                // Without a url parameter nothing opens; with one, the external jump prompt is
                // given that url.
                return url == null ? null : ExternalJumpPromptActivity.Companion.createIntent(context, url);
            case SVG_THEME_LIBRARY:
                return new Intent(context, SVGLibraryViewerActivity.class);
            case BUTTON_SANDBOX:
                return ComponentActivity.createIntent(context, new ButtonSandboxFragment());
            case DEBUG_THEME_SELECTOR:
                return ComponentActivity.createIntent(context, DebugThemeSelectorFragment.newInstance());
            case TEST_ERROR_OLD_PAGE:
                return new Intent(context, MyChartTestErrorsActivity.class);
            case FDI_LINK_ACTIVITY:
                return new Intent(context, FDILauncherActivity.class);
            case FLOWSHEET_DETAILS:
                // A flowsheet details link needs episodeId, and below, an add-readings link needs
                // id; without it null is returned.
                return params.get("episodeId") == null ? null : FlowsheetDetailActivity.makeIntent(context, params.get("episodeId"));
            case ADD_FLOWSHEET_READINGS:
                return params.get("id") == null ? null : AddFlowsheetReadingsActivity.makeIntent(context, params.get("id"));
            case HEALTH_LINKS:
                return new Intent(context, HealthLinksActivity.class)
                        .putExtra("extras_health_links_source_workflow", params.get("sourceWorkflow"));
            case HEALTH_CONNECT_ONBOARDING:
                return ComponentActivity.createIntent(context, new HealthConnectOnboardingFragment());
            case HEALTH_CONNECT_SETTINGS:
                // This intent carries only the Health Connect settings action and no component, so
                // the system resolves the screen.
                return new Intent(HealthConnectClient.getHealthConnectSettingsAction());
            case DEBUG_HEALTH_DATA_SYNC_LOGS:
                return HealthDataSyncLogFragment.createIntent(context, FlowsheetReadingExternalSource.getExternalSource(
                        params.get("externalSource") == null ? 0 : Integer.parseInt(params.get("externalSource"))));
            case BLUETOOTH_DEVICE_CONNECTION:
                return ComponentActivity.createIntent(context, new BluetoothDeviceConnectionFragment());
            case COVID_STATUS:
                // Returns null with no selected patient; the fragment is given the type's name
                // from getName(context).
                return patientContext == null ? null : ComponentActivity.createIntent(context, CovidStatusFragment.newInstance(patientContext, type.getName(context)));
            case DETAILED_PUSH_SETUP:
                IOnboardingComponentAPI onboarding = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.Onboarding, IOnboardingComponentAPI.class);
                // Returns null, with no web fallback, when the onboarding component or the
                // signed-in user is missing.
                return onboarding == null || WPUser.getUserContext() == null ? null
                        : onboarding.getDetailedPushNotificationsSetupActivity(context, WPUser.getUserContext());
            case TODO:
            case TODO_PROGRESS:
            case TODO_LINK_TASK:
                // The native to-do is tried first, and a null result sends the link to the web
                // page.
                Intent toDoIntent = buildNativeToDoIntent(context, type, patientContext, params);
                return toDoIntent != null ? toDoIntent : buildWebIntent(context, type, patientContext, deepLink);
            default:
                // Every type not named above opens its MyChart web page, or gets null when no one
                // is signed in.
                return buildWebIntent(context, type, patientContext, deepLink);
        }
    }

    /**
     * @return an intent that shows the to-do component's native to-do (its tasks, overdue tasks, progress or one task),
     * or null where the organization's site has the to-do (its to-do and home page) or the patient has no to-do.
     */
    @Nullable
    private static Intent buildNativeToDoIntent(Context context, BaseFeatureType type, @Nullable PatientContext patientContext, Map<String, String> params) {
        IToDoComponentAPI toDo = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.ToDo, IToDoComponentAPI.class);
        // Returns null with no patient, no to-do component or no organization, and also when
        // access is not ACCESS_ALLOWED. It also returns null when the organization has both
        // MO_TO_DO and HOME_PAGE. Because && binds tighter than ||, those two feature checks form
        // one term, so having only one of them still allows the native to-do.
        if (patientContext == null || toDo == null || patientContext.getOrganization() == null
                || patientContext.getOrganization().isFeatureAvailable(SupportedFeature.MO_TO_DO) && patientContext.getOrganization().isFeatureAvailable(SupportedFeature.HOME_PAGE)
                || toDo.getToDoAccess(patientContext) != ComponentAccessResult.ACCESS_ALLOWED) {
            return null;
        }
        Fragment fragment = type == BaseFeatureType.TODO_PROGRESS ? toDo.createToDoSummaryFragment(patientContext, context)
                : type == BaseFeatureType.TODO_LINK_TASK ? toDo.createToDoFragmentWithSource(patientContext, context, params.get("ltkID"),
                        params.get("ltkInstant"), false, false, IToDoComponentAPI.ToDoSourceActivity.OTHER, null)
                : "true".equals(params.get("overdue")) ? toDo.createToDoListFragment(patientContext, context)
                : toDo.createToDoFragment(patientContext, context);
        // The chosen fragment is hosted in ComponentActivity like the other component pages.
        return ComponentActivity.createIntent(context, fragment);
    }

    /**
     * @return an intent that shows the messaging component's page for the feature (conversation list, new question,
     * customer service, billing customer service), or null when the patient's messaging is not available.
     */
    @Nullable
    private static Intent buildMessagingIntent(Context context, BaseFeatureType type, @Nullable PatientContext patientContext, DeepLink deepLink) {
        IMessagingComponentAPI messaging = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.Messages, IMessagingComponentAPI.class);
        // Returns null with no patient or no messaging component, or when access is other than
        // ACCESS_ALLOWED, which sends the caller to the web page.
        if (patientContext == null || messaging == null
                || messaging.checkMessagingPatientAccess(patientContext) != ComponentAccessResult.ACCESS_ALLOWED) {
            return null;
        }
        Map<String, String> params = deepLink.buildParams();
        switch (type) {
            case MESSAGES_LIST:
                // Every link parameter is passed on to the conversation list as a name/value
                // Parameter.
                List<Parameter> parameters = new ArrayList<>();
                for (Map.Entry<String, String> param : params.entrySet()) {
                    parameters.add(new Parameter(param.getKey(), param.getValue()));
                }
                return ComponentActivity.createIntent(context, messaging.createMessagingListFragment(patientContext, context, parameters));
            case ASK_QUESTION:
                return ComponentActivity.createIntent(context, messaging.createAskQuestionFragment(patientContext, context));
            case GET_CUSTOMER_SERVICE:
                return ComponentActivity.createIntent(context, messaging.createCustomerServiceFragment(patientContext, context, false));
            // Only GET_BILLING_CUSTOMER_SERVICE reaches here from buildIntent.
            default:
                // The billing page's arguments, with the conversation pages' web view manager.
                Bundle args = messaging.createBillingCustomerServiceArgs(patientContext, params.get("account"), params.get("context"));
                // The ask-question fragment is built only to lend its arguments, which are merged
                // into args before the new fragment receives them.
                BaseFeatureType.mergeExistingWebManagerArgsIntoNewBundle(
                        messaging.createAskQuestionFragment(patientContext, context).getArguments(), args);
                // A plain web fragment carries the merged billing arguments, set before the
                // activity hosts it.
                MyChartWebViewFragment fragment = new MyChartWebViewFragment();
                fragment.setArguments(args);
                return ComponentActivity.createIntent(context, fragment);
        }
    }

    /**
     * @return an intent that shows the deep link's MyChart web page for the patient, or null when no one is
     * signed in.
     */
    @Nullable
    static Intent buildWebIntent(Context context, BaseFeatureType type, @Nullable PatientContext patientContext, DeepLink deepLink) {
        UserContext userContext = WPUser.getUserContext();
        // With no signed-in user there is no web page to load, so null is returned. A missing
        // patient is not checked and is passed on in the web arguments.
        if (userContext == null) {
            return null;
        }
        List<Parameter> parameters = new ArrayList<>();
        // DeepLinkRouter yields the webapp Parameter type, and each one is copied into the
        // mychartweb Parameter type that the web arguments take.
        for (epic.mychart.android.library.webapp.Parameter parameter : DeepLinkRouter.Companion.parametersOf(deepLink)) {
            parameters.add(new Parameter(parameter.getName(), parameter.getValue()));
        }
        if (type == BaseFeatureType.TRACK_MY_HEALTH) {
            // Track My Health appends the manager's own parameters after the link's.
            parameters.addAll(TrackMyHealthFragmentManager.getParameters(context));
        }
        if (type == BaseFeatureType.WELCOME_WIZARD) {
            // The welcome wizard returns before MyChartWebArgs is built, so it gets the parameters
            // but not the link's feature or the patient.
            return WelcomeWizardWebViewFragmentManager.createIntent(context, false, parameters);
        }
        // Bundles the user, the possibly null patient, the link's feature and the collected
        // parameters for the web fragment.
        MyChartWebArgs webArgs = new MyChartWebArgs(userContext, patientContext, deepLink.getFeature(), parameters);
        // Track My Health has its own web fragment, which links Health Connect or Google Fit and reloads on sync.
        MyChartWebViewFragment fragment = type == BaseFeatureType.TRACK_MY_HEALTH
                ? TrackMyHealthWebViewFragment.create(webArgs, type.getName(context), MyChartWebViewFragment.ButtonStyle.CLOSE, false, true)
                : MyChartWebViewFragment.newWebInstance(webArgs,
                type == BaseFeatureType.VIRTUAL_ASSISTANT ? new AiAgentWebViewFragmentManager()
                        // A contact verification page asks the account settings to read the contact details again when
                        // it closes.
                        : EnumSet.of(BaseFeatureType.CONTACT_VERIFICATION, BaseFeatureType.EMAIL_VERIFICATION, BaseFeatureType.MOBILE_VERIFICATION).contains(type)
                        ? new AccountSettingsWebViewManager() : new DeepLinkWebFragmentManager(deepLink),
                type.getName(context), MyChartWebViewFragment.ButtonStyle.CLOSE);
        // Each web route except the welcome wizard ends here, hosting the chosen fragment in
        // ComponentActivity.
        return ComponentActivity.createIntent(context, fragment);
    }
}
