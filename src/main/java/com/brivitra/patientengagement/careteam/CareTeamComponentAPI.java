/*
 * Gatekeeper and factory for care-team screens. Two access checks decide what a caller may open:
 * checkCareTeamAccess for the patient-level provider list and checkCareTeamEncounterAccess for
 * encounter-scoped screens. The create methods run the matching check and return null when it
 * fails. For encounters, the organization's bedside care-team feature chooses between web pages
 * shown in a MyChartWebViewFragment with a CareTeamWebViewFragmentManager and the native
 * EncounterProviderDetailFragment.
 */
package com.brivitra.patientengagement.careteam;

import android.util.Log;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.careteam.fragments.EncounterProviderDetailFragment;
import com.brivitra.patientengagement.careteam.fragments.EncounterSpecificProviderWidgetFragment;
import com.brivitra.patientengagement.careteam.fragments.ProviderListFragment;
import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.core.component.ICareTeamComponentAPI;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebArgs;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.mychartweb.Parameter;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;

import java.util.ArrayList;

public class CareTeamComponentAPI implements ICareTeamComponentAPI {
    /**
     * This one flag both routes encounter screens to the web bio page and changes which rule
     * checkCareTeamEncounterAccess applies.
     */
    private final static SupportedFeature bedsideCareTeamFeature = SupportedFeature.MO_BEDSIDE_CARE_TEAM;
    /**
     * {@inheritDoc}
     */
    @Override
    public ComponentAccessResult checkCareTeamAccess(PatientContext patientContext) {
        // The order decides which failure is reported: missing context pieces give
        // NOT_AUTHENTICATED before any other test, and a patient lacking both the security point
        // and CLINICAL_INFO gets MISSING_SECURITY.
        if(patientContext == null || patientContext.getPatient() == null || patientContext.getOrganization() == null) {
            return ComponentAccessResult.NOT_AUTHENTICATED;
        }

        if(!patientContext.getPatient().hasSecurityPoint("PROVIDERWIDGETLIST")) {
            return ComponentAccessResult.MISSING_SECURITY;
        }

        if(!patientContext.getOrganization().isFeatureAvailable(SupportedFeature.CLINICAL_INFO)) {
            return ComponentAccessResult.MISSING_SERVER_UPDATE;
        }

        return ComponentAccessResult.ACCESS_ALLOWED;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Fragment createCareTeamFragment(EncounterContext encounterContext, String providerId, final String providerName) {
        Fragment providerFragment = null;
        // Unless access is ACCESS_ALLOWED, providerFragment stays null and the caller gets null.
        if(checkCareTeamEncounterAccess(encounterContext) == ComponentAccessResult.ACCESS_ALLOWED && encounterContext != null) {
            if (encounterContext.getOrganization() != null &&  encounterContext.getOrganization().isFeatureAvailable(bedsideCareTeamFeature)) {
                // Bedside organizations get the web bio page with no title; this still yields null
                // when providerId is null.
                providerFragment = createProviderBioFragment(encounterContext, providerId, null);
            }
            else {
                providerFragment = EncounterProviderDetailFragment.newInstance(encounterContext,providerId,providerName,false);
            }
        }
        return providerFragment;
    }

    @Override
    public Fragment createCareTeamListFragment(PatientContext patientContext, String activityTitle) {
        // A null context, or any result other than ACCESS_ALLOWED, yields null instead of a
        // fragment.
        if(patientContext != null && (checkCareTeamAccess(patientContext) == ComponentAccessResult.ACCESS_ALLOWED)) {
            return ProviderListFragment.newInstance(patientContext,false,activityTitle);
        }
        return null;
    }


    @Override
    public Fragment createCareTeamDetailFragment(EncounterContext encounterContext, final String activityTitle){
        Fragment providerDetailFragment = null;
        if(checkCareTeamEncounterAccess(encounterContext) == ComponentAccessResult.ACCESS_ALLOWED && encounterContext != null) {
            providerDetailFragment = EncounterSpecificProviderWidgetFragment.newInstance(encounterContext, activityTitle);
        }
        return providerDetailFragment;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ComponentAccessResult checkCareTeamEncounterAccess(EncounterContext encounterContext) {
        if(encounterContext == null || encounterContext.getPatient() == null || encounterContext.getOrganization() == null
                 || encounterContext.getEncounter() == null) {
            return ComponentAccessResult.NOT_AUTHENTICATED;
        }

        // The branches test different things: without the bedside feature only the
        // DENYBedsideCareTeam point matters, and having it denies access; with the feature,
        // security points are not examined and TREATMENT_TEAM is required instead. Example:
        // bedside on with TREATMENT_TEAM off gives MISSING_SERVER_UPDATE.
        if(!encounterContext.getOrganization().isFeatureAvailable(bedsideCareTeamFeature)) {
            if(encounterContext.getPatient().hasSecurityPoint("DENYBedsideCareTeam")) {
                return ComponentAccessResult.MISSING_SECURITY;
            }
        }
        else if(!encounterContext.getOrganization().isFeatureAvailable(SupportedFeature.TREATMENT_TEAM)) {
            return ComponentAccessResult.MISSING_SERVER_UPDATE;
        }

        return ComponentAccessResult.ACCESS_ALLOWED;
    }

    @Override
    public Fragment getProviderDetailsFragment(EncounterContext encounterContext, String providerId, String providerName) {
        // The provider's bio page titled with the provider's name, or the native details, as createCareTeamFragment chooses.
        if (encounterContext != null && encounterContext.getOrganization() != null && encounterContext.getOrganization().isFeatureAvailable(bedsideCareTeamFeature)) {
            // Here the bio page is titled with providerName; createProviderBioFragment runs its
            // own access check, so this path returns null when access is denied.
            return createProviderBioFragment(encounterContext, providerId, providerName);
        }
        // Also reached with a null context, in which case createCareTeamFragment returns null.
        return createCareTeamFragment(encounterContext, providerId, providerName);
    }

    public MyChartWebViewFragment createProviderBioFragment(EncounterContext encounterContext, String providerId, String title) {
        // Checked here because getProviderDetailsFragment calls this method without checking
        // first.
        if (checkCareTeamEncounterAccess(encounterContext) != ComponentAccessResult.ACCESS_ALLOWED) {
            return null;
        }
        if(providerId == null) {
            return null;
        }
        ArrayList<Parameter> parameters = new ArrayList<>();
        // If building the id parameter throws, the failure is only logged and the page is still
        // created with an empty parameter list.
        try {
            parameters.add(new Parameter("id",providerId));
        }
        catch(Exception e){
            Log.i("MyChart", "Cannot encode provider ID parameter");
        }
        CareTeamWebViewFragmentManager fragmentManager = new CareTeamWebViewFragmentManager();
        MyChartWebArgs args = new MyChartWebArgs(encounterContext, encounterContext, encounterContext, "bedsideBioFullCareTeam",parameters);
        // The manager stores the encounter context in its arguments so it can read it back once
        // the view is created.
        fragmentManager.setEncounterContext(encounterContext);
        return MyChartWebViewFragment.newWebInstance(args, fragmentManager, title, MyChartWebViewFragment.ButtonStyle.NONE);
    }


    public MyChartWebViewFragment createBedsideListFragment(EncounterContext encounterContext, String title, boolean showCloseButton){
        if(checkCareTeamEncounterAccess(encounterContext) == ComponentAccessResult.ACCESS_ALLOWED && encounterContext != null) {
            // The list page takes no parameters, so null is passed instead of a list.
            MyChartWebArgs args = new MyChartWebArgs(encounterContext, encounterContext, encounterContext, "bedsideListCareTeam", null);

            CareTeamWebViewFragmentManager manager = new CareTeamWebViewFragmentManager();

            manager.setEncounterContext(encounterContext);

            // showCloseButton only switches the button style between CLOSE and NONE.
            return MyChartWebViewFragment.newWebInstance(args, manager, title, showCloseButton ? MyChartWebViewFragment.ButtonStyle.CLOSE : MyChartWebViewFragment.ButtonStyle.NONE);
        }
        return null;
    }

}
