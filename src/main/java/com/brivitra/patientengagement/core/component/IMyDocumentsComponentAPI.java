/*
 * Declares a documents component with two access queries for a patient and fragment factories for
 * the full documents view, a list view that takes a URL string, and an encounter view.
 */
package com.brivitra.patientengagement.core.component;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.PatientContext;

public interface IMyDocumentsComponentAPI extends IComponentAPI {
    // Methods which will support retrieving data
    ComponentAccessResult getDocumentsAccess(final PatientContext oPatientContext);
    /**
     * A second access query beside getDocumentsAccess with the same argument; both return a
     * ComponentAccessResult.
     */
    ComponentAccessResult checkDocumentsAccess(final PatientContext oPatientContext);
    Fragment createDocumentsFragment(final PatientContext oPatientContext, final Context oContext);
    Fragment createDocumentsListFragment(final PatientContext oPatientContext, final Context oContext, final String sEpichttpUrl);
    /**
     * The title and admission flag are passed alongside the EncounterContext.
     */
    Fragment createEncounterDocumentsFragment(final EncounterContext oEncounterContext, final Context oContext, final String sTitle, final boolean bIsAdmission);
}
