/*
 * Decides whether the encounter-specific and general medication screens may open, and builds their
 * fragments. Each check method returns the first failing result in a fixed order: missing context,
 * then security, then server feature, else ACCESS_ALLOWED. The create methods repeat none of the
 * security or feature checks.
 */
package com.brivitra.patientengagement.medications;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.core.component.IMedicationsComponentAPI;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebArgs;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.medications.fragments.EncounterSpecificMedicationsParentFragment;

/**
 * The internal API for the Medications component.
 */
public class MedicationsComponentAPI implements IMedicationsComponentAPI{
    @Override
    public ComponentAccessResult checkMedicationsEncounterAccess(EncounterContext context){

        if(context == null || context.getPatient() == null || context.getOrganization() == null){
            return ComponentAccessResult.NOT_AUTHENTICATED;
        }

        // With bedside medications enabled, the patient must hold MEDSREVIEW. Without it, access
        // is refused only when the patient holds the deny security point.
        if(context.getOrganization().isFeatureAvailable(SupportedFeature.MO_BEDSIDE_MEDICATIONS)){
            if(!context.getPatient().hasSecurityPoint("MEDSREVIEW")){
                return ComponentAccessResult.MISSING_SECURITY;
            }
        }else{
            if(context.getPatient().hasSecurityPoint("DENYMyChartNowMedications")){
                return ComponentAccessResult.MISSING_SECURITY;
            }
        }

        // Checked after security, so a patient who lacks security gets MISSING_SECURITY even when
        // the server also lacks this feature.
        if (!context.getOrganization().isFeatureAvailable(SupportedFeature.ENCOUNTERSPECIFIC_MEDICATIONS)){
            return ComponentAccessResult.MISSING_SERVER_UPDATE;
        }

        return ComponentAccessResult.ACCESS_ALLOWED;
    }

    @Override
    public Fragment createMedicationsEncounterFragment(EncounterContext context, String title){
        // Returns null instead of a fragment when there is no context or patient. Unlike the
        // access check, this one does not require an organization.
        if(context == null || context.getPatient() == null){
            return null;
        }

        return EncounterSpecificMedicationsParentFragment.newInstance(context, title);
    }

    @Override
    public ComponentAccessResult checkMedicationsAccess(PatientContext context) {
        if (context == null || context.getPatient() == null ||  context.getOrganization() == null) {
            return ComponentAccessResult.NOT_AUTHENTICATED;
        }

        // The general list needs only MEDSREVIEW and has no server feature check.
        if (!context.getPatient().hasSecurityPoint("MEDSREVIEW")) {
            return ComponentAccessResult.MISSING_SECURITY;
        }

        return ComponentAccessResult.ACCESS_ALLOWED;
    }

    @Override
    public MyChartWebViewFragment createMedicationsWebFragment(EncounterContext context, String title) {
        // The one encounter context fills all three context arguments, and the fixed page name
        // medlistadmission picks the page. The manager stores the context in its own arguments so
        // it can be read back when the fragment's view is created.
        MyChartWebArgs args = new MyChartWebArgs(context, context, context, "medlistadmission", null);
        MedicationsWebViewFragmentManager fragmentManager = new MedicationsWebViewFragmentManager();
        fragmentManager.setEncounterContext(context);
        return MyChartWebViewFragment.newWebInstance(args, fragmentManager, title, MyChartWebViewFragment.ButtonStyle.CLOSE);
    }
}
