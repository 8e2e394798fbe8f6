/*
 * Holds the app's process-wide state and setup: one-time initialization from the Application,
 * settings kept in PreferenceStore under the keys below, and helpers that build intents and send
 * change broadcasts. initialize must run first. It stores the application and context that the
 * branding and server-type checks read, and it sets up the preference store before any setting is
 * read. It then fills the shared component registry if it is empty, and hooks activity callbacks
 * that apply screenshot blocking and a deferred logout. Instance settings go through the one
 * static instance, which the callbacks and static checks also use.
 */
package epic.mychart.android.library.customobjects;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import com.brivitra.patientengagement.authentication.AuthenticationComponentAPI;
import com.brivitra.patientengagement.careteam.CareTeamComponentAPI;
import com.brivitra.patientengagement.checklist.ChecklistComponentAPI;
import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI;
import com.brivitra.patientengagement.core.component.IComponentAPI;
import com.brivitra.patientengagement.core.component.IHomePageComponentAPI;
import com.brivitra.patientengagement.core.deeplink.IDeepLink;
import com.brivitra.patientengagement.core.lifecycle.EmptyActivityLifecycleCallbacks;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.broadcast.BroadcastManager;
import com.brivitra.patientengagement.friendsandfamily.FriendsAndFamilyComponentAPI;
import com.brivitra.patientengagement.homepage.HomePageComponentAPI;
import com.brivitra.patientengagement.medications.MedicationsComponentAPI;
import com.brivitra.patientengagement.messaging.MessagingComponentAPI;
import com.brivitra.patientengagement.mychartnow.MyChartNowComponentAPI;
import com.brivitra.patientengagement.mydocuments.MyDocumentsComponentAPI;
import com.brivitra.patientengagement.onboarding.OnboardingComponentAPI;
import com.brivitra.patientengagement.visits.VisitsComponentAPI;
import com.brivitra.patientengagement.workflowstep.WorkflowStepComponentAPI;
import com.brivitra.patientengagement.questionnaires.QuestionnairesComponentAPI;
import com.brivitra.patientengagement.testresults.TestResultsComponentAPI;
import com.brivitra.patientengagement.problemlist.ProblemListComponentAPI;
import com.brivitra.patientengagement.education.EducationComponentAPI;
import com.brivitra.patientengagement.continuingcare.ContinuingCareComponentAPI;
import com.brivitra.patientengagement.requests.RequestsComponentAPI;
import com.brivitra.patientengagement.happeningsoon.HappeningSoonComponentAPI;
import com.brivitra.patientengagement.todo.component.ToDoComponentAPI;

import java.util.Arrays;
import java.util.List;

import epic.mychart.android.library.R;
import epic.mychart.android.library.api.WPApplication;
import epic.mychart.android.library.deeplink.DeepLinkComponentImpl;
import epic.mychart.android.library.general.CustomStrings;
import epic.mychart.android.library.general.LogoutActivity;
import epic.mychart.android.library.general.PatientAccess;
import epic.mychart.android.library.prelogin.WebServer;
import epic.mychart.android.library.prelogin.phonebook.PhonebookCache;
import epic.mychart.android.library.springboard.DeepLinkMainActivity;
import epic.mychart.android.library.springboard.MainActivity;
import epic.mychart.android.library.utilities.MyChartRefComponentAPI;
import epic.mychart.android.library.utilities.PersistentStorage;
import epic.mychart.android.library.utilities.PreferenceStore;

/**
 * The hub of the app: set up once from the Application's onCreate. It holds the application,
 * the startup state, the preference keys of the app settings, the server URLs (inherited from
 * BaseApplication, as are the branded/self-submitted flags and the video client) and the intents
 * that open the app and its main activity.
 */
public class MyChartManager extends BaseApplication {

