/*
 * Lets components check billing and estimate access for a patient and get billing web pages. The
 * two access checks return a ComponentAccessResult to test before showing a page. The create
 * methods return web view fragments, and the args methods build their bundles from a title and
 * department parameters.
 */
package com.brivitra.patientengagement.core.component;

import android.content.Context;
import android.os.Bundle;

import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.session.PatientContext;

import com.brivitra.patientengagement.core.mychartweb.Parameter;

import java.util.List;

/**
 * Lets components open the hosting application's billing screens.
 */
public interface IBillingComponentAPI extends IComponentAPI {

    ComponentAccessResult getBillingAccess(PatientContext patientContext);

    ComponentAccessResult getPatientEstimatesAccess(PatientContext patientContext);

    Bundle createBillingArgs(Context context, String title, List<Parameter> departments);

    Bundle createPatientEstimatesArgs(Context context, String title, PatientContext patientContext, List<Parameter> departments);

    /**
     * Each fragment kind has an overload that takes a PatientContext, for a patient other than the
     * one implied by the context alone.
     */
    MyChartWebViewFragment createBillingAccountsFragment(Context context);

    MyChartWebViewFragment createPatientEstimatesFragment(Context context);

    MyChartWebViewFragment createPatientEstimatesFragment(Context context, PatientContext patientContext);

    MyChartWebViewFragment createBillingAccountsFragment(Context context, PatientContext patientContext);
}
