/*
 * Manages a web view fragment that shows medications for one encounter, and decides how its page
 * loads are handled. setEncounterContext writes the encounter context into the manager's argument
 * bundle. It is copied into a field when the view is created or, if still unset, on resume.
 * Completion or logout URLs end the workflow, links outside the site open a new direct-URL
 * fragment, and all other loads go to the base class.
 */
package com.brivitra.patientengagement.medications;

import android.content.Context;
import android.net.Uri;

import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.mychartweb.DirectUrlArgs;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragmentManager;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.UserContext;

import java.util.ArrayList;
import java.util.List;

/**
 *  A class which manages a MyChartWebViewFragment specifically for WebView based Medications.
 */

public class MedicationsWebViewFragmentManager extends MyChartWebViewFragmentManager {
    /**
     * Bundle key for the encounter context, so the context is kept in the arguments and not only
     * in the field.
     */
    private static final String KEY_ENCOUNTER_CONTEXT = "MedicationsWebViewFragmentManager.KEY_ENCOUNTER_CONTEXT";
    /**
     * Copy read back from the arguments; null until onCreateView or onResume finds a value.
     */
    private EncounterContext encounterContext;

    /**
     * Writes only the bundle, not the field, so it has to be called before the view is created for
     * onCreateView to pick the context up.
     */
    public void setEncounterContext(EncounterContext encounterContext) {
        getArgs().putParcelable(KEY_ENCOUNTER_CONTEXT, encounterContext);
    }

    @Override
    public void onCreateView(MyChartWebViewFragment fragment) {
        super.onCreateView(fragment);
        // The field is overwritten only with a non-null value, so a missing entry keeps any
        // earlier context.
        if(getArgs().containsKey(KEY_ENCOUNTER_CONTEXT) && getArgs().getParcelable(KEY_ENCOUNTER_CONTEXT) != null){
            encounterContext = getArgs().getParcelable(KEY_ENCOUNTER_CONTEXT);
        }
    }

    @Override
    public void onResume(MyChartWebViewFragment fragment) {
        super.onResume(fragment);
        Context context = fragment.getContext();
        // A second chance to load the context when onCreateView found none; skipped while the
        // fragment has no context.
        if(context != null && encounterContext == null) {
            encounterContext = getArgs().getParcelable(KEY_ENCOUNTER_CONTEXT);
        }
    }

    @Override
    public boolean shouldOverrideAllowedPageLoad(final MyChartWebViewFragment fragment, Uri url, boolean isMyChartUrl) {
        MyChartWebViewFragment myChartWebViewFragmentInstance = fragment;
        Context context = myChartWebViewFragmentInstance.getContext();
        // A fragment with no context gets false and no other action.
        if (context == null) {
            return false;
        }

        String workflowStatus = "";
        // The moworkflow value is lower-cased. When the parameter is absent it stays empty, so
        // only the logout path checks below can match.
        if(url.getQueryParameterNames().contains("moworkflow")) {
            workflowStatus = url.getQueryParameter("moworkflow");
            if(workflowStatus != null) {
                workflowStatus = workflowStatus.toLowerCase();
            }
        }

        // Any of the three signals ends the workflow through the base class handler and returns
        // false. For example, a URL with moworkflow=CompleteAndClose matches because the compare
        // ignores case.
        if ("completeandclose".equalsIgnoreCase(workflowStatus) || url.toString().contains("/Home/Logout") || url.toString().contains("bye.asp")) {
            onWorkflowCompleteAndClose(myChartWebViewFragmentInstance);
            return false;
        }

        // A URL outside the MyChart site opens in a new direct-URL fragment with the same allowed
        // list and user context. True is returned even when there is no host to navigate with.
        // directUrlArgs stays null when the fragment has no allowed set.
        if(!isMyChartUrl) {

            DirectUrlArgs directUrlArgs = null;
            UserContext userContext = null;
            if((myChartWebViewFragmentInstance.getAllowedUrlSet() != null)){
                List<String> allowedUrlList = new ArrayList<>(myChartWebViewFragmentInstance.getAllowedUrlSet());
                if(myChartWebViewFragmentInstance.getWebArgs() != null){
                    userContext = myChartWebViewFragmentInstance.getWebArgs().getUserContext();
                }
                directUrlArgs = new DirectUrlArgs(url.toString(), allowedUrlList, null, userContext);
            }

            String title = null;

            if(myChartWebViewFragmentInstance.getArguments() != null){
                // The title comes from the current fragment's arguments under its title key and is
                // reused for the new fragment.
                title = myChartWebViewFragmentInstance.getArguments().getString("MyChartWebViewFragment.KEY_TITLE");
            }

            IComponentHost componentHost = getComponentHost(myChartWebViewFragmentInstance);

            if(componentHost != null) {
                componentHost.navigateTo(MyChartWebViewFragment.createDirectUrlFragment(directUrlArgs, null, title, MyChartWebViewFragment.ButtonStyle.CLOSE), NavigationType.NEW_WORKFLOW);
            }
            return true;
        }

        // Site URLs that are not completion or logout signals get the base class handling.
        return super.shouldOverrideAllowedPageLoad(myChartWebViewFragmentInstance, url, isMyChartUrl);
    }
}
