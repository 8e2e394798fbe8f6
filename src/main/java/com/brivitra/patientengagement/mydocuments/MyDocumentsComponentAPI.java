/*
 * Implements the documents component API by building web view fragments aimed at document center
 * pages. Each fragment is paired with a new MyDocumentsWebViewFragmentManager that is given the
 * contexts it needs. It also reports whether a patient may use document features. The two access
 * checks differ: checkDocumentsAccess accepts either of two security points, while
 * getDocumentsAccess also requires a server feature and a different security point. The documents
 * title comes from the organization's custom string and falls back to a resource.
 */
package com.brivitra.patientengagement.mydocuments;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.core.component.IMyDocumentsComponentAPI;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebArgs;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.mychartweb.Parameter;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.IPEEncounter;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import java.util.ArrayList;
import java.util.Collections;

public class MyDocumentsComponentAPI implements IMyDocumentsComponentAPI {
    @Override
    public Fragment createDocumentsFragment(PatientContext patientContext, Context context) {
        MyDocumentsWebViewFragmentManager fragmentManager = new MyDocumentsWebViewFragmentManager();
        fragmentManager.setPatientContext(patientContext);
        // The patient context fills both context slots, and the "documentcenter" page is opened
        // with no extra parameters.
        MyChartWebArgs args = new MyChartWebArgs(patientContext, patientContext, "documentcenter", null);
        return MyChartWebViewFragment.newWebInstance(args, fragmentManager, getDocumentsTitle(context), MyChartWebViewFragment.ButtonStyle.CLOSE);
    }

    @Override
    public ComponentAccessResult checkDocumentsAccess(PatientContext patientContext) {
        IPEOrganization org = patientContext.getOrganization();
        IPEPerson person = patientContext.getPatient();

        // A missing organization or patient is reported as not authenticated before any security
        // point is checked.
        if (org == null || person == null) {
            return ComponentAccessResult.NOT_AUTHENTICATED;
        } else {
            boolean hasViewSecurity = person.hasSecurityPoint("VIEWDOCS");
            boolean hasEsignSecurity = person.hasSecurityPoint("ESIGNDOCUMENTS");

            // Either point is enough, so access is refused only when the patient has neither.
            if (!hasViewSecurity && !hasEsignSecurity) {
                return ComponentAccessResult.MISSING_SECURITY;
            } else {
                return ComponentAccessResult.ACCESS_ALLOWED;
            }
        }
    }

    @Override
    public ComponentAccessResult getDocumentsAccess(PatientContext patientContext) {
        IPEOrganization org = patientContext.getOrganization();
        IPEPerson person = patientContext.getPatient();

        if (org == null || person == null) {
            return ComponentAccessResult.NOT_AUTHENTICATED;
        }else if(!org.isFeatureAvailable(SupportedFeature.MO_MY_DOCUMENTS)) {
            return ComponentAccessResult.MISSING_SERVER_UPDATE;
        } else if (!person.hasSecurityPoint("MYDOCUMENTS")) {
            return ComponentAccessResult.MISSING_SECURITY;
        } else {
            return ComponentAccessResult.ACCESS_ALLOWED;
        }
    }

    @Override
    public Fragment createEncounterDocumentsFragment(EncounterContext encounterContext, Context context, String title, boolean isAdmission) {
        IPEEncounter encounter = encounterContext.getEncounter();
        // With no encounter there is no identifier to send, so null is returned and callers must
        // handle a missing fragment.
        if(encounter == null) {
            return null;
        }

        MyDocumentsWebViewFragmentManager fragmentManager = new MyDocumentsWebViewFragmentManager();
        fragmentManager.setEncounterContext(encounterContext);
        // The encounter context is also handed over as the patient context, so the manager reads
        // the patient from it for deep links.
        fragmentManager.setPatientContext(encounterContext);

        ArrayList<Parameter> parameters = new ArrayList<>();
        // The encounter's identifier and unique identifier are sent as page parameters so the page
        // can scope documents to this encounter.
        parameters.add(new Parameter("NowEncounterCSN", encounter.getIdentifier()));
        parameters.add(new Parameter("NowEncounterUCI", encounter.getUniqueIdentifier()));

        String page = "documentcenter";
        if(isAdmission) {
            // Admission encounters open a separate page. Every other encounter uses the standard
            // document center page.
            page = "documentcenteradmission";
        }

        MyChartWebArgs args = new MyChartWebArgs(encounterContext, encounterContext, encounterContext, page, parameters);
        // Unlike the other fragments, this one uses the caller's title and shows no button.
        return MyChartWebViewFragment.newWebInstance(args, fragmentManager, title, MyChartWebViewFragment.ButtonStyle.NONE);
    }

    @Override
    public Fragment createDocumentsListFragment(PatientContext patientContext, Context context,
                                                String epichttpUrl) {
        MyDocumentsWebViewFragmentManager fragmentManager = new MyDocumentsWebViewFragmentManager();
        fragmentManager.setPatientContext(patientContext);
        // The given URL is forwarded as the single parameter of the "handleepichttp" page, and the
        // fragment has no title.
        Parameter epichttpParam = new Parameter("epichttp", epichttpUrl);
        MyChartWebArgs args = new MyChartWebArgs(patientContext, patientContext,
                "handleepichttp", Collections.singletonList(epichttpParam));
        return MyChartWebViewFragment.newWebInstance(args, fragmentManager, null,
                MyChartWebViewFragment.ButtonStyle.CLOSE);
    }

    private String getDocumentsTitle(Context context) {
        // Starts empty so that the resource fallback below applies when there is no organization.
        String documentsStr = "";
        if (ContextProvider.getInstance().getOrganizationContext() != null &&
                ContextProvider.getInstance().getOrganizationContext().getOrganization() != null) {
            documentsStr = ContextProvider.getInstance().getOrganizationContext().getOrganization().getCustomString(context,
                    IPEOrganization.OrganizationCustomString.MyDocuments);
        }

        // A null or empty custom string falls back to the default activity title.
        if (StringUtils.isNullOrEmpty(documentsStr)) {
            documentsStr = context.getResources().getString(R.string.wp_mydocuments_activity_title);
        }
        return documentsStr;
    }
}
