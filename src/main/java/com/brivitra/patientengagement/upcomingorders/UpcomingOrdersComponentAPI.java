/*
 * Decides whether the current patient may use upcoming orders and builds the web view fragment
 * that shows them. The fragment is paired with an UpcomingOrdersWebViewFragmentManager that
 * carries the same patient context.
 */
package com.brivitra.patientengagement.upcomingorders;

import android.content.Context;

import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.core.component.IUpcomingOrdersComponentAPI;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebArgs;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.mychartweb.Parameter;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;

import java.util.ArrayList;

/**
 * Concrete implementation of the Upcoming Orders component API
 */
public class UpcomingOrdersComponentAPI implements IUpcomingOrdersComponentAPI {

    /**
     * Checks run in a fixed order and the first failure wins: a missing organization or patient,
     * then the patient's security point, then the server's mobile-optimized web feature. For
     * example, a patient without the security point on a server lacking the feature gets
     * MISSING_SECURITY, not MISSING_SERVER_UPDATE.
     */
    @Override
    public ComponentAccessResult getUpcomingOrdersAccess(PatientContext patientContext) {
        IPEOrganization org = patientContext.getOrganization();
        IPEPerson patient = patientContext.getPatient();

        if(org == null || patient == null){
            return ComponentAccessResult.NOT_AUTHENTICATED;

        } else if (!patient.hasSecurityPoint("UPCOMINGORDERS")){
            return ComponentAccessResult.MISSING_SECURITY;

        } else if (!org.isFeatureAvailable(SupportedFeature.MOBILE_OPTIMIZED_WEB)){
            return ComponentAccessResult.MISSING_SERVER_UPDATE;

        } else {
            return ComponentAccessResult.ACCESS_ALLOWED;
        }
    }

    @Override
    public MyChartWebViewFragment createUpcomingOrdersWebFragment(PatientContext patientContext, Context context, String openOrdId) {
        UpcomingOrdersWebViewFragmentManager manager = new UpcomingOrdersWebViewFragmentManager(patientContext);

        // With no order id the list stays null, so the page opens without an ordid parameter;
        // otherwise it carries exactly that one parameter.
        ArrayList<Parameter> parameters = null;
        if (openOrdId != null) {
            parameters = new ArrayList<>();
            parameters.add(new Parameter("ordid", openOrdId));
        }

        MyChartWebArgs args = new MyChartWebArgs(
                patientContext,
                patientContext,
                "upcomingorders",
                parameters);

        // The title comes from a string resource and the fragment shows no buttons.
        return MyChartWebViewFragment.newWebInstance(
                args,
                manager,
                context.getString(R.string.wp_upcoming_orders_title),
                MyChartWebViewFragment.ButtonStyle.NONE);
    }
}
