/*
 * Customizes a MyChart web view fragment for document pages. The setters store contexts as
 * parcelables in the manager's args. onCreateView reads them into fields, and onResume reads them
 * again if either field is still null. An encounter context also loads a tutorial, which is paused
 * in onPause and shown in onResume. After each page load, the manager asks the MyChartRef
 * component to reload alerts and, on encounter pages, invalidates the consents activity badge.
 * Links carrying a "dcsid" query parameter are turned into an attachment deep link and handed to
 * the deep-link component instead of being loaded in the view.
 */
package com.brivitra.patientengagement.mydocuments;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IDeepLinkComponentAPI;
import com.brivitra.patientengagement.core.component.IMyChartNowComponentAPI;
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI;
import com.brivitra.patientengagement.core.deeplink.DeepLinkFeatureIdentifier;
import com.brivitra.patientengagement.core.deeplink.DeepLinkOption;
import com.brivitra.patientengagement.core.deeplink.DeepLinkParam;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragmentManager;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPEPatient;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.ui.tutorials.PETutorialController;
import com.brivitra.patientengagement.core.ui.tutorials.PETutorialUIModel;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Controls the post-launch actions for MyDocuments.
 */

public class MyDocumentsWebViewFragmentManager extends MyChartWebViewFragmentManager {

    /**
     * Keys are prefixed with the class name so they cannot collide with other entries in the
     * shared args.
     */
    private static final String KEY_ENCOUNTER_CONTEXT = "MyDocumentsWebViewFragmentManager.KEY_ENCOUNTER_CONTEXT";
    private static final String KEY_PATIENT_CONTEXT = "MyDocumentsWebViewFragmentManager.KEY_PATIENT_CONTEXT";

    private PETutorialUIModel tutorialModel;
    private EncounterContext encounterContext;
    private PatientContext patientContext;

    public MyDocumentsWebViewFragmentManager() {
        super();
    }

    public void setEncounterContext(EncounterContext encounterContext) {
        // Stored in the args rather than a field, so the context is still there when the lifecycle
        // callbacks read it back.
        getArgs().putParcelable(KEY_ENCOUNTER_CONTEXT, encounterContext);
    }

    public void setPatientContext(PatientContext patientContext) {
        getArgs().putParcelable(KEY_PATIENT_CONTEXT, patientContext);
    }
    @Override
    public boolean supportsH2GLaunchContext() { return false; }
    @Override
    public void onCreateView(MyChartWebViewFragment webViewFragment) {
        super.onCreateView(webViewFragment);

        // The tutorial is loaded only for encounter pages and is scoped to that encounter. On
        // patient-only pages tutorialModel stays null.
        if(getArgs().containsKey(KEY_ENCOUNTER_CONTEXT) && getArgs().getParcelable(KEY_ENCOUNTER_CONTEXT) != null) {
            this.encounterContext = getArgs().getParcelable(KEY_ENCOUNTER_CONTEXT);
            this.tutorialModel = PETutorialController.loadTutorial(webViewFragment.getContext(), R.raw.mydocuments_tutorial, encounterContext);
        }

        if(getArgs().containsKey(KEY_PATIENT_CONTEXT) && getArgs().getParcelable(KEY_PATIENT_CONTEXT) != null) {
            // The patient context is needed later by shouldOverrideAllowedPageLoad to find the
            // patient for document deep links.
            this.patientContext = getArgs().getParcelable(KEY_PATIENT_CONTEXT);
        }

    }

    @Override
    public void onPageFinished(MyChartWebViewFragment webViewFragment) {
        super.onPageFinished(webViewFragment);

        handleConsents(webViewFragment);
    }

    @Override
    public void onPause(MyChartWebViewFragment webViewFragment) {
        super.onPause(webViewFragment);

        // Runs on every pause, including patient-only pages where tutorialModel was never loaded.
        PETutorialController.pauseTutorial(this.tutorialModel);
    }

    @Override
    public void onResume(MyChartWebViewFragment webViewFragment) {
        super.onResume(webViewFragment);

        Context c = webViewFragment.getContext();

        // Fills the fields from the args if onCreateView left them null.
        if(this.encounterContext == null) {
            this.encounterContext = getArgs().getParcelable(KEY_ENCOUNTER_CONTEXT);
        }

        if(this.patientContext == null) {
            this.patientContext = getArgs().getParcelable(KEY_PATIENT_CONTEXT);
        }

        // The tutorial is shown only when the fragment has a context and the page was opened for
        // an encounter.
        if(c != null && this.encounterContext != null) {
            PETutorialController.showTutorial(tutorialModel, webViewFragment);
        }

    }

