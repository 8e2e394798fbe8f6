/*
 * Declares a preventive care component with an access check for a patient and a factory that
 * returns a MyChartWebViewFragment rather than a plain Fragment.
 */
package com.brivitra.patientengagement.core.component;

import android.content.Context;

import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.session.PatientContext;

public interface IPreventiveCareComponentAPI extends IComponentAPI {
    ComponentAccessResult getPreventiveCareAccess(final PatientContext oPatientContext);
    MyChartWebViewFragment createPreventiveCareFragment(final PatientContext oPatientContext, final Context oContext);
}
