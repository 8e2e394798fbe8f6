/*
 * Declares a sharing component with a per-patient access check and a factory for the sharing
 * fragment.
 */
package com.brivitra.patientengagement.core.component;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.session.PatientContext;

public interface IShareEverywhereComponentAPI extends IComponentAPI {
    ComponentAccessResult getShareAccess(final PatientContext oPatientContext);
    Fragment createShareFragment(final PatientContext oPatientContext);
}