    private void handleConsents(MyChartWebViewFragment webViewFragment) {
        Context c = webViewFragment.getContext();
        // Reads the encounter from the args directly rather than from the field, so the value does
        // not depend on which callback ran first.
        EncounterContext nowContext = getArgs().getParcelable(KEY_ENCOUNTER_CONTEXT);
        if(c != null) {
            IMyChartRefComponentAPI componentAPI = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);
            // Alerts are reloaded after every finished page load whenever the MyChartRef component
            // is registered.
            if(componentAPI != null) {
                // Whenever the MyChartRef component is registered, the alerts are loaded after
                // each page load.
                componentAPI.loadAlerts(c);
            }

            // The "WB_CONSENTS" badge is invalidated only for encounter pages, since a
            // patient-only page has no encounter to pass.
            if (nowContext != null) {
                IMyChartNowComponentAPI api = ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.MyChartNow, IMyChartNowComponentAPI.class);
                if (api != null) {
                    api.invalidateActivityBadge(c, nowContext, "WB_CONSENTS");
                }
            }
        }
    }

    /**
     * Opens document links that carry a "dcsid" query parameter through a deep link instead of
     * loading them in the web view.
     * @param webViewFragment The associated Webview.
     * @param url The URL passed in by the web page.
     * @return boolean - true if the URL that passed was overridden, otherwise the result of the super implementation.
     */
    @Override
    public boolean shouldOverrideAllowedPageLoad(MyChartWebViewFragment webViewFragment, @NonNull Uri url, boolean isMyChartUrl) {
        IDeepLinkComponentAPI componentAPI = ComponentAPIProvider.getSharedInstance().
                    getComponentAPI(ComponentAPIKey.DeepLinkManager, IDeepLinkComponentAPI.class);
        IPEPatient patient = patientContext.getPatient();

        // Without the deep-link component or a patient, the URL gets the default handling.
        if(componentAPI == null || patient == null) {
            return super.shouldOverrideAllowedPageLoad(webViewFragment, url, isMyChartUrl);
        }

        // Both values are null when absent. Only "dcsid" decides whether the link is intercepted.
        String dcsId = url.getQueryParameter("dcsid");
        String docExt = url.getQueryParameter("docExt");
        if (dcsId != null) {
            HashMap<String, String> optionalParams = new HashMap<>();
            // The deep-link keys are "dcsId" and "dcsExt", which differ from the query names
            // "dcsid" and "docExt". The extension is added only when it is non-empty.
            optionalParams.put("dcsId", dcsId);
            //Check for docExt
            if(!StringUtils.isNullOrEmpty(docExt)) {
                optionalParams.put("dcsExt", docExt);
            }

            String deepLink;
            IPEOrganization org = patientContext.getOrganization();
            // For example, docExt "TIF" with an organization holding the license gives
            // TIFF_ATTACHMENT, while "pdf" or a null docExt gives OPEN_ATTACHMENT. Calling
            // equalsIgnoreCase on the literals keeps a null docExt from throwing.
            if (("tiff".equalsIgnoreCase(docExt) || "tif".equalsIgnoreCase(docExt)) && org != null && org.getHasAcordexLicense()) {
                deepLink = componentAPI.createDeepLink(DeepLinkFeatureIdentifier.TIFF_ATTACHMENT, optionalParams).getUrl();
            } else {
                deepLink = componentAPI.createDeepLink(DeepLinkFeatureIdentifier.OPEN_ATTACHMENT, optionalParams).getUrl();
            }

            Map<DeepLinkParam, String> params = new HashMap<>();
            if (patientContext.getPatient() != null) {
                params.put(DeepLinkParam.WprId, patientContext.getPatient().getIdentifier());
            }

            // The remote organization id is added only when the fragment's web args describe an
            // external organization.
            if (webViewFragment.getWebArgs() != null && webViewFragment.getWebArgs().getOrganizationInfo() != null && webViewFragment.getWebArgs().getOrganizationInfo().isExternal()) {
                params.put(DeepLinkParam.RemoteOrgId, webViewFragment.getWebArgs().getOrganizationInfo().getOrganizationID());
            }

            Set<DeepLinkOption> options = new HashSet<>();
            // The deep link is handled with the option to switch person context, together with the
            // patient's WprId set above.
            options.add(DeepLinkOption.SwitchPersonContext);

            componentAPI.handleDeepLink(webViewFragment.getContext(), deepLink, params, options);
            // Reports the load as overridden once the deep link has been dispatched.
            return true;
        }
        return super.shouldOverrideAllowedPageLoad(webViewFragment, url, isMyChartUrl);
    }
}