    /**
     * Each key is the class's full name, then '#', then a setting name, so no two of these
     * settings share a key; values are read and written only through PreferenceStore.
     */
    public static final String sPrefKeyCustomServerUrl = "epic.mychart.android.library.customobjects.MyChartManager#CustomServerUrl";
    public static final String sPrefKeyPhoneBook = "epic.mychart.android.library.customobjects.MyChartManager#PhoneBook";
    public static final String sPrefKeyHealthDataSyncingLogs = "epic.mychart.android.library.customobjects.MyChartManager#HealthDataSyncingLogs";
    public static final String sPrefKeyUseLegacyAuthentication = "epic.mychart.android.library.customobjects.MyChartManager#UseLegacyAuthentication";
    public static final String sPrefKeyHealthConnect = "epic.mychart.android.library.customobjects.MyChartManager#HealthConnect";
    public static final String sPrefKeyAllowAllLocales = "epic.mychart.android.library.customobjects.MyChartManager#AllowAllLocales";
    public static final String sPrefKeyEnableWebViewCacheKey = "epic.mychart.android.library.customobjects.MyChartManager#EnableWebViewCache";
    public static final String sPrefKeyDisableLoggingOfMismatchedResponses = "epic.mychart.android.library.customobjects.MyChartManager#DisableLoggingOfMismatchedResponses";
    public static final String sPrefKeyAgeVerificationTestStatus = "epic.mychart.android.library.customobjects.MyChartManager#AgeVerificationTestStatus";
    public static final String sPrefKeySaveUsernameDisabledSwitch = "epic.mychart.android.library.customobjects.MyChartManager#SaveUsernameDisabled";
    public static final String sPrefKeyDemoMode = "epic.mychart.android.library.customobjects.MyChartManager#DemoMode";
    public static final String sPrefKeyAppReviewMode = "epic.mychart.android.library.customobjects.MyChartManager#AppReviewMode";
    /**
     * These two keys are private, so they change only through the instance setters below, which
     * also send the broadcast or update the window flag.
     */
    private static final String sPrefKeyCustomServerEnabled = "epic.mychart.android.library.customobjects.MyChartManager#CustomServerEnabled";
    private static final String sPrefKeyScreenshotsEnabled = "epic.mychart.android.library.customobjects.MyChartManager#ScreenshotsEnabled";

    /** Extra of the main activity intent: the overlay type id. */
    public static final String EXTRA_OVERLAY_TYPE = "epic.mychart.android.library.springboard.MainActivity#overlayType";

    /**
     * Each change broadcast appends an action name to this prefix, e.g. BROADCAST_PREFIX +
     * "ACTION_DEMO_MODE_CHANGED"; a receiver must register for that full string.
     */
    private static final String BROADCAST_PREFIX = "com.brivitra.patientengagement.authentication.broadcast.IAuthenticationComponentAPI#";

    /**
     * Both are null until initialize runs; the branding and server-type helpers below dereference
     * applicationContext, so calling them earlier throws NullPointerException.
     */
    public static Application application;
    public static Context applicationContext;

    /**
     * Created when the class loads, so getMyChartManager never returns null, even before
     * initialize.
     */
    private static final MyChartManager sInstance = new MyChartManager();
    /**
     * Volatile, so a write on one thread is seen by reads on other threads without locking.
     */
    private static volatile boolean sStartupComplete;
    private static volatile boolean sLogoutOnResume;

