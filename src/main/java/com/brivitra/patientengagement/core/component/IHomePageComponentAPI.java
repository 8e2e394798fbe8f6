/*
 * Declares the home page contract: three access checks on a UserContext, and queries on whether to
 * show the page and whether the welcome was seen. It also declares factories for the page as a
 * Fragment, an overlay Fragment, a shortcut personalization web fragment or a View, plus actions
 * that refresh or reload the page. HomepageOverlayType turns a stored integer id back into an
 * overlay kind.
 */
package com.brivitra.patientengagement.core.component;

import android.content.Context;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.UserContext;

/**
 * The component API of the home page.
 */
public interface IHomePageComponentAPI extends IComponentAPI {

    /**
     * What the home page shows over its content when it opens.
     */
    enum HomepageOverlayType {
        NONE(0),
        USE_DEFAULT_LOGIC(1),
        ONBOARDING_SCREEN(2),
        PROXY_SPLASH_SCREEN(3);

        private final int id;

        HomepageOverlayType(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }

        /**
         * @return the type with the given id, or NONE if no type has it
         */
        public static HomepageOverlayType fromId(int id) {
            // Scans values() comparing the id field, not the ordinal. fromId(2) gives
            // ONBOARDING_SCREEN, and an unknown id such as 7 or -1 falls through to NONE, so a
            // caller can't tell an unknown id from 0.
            for (HomepageOverlayType type : values()) {
                if (type.id == id) {
                    return type;
                }
            }
            return NONE;
        }
    }

    ComponentAccessResult checkShortcutPersonalizationAccess(UserContext userContext);

    ComponentAccessResult checkHomePageMenuAuditAccess(UserContext userContext);

    ComponentAccessResult checkHomePageOverlayAccess(UserContext userContext);

    boolean shouldShowHomePage(Context context, UserContext userContext);

    boolean hasUserViewedWelcome(Context context, UserContext userContext);

    String getShortcutPersonalizationTitle(PatientContext patientContext, Context context);

    Fragment createHomePageFragment(UserContext userContext, IPEPerson selectedPatient);

    Fragment createHomePageOverlayFragment(UserContext userContext, HomepageOverlayType homepageOverlayType, IPEPerson homepageOverlayPrimaryFocusPerson);

    MyChartWebViewFragment createShortcutPersonalizationFragment(UserContext userContext, PatientContext patientContext, Context context);

    /**
     * The two view factories differ only in the scope they take, a Fragment or a FragmentActivity.
     * bindHomePageView then fills a created view for a user and a person.
     */
    View createHomePageView(Context context, Fragment scope, UserContext userContext);

    View createHomePageViewForActivity(Context context, FragmentActivity scope, UserContext userContext);

    void bindHomePageView(View view, UserContext userContext, IPEPerson person);

    void invalidateHomePageFeed(Context context);

    void reloadHomePageMenus(Context context);

    void recordOnboardingComplete(Context context);

    void refreshHomePage(Context context);
}
