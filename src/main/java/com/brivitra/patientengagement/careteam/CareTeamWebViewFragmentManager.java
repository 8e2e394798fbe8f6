/*
 * Web-page manager for care-team screens that carries an encounter context through its arguments
 * bundle and steers navigation. setEncounterContext writes the context into the arguments;
 * onCreateView, and onResume if the field is still empty, read it back into a field.
 * shouldOverrideAllowedPageLoad closes the workflow on completion or logout URLs and opens URLs
 * outside the MyChart site as a new workflow, leaving other loads to the base class.
 */
package com.brivitra.patientengagement.careteam;

import android.net.Uri;

import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.mychartweb.DirectUrlArgs;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragmentManager;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.UserContext;

import java.util.ArrayList;

public class CareTeamWebViewFragmentManager extends MyChartWebViewFragmentManager {

    private static final String KEY_ENCOUNTER_CONTEXT = "CareTeamWebViewFragmentManager.KEY_ENCOUNTER_CONTEXT";

    /**
     * Cached copy of the argument value; null until onCreateView or onResume reads it.
     */
    private EncounterContext encounterContext;

    /**
     * Only writes the bundle; the field is filled later by onCreateView or onResume.
     */
    public void setEncounterContext(EncounterContext context) {
        getArgs().putParcelable(KEY_ENCOUNTER_CONTEXT, context);
    }

    @Override
    public void onCreateView(MyChartWebViewFragment fragment) {
        super.onCreateView(fragment);
        // A missing key or a null value leaves the field as it was.
        if (getArgs().containsKey(KEY_ENCOUNTER_CONTEXT) && getArgs().getParcelable(KEY_ENCOUNTER_CONTEXT) != null) {
            encounterContext = getArgs().getParcelable(KEY_ENCOUNTER_CONTEXT);
        }
    }

    @Override
    public void onResume(MyChartWebViewFragment fragment) {
        super.onResume(fragment);
        // Reads the argument only while the fragment has a context and the field is still empty.
        if (fragment.getContext() != null) {
            if (encounterContext == null) {
                encounterContext = getArgs().getParcelable(KEY_ENCOUNTER_CONTEXT);
            }
        }
    }

    @Override
    public boolean shouldOverrideAllowedPageLoad(MyChartWebViewFragment fragment, Uri url, boolean isMyChartUrl) {
        // A fragment without a context returns false without closing or navigating.
        if (fragment.getContext() == null) {
            return false;
        }

        String moWorkflow;
        // A present moworkflow value is lowercased and an absent parameter becomes the empty
        // string; a null value stays null and never matches below.
        if (url.getQueryParameterNames().contains("moworkflow")) {
            moWorkflow = url.getQueryParameter("moworkflow");
            if (moWorkflow != null) {
                moWorkflow = moWorkflow.toLowerCase();
            }
        } else {
            moWorkflow = "";
        }

        // Example: a URL ending in ?moworkflow=CompleteAndClose matches, as does any URL
        // containing /Home/Logout or bye.asp; the workflow is closed and false is returned.
        if("completeandclose".equalsIgnoreCase(moWorkflow) || url.toString().contains("/Home/Logout") || url.toString().contains("bye.asp")) {
            onWorkflowCompleteAndClose(fragment);
            return false;
        }

        // A URL outside the MyChart site opens as a new workflow and true is returned. If the
        // fragment has no allowed URL set, initialArgs stays null.
        if (!isMyChartUrl) {
            // Open the URL as a new workflow instead of loading it in place
            DirectUrlArgs initialArgs = null;
            if(fragment.getAllowedUrlSet() != null) {
                // Copies the allowed set into a list for DirectUrlArgs; the user context comes
                // from the web args when they exist.
                ArrayList allowedUrls = new ArrayList<>(fragment.getAllowedUrlSet());
                UserContext context = fragment.getWebArgs() == null ? null : fragment.getWebArgs().getUserContext();
                initialArgs = new DirectUrlArgs(url.toString(), allowedUrls, null,context );
            }
            // Reuses this fragment's title for the new page when its arguments carry one.
            String title = fragment.getArguments() != null ? fragment.getArguments().getString("MyChartWebViewFragment.KEY_TITLE") : null;
            IComponentHost host = getComponentHost(fragment);
            // With no component host nothing opens, yet true is still returned.
            if (host != null){
                host.navigateTo(MyChartWebViewFragment.createDirectUrlFragment(initialArgs, null, title, MyChartWebViewFragment.ButtonStyle.CLOSE), NavigationType.NEW_WORKFLOW);
            }

            return true;
        }

        // MyChart site loads that are not closing the workflow follow the base rules.
        return super.shouldOverrideAllowedPageLoad(fragment, url, isMyChartUrl);
    }
}