    /**
     * Sets the app up: application, app variables, branded server URL, preferences, the phonebook
     * cache, the component APIs and the activity callbacks (screenshot blocking, logout on resume).
     */
    public static void initialize(Application app) throws Exception {
        application = app;
        applicationContext = app.getApplicationContext();
        // Apps that extend WPApplication are self-submitted.
        sSelfSubmittedApp = app instanceof WPApplication;
        setApplicationVariables(app);
        // An empty Branding_URL leaves the server URL untouched; a non-empty one sets it. The
        // server-type check below reads this same resource.
        String brandingUrl = app.getString(R.string.Branding_URL);
        if (!StringUtils.isNullOrEmpty(brandingUrl)) {
            setServerUrl(brandingUrl);
        }
        // Set up before the activity callbacks are registered, because those callbacks read the
        // screenshot setting from this store.
        PreferenceStore.initialize(app);
        PhonebookCache.initialize(app);
        // The registry lives as long as the process: an Application made again in the same process finds it filled.
        if (ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.MyChartRef, IComponentAPI.class) == null) {
            registerComponentAPIs();
        }
        app.registerActivityLifecycleCallbacks(new EmptyActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                // Screenshots default to off, so unless the setting was turned on, every new
                // activity gets FLAG_SECURE, which blocks screenshots and hides the window's
                // content in the recent-apps view.
                if (!sInstance.isScreenshotEnabledInternal()) {
                    activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {
                if (sLogoutOnResume) {
                    // The flag is cleared before the logout activity starts, so only the first
                    // activity to resume acts on it, and the logout screen's own resume does not
                    // start it again.
                    sLogoutOnResume = false;
                    activity.startActivity(LogoutActivity.createIntent(activity));
                }
            }
        });
    }

    /**
     * Registers each component API implementation under its key. Implementations of feature
     * packages are registered as their packages join the build:
     *   ComponentAPIKey.ToDo             -> com.brivitra.patientengagement.todo.component.ToDoComponentAPI
     */
    private static void registerComponentAPIs() throws Exception {
        // One MyChartRefComponentAPI instance serves six keys, so those keys share its state;
        // every other key gets its own new object.
        ComponentAPIProvider provider = ComponentAPIProvider.getSharedInstance();
        MyChartRefComponentAPI myChartRef = new MyChartRefComponentAPI();
        provider.registerComponentAPI(ComponentAPIKey.MyChartRef, myChartRef);
        provider.registerComponentAPI(ComponentAPIKey.Application, myChartRef);
        provider.registerComponentAPI(ComponentAPIKey.NativeMessages, myChartRef);
        provider.registerComponentAPI(ComponentAPIKey.MedicationsBridging, myChartRef);
        provider.registerComponentAPI(ComponentAPIKey.HappyTogether, myChartRef);
        provider.registerComponentAPI(ComponentAPIKey.HappyTogetherOrgPopup, myChartRef);
        provider.registerComponentAPI(ComponentAPIKey.PersistentStorage, new PersistentStorage());
        provider.registerComponentAPI(ComponentAPIKey.Authentication, new AuthenticationComponentAPI());
        provider.registerComponentAPI(ComponentAPIKey.HomePage, new HomePageComponentAPI());
        provider.registerComponentAPI(ComponentAPIKey.Onboarding, new OnboardingComponentAPI());
        provider.registerComponentAPI(ComponentAPIKey.DeepLinkManager, new DeepLinkComponentImpl());
        provider.registerComponentAPI(ComponentAPIKey.Messages, new MessagingComponentAPI());
        provider.registerComponentAPI(ComponentAPIKey.CareTeam, new CareTeamComponentAPI());
        provider.registerComponentAPI(ComponentAPIKey.MyDocuments, new MyDocumentsComponentAPI());
        provider.registerComponentAPI(ComponentAPIKey.Checklist, new ChecklistComponentAPI());
        provider.registerComponentAPI(ComponentAPIKey.FriendsAndFamily, new FriendsAndFamilyComponentAPI());
        provider.registerComponentAPI(ComponentAPIKey.MyChartNow, new MyChartNowComponentAPI());
        provider.registerComponentAPI(ComponentAPIKey.Medications, new MedicationsComponentAPI());
        provider.registerComponentAPI(ComponentAPIKey.Visits, new VisitsComponentAPI());
        provider.registerComponentAPI(ComponentAPIKey.WorkflowStep, new WorkflowStepComponentAPI());
        provider.registerComponentAPI(ComponentAPIKey.Questionnaires, new QuestionnairesComponentAPI());
        provider.registerComponentAPI(ComponentAPIKey.TestResults, new TestResultsComponentAPI());
        provider.registerComponentAPI(ComponentAPIKey.ProblemList, new ProblemListComponentAPI());
        provider.registerComponentAPI(ComponentAPIKey.Education, new EducationComponentAPI());
        provider.registerComponentAPI(ComponentAPIKey.ContinuingCare, new ContinuingCareComponentAPI());
        provider.registerComponentAPI(ComponentAPIKey.Requests, new RequestsComponentAPI());
        provider.registerComponentAPI(ComponentAPIKey.HappeningSoon, new HappeningSoonComponentAPI());
        provider.registerComponentAPI(ComponentAPIKey.ToDo, new ToDoComponentAPI());
    }

    public static MyChartManager getMyChartManager() {
        return sInstance;
    }

    public static boolean isStartupComplete() {
        return sStartupComplete;
    }

    /**
     * Nothing shown here clears this flag; once set, it stays true for the life of the process.
     */
    public static void markStartupComplete() {
        sStartupComplete = true;
    }

    /** Logs out when the next activity resumes (e.g. after handing the user to another app). */
    public static void logoutOnResume() {
        // Only sets the flag; the logout starts from the onActivityResumed callback hooked in
        // initialize.
        sLogoutOnResume = true;
    }

    /**
     * @return true if the app is Epic-submitted and its server setup matches: SINGLE_INSTANCE when
     * it is branded to one server (Branding_URL), MULTI_INSTANCE when it uses a phonebook, ANY for either.
     */
    public static boolean isEpicSubmittedApp(IApplicationComponentAPI.EpicSubmittedServerType serverType) {
        // An app that fails the no-argument check gets false for every server type.
        if (!isEpicSubmittedApp()) {
            return false;
        }
        // Example: an empty Branding_URL makes singleInstance false, so MULTI_INSTANCE and ANY
        // give true and SINGLE_INSTANCE gives false.
        boolean singleInstance = !StringUtils.isNullOrEmpty(applicationContext.getString(R.string.Branding_URL));
        switch (serverType) {
            case SINGLE_INSTANCE:
                return singleInstance;
            case MULTI_INSTANCE:
                return !singleInstance;
            default:
                return true;
        }
    }

    public static boolean isAppReviewModeEnabled() {
        // Each mode setting is false when it was never stored.
        return PreferenceStore.getBoolean(sPrefKeyAppReviewMode, false);
    }

    public static boolean isDemoModeEnabled() {
        return PreferenceStore.getBoolean(sPrefKeyDemoMode, false);
    }

    public static boolean isSaveUsernameDisabled() {
        return PreferenceStore.getBoolean(sPrefKeySaveUsernameDisabledSwitch, false);
    }

    /** While a custom server is in use the app talks to no Epic server (default phonebook, org info). */
    public static boolean isEpicServerCommunicationDisabled() {
        // Reads the same private preference as isCustomServerEnabled, through the singleton.
        return sInstance.isCustomServerEnabled();
    }

    public static boolean shouldHideToolBar() {
        // The branding flags come from boolean resources, fixed in the build, not from stored
        // preferences.
        return applicationContext.getResources().getBoolean(R.bool.Branding_Hide_Toolbar);
    }

    public static boolean shouldEnableLogoutButton() {
        return applicationContext.getResources().getBoolean(R.bool.Branding_Enable_Logout_Button);
    }

    public static boolean selfSubmittedAppSupportsLocalPasskeys() {
        // Both must hold: the app is self-submitted (decided in initialize by the WPApplication
        // check) and the branding resource is true.
        return isSelfSubmittedApp() && applicationContext.getResources().getBoolean(R.bool.Branding_Supports_Local_Passkeys);
    }

    public static List<String> getUniversalLinkDomains() {
        // Arrays.asList returns a fixed-size list backed by the resource array, so callers cannot
        // add or remove domains.
        return Arrays.asList(applicationContext.getResources().getStringArray(R.array.Branding_Universal_Link_Domains));
    }

    public static String getPrivacyPolicyURL() {
        return applicationContext.getString(R.string.Branding_Privacy_Policy_URL);
    }

    public static void setOrganization(WebServer webServer) {
        // The server is set before the custom strings load, so text resolved after this call uses
        // the new organization's strings.
        WebServer.currentServer = webServer;
        // The organization's custom strings are the ones in use from now on.
        CustomStrings.loadForOrganization(webServer.getOrganizationId());
    }

    /**
     * The landing after a login: DeepLinkMainActivity replays the pending deep link (the link the login hands on, which
     * LoginHelper reads under "DeepLinkMainActivity_launchDeepLink") or else opens the home page with the default overlay logic.
     */
    public static Intent getMainActivityIntentInternal(Context context, IDeepLink deepLink) {
        Intent intent = new Intent(context, DeepLinkMainActivity.class);
        // FLAG_ACTIVITY_CLEAR_TOP finishes the activities above an existing instance of the target
        // in the task, so the landing screen does not stack on top of old screens.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    /**
     * The home page opens for the session's current patient, which is patientAccess.
     */
    public static Intent getMainActivityIntentInternal(Context context, IHomePageComponentAPI.HomepageOverlayType overlayType, PatientAccess patientAccess) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Only the overlay type's id goes into the intent, under EXTRA_OVERLAY_TYPE, for the
        // receiving activity to read back.
        intent.putExtra(EXTRA_OVERLAY_TYPE, overlayType.getId());
        return intent;
    }

    public static void broadcastInternalPhonebookChanged(Context context) {
        // The intent has only an action and no extras, so it signals only that a change happened.
        BroadcastManager.sendBroadcast(context, new Intent(BROADCAST_PREFIX + "ACTION_INTERNAL_PHONEBOOK_CHANGED"));
    }

    public static void broadcastCustomServerStatusChanged(Context context) {
        BroadcastManager.sendBroadcast(context, new Intent(BROADCAST_PREFIX + "ACTION_CUSTOM_SERVER_STATUS_CHANGED"));
    }

    public static void broadcastAppReviewModeChanged(Context context) {
        BroadcastManager.sendBroadcast(context, new Intent(BROADCAST_PREFIX + "ACTION_APP_REVIEW_MODE_CHANGED"));
    }

    public static void broadcastDemoModeChanged(Context context) {
        BroadcastManager.sendBroadcast(context, new Intent(BROADCAST_PREFIX + "ACTION_DEMO_MODE_CHANGED"));
    }

    public boolean isCustomServerEnabled() {
        return PreferenceStore.getBoolean(sPrefKeyCustomServerEnabled, false);
    }

    public void setCustomServerEnabled(Context context, boolean enabled) {
        // The setting is stored before the broadcast, so a receiver that reads
        // isCustomServerEnabled sees the new value.
        PreferenceStore.putBoolean(sPrefKeyCustomServerEnabled, enabled);
        broadcastCustomServerStatusChanged(context);
    }

    public String getCustomServerUrlValue() {
        return PreferenceStore.getString(sPrefKeyCustomServerUrl, "");
    }

    public void setCustomServerUrlValue(String url) {
        // Storing the URL sends no broadcast; listeners hear of custom-server changes only through
        // setCustomServerEnabled.
        PreferenceStore.putString(sPrefKeyCustomServerUrl, url);
    }

    public boolean isScreenshotEnabledInternal() {
        // Defaults to false, so screenshots stay blocked until this is turned on.
        return PreferenceStore.getBoolean(sPrefKeyScreenshotsEnabled, false);
    }

    public void setScreenshotEnabledInternal(Activity activity, boolean enabled) {
        // Only the given activity's window changes now. Activities created later take the stored
        // value from the onActivityCreated callback, and other activities already open keep their
        // current flag.
        PreferenceStore.putBoolean(sPrefKeyScreenshotsEnabled, enabled);
        if (enabled) {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        } else {
            activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }
    }
}
