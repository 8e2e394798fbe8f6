/*
 * Carries the home page component's side of IHomePageComponentAPI: access checks, factories for
 * home page fragments and views, the onboarding state and refresh broadcasts. Access checks return
 * NOT_AUTHENTICATED when there is no organization, MISSING_SERVER_UPDATE when a required feature
 * is off, and ACCESS_ALLOWED otherwise. Onboarding state lives in one SharedPreferences file and
 * key. recordOnboardingComplete writes it, and shouldShowHomePage and hasUserViewedWelcome treat a
 * non-empty value as done. Refreshes are sent as broadcast actions instead of direct calls to the
 * menu and feed live models.
 */
package com.brivitra.patientengagement.homepage;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.core.component.IHomePageComponentAPI;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebArgs;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragmentManager;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.utilities.LocaleUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.broadcast.BroadcastManager;
import com.brivitra.patientengagement.homepage.content.BaseHomeFeedView;
import com.brivitra.patientengagement.homepage.content.HomeFeedView;
import com.brivitra.patientengagement.homepage.content.webservice.FeedLiveModel;
import com.brivitra.patientengagement.homepage.menu.webservice.items.MenuGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HomePageComponentAPI implements IHomePageComponentAPI {

    public static final String ACTION_SHOULD_FORCE_MYCC_MO_LOAD_FAILURE = "com.brivitra.patientengagement.homepage.broadcast.HomePageComponentAPI#ACTION_SHOULD_FORCE_MYCC_MO_LOAD_FAILURE";
    public static final String ACTION_MYCC_H2G_LINK_CREATED = "com.brivitra.patientengagement.homepage.broadcast.HomePageComponentAPI#ACTION_MYCC_H2G_LINK_CREATED";
    public static final String ACTION_SHOULD_LAUNCH_WELCOME_WIZARD_FOR_UNLINKED = "com.brivitra.patientengagement.homepage.broadcast.HomePageComponentAPI#ACTION_SHOULD_LAUNCH_WELCOME_WIZARD_FOR_UNLINKED";
    /**
     * This one string is used both as the SharedPreferences file name and as the key inside it.
     */
    public static final String KEY_ONBOARDING_COMPLETE_VERSION_KEY = "isOnboardingComplete";
    private static final String SHORTCUT_PERSONALIZATION_MODE = "changeshortcuts";
    /**
     * Process-wide menus keyed by string. setStaticMenus replaces the whole map reference rather
     * than merging into it.
     */
    private static Map<String, MenuGroup[]> sMenus = new HashMap<>();

    public HomePageComponentAPI() {}

    public static void setStaticMenus(Map<String, MenuGroup[]> staticMenus) {
        sMenus = staticMenus;
    }

    public static Map<String, MenuGroup[]> getStaticMenus() { return sMenus; }

    @Override
    public ComponentAccessResult checkShortcutPersonalizationAccess(UserContext userContext) {
        IPEOrganization org = userContext.getOrganization();
        if (org == null) {
            return ComponentAccessResult.NOT_AUTHENTICATED;
        }
        if (!org.isFeatureAvailable(SupportedFeature.MO_SHORTCUT_PERSONALIZATION)) {
            return ComponentAccessResult.MISSING_SERVER_UPDATE;
        }
        return ComponentAccessResult.ACCESS_ALLOWED;
    }

    @Override
    public void reloadHomePageMenus(Context context) {
        //Broadcast to the home page menu live model that it should reload
        BroadcastManager.sendBroadcastAction(context, "com.brivitra.patientengagement.homepage.broadcast.MenusLiveModel#ACTION_RELOAD_HOME_PAGE_MENU");
    }

    @Override
    public String getShortcutPersonalizationTitle(PatientContext patientContext, Context context) {
        if(patientContext == null) {
            return context.getString(R.string.wp_shortcut_personalization_title_self);
        }

        IPEPerson patient = patientContext.getPatient();
        // A missing patient gives an empty nickname. The proxy title, which takes the nickname as
        // its argument, is used only when the nickname is non-empty and the context is acting as a
        // proxy.
        String patientName = patient != null ? patient.getNickname() : "";
        if (!StringUtils.isNullOrEmpty(patientName) && patientContext.isPatientProxy()) {
            return context.getString(R.string.wp_shortcut_personalization_title_proxy, patientName);
        } else {
            return context.getString(R.string.wp_shortcut_personalization_title_self);
        }
    }

    @Override
    public boolean shouldShowHomePage(Context context, UserContext userContext) {
        boolean shouldShowOnboardingHomePage = true;

        // Read the app version at which onboarding was last completed
        SharedPreferences sharedPrefs = context.getApplicationContext().getSharedPreferences(KEY_ONBOARDING_COMPLETE_VERSION_KEY, Context.MODE_PRIVATE);
        String oldVersion = sharedPrefs.getString(KEY_ONBOARDING_COMPLETE_VERSION_KEY, "");
        IPEOrganization org = userContext.getOrganization();

        // Check if organization is suppressing the homepage onboarding experience
        if (org != null && org.shouldSuppressHomepageOnboarding(context)) {
            // The variable is still true at this point, so suppression always shows the home page
            // without checking the stored version.
            return shouldShowOnboardingHomePage;
        }

        // Checks if the HowToVideo feature is available, and if the user has the necessary security point.
        boolean isHowToVideoEnabled = org != null && org.isFeatureAvailable(SupportedFeature.HOW_TO_VIDEOS);
        // With no user, this stays false, so a missing user does not by itself block the videos.
        boolean doesUserLackSecurityPoint = userContext.getUser() != null
                && !userContext.getUser().hasSecurityPoint("OnboardingHowToVideo");

        // Check if the current locale is supported
        List<String> supportedLocales = new ArrayList<>(List.of("en-US", "es-US"));
        // Either condition is enough to skip the videos: the app's current locale must be exactly
        // en-US, and the device locale must be en-US or es-US.
        boolean isLocaleNotSupported = !LocaleUtil.getCurrentLocale().toString().equals("en-US") || !supportedLocales.contains(com.brivitra.patientengagement.core.locales.PELocale.getDeviceLocale().toString());

        // When the HowToVideos can't be shown, the home page is shown right away.
        if (!isHowToVideoEnabled || doesUserLackSecurityPoint || isLocaleNotSupported) {
            // Refresh the stored version if onboarding was completed before.
            if (!oldVersion.equals("")) {
                // This only refreshes an existing record. A user who never finished onboarding
                // stays unrecorded, so hasUserViewedWelcome still returns false for them.
                recordOnboardingComplete(context);
            }
            shouldShowOnboardingHomePage = true;
        }
        else { // Show the home page only once onboarding has been completed.
            shouldShowOnboardingHomePage = !oldVersion.equals("");
        }
        return shouldShowOnboardingHomePage;
    }

    @Override
    public void bindHomePageView(View view, UserContext userContext, IPEPerson person) {
        // Views other than HomeFeedView are ignored without any error.
        if (view instanceof HomeFeedView) {
            HomeFeedView homePageFeedView = (HomeFeedView)view;
            FeedLiveModel feedLiveModel = homePageFeedView.getLiveModel();

            feedLiveModel.setPersonAndOrder(person, userContext.getPersonList());
        }
    }

    @Override
    public void invalidateHomePageFeed(Context context) {
        //Broadcast to the feed live model that the home page feed is invalidated
        BroadcastManager.sendBroadcastAction(context, "com.brivitra.patientengagement.homepage.broadcast.FeedLiveModel#ACTION_HOME_PAGE_FEED_INVALIDATED");
    }

    @Override
    public ComponentAccessResult checkHomePageOverlayAccess(UserContext userContext) {
        if (userContext == null || userContext.getOrganization() == null) {
            return ComponentAccessResult.NOT_AUTHENTICATED;
        }
        IPEOrganization org = userContext.getOrganization();
        if (!org.isFeatureAvailable(SupportedFeature.HOME_PAGE)) {
            return ComponentAccessResult.MISSING_SERVER_UPDATE;
        }
        return ComponentAccessResult.ACCESS_ALLOWED;
    }

    @Override
    public Fragment createHomePageFragment(UserContext userContext, IPEPerson selectedPatient) {
        // Returns null unless the organization has both the central feature and its V1 feature.
        // Callers must handle a null fragment.
        if (userContext == null || userContext.getOrganization() == null
                || !userContext.getOrganization().isFeatureAvailable(SupportedFeature.MYCHART_CENTRAL)
                || !userContext.getOrganization().isFeatureAvailable(SupportedFeature.MYCHART_CENTRAL_V1)) {
            return null;
        }

        return HomePageFragment2.newInstance(userContext, selectedPatient);
    }

    @Override
    public Fragment createHomePageOverlayFragment(UserContext userContext, HomepageOverlayType homepageOverlayType, IPEPerson homepageOverlayPrimaryFocusPerson) {
        // This reuses checkHomePageOverlayAccess, so a null context, a missing organization or a
        // disabled HOME_PAGE feature all give null.
        if (checkHomePageOverlayAccess(userContext) == ComponentAccessResult.ACCESS_ALLOWED) {
            return HomePageFragment.newInstance(userContext, homepageOverlayType, homepageOverlayPrimaryFocusPerson);
        }

        return null;
    }

    @Override
    public View createHomePageView(Context context, Fragment scope, UserContext userContext) {
        HomeFeedView userHomePage = new HomeFeedView(context);
        // The FeedLiveModel is scoped to the given fragment, so views created again under the same
        // fragment share one model.
        FeedLiveModel feedLiveModel = new ViewModelProvider(scope).get(FeedLiveModel.class);
        IPEPerson selectedPatient = PersonAccessHelper.getDefaultPerson(userContext);
        // Falls back to the first person in the list when there is no default person, so the
        // person list must not be empty.
        selectedPatient = selectedPatient != null ? selectedPatient : userContext.getPersonList().get(0);
        feedLiveModel.setPersonAndOrder(selectedPatient, userContext.getPersonList());
        feedLiveModel.observeFeed(context, userContext);

        // The view is initialized with the model, which already has its person and feed
        // observation set, and is then marked ready for display.
        userHomePage.initialize(scope, userContext, 0, 0, feedLiveModel, new BaseHomeFeedView.DefaultHomeListener());
        userHomePage.setReadyForDisplay(true);
        return userHomePage;
    }

    @Override
    public View createHomePageViewForActivity(Context context, FragmentActivity scope, UserContext userContext) {
        HomeFeedView userHomePage = new HomeFeedView(context);
        // Same as createHomePageView, but the model is scoped to the activity, so it is shared by
        // everything that asks the activity's provider for FeedLiveModel.
        FeedLiveModel feedLiveModel = new ViewModelProvider(scope).get(FeedLiveModel.class);
        IPEPerson selectedPatient = PersonAccessHelper.getDefaultPerson(userContext);
        selectedPatient = selectedPatient != null ? selectedPatient : userContext.getPersonList().get(0);
        feedLiveModel.setPersonAndOrder(selectedPatient, userContext.getPersonList());
        feedLiveModel.observeFeed(context, userContext);

        userHomePage.initialize(scope, userContext, 0, 0, feedLiveModel, new BaseHomeFeedView.DefaultHomeListener());
        userHomePage.setReadyForDisplay(true);
        return userHomePage;
    }

    @Override
    public void recordOnboardingComplete(Context context) {
        // Record the app version at which onboarding was completed.
        SharedPreferences sharedPrefs = context.getSharedPreferences(KEY_ONBOARDING_COMPLETE_VERSION_KEY, 0);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        // Any non-empty value marks onboarding as done for the readers here. They compare only
        // against the empty string, not against this value.
        editor.putString(KEY_ONBOARDING_COMPLETE_VERSION_KEY, "11.8.4");
        // apply writes to disk asynchronously, but the in-memory preferences show the new value to
        // readers at once.
        editor.apply();
    }

    @Override
    public ComponentAccessResult checkHomePageMenuAuditAccess(UserContext userContext) {
        boolean isAbleToSeeHomePageMenuAudit = false;
        // Both HOME_PAGE and HOME_PAGE_MENU_AUDIT must be available. Either one missing gives
        // MISSING_SERVER_UPDATE.
        if (userContext == null || userContext.getOrganization() == null) {
            return ComponentAccessResult.NOT_AUTHENTICATED;
        }
        if (userContext.getOrganization().isFeatureAvailable(SupportedFeature.HOME_PAGE)
                && userContext.getOrganization().isFeatureAvailable(SupportedFeature.HOME_PAGE_MENU_AUDIT)) {
            isAbleToSeeHomePageMenuAudit = true;
        }
        return isAbleToSeeHomePageMenuAudit ? ComponentAccessResult.ACCESS_ALLOWED : ComponentAccessResult.MISSING_SERVER_UPDATE;
    }

    @Override
    public MyChartWebViewFragment createShortcutPersonalizationFragment(UserContext userContext, PatientContext patientContext, Context context) {
        // Opens the web view in shortcut personalization mode, using the same title as
        // getShortcutPersonalizationTitle.
        return MyChartWebViewFragment.newWebInstance(new MyChartWebArgs(userContext, patientContext, SHORTCUT_PERSONALIZATION_MODE, null), new MyChartWebViewFragmentManager(), getShortcutPersonalizationTitle(patientContext, context), MyChartWebViewFragment.ButtonStyle.FINISH_LATER);
    }

    @Override
    public void refreshHomePage(Context context) {
        // Reloads the menus and invalidates the feed of the home page that is shown.
        reloadHomePageMenus(context);
        invalidateHomePageFeed(context);
    }

    @Override
    public boolean hasUserViewedWelcome(Context context, UserContext userContext) {
        // The welcome counts as viewed once onboarding completion was recorded (recordOnboardingComplete).
        SharedPreferences sharedPrefs = context.getApplicationContext().getSharedPreferences(KEY_ONBOARDING_COMPLETE_VERSION_KEY, Context.MODE_PRIVATE);
        // An empty string is the default, so "never recorded" and "recorded as empty" read the
        // same.
        return !sharedPrefs.getString(KEY_ONBOARDING_COMPLETE_VERSION_KEY, "").equals("");
    }
}
