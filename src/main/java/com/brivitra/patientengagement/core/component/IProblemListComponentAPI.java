/*
 * Declares a problem list component with access checks for a patient or for an encounter, and two
 * fragment factories, both of which take an EncounterContext and a title.
 */
package com.brivitra.patientengagement.core.component;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.PatientContext;

public interface IProblemListComponentAPI extends IComponentAPI {
    ComponentAccessResult getProblemListAccess(final PatientContext oPatientContext);
    ComponentAccessResult getEncounterProblemAccess(final EncounterContext oEncounterContext);
    Fragment createProblemListFragment(final EncounterContext oEncounterContext, final String sTitle);
    Fragment createEncounterProblemFragment(final EncounterContext oEncounterContext, final String sTitle);
}
