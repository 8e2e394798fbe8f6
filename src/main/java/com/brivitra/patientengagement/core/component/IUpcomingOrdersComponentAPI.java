package com.brivitra.patientengagement.core.component;

import android.content.Context;

import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.session.PatientContext;

/**
 * Contract for upcoming orders, shown in a MyChartWebViewFragment.
 */
public interface IUpcomingOrdersComponentAPI extends IComponentAPI {
    ComponentAccessResult getUpcomingOrdersAccess(final PatientContext oPatientContext);
    /**
     * The title comes from resources. When sOrderId is not null the page opens to that order.
     */
    MyChartWebViewFragment createUpcomingOrdersWebFragment(final PatientContext oPatientContext, final Context oContext, final String sOrderId);
}
